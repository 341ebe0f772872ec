/*
 * Coordinator layout behavior that moves its child up out of a snackbar's way. It depends on any
 * snackbar layout, gives the child a 50 dp bottom margin whenever that snackbar changes, and
 * clears the margin once the snackbar is removed.
 */
package com.elneren.apps.reddit_now.utils.coordinator_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import app.util.DisplayUtils;

/**
 * Kept from code shrinking so the class can still be found by name.
 */
@Keep
public class MoveUpwardsBehavior extends CoordinatorLayout.Behavior {

    public MoveUpwardsBehavior() {
        super();
    }

    public MoveUpwardsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The margin is a fixed 50 dp, not the snackbar's measured height; returning true tells
        // the parent the child's layout changed.
        params.setMargins(0, 0, 0, DisplayUtils.dpToPx(50));
        child.setLayoutParams(params);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        child.setLayoutParams(params);
    }
}
