/*
 * Image view that matches its height to the drawable's aspect ratio at the width it is offered.
 * The height is clamped between the minimum height and the maximum height, and a maximum of -1
 * counts as no limit.
 */
package com.elneren.apps.reddit_now.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 1080 with a 400×300 drawable gives ceil(1080*300/400) = 810.
            int measuredHeight = (int) Math.ceil((float) measuredWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());

            // The minimum is applied first, so if the maximum is below it, the maximum wins.
            if (measuredHeight < getMinimumHeight()) {
                measuredHeight = getMinimumHeight();
            }
            if (measuredHeight > getMaxHeight()) {
                if (getMaxHeight() != -1) {
                    measuredHeight = getMaxHeight();
                }
            }

            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // No image: take the measure specs as they are
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
