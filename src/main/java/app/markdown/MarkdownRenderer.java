/*
 * Builds one Markwon lazily, on the first getInstance call, and hands that same object to every
 * later caller through getRenderer. Because the constructor is private, the synchronized
 * getInstance is the only way to create it, and it passes in the application context. The
 * constructor then gives that context to the table and image plugins, the Glide loader and the
 * colour lookups. All plugin registration, including the inline plugin that sets colours and
 * replaces the link span, happens once, so a change here reaches every text rendered with this
 * renderer.
 */
package app.markdown;

import android.content.Context;
import android.text.util.Linkify;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import org.commonmark.node.Link;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

/**
 * Holds one Markwon configured like the app's other markdown views (tables, HTML lists,
 * strikethrough, the app's block/emphasis/code/quote/image plugins, linkified web URLs, Glide
 * images and accent-coloured links), built once for the whole app.
 */
public class MarkdownRenderer {

    /**
     * Set once under the class lock in getInstance and never cleared, so it lasts as long as the
     * process.
     */
    private static MarkdownRenderer instance;

    private final Markwon renderer;

    private MarkdownRenderer(Context context) {
        // The list handler is attached to the same HTML plugin instance that is registered below,
        // so HTML list tags in the markdown are handled by ListPlugin.
        final HtmlPlugin htmlPlugin = HtmlPlugin.create();
        htmlPlugin.addHandler(new ListPlugin());

        renderer = Markwon.builder(context)
                .usePlugin(TablePlugin.create(context))
                .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                .usePlugin(htmlPlugin)
                .usePlugin(new StrikethroughPlugin())
                .usePlugin(new BlockquotePlugin())
                .usePlugin(new EmphasisPlugin())
                .usePlugin(new CodePlugin())
                .usePlugin(new MarkdownQuotePlugin())
                .usePlugin(new MarkdownCodePlugin())
                .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS))
                .usePlugin(new ImagePlugin(context))
                .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(context))))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        // Links and block quote stripes share one accent colour, read from the
                        // resources of the context held at construction.
                        builder.linkColor(context.getResources().getColor(R.color.color_accent_light))
                                .blockQuoteColor(context.getResources().getColor(R.color.color_accent_light));
                    }

                    @Override
                    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                        // Every Link node becomes a ClickSelfSpan in place of the default link
                        // span. It is built from the theme, the link resolver and the link's
                        // destination, which require throws on when the props lack it.
                        builder.setFactory(Link.class, (configuration, props) ->
                                new ClickSelfSpan(configuration.theme(), CoreProps.LINK_DESTINATION.require(props), configuration.linkResolver()));
                    }
                })
                .build();
    }

    /**
     * The shared renderer; it keeps the application context only.
     */
    public static synchronized MarkdownRenderer getInstance(Context context) {
        // Only the first call's context is used; the argument of any later call is ignored.
        if (instance == null) {
            // Keeping the application context stops an activity passed in from being held by the
            // static instance after it is destroyed.
            instance = new MarkdownRenderer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Every call returns the one Markwon built in the constructor.
     */
    public Markwon getRenderer() {
        return renderer;
    }
}
