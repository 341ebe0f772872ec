package com.elneren.apps.reddit_now.markwon.plugins;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

import app.util.DisplayUtils;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.core.MarkwonTheme;

/**
 * Styles code blocks (fenced or indented): monospace text, slightly smaller than the body, on a
 * faint grey block with an inner margin.
 */
public class MarkdownCodePlugin extends AbstractMarkwonPlugin {

    private static final int CODE_BLOCK_BACKGROUND_COLOR = 0x1A808080;
    private static final int CODE_BLOCK_MARGIN_DP = 8;
    private static final int CODE_BLOCK_TEXT_SIZE_DP = 13;

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        builder.codeBlockTypeface(Typeface.MONOSPACE)
                .codeBlockBackgroundColor(CODE_BLOCK_BACKGROUND_COLOR)
                .codeBlockMargin(DisplayUtils.dpToPx(CODE_BLOCK_MARGIN_DP))
                .codeBlockTextSize(DisplayUtils.dpToPx(CODE_BLOCK_TEXT_SIZE_DP));
    }
}
