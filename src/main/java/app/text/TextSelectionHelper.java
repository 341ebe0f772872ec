package app.text;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a row's text excerpt selectable with a long press while a tap still reaches the row.
 */
public class TextSelectionHelper {

    public static void attach(final View container, final TextView textView) {
        textView.setTextIsSelectable(true);
        // A focusable child stops the list from taking taps on the rest of the row, so the text
        // is focusable only while it is being touched or holds a selection.
        textView.setFocusable(false);

        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A long press can only start a selection in a view that can take focus.
                        textView.setFocusableInTouchMode(true);
                        container.drawableHotspotChanged(event.getX() + v.getLeft(), event.getY() + v.getTop());
                        container.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        container.setPressed(false);
                        // Without a selection the text gives focus up again before the tap is
                        // handled, so the tap is a click and not a focus change.
                        if (!textView.hasSelection()) {
                            textView.setFocusable(false);
                        }
                        break;
                }
                return false;
            }
        });

        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    textView.setFocusable(false);
                }
            }
        });
    }
}
