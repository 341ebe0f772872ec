/*
 * A frame layout that shows a text field's hint as a small label above the field. The constructor
 * adds an invisible label first. addView then accepts at most one plain EditText and one
 * AutoCompleteTextView, pins each to the bottom with a top margin equal to the label's text size,
 * copies the field's hint into the label, and attaches text and focus listener objects that
 * receive this layout. Those listeners call showLabel and hideLabel, which slide and fade the
 * label over 150 ms.
 */
package com.elneren.apps.reddit_now.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elneren.apps.reddit_now.R;

public final class FloatLabelLayout extends FrameLayout {
    private EditText editText;
    private AutoCompleteTextView autoCompleteTextView;

    TextView label;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FloatLabelLayout);
        // The side padding gives the label's horizontal padding, default 5dp; the text appearance
        // gives its text appearance.
        int paddingH = array.getDimensionPixelSize(R.styleable.FloatLabelLayout_floatLabelSidePadding, dpToPixels(5));

        label = new TextView(context);
        label.setPadding(paddingH, 0, paddingH, 0);
        label.setVisibility(View.INVISIBLE);
        label.setTextAppearance(context, array.getResourceId(R.styleable.FloatLabelLayout_floatLabelTextAppearance, android.R.style.TextAppearance_Small));
        // The label goes through the overridden addView, but as a plain TextView it matches
        // neither branch and keeps its wrap-content params.
        addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Recycled once both attributes have been read; the array must not be touched after this.
        array.recycle();
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        // AutoCompleteTextView is a subclass of EditText, so it is excluded here and reaches its
        // own branch below.
        if (child instanceof EditText && !(child instanceof AutoCompleteTextView)) {
            if (editText != null) {
                throw new IllegalArgumentException("We already have an EditText, can only have one");
            }
            // The params are copied so the gravity and margin apply to a new object for this
            // child.
            final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(params);
            flp.gravity = Gravity.BOTTOM;
            // Leave room above the field for the label
            flp.topMargin = (int) label.getTextSize();
            setEditText((EditText) child);
            params = flp;

        }else if (child instanceof AutoCompleteTextView) {
            // The layout may hold a plain EditText and an AutoCompleteTextView at the same time;
            // only a second one of the same type is rejected.
            if (autoCompleteTextView != null) {
                throw new IllegalArgumentException("We already have an mAutoCompleteTextView, " +
                        "can only have one");
            }

            final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(params);
            flp.gravity = Gravity.BOTTOM;
            // Leave room above the field for the label
            flp.topMargin = (int) label.getTextSize();
            setAutoCompleteTextView((AutoCompleteTextView) child);
            params = flp;
        }

        // Add the child
        super.addView(child, index, params);
    }

    private void setEditText(EditText editText) {
        this.editText = editText;
        // setOnFocusChangeListener replaces any focus listener the field already had.
        this.editText.addTextChangedListener(new LabelTextWatcher(this));
        this.editText.setOnFocusChangeListener(new LabelFocusListener(this));

        // Copy the hint to the label
        label.setText(this.editText.getHint());
    }

    private void setAutoCompleteTextView(AutoCompleteTextView autoCompleteTextView) {
        this.autoCompleteTextView = autoCompleteTextView;
        this.autoCompleteTextView.addTextChangedListener(new AutoCompleteTextWatcher(this));
        this.autoCompleteTextView.setOnFocusChangeListener(new AutoCompleteFocusListener(this));

        // Copy the hint to the label
        label.setText(this.autoCompleteTextView.getHint());
    }

    /**
     * Replaces the text copied from the hint; a field added afterwards copies its own hint over
     * this again.
     */
    public void setLabelText (CharSequence text) {
        label.setText(text);
    }

    public EditText getEditText() {
        return editText;
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteTextView;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * The label starts transparent and one label-height lower, then moves up into place while
     * fading in. Setting the listener to null removes one that hideLabel left on the view's
     * animator, which is reused between runs.
     */
    final void showLabel() {
        label.setVisibility(View.VISIBLE);
        label.setAlpha(0f);
        label.setTranslationY(label.getHeight());

        label.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(150)
                .setListener(null)
                .start();
    }

    /**
     * The reverse motion: the label fades out and drops by its own height, and the listener given
     * this layout is notified when the animation ends.
     */
    final void hideLabel() {
        label.setAlpha(1f);
        label.setTranslationY(0f);

        label.animate()
                .alpha(0f)
                .translationY(label.getHeight())
                .setDuration(150)
                .setListener(new LabelHideListener(this))
                .start();
    }

    /**
     * Example: 5 dp at a density of 2.0 gives 10 px; the cast drops any fraction, so 5 dp at 1.5
     * gives 7.
     */
    private int dpToPixels(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
