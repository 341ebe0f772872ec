/*
 * Draws an animated burst of eight dots on an outer ring and eight on an inner ring around the
 * view's centre. An animator sets the progress through DOTS_PROGRESS, and the setter invalidates
 * the view. onDraw derives every dot's position and size from that single value, so nothing is
 * drawn at rest. setColors supplies the two alternating fill colours.
 */
package com.elneren.apps.reddit_now.widget.sparkbutton.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The burst of a SparkButton: two rings of dots fly outwards from the centre and shrink away as
 * the progress goes from 0 to 1.
 */
public class DotsView extends View {

    public static final Property<DotsView, Float> DOTS_PROGRESS =
            new Property<DotsView, Float>(Float.class, "dotsProgress") {
                @Override
                public Float get(DotsView object) {
                    return object.getCurrentProgress();
                }

                @Override
                public void set(DotsView object, Float value) {
                    object.setCurrentProgress(value);
                }
            };

    private static final int DOTS_COUNT = 8;
    /**
     * Eight dots are spaced 45 degrees apart, and the inner ring is offset by half of that step,
     * 22.5 degrees.
     */
    private static final double DOTS_ANGLE = 2 * Math.PI / DOTS_COUNT;

    private final Paint[] paints = new Paint[2];
    /**
     * Radius in pixels of an outer dot at progress 0. A change takes effect on the next draw,
     * since the setter requests no redraw.
     */
    private int maxDotSize = 4;
    private float currentProgress;

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            paints[i].setStyle(Paint.Style.FILL);
        }
    }

    public void setColors(int primaryColor, int secondaryColor) {
        paints[0].setColor(primaryColor);
        paints[1].setColor(secondaryColor);
        invalidate();
    }

    public void setMaxDotSize(int maxDotSize) {
        this.maxDotSize = maxDotSize;
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress at or outside the 0..1 range draws nothing, so the view is blank before and
        // after the burst.
        if (currentProgress <= 0 || currentProgress >= 1) {
            return;
        }

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Subtracting the dot size keeps dots at full travel inside the view; e.g. a 100 by 100
        // view with maxDotSize 4 gives 46, and at progress 0.5 the outer ring sits at 23 with dots
        // of 2 and the inner ring at 18.4 with dots of 2.8.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f - maxDotSize;

        // The outer ring travels the whole way; the inner ring, turned half a step, travels less
        // and stays a little bigger.
        float outerRadius = maxRadius * currentProgress;
        float innerRadius = maxRadius * 0.8f * currentProgress;
        float outerDotSize = maxDotSize * (1 - currentProgress);
        float innerDotSize = maxDotSize * (1.2f - currentProgress);

        for (int i = 0; i < DOTS_COUNT; i++) {
            double angle = i * DOTS_ANGLE;
            canvas.drawCircle(centerX + (float) (outerRadius * Math.cos(angle)),
                    centerY + (float) (outerRadius * Math.sin(angle)), outerDotSize, paints[i % 2]);

            // Each inner dot takes the other paint from its outer neighbour, so the two rings
            // alternate colours in opposite phase.
            double innerAngle = angle + DOTS_ANGLE / 2;
            if (innerDotSize > 0) {
                canvas.drawCircle(centerX + (float) (innerRadius * Math.cos(innerAngle)),
                        centerY + (float) (innerRadius * Math.sin(innerAngle)), innerDotSize, paints[(i + 1) % 2]);
            }
        }
    }
}
