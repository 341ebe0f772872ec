/*
 * Shows a single message and its replies as a read-only list, with the message in row 0 and reply
 * i in row i + 1. onCreate reads the message from the "message" argument and a text scale from
 * shared preferences, and onViewCreated keeps the root view and inflates a spacer footer.
 * onActivityCreated then sets the padding, adds the footer and attaches MessageThreadAdapter only
 * when a message exists. Each row shows a bold subject with an optional NEW badge, the author in
 * the theme's accent colour, a sent or received age line, and the body rendered as markdown
 * through Markwon; pull-to-refresh exists in the layout but is switched off.
 */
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

import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import io.noties.markwon.html.HtmlPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import app.util.DisplayUtils;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;
import util.LinkHelper;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.CoreProps;
import app.api.AccountManager2;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.Markwon;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.RenderProps;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.MarkwonConfiguration;

public class MessageThreadFragment extends ListFragment {
    /**
     * Root of the thread; it stays null when the "message" argument is missing, and then no
     * adapter is attached.
     */
    private Message message;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private MessageThreadAdapter adapter;
    private View footerView;
    /**
     * Multiplier for the row text sizes, read once in onCreate and fixed for the fragment's life.
     */
    private float textScale;
    private SharedPreferences preferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // Created once, so a recreated view reuses the same spacer footer.
        if (footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(com.elneren.apps.reddit_now.R.layout.list_navigation_bar_spacer_footerview, null, false);
        }
    }

    /**
     * The adapter disables every row, so this only defers to the base class.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.elneren.apps.reddit_now.R.id.swipe_refresh_layout);
        // Refresh is turned off outright because this screen has no reload.
        swipeRefreshLayout.setEnabled(false);

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        TypedValue tv = new TypedValue();
        // Same top offset as the inbox list: action bar height plus 5 dp, plus the status bar in
        // portrait, e.g. 168 px, 72 px and 15 px give 255 px in portrait.
        if (getActivity().getTheme().resolveAttribute(com.elneren.apps.reddit_now.R.attr.actionBarSize, tv, true))
        {
            int selectionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            int swipeRefreshDistance;

            if (isPortrait) {
                swipeRefreshDistance = selectionBarHeight + DisplayUtils.getStatusBarHeight(getActivity()) + DisplayUtils.dpToPx(5);
            } else {
                swipeRefreshDistance = selectionBarHeight + DisplayUtils.dpToPx(5);
            }

            getListView().setPadding(DisplayUtils.dpToPx(5), swipeRefreshDistance, 0, 0);
        } else {
            // When the action bar size cannot be resolved, a 5 dp margin is used on the left, top
            // and right.
            getListView().setPadding(DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), DisplayUtils.dpToPx(5), 0);
        }

        // The footer is added as a non-selectable spacer before the adapter is set.
        getListView().addFooterView(footerView, null, false);

        // Guarded because the adapter dereferences message in getCount and getItem.
        if (message != null) {
            if (adapter == null) {
                adapter = new MessageThreadAdapter(getActivity());
            }

            setListAdapter(adapter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey("message")) {
                message = getArguments().getParcelable("message");
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string; a value that is not a number makes parseFloat
        // throw NumberFormatException here.
        textScale = Float.parseFloat(preferences.getString("text_scale", "1.0"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.elneren.apps.reddit_now.R.layout.fragment_messages, container, false);
    }

    /**
     * Read-only adapter over message and its replies, in which every row is disabled.
     */
    private class MessageThreadAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MessageThreadAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Together with isEnabled, this makes every row non-clickable and non-selectable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            // One row for the root message plus one per reply, e.g. 3 replies give 4 rows.
            return message.getReplies().size() + 1;
        }

        @Override
        public Message getItem(int position) {
            if (position == 0) {
                return message;
            }

            // Rows after the first map to reply position - 1, and each reply is cast to Message.
            return (Message) message.getReplies().get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message m = getItem(position);
            ViewHolder viewHolder;

            // A row is inflated only when no recycled view is offered; the holder stored as the
            // tag saves the view lookups on reuse.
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

            // Stays gray if the theme lacks colorAccent; the result colours the NEW badge and the
            // author.
            int accentColor = Color.GRAY;

            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(com.elneren.apps.reddit_now.R.attr.colorAccent, tv, true))
            {
                accentColor = tv.data;
            }

            // assign message title
            Spannable title;
            // Unread messages get the badge prefix.
            if (m.isNew()) {
                // add 'new' label
                title = new SpannableString(" NEW  " + m.getSubject());

                // In " NEW  " indices 0 and 4 are spaces around the letters at 1 to 3: the white
                // span covers only NEW, the accent background covers 0 to 4 to pad the badge by
                // one space on each side, and the second trailing space separates the badge from
                // the subject.
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
                title.setSpan(colorSpan, 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(accentColor);
                title.setSpan(bgColorSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                // Bold spans the whole string, badge included.
                title.setSpan(styleSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                title = new SpannableString(m.getSubject());
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                title.setSpan(styleSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            viewHolder.titleView.setText(title, TextView.BufferType.SPANNABLE);

            // assign message author
            SpannableString author = new SpannableString(m.getAuthor());
            // Accent colour and bold cover the whole name; the bold span passes 0 as its flags.
            author.setSpan(new ForegroundColorSpan(accentColor), 0, author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            author.setSpan(new StyleSpan(Typeface.BOLD), 0, author.length(), 0);
            viewHolder.authorView.setText(author);

            // The first two entries of formatAge's result are joined into the age phrase.
            String[] age = TimeFormatter.formatAge(m.getCreatedUtc(), false);
            SpannableString details;

            // When the author matches the signed-in username, ignoring case, the line reads
            // "sent", and otherwise it reads "received"; equalsIgnoreCase returns false when the
            // username is null.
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
                // A new Markwon instance with all these plugins is built each time a row with a
                // body is bound, so it is rebuilt whenever such a row scrolls into view.
                HtmlPlugin loader = HtmlPlugin.create();
                loader.addHandler(new ListPlugin());

                Markwon.builder(getActivity())
                        .usePlugin(TablePlugin.create(getActivity()))
                        .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                        .usePlugin(SoftBreakAddsNewLinePlugin.create())
                        .usePlugin(loader)
                        .usePlugin(new StrikethroughPlugin())
                        .usePlugin(new BlockquotePlugin())
                        .usePlugin(new EmphasisPlugin())
                        .usePlugin(new CodePlugin())
                        .usePlugin(new MarkdownQuotePlugin())
                        .usePlugin(new MarkdownCodePlugin())
                        .usePlugin(LinkifyPlugin.create(1))
                        .usePlugin(new ImagePlugin(getActivity()))
                        .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(getActivity()))))
                        .usePlugin(new AbstractMarkwonPlugin() {
                            // Links become ClickSelfSpan objects built from the theme, the link's
                            // destination and the configuration's link resolver; require makes a
                            // link node without a destination fail.
                            private static Object createClickSpan(MarkwonConfiguration props, RenderProps renderer) {
                                return new ClickSelfSpan(props.theme(),
                                        CoreProps.LINK_DESTINATION.require(renderer),
                                        props.linkResolver());
                            }

                            @Override
                            public void configureTheme(MarkwonTheme.Builder spanBuilder) {
                                // Links and block quotes both take the light accent colour.
                                spanBuilder.linkColor(getResources().getColor(com.elneren.apps.reddit_now.R.color.color_accent_light))
                                        .blockQuoteColor(getResources().getColor(com.elneren.apps.reddit_now.R.color.color_accent_light));
                            }

                            @Override
                            public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                                // setFactory replaces whatever factory was registered for Link
                                // nodes before, so every rendered link uses createClickSpan.
                                builder.setFactory(org.commonmark.node.Link.class, (props, renderer) -> createClickSpan(props, renderer));
                            }
                        })
                        .build()
                        .setMarkdown(viewHolder.bodyView, LinkHelper.preprocess(m.getBody()));

                // The container is hidden when the body is empty; a recycled row's body view keeps
                // its old text but stays out of sight.
                viewHolder.markdownContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.markdownContainer.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Holds the views found once per inflated row, stored as that row's tag.
     */
    static class ViewHolder {
        FrameLayout markdownContainer;
        TextView authorView;
        TextView titleView;
        TextView detailsView;
        TextView bodyView;
    }
}
