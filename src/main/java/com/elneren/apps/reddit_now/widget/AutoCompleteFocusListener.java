package com.elneren.apps.reddit_now.widget;

/**
 * The label focus listener of a FloatLabelLayout holding an AutoCompleteTextView.
 */
class AutoCompleteFocusListener extends LabelFocusListener {

    AutoCompleteFocusListener(FloatLabelLayout layout) {
        super(layout);
    }
}
