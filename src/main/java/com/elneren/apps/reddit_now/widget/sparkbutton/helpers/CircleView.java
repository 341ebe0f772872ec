/*
 * Draws a single ring whose outer and inner radii are animated separately, as fractions of half
 * the view's smaller side. Animators drive the two progress values through the public Property
 * objects. Each setter stores its value and requests a redraw, and onDraw turns the pair into a
 * stroked circle coloured by the outer progress. setColors supplies the ring's start and end
 * colours, which should be set before the animation runs.
 */
package com.elneren.apps.reddit_now.widget.sparkbutton.helpers;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The ring behind a SparkButton's image: the outer circle grows and changes colour, then the
 * inner circle grows and hollows it out.
 */
public class CircleView extends View {

    /**
     * Lets an ObjectAnimator change the inner radius progress through the setter, so every
     * animation frame also invalidates the view.
     */
    public static final Property<CircleView, Float> INNER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "innerCircleRadiusProgress") {
                @Override
                public Float get(CircleView object) {
                    return object.getInnerCircleRadiusProgress();
                }

                @Override
                public void set(CircleView object, Float value) {
                    object.setInnerCircleRadiusProgress(value);
                }
            };

    public static final Property<CircleView, Float> OUTER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "outerCircleRadiusProgress") {
                @Override
                public Float get(CircleView object) {
                    return object.getOuterCircleRadiusProgress();
                }

                @Override
                public void set(CircleView object, Float value) {
                    object.setOuterCircleRadiusProgress(value);
                }
            };

    /**
     * One evaluator is shared by all instances; it holds no state and only blends the two colours.
     */
    private static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor;
    private int endColor;
    private float outerCircleRadiusProgress;
    private float innerCircleRadiusProgress;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    public float getInnerCircleRadiusProgress() {
        return innerCircleRadiusProgress;
    }

    public void setInnerCircleRadiusProgress(float innerCircleRadiusProgress) {
        this.innerCircleRadiusProgress = innerCircleRadiusProgress;
        invalidate();
    }

    public float getOuterCircleRadiusProgress() {
        return outerCircleRadiusProgress;
    }

    public void setOuterCircleRadiusProgress(float outerCircleRadiusProgress) {
        this.outerCircleRadiusProgress = outerCircleRadiusProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        float outer = outerCircleRadiusProgress * maxRadius;
        float inner = innerCircleRadiusProgress * maxRadius;
        // Nothing is drawn before the outer circle has grown, or once the inner circle has caught
        // up with it, which is how the ring vanishes at the end.
        if (outer <= inner) {
            return;
        }

        // The ring is drawn as a stroke between the two radii.
        float progress = Math.min(Math.max(outerCircleRadiusProgress, 0f), 1f);
        // The colour follows the outer progress clamped to 0..1, so an overshoot past 1 keeps the
        // end colour instead of blending beyond it.
        ringPaint.setColor((Integer) argbEvaluator.evaluate(progress, startColor, endColor));
        ringPaint.setStrokeWidth(outer - inner);
        // A stroke is centred on its radius, so drawing at the midpoint with width outer minus
        // inner fills exactly the band between the two radii; e.g. in a 100 by 100 view with
        // progress 0.8 and 0.4, radii 40 and 20 give a width of 20 at radius 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (outer + inner) / 2f, ringPaint);
    }
}
