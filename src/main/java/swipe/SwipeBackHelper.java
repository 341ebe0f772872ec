/*
 * Wraps an activity's content views in a FrameLayout that watches touches and reports a completed
 * edge swipe through a callback. The constructor reparents whatever is already in the content
 * view, so the layout must be in place first. The frame then tracks each gesture in two steps:
 * onInterceptTouchEvent decides whether to take a drag away from the children, and onTouchEvent
 * judges the finished swipe. The two share the down position, the edge flag and the swiping flag.
 */
package swipe;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Swipe-to-go-back on an activity's content: a drag to the right that starts at the left edge of
 * the screen and covers a third of its width calls {@link SwipeBackCallback#onSwipeBack()}.
 * Create it after setContentView; it moves the content into a frame that watches the touches.
 */
public class SwipeBackHelper {

    public interface SwipeBackCallback {
        void onSwipeBack();
    }

    private static final int EDGE_WIDTH_DP = 32;

    private final SwipeBackCallback callback;

    public SwipeBackHelper(Activity activity, SwipeBackCallback callback) {
        this.callback = callback;
        ViewGroup content = activity.findViewById(android.R.id.content);
        SwipeFrame frame = new SwipeFrame(activity);
        // Always removing index 0 moves the children in their original order, and each keeps its
        // own layout params.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(0);
            frame.addView(child, params);
        }
        content.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private class SwipeFrame extends FrameLayout {

        private final int touchSlop;
        private final float edgeWidth;
        private float downX;
        private float downY;
        private boolean fromEdge;
        private boolean swiping;

        SwipeFrame(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // The edge strip is 32 dp wide, e.g. 96 pixels at density 3.
            edgeWidth = EDGE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    fromEdge = downX <= edgeWidth;
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    float dy = Math.abs(event.getY() - downY);
                    // Only a mostly horizontal drag to the right from the left edge is taken over.
                    if (fromEdge && dx > touchSlop && dx > dy * 2) {
                        // Once this is true, the frame intercepts the rest of the gesture: the
                        // children receive a cancel and later events reach onTouchEvent.
                        swiping = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // swiping is left as it is here; it is reset by onTouchEvent on up or cancel,
                    // or by the next down.
                    fromEdge = false;
                    break;
            }
            return swiping;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Nothing below took the touch: watch it from here on.
                    downX = event.getX();
                    downY = event.getY();
                    fromEdge = downX <= edgeWidth;
                    // Claiming the down only when it starts at the edge means later events of that
                    // gesture are delivered here; otherwise this view does not receive them.
                    return fromEdge;
                case MotionEvent.ACTION_UP:
                    float dx = event.getX() - downX;
                    float dy = Math.abs(event.getY() - downY);
                    // The swipe completes when the drag passes a third of the width and stays
                    // mostly horizontal; e.g. a width of 1080 needs dx over 360, so dx 400 with dy
                    // 150 counts, but dy 250 does not because 400 is not more than 500.
                    boolean done = (swiping || fromEdge) && dx > getWidth() / 3f && dx > dy * 2;
                    swiping = false;
                    fromEdge = false;
                    if (done) {
                        callback.onSwipeBack();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    swiping = false;
                    fromEdge = false;
                    return true;
            }
            return swiping || fromEdge;
        }
    }
}
