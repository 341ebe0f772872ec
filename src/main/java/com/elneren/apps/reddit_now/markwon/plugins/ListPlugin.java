package com.elneren.apps.reddit_now.markwon.plugins;

import androidx.annotation.NonNull;

import org.commonmark.node.ListItem;

import java.util.Arrays;
import java.util.Collection;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.MarkwonHtmlRenderer;
import io.noties.markwon.html.TagHandler;

/**
 * Renders HTML lists (&lt;ul&gt;, &lt;ol&gt;) in the same style as markdown lists: each &lt;li&gt;
 * gets the list item span of the markdown renderer. An ordered list honours its "start" attribute.
 */
public class ListPlugin extends TagHandler {

    @Override
    public void handle(@NonNull MarkwonVisitor visitor, @NonNull MarkwonHtmlRenderer renderer, @NonNull HtmlTag tag) {
        if (!tag.isBlock()) {
            return;
        }

        final HtmlTag.Block block = tag.getAsBlock();
        final boolean ordered = "ol".equals(block.name());
        final MarkwonConfiguration configuration = visitor.configuration();
        final RenderProps renderProps = visitor.renderProps();
        final SpanFactory spanFactory = configuration.spansFactory().get(ListItem.class);

        int number = startNumber(block);
        final int level = bulletLevel(block);

        for (HtmlTag.Block child : block.children()) {
            visitChildren(visitor, renderer, child);

            if (spanFactory != null && "li".equals(child.name())) {
                if (ordered) {
                    CoreProps.LIST_ITEM_TYPE.set(renderProps, CoreProps.ListItemType.ORDERED);
                    CoreProps.ORDERED_LIST_ITEM_NUMBER.set(renderProps, number++);
                } else {
                    CoreProps.LIST_ITEM_TYPE.set(renderProps, CoreProps.ListItemType.BULLET);
                    CoreProps.BULLET_LIST_ITEM_LEVEL.set(renderProps, level);
                }
                SpannableBuilder.setSpans(visitor.builder(),
                        spanFactory.getSpans(configuration, renderProps), child.start(), child.end());
            }
        }
    }

    @NonNull
    @Override
    public Collection<String> supportedTags() {
        return Arrays.asList("ol", "ul");
    }

    private static int startNumber(HtmlTag.Block block) {
        final String start = block.attributes().get("start");
        if (start != null) {
            try {
                return Integer.parseInt(start.trim());
            } catch (NumberFormatException e) {
                // not a number: count from 1
            }
        }
        return 1;
    }

    // the nesting depth of an unordered list among the enclosing unordered lists
    private static int bulletLevel(HtmlTag.Block block) {
        int level = 0;
        HtmlTag.Block parent = block.parent();
        while (parent != null) {
            if ("ul".equals(parent.name())) {
                level++;
            }
            parent = parent.parent();
        }
        return level;
    }
}
