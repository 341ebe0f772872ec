package com.elneren.apps.reddit_now.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Makes the floating label invisible once its hide animation has ended.
 */
class LabelHideListener extends AnimatorListenerAdapter {
    private final FloatLabelLayout layout;

    LabelHideListener(FloatLabelLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        layout.label.setVisibility(View.INVISIBLE);
    }
}
