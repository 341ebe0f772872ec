package com.elneren.apps.reddit_now.widget;

/**
 * The label text watcher of a FloatLabelLayout holding an AutoCompleteTextView.
 */
class AutoCompleteTextWatcher extends LabelTextWatcher {

    AutoCompleteTextWatcher(FloatLabelLayout layout) {
        super(layout);
    }
}
