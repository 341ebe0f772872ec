package listeners;

import com.elneren.apps.reddit_now.widget.sparkbutton.SparkButton;

/**
 * Told when a SparkButton is clicked and when its burst animation ends.
 */
public interface SparkEventListener {

    /**
     * The button was clicked; checked is its state at the time of the click.
     */
    void onEvent(SparkButton button, boolean checked);

    /**
     * The burst animation ended (also after a cancel).
     */
    void onAnimationFinished();
}
