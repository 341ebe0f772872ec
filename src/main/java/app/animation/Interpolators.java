/*
 * Provides shared, stateless TimeInterpolator instances and small float and int interpolation
 * helpers for animations. lerpInRange turns a value inside a range into a fraction and then passes
 * it to lerp.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Common interpolators and interpolation helpers used by animations.
 */
public abstract class Interpolators {

    // Linear
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    // Ease
    public static final TimeInterpolator easeInInterpolator = new FastOutSlowInInterpolator();
    /**
     * The constant is backed by FastOutLinearIn, which starts slowly and speeds up toward the end.
     */
    public static final TimeInterpolator easeOutInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator easeInOutInterpolator = new LinearOutSlowInInterpolator();

    // Decelerate
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /** Interpolates between {@param start} and {@param end} using linear interpolation. */
    public static float lerp(float start, float end, float amount) {
        // lerp(10, 20, 0.25) gives 12.5. Amounts outside 0 to 1 extrapolate beyond the endpoints.
        return start + amount * (end - start);
    }

    /** Interpolates between {@param start} and {@param end} but clamping to [rangeStartValue, rangeEndValue]. */
    public static float lerpInRange(float start, float end, float rangeStartValue, float rangeEndValue,
                                    float value) {
        if (value < rangeStartValue) {
            return start;
        } else if (value > rangeEndValue) {
            return end;
        } else {
            // lerpInRange(0, 100, 200, 400, 300) gives a fraction of 0.5 and returns 50. If the
            // two range bounds are equal and value equals them, the division is 0/0 and the result
            // is NaN.
            return lerp(start, end, (value - rangeStartValue) / (rangeEndValue - rangeStartValue));
        }
    }

    public static int lerpInt(int start, int end, float amount) {
        // Only the offset is rounded: lerpInt(0, 10, 0.25) rounds 2.5 up to 3.
        return start + Math.round(amount * (end - start));
    }
}
