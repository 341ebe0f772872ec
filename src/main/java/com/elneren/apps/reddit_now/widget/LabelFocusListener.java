package com.elneren.apps.reddit_now.widget;

import android.view.View;

/**
 * Marks the floating label activated while its field has the focus.
 */
class LabelFocusListener implements View.OnFocusChangeListener {
    private final FloatLabelLayout layout;

    LabelFocusListener(FloatLabelLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        layout.label.setActivated(hasFocus);
    }
}
