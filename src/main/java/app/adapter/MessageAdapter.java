/*
 * Shows inbox messages as list rows and reuses each row's views through a ViewHolder stored as the
 * view's tag. getView resolves the theme's accent color, then fills in the title, the author, a
 * sent or received age line, an optional Markdown excerpt and one single-line preview per reply.
 * The text scale is read from preferences once, in the constructor, and multiplies fixed base
 * sizes. Taps on the excerpt go to the MessageActionListener with the row position.
 */
package app.adapter;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import app.api.AccountManager2;
import app.listener.MessageActionListener;
import io.noties.markwon.Markwon;
import app.reddit.TimeFormatter;
import app.text.TextSelectionHelper;
import app.ui.InboxFragment;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private InboxFragment fragment;
    private final MessageActionListener listener;
    /**
     * Backing list read by getCount and getItem; it is public so the owner can fill it directly.
     */
    public List items = new ArrayList<Message>();
    private LayoutInflater inflater;
    private float textScale;
    private SharedPreferences preferences;

    public MessageAdapter(InboxFragment fragment, MessageActionListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        inflater = LayoutInflater.from(fragment.getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this.fragment.getContext());
        // The preference is stored as a string. For example, "1.5" makes the author 24sp, the
        // title and excerpt 21sp and the details 18sp; a value that is not a number makes
        // parseFloat throw here.
        this.textScale = Float.parseFloat(preferences.getString("text_scale", "1.0"));
    }

    @Override
    public Message getItem(int position) {
        return (Message) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Called every time the adapter needs to produce a View.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Message item = getItem(position);
        View rowView = null;
        ViewHolder viewHolder = null;

        // The accent color is looked up for every row; if the theme has no colorAccent, Color.GRAY
        // is used.
        TypedValue typedValue = new TypedValue();
        int accentColor = Color.GRAY;
        if (fragment.getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            accentColor = typedValue.data;
        }

        // A freshly inflated row sets its link color once; recycled rows keep the holder and the
        // color set at that time.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.list_row_message_view, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.messageContainer = (FrameLayout) rowView.findViewById(R.id.message_container);
            viewHolder.repliesContainer = (LinearLayout) rowView.findViewById(R.id.message_replies_container);
            viewHolder.author = (TextView) rowView.findViewById(R.id.message_author);
            viewHolder.title = (TextView) rowView.findViewById(R.id.message_title);
            viewHolder.bodyExcerpt = (TextView) rowView.findViewById(R.id.message_body_excerpt);
            viewHolder.details = (TextView) rowView.findViewById(R.id.message_details);
            viewHolder.bodyExcerpt.setLinkTextColor(accentColor);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Hidden first because a recycled row may still show the previous message's replies; it is
        // shown again below only when this message has replies.
        viewHolder.repliesContainer.setVisibility(View.GONE);
        SpannableString title = null;

        // With a scale of 1, the layout's own text sizes stay in effect.
        if (textScale != 1) {
            viewHolder.author.setTextSize(16 * textScale);
            viewHolder.title.setTextSize(14 * textScale);
            viewHolder.bodyExcerpt.setTextSize(14 * textScale);
            viewHolder.details.setTextSize(12 * textScale);
        }

        // The title is " NEW " plus the subject. The background covers characters 0 to 5, the
        // whole padded label; white text covers 1 to 4, the letters N, E and W; bold covers the
        // whole title.
        if (item.isNew()) {
            title = new SpannableString(" NEW " + item.getSubject());
            title.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setSpan(new BackgroundColorSpan(accentColor), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            title = new SpannableString(item.getSubject());
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        viewHolder.title.setText(title, TextView.BufferType.SPANNABLE);
        SpannableString authorSpan = new SpannableString(item.getAuthor());
        authorSpan.setSpan(new ForegroundColorSpan(accentColor), 0, authorSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        authorSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, authorSpan.length(), 0);
        viewHolder.author.setText(authorSpan);

        SpannableString sp = null;
        String[] time_f = TimeFormatter.formatAge(item.getCreatedUtc(), false);

        // Messages whose author equals the logged-in username, ignoring case, read "sent ... ago"
        // and all others "received ... ago", built from the first two strings formatAge returns.
        if (item.getAuthor().equalsIgnoreCase(AccountManager2.getInstance().getUsername())) {
            sp = new SpannableString("sent " + time_f[0] + " " + time_f[1] + " ago");
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sp = new SpannableString("received " + time_f[0] + " " + time_f[1] + " ago");
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        viewHolder.details.setText(sp, TextView.BufferType.SPANNABLE);

        // A null or empty preview hides the excerpt. Otherwise the preview is rendered as Markdown
        // with a new Markwon instance on each bind and is capped at five lines.
        if (item.getPreview() != null && item.getPreview().length() > 0) {
            viewHolder.bodyExcerpt.setVisibility(View.VISIBLE);
            viewHolder.bodyExcerpt.setMaxLines(5);
            Markwon.builder(fragment.getContext()).build().setMarkdown(viewHolder.bodyExcerpt, item.getPreview());

            // These keep the excerpt from taking focus and clicks away from the row.
            // setOnClickListener below makes the view clickable again, so a tap on the excerpt
            // calls onItemClick with this row's position.
            viewHolder.bodyExcerpt.setFocusable(false);
            viewHolder.bodyExcerpt.setClickable(false);
            viewHolder.bodyExcerpt.setLongClickable(false);
            viewHolder.bodyExcerpt.setLinksClickable(false);
            viewHolder.bodyExcerpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });

            // Text selection support is attached only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TextSelectionHelper.attach(viewHolder.messageContainer, viewHolder.bodyExcerpt);
            }
        } else {
            viewHolder.bodyExcerpt.setVisibility(View.GONE);
        }

        if (item.getReplies().size() > 0) {
            // Removing the old children first keeps recycled rows from piling up reply previews
            // from earlier binds.
            viewHolder.repliesContainer.removeAllViews();
            viewHolder.repliesContainer.setVisibility(View.VISIBLE);
            for (Message reply : (LinkedList<Message>) item.getReplies()) {
                SpannableString bodySpan = null;

                if (reply.isNew()) {
                    // The reply label has two trailing spaces, and its spans cover the same 0 to 5
                    // range as the title's, so only the label is bold and the reply text stays
                    // plain.
                    bodySpan = new SpannableString(" NEW  " + reply.getBody());
                    bodySpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bodySpan.setSpan(new BackgroundColorSpan(accentColor), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bodySpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    bodySpan = new SpannableString(reply.getBody());
                }

                // Each reply becomes a new one-line TextView with the reply icon and 5dp of
                // padding, truncated at the end.
                TextView replyPreview = new TextView(fragment.getContext());
                replyPreview.setText(bodySpan, TextView.BufferType.SPANNABLE);
                replyPreview.setSingleLine(true);
                replyPreview.setMaxLines(1);
                replyPreview.setEllipsize(TextUtils.TruncateAt.END);

                replyPreview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_message_reply, 0, 0, 0);
                replyPreview.setCompoundDrawablePadding(DisplayUtils.dpToPx(5));
                viewHolder.repliesContainer.addView(replyPreview);
            }
        }

        return rowView;
    }

    /**
     * Holds the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView title;
        public TextView details;
        public TextView author;
        public TextView bodyExcerpt;
        public LinearLayout repliesContainer;
        public FrameLayout messageContainer;
    }

}
