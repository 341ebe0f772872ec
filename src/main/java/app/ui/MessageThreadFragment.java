package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.reddit.TimeFormatter;
import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import imageconfig.ImageLoadingConfig;
import imageconfig.ImageUrlHelper;
import glideimages.GlideImageLoader;
import glideimages.ImagePlugin;
import imagechain.ImageLoaderChain;
import quotes.MarkdownQuotePlugin;
import code.CodePlugin;
import code.MarkdownCodePlugin;
import emphasis.EmphasisPlugin;
import blocks.BlockquotePlugin;
import blocks.ListPlugin;
import app.util.DisplayUtils;
import imageloader.ImageCacheLoader;
import lists.ListCounter;
import imagecache.ImageCachePolicy;
import links.LinkHelper;
import richtext.SpanBuilder;
import richtext.SpanKeys;
import api.AccountManager2;
import nodes.ClickSelfSpanType;
import markdown.MarkdownPlugin;
import markdown.MarkdownPlugin2;
import markdown.MarkdownRenderer;
import markdown.MarkdownStyles;
import markdown.RenderProps;
import headings.HeadingPlugin;
import markdown.MarkdownRenderer2;

/**
 * Shows one message followed by its replies in a list whose rows cannot be selected.
 * Swipe-to-refresh stays off for the whole lifetime of this screen.
 */
public class MessageThreadFragment extends ListFragment {
    private Message message;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private MessageThreadAdapter adapter;
    private View footerView;
    private float textScale;
    private SharedPreferences preferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // The footer is inflated once and kept. When the view is created again, the same spacer is
        // reused instead of inflating a new one.
        if (footerView == null) {
            footerView = LayoutInflater.from(l()).inflate(com.elneren.apps.reddit_now.R.layout.list_navigation_bar_spacer_footerview, null, false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void m0(@Nullable Bundle savedInstanceState) {
        super.m0(savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.elneren.apps.reddit_now.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        boolean isPortrait = O().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        TypedValue tv = new TypedValue();
        // The top padding clears the action bar, plus the top inset in portrait, plus 5 dp. For
        // example, a 168 px bar, a 72 px inset and 15 px for 5 dp give 255 px. If the attribute
        // does not resolve, every side gets 5 dp except the bottom.
        if (l().getTheme().resolveAttribute(com.elneren.apps.reddit_now.R.attr.actionBarSize, tv, true))
        {
            int selectionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,O().getDisplayMetrics());
            int swipeRefreshDistance;

            if (isPortrait) {
                swipeRefreshDistance = selectionBarHeight + DisplayUtils.getStatusBarHeight(l()) + DisplayUtils.dpToPx(5);
            } else {
                swipeRefreshDistance = selectionBarHeight + DisplayUtils.dpToPx(5);
            }

            R1().setPadding(DisplayUtils.dpToPx(5), swipeRefreshDistance, 0, 0);
        } else {
            R1().setPadding(DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), 0);
        }

        // Passing false makes the spacer footer unselectable, so it never receives clicks.
        R1().addFooterView(footerView, null, false);

        // The adapter is attached only when a message arrived in the arguments. getCount
        // dereferences the message, so it must never run with a null one.
        if (message != null) {
            if (adapter == null) {
                adapter = new MessageThreadAdapter(l());
            }

            setListAdapter(adapter);
        }
    }

    @Override
    public void s0(@Nullable Bundle savedInstanceState) {
        super.s0(savedInstanceState);

        I1(true);

        if (q() != null) {
            if (q().containsKey("message")) {
                message = q().getParcelable("message");
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(l());
        // The preference is stored as a string and parsed here. A value that is not numeric throws
        // NumberFormatException. A missing value falls back to 1.0.
        textScale = Float.parseFloat(preferences.getString("text_scale", "1.0"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.elneren.apps.reddit_now.R.layout.fragment_messages, container, false);
    }

    /**
     * Position 0 is the parent message itself, and replies follow at positions 1 and up.
     */
    private class MessageThreadAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MessageThreadAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every row is disabled, so list item clicks never fire for message rows.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            // The extra 1 is the parent message at position 0. With no replies the count is 1.
            return message.getReplies().size() + 1;
        }

        @Override
        public Message getItem(int position) {
            if (position == 0) {
                return message;
            }

            // Replies are shifted by one because position 0 holds the parent. Position 3 reads
            // reply index 2.
            return message.getReplies().get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message m = getItem(position);
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(com.elneren.apps.reddit_now.R.layout.list_row_message_thread_view, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.markdownContainer = (FrameLayout) convertView.findViewById(com.elneren.apps.reddit_now.R.id.message_markdown_container);
                viewHolder.authorView = (TextView) convertView.findViewById(com.elneren.apps.reddit_now.R.id.message_author);
                viewHolder.titleView = (TextView) convertView.findViewById(com.elneren.apps.reddit_now.R.id.message_title);
                viewHolder.detailsView = (TextView) convertView.findViewById(com.elneren.apps.reddit_now.R.id.message_details);
                viewHolder.bodyView = (TextView) convertView.findViewById(com.elneren.apps.reddit_now.R.id.markdown_body);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // apply text scaling
            if (textScale != 1.0) {
                // default author size is 16
                viewHolder.authorView.setTextSize(16 * textScale);
                // default title size is 14
                viewHolder.titleView.setTextSize(14 * textScale);
                // default details size is 12
                viewHolder.detailsView.setTextSize(12 * textScale);
                // default body text size is 14
                viewHolder.bodyView.setTextSize(14 * textScale);
            }

            // Grey is the fallback when the theme defines no accent colour.
            int accentColor = 0xFF888888;

            TypedValue tv = new TypedValue();
            if (l().getTheme().resolveAttribute(com.elneren.apps.reddit_now.R.attr.colorAccent, tv, true))
            {
                accentColor = tv.data;
            }

            // assign message title
            Spannable title;
            if (m.isNew()) {
                // add 'new' label
                title = new SpannableString(" NEW  " + m.getSubject());

                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
                title.setSpan(colorSpan, 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(accentColor);
                title.setSpan(bgColorSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                title.setSpan(styleSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                title = new SpannableString(m.getSubject());
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                title.setSpan(styleSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            viewHolder.titleView.setText(title, TextView.BufferType.SPANNABLE);

            // assign message author
            SpannableString author = new SpannableString(m.getAuthor());
            author.setSpan(new ForegroundColorSpan(accentColor), 0, author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            author.setSpan(new StyleSpan(Typeface.BOLD), 0, author.length(), 0);
            viewHolder.authorView.setText(author);

            // The first two parts of the formatted age are joined with a space between
            // "sent"/"received" and "ago".
            String[] age = TimeFormatter.formatAge(m.getCreatedUtc(), false);
            SpannableString details;

            // A message counts as sent when its author matches the current account's username,
            // ignoring case. Otherwise it counts as received.
            if (m.getAuthor().equalsIgnoreCase(AccountManager2.getInstance().getUsername())) {
                details = new SpannableString("sent " + age[0] + " " + age[1] + " ago");
                details.setSpan(new StyleSpan(Typeface.BOLD), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                details = new SpannableString("received " + age[0] + " " + age[1] + " ago");
                details.setSpan(new StyleSpan(Typeface.BOLD), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            viewHolder.detailsView.setText(details, TextView.BufferType.SPANNABLE);

            // bind markdown body
            if (m.getBody().length() > 0) {
                ImageLoaderChain loader = ImageLoaderChain.create();
                loader.addHandler(new ListPlugin());

                MarkdownRenderer.builder(l())
                        .usePlugin(ImageUrlHelper.create(l()))
                        .usePlugin(ImageCachePolicy.create(ImageLoadingConfig.create()))
                        .usePlugin(MarkdownStyles.create())
                        .usePlugin(loader)
                        .usePlugin(new HeadingPlugin())
                        .usePlugin(new BlockquotePlugin())
                        .usePlugin(new EmphasisPlugin())
                        .usePlugin(new CodePlugin())
                        .usePlugin(new MarkdownQuotePlugin())
                        .usePlugin(new MarkdownCodePlugin())
                        .usePlugin(ListCounter.create(1))
                        .usePlugin(new ImagePlugin(l()))
                        .usePlugin(ImageCacheLoader.create(new GlideImageLoader(Glide.u(l()))))
                        .usePlugin(new MarkdownPlugin() {
                            // Link nodes become ClickSelfSpan instances that carry the link
                            // destination stored on the renderer.
                            private static Object createClickSpan(RenderProps props, MarkdownRenderer2 renderer) {
                                return new ClickSelfSpan(props.theme(),
                                        SpanKeys.LINK_DESTINATION.get(renderer),
                                        props.linkResolver());
                            }

                            @Override
                            public void configureTheme(SpanBuilder.Builder spanBuilder) {
                                // Links and their highlight both use the light accent colour.
                                spanBuilder.setLinkColor(O().getColor(com.elneren.apps.reddit_now.R.color.color_accent_light))
                                        .setHighlightColor(O().getColor(com.elneren.apps.reddit_now.R.color.color_accent_light));
                            }

                            @Override
                            public void configureSpanFactories(MarkdownPlugin2.Builder builder) {
                                builder.setFactory(ClickSelfSpanType.class, (props, renderer) -> createClickSpan(props, renderer));
                            }
                        })
                        .build()
                        .setMarkdown(viewHolder.bodyView, LinkHelper.parse(m.getBody()));

                viewHolder.markdownContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.markdownContainer.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    static class ViewHolder {
        FrameLayout markdownContainer;
        TextView authorView;
        TextView titleView;
        TextView detailsView;
        TextView bodyView;
    }
}
