package com.elneren.apps.reddit_now.markwon.plugins;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

import org.commonmark.node.Emphasis;
import org.commonmark.node.StrongEmphasis;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;

/**
 * Renders emphasis with the platform's italic and bold style spans, so that the style is kept
 * when the text is copied or shared.
 */
public class EmphasisPlugin extends AbstractMarkwonPlugin {

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        builder.setFactory(Emphasis.class, (configuration, props) -> new StyleSpan(Typeface.ITALIC))
                .setFactory(StrongEmphasis.class, (configuration, props) -> new StyleSpan(Typeface.BOLD));
    }
}
