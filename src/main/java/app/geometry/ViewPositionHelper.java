package app.geometry;

import android.graphics.Point;
import android.view.View;

/**
 * Position of one view relative to another, both on screen at the same time.
 */
public class ViewPositionHelper {

    /**
     * The centre of the button in the coordinates of the reveal view (where a colour reveal
     * should start from).
     */
    public static Point getCenter(View reveal, View button) {
        int[] revealLocation = new int[2];
        int[] buttonLocation = new int[2];
        reveal.getLocationInWindow(revealLocation);
        button.getLocationInWindow(buttonLocation);

        return new Point(buttonLocation[0] - revealLocation[0] + button.getWidth() / 2,
                buttonLocation[1] - revealLocation[1] + button.getHeight() / 2);
    }
}
