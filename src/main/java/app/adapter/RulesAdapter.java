/*
 * Shows subreddit rules in a RecyclerView, one row per element of a JSONArray. onCreateViewHolder
 * inflates the rule row layout, and onBindViewHolder takes the JSONObject at the same position and
 * hands it to RuleViewHolder.bind. bind fills in a numbered title and, when a description is
 * present, renders it as Markdown with tables, HTML, strikethrough, quotes, code, autolinks and
 * Glide-loaded images.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elneren.apps.reddit_now.R;
import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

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

import org.commonmark.node.Link;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import util.LinkHelper;

/**
 * Lists subreddit rules. Each element of rules is a JSONObject read for "short_name" and
 * "description".
 */
public class RulesAdapter extends RecyclerView.Adapter  {
    /**
     * Kept as passed to the constructor; its size is the item count, and the position indexes it
     * directly.
     */
    private JSONArray rules;

    @Override
    public int getItemCount() {
        return rules.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates RuleViewHolder.
        bindRule((RuleViewHolder) holder, position);
    }

    public void bindRule(RuleViewHolder holder, int position) {
        JSONObject obj = (JSONObject) rules.get(position);
        holder.bind(obj, position);
    }

    @Override
    public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subreddit_rules_adapter, parent, false);
        return new RuleViewHolder(view);
    }

    /**
     * The array reference is stored as given, so changes made to it show up on the next bind; the
     * adapter itself sends no change notification.
     */
    public RulesAdapter(JSONArray comments) {
        super();

        rules = comments;
    }

    public static class RuleViewHolder extends RecyclerView.ViewHolder {
        private TextView ruleName;
        private TextView markdownBody;
        private FrameLayout descriptionContainer;

        public RuleViewHolder(View itemView) {
            super(itemView);

            // Looked up once per holder and reused across binds.
            ruleName = (TextView) itemView.findViewById(R.id.rule_name);
            markdownBody = (TextView) itemView.findViewById(R.id.markdown_body);
            descriptionContainer = (FrameLayout) itemView.findViewById(R.id.rule_description);
        }

        public void bind(JSONObject data, int position) {
            String shortName = (String) data.get("short_name");

            // The title gets a one-based number, so position 0 with the short name "No spam" is
            // formatted with 1 and "No spam".
            ruleName.setText(itemView.getContext().getString(R.string.rule_name, position + 1, shortName));

            String description = (String) data.get("description");

            // With no description the container is hidden; this is the only place it is
            // made visible.
            if (description != null) {
                // ListPlugin is added to the HTML plugin as an extra tag handler before the plugin
                // goes into the builder.
                HtmlPlugin imageLoaderChain = HtmlPlugin.create();
                imageLoaderChain.addHandler(new ListPlugin());

                // A new Markwon with all of its plugins is built on every bind that has a
                // description.
                Markwon markdownRenderer = Markwon.builder(itemView.getContext())
                        .usePlugin(TablePlugin.create(itemView.getContext()))
                        .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                        .usePlugin(SoftBreakAddsNewLinePlugin.create())
                        .usePlugin(imageLoaderChain)
                        .usePlugin(new StrikethroughPlugin())
                        .usePlugin(new BlockquotePlugin())
                        .usePlugin(new EmphasisPlugin())
                        .usePlugin(new CodePlugin())
                        .usePlugin(new MarkdownQuotePlugin())
                        .usePlugin(new MarkdownCodePlugin())
                        .usePlugin(LinkifyPlugin.create(1))
                        .usePlugin(new ImagePlugin(itemView.getContext()))
                        .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(
                                Glide.with(itemView.getContext())
                        )))
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(MarkwonTheme.Builder builder) {
                                // Links and block quotes both use the light accent color.
                                builder.linkColor(itemView.getContext().getResources().getColor(R.color.color_accent_light))
                                        .blockQuoteColor(itemView.getContext().getResources().getColor(R.color.color_accent_light));
                            }

                            // Link nodes become ClickSelfSpan, built from the theme, the
                            // destination stored in the render props under LINK_DESTINATION, and
                            // the link resolver.
                            @Override
                            public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                                // render Link nodes with ClickSelfSpan
                                builder.setFactory(Link.class, (configuration, props) ->
                                        new ClickSelfSpan(
                                                configuration.theme(),
                                                CoreProps.LINK_DESTINATION.require(props),
                                                configuration.linkResolver()
                                        )
                                );
                            }
                        })
                        .build();

                // The description passes through LinkHelper.preprocess before it is parsed as
                // Markdown.
                markdownRenderer.setMarkdown(markdownBody, LinkHelper.preprocess(description));
                descriptionContainer.setVisibility(View.VISIBLE);
            } else {
                // Needed because a recycled holder may still show an earlier rule's description.
                descriptionContainer.setVisibility(View.GONE);
            }
        }
    }
}
