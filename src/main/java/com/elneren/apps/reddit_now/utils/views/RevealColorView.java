package com.elneren.apps.reddit_now.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Fills itself with a colour by a circle growing from a point (reveal), or takes the colour away
 * by the circle shrinking back to a point (hide).
 */
public class RevealColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;
    private ValueAnimator animator;

    public RevealColorView(Context context) {
        super(context);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Grows a circle of the colour from (x, y), starting at startRadius, until it covers the view.
     */
    public void reveal(int x, int y, int color, int startRadius, long duration, Animator.AnimatorListener listener) {
        cancelAnimation();
        setBackgroundColor(Color.TRANSPARENT);
        paint.setColor(color);
        animate(x, y, startRadius, coveringRadius(x, y), duration, false, 0, listener);
    }

    /**
     * Shrinks the shown colour towards (x, y) down to endRadius; the view then shows the given
     * colour.
     */
    public void hide(int x, int y, int color, int endRadius, long duration, Animator.AnimatorListener listener) {
        cancelAnimation();
        float fromRadius = radius > 0 ? coveringRadius(x, y) : endRadius;
        animate(x, y, fromRadius, endRadius, duration, true, color, listener);
    }

    /**
     * Stops any animation and clears the colour at once.
     */
    public void reset() {
        cancelAnimation();
        radius = 0;
        setBackgroundColor(Color.TRANSPARENT);
        invalidate();
    }

    private void animate(int x, int y, float from, float to, long duration, final boolean hiding,
                         final int endColor, final Animator.AnimatorListener listener) {
        centerX = x;
        centerY = y;
        radius = from;

        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && hiding) {
                    radius = 0;
                    setBackgroundColor(endColor);
                    invalidate();
                }
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private float coveringRadius(int x, int y) {
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        return (float) Math.hypot(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
