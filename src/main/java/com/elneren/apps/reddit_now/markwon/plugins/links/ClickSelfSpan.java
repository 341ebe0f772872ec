/*
 * Markwon link span that keeps its own copy of the link and passes clicks straight to LinkSpan, so
 * clicking behaves exactly like the base span.
 */
package com.elneren.apps.reddit_now.markwon.plugins.links;

import android.view.View;

import io.noties.markwon.LinkResolver;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.spans.LinkSpan;

public class ClickSelfSpan extends LinkSpan {

    private String link;

    public ClickSelfSpan(MarkwonTheme spanBuilder,
                                 String link,
                                 LinkResolver clickHandler) {
        super(spanBuilder, link, clickHandler);

        this.link = link;

    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }
}
