package com.elneren.apps.reddit_now.markwon.plugins;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.core.MarkwonTheme;

/**
 * Styles inline code: monospace text on a faint grey background that reads on light and dark
 * themes alike.
 */
public class CodePlugin extends AbstractMarkwonPlugin {

    private static final int CODE_BACKGROUND_COLOR = 0x22808080;

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        builder.codeTypeface(Typeface.MONOSPACE)
                .codeBackgroundColor(CODE_BACKGROUND_COLOR);
    }
}
