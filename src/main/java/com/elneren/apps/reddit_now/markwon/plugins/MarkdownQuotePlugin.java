package com.elneren.apps.reddit_now.markwon.plugins;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

import io.noties.markwon.AbstractMarkwonPlugin;

/**
 * The site can send the quote marker at the start of a line escaped as an HTML entity. Turns
 * those markers back into ">" so that such lines render as block quotes, not as literal text.
 */
public class MarkdownQuotePlugin extends AbstractMarkwonPlugin {

    // leading quote markers (plain or already unescaped) followed by one escaped marker
    private static final Pattern ESCAPED_QUOTE = Pattern.compile("(?m)^((?:[ \\t]*>)*[ \\t]*)&gt;");

    @NonNull
    @Override
    public String processMarkdown(@NonNull String markdown) {
        String previous;
        String result = markdown;
        // a nested quote is unescaped one level per pass
        do {
            previous = result;
            result = ESCAPED_QUOTE.matcher(previous).replaceAll("$1>");
        } while (!result.equals(previous));
        return result;
    }
}
