package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import app.image.GlideImageLoader;
import app.image.ImagePlugin;
import app.image.cache.ImageCachePolicy;
import app.image.chain.ImageLoaderChain;
import app.image.loader.ImageCacheLoader;
import app.image.urls.ImageLoadingConfig;
import app.image.urls.ImageUrlHelper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import app.links.LinkHelper;
import app.markdown.MarkdownPlugin;
import app.markdown.MarkdownPlugin2;
import app.markdown.MarkdownRenderer;
import app.markdown.MarkdownStyles;
import app.markdown.code.CodePlugin;
import app.markdown.code.MarkdownCodePlugin;
import app.markdown.emphasis.EmphasisPlugin;
import app.markdown.headings.HeadingPlugin;
import app.markdown.lists.ListCounter;
import app.markdown.nodes.ClickSelfSpanType;
import app.markdown.plugins.BlockquotePlugin;
import app.markdown.plugins.ListPlugin;
import app.markdown.quotes.MarkdownQuotePlugin;
import richtext.SpanBuilder;
import richtext.SpanKeys;

/**
 * Lists subreddit rules. Each element of rules is a JSONObject read for "short_name" and
 * "description".
 */
public class RulesAdapter extends RecyclerView.Adapter  {
    private JSONArray rules;

    @Override
    public int getItemCount() {
        return rules.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates RuleViewHolder, so this cast holds.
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

            ruleName = (TextView) itemView.findViewById(R.id.rule_name);
            markdownBody = (TextView) itemView.findViewById(R.id.markdown_body);
            descriptionContainer = (FrameLayout) itemView.findViewById(R.id.rule_description);
        }

        public void bind(JSONObject data, int position) {
            String shortName = (String) data.get("short_name");

            // Numbering is 1-based: position 0 shows as rule 1. The format string takes the number
            // first, then the short name.
            ruleName.setText(itemView.getContext().getString(R.string.rule_name, position + 1, shortName));

            String description = (String) data.get("description");

            // With no description the container is left as it is; this is the only place it is
            // made visible.
            if (description != null) {
                ImageLoaderChain imageLoaderChain = ImageLoaderChain.create();
                imageLoaderChain.add(new ListPlugin());

                // A new renderer is built on every bind. Links and the accent both use
                // color_accent_light.
                MarkdownRenderer markdownRenderer = MarkdownRenderer.builder(itemView.getContext())
                        .usePlugin(ImageUrlHelper.create(itemView.getContext()))
                        .usePlugin(ImageCachePolicy.create(ImageLoadingConfig.create()))
                        .usePlugin(MarkdownStyles.create())
                        .usePlugin(imageLoaderChain)
                        .usePlugin(new HeadingPlugin())
                        .usePlugin(new BlockquotePlugin())
                        .usePlugin(new EmphasisPlugin())
                        .usePlugin(new CodePlugin())
                        .usePlugin(new MarkdownQuotePlugin())
                        .usePlugin(new MarkdownCodePlugin())
                        .usePlugin(ListCounter.create(1))
                        .usePlugin(new ImagePlugin(itemView.getContext()))
                        .usePlugin(ImageCacheLoader.create(new GlideImageLoader(
                                com.bumptech.glide.b_2.t(itemView.getContext())
                        )))
                        .usePlugin(new MarkdownPlugin() {
                            @Override
                            public void configureStyle(SpanBuilder.Builder builder) {
                                builder.setLinkColor(itemView.getContext().getResources().getColor(R.color.color_accent_light))
                                        .setAccentColor(itemView.getContext().getResources().getColor(R.color.color_accent_light));
                            }

                            // ClickSelfSpanType nodes become ClickSelfSpan, built from the style,
                            // the destination stored on the renderer under LINK_DESTINATION, and
                            // the link resolver.
                            @Override
                            public void configureSpans(MarkdownPlugin2.Builder builder) {
                                // render ClickSelfSpanType nodes with ClickSelfSpan
                                builder.setFactory(ClickSelfSpanType.class, (renderProps, renderer) ->
                                        new ClickSelfSpan(
                                                renderProps.getStyle(),
                                                (String) SpanKeys.LINK_DESTINATION.get(renderer),
                                                renderProps.getLinkResolver()
                                        )
                                );
                            }
                        })
                        .build();

                // The description passes through LinkHelper.preprocess before it is parsed as
                // markdown.
                markdownRenderer.setMarkdown(markdownBody, LinkHelper.preprocess(description));
                descriptionContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
