package com.elneren.apps.reddit_now.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows the floating label once the field has text and hides it again when the field is emptied.
 */
class LabelTextWatcher implements TextWatcher {
    private final FloatLabelLayout layout;

    LabelTextWatcher(FloatLabelLayout layout) {
        this.layout = layout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            if (layout.label.getVisibility() == View.VISIBLE) {
                layout.hideLabel();
            }
        } else if (layout.label.getVisibility() != View.VISIBLE) {
            layout.showLabel();
        }
    }
}
