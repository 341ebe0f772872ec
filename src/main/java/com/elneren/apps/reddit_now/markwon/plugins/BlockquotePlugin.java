package com.elneren.apps.reddit_now.markwon.plugins;

import androidx.annotation.NonNull;

import app.util.DisplayUtils;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.core.MarkwonTheme;

/**
 * Sizes block quotes: a thin quote bar and a wider indent before the quoted (or listed) text.
 * The bar colour is set by the caller's own theme plugin.
 */
public class BlockquotePlugin extends AbstractMarkwonPlugin {

    private static final int QUOTE_BAR_WIDTH_DP = 3;
    private static final int QUOTE_MARGIN_DP = 12;

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        builder.blockQuoteWidth(DisplayUtils.dpToPx(QUOTE_BAR_WIDTH_DP))
                .blockMargin(DisplayUtils.dpToPx(QUOTE_MARGIN_DP));
    }
}
