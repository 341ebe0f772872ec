/*
 * Turns a list of Thing entries into list rows, with one layout for Message items and another for
 * Comment items. getView asks getItemViewType for the kind and reuses or inflates the matching
 * row. It caches the row's views in a holder stored as the row's tag, then binds SpannableStrings:
 * a bold label with an accent-coloured NEW badge for unread items, the italic subject or link
 * title, the coloured author and an age line. Text sizes follow a scale read from preferences once
 * in the constructor. Bodies are rendered as markdown excerpts, and taps on them reach the
 * MessageActionListener by position.
 */
package app.adapter;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import app.reddit.TimeFormatter;
import app.ui.MessagesFragment;

import app.text.TextSelectionHelper;

import reddit.model.Thing;

import app.listener.MessageActionListener;

import app.api.AccountManager2;

import app.markdown.MarkdownRenderer;

import java.util.ArrayList;
import java.util.List;

public class CommentMessageAdapter extends BaseAdapter {


    /**
     * Holds the rows in display order. Callers fill it directly, and getItem casts each entry to
     * Thing, so anything else stored here fails at that cast; the list shows changes only after
     * the adapter is notified.
     */
    public List items;
    private LayoutInflater inflater;
    private MessagesFragment host;
    /**
     * Only the value "sent" changes rendering: message rows then show the recipient instead of the
     * author. It must not be null, because getView calls equals on it.
     */
    private String folder;
    private SharedPreferences prefs;
    /**
     * Read once from the "text_scale" preference. At exactly 1.0 the text sizes from the layouts
     * are left untouched.
     */
    private float textScale;
    private final MessageActionListener actionListener;

    /**
     * The host must already be attached to an activity, because the inflater and the preferences
     * both come from getActivity(). The scale is stored as a string, so a non-numeric value makes
     * Float.parseFloat throw NumberFormatException here.
     */
    public CommentMessageAdapter(final MessagesFragment host, String folder, MessageActionListener actionListener) {
        this.items = new ArrayList();
        this.host = host;
        this.folder = folder;
        this.actionListener = actionListener;
        this.inflater = LayoutInflater.from(this.host.getActivity());
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.host.getActivity());
        this.textScale = Float.parseFloat(this.prefs.getString("text_scale", "1.0"));
    }

    public Thing getItem(int position) {
        return (Thing) this.items.get(position);
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * The position doubles as the id, so ids change whenever entries are inserted or removed
     * before a row.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Message maps to 0 and Comment to 1. Any other Thing, or a null entry, gives -1, and getView
     * then returns no view.
     */
    public int getItemViewType(int position) {
        Thing thing = getItem(position);
        if (thing instanceof Message) {
            return 0;
        }
        if (thing instanceof Comment) {
            return 1;
        }
        return -1;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        int actualColour;
        int viewType = getItemViewType(position);
        Thing thing = getItem(position);
        if (viewType == -1) {
            return null;
        }
        if (thing == null) {
            return null;
        }
        // Only a missing row is inflated here. A recycled row with the wrong layout is detected
        // further down from its tag.
        if (convertView == null && viewType == 0) {
            convertView = this.inflater.inflate(R.layout.list_row_message_view, parent, false);
        } else if (convertView == null && viewType == 1) {
            convertView = this.inflater.inflate(R.layout.comment_thing_view, parent, false);
        }
        // Falls back to gray when the theme has no colorAccent. The result tints links, the NEW
        // badge background and the author name.
        TypedValue typedValue = new TypedValue();
        if (this.host.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            actualColour = typedValue.data;
        } else {
            actualColour = Color.GRAY;
        }
        if (thing instanceof Message) {
            MessageHolder messageHolder = null;
            if (convertView.getTag() != null) {
                // A recycled row can carry the comment layout, recognised by its CommentHolder
                // tag. It is replaced by a freshly inflated message row, and messageHolder stays
                // null so a new holder is built for that row.
                if (convertView.getTag() instanceof CommentHolder) {
                    convertView = this.inflater.inflate(R.layout.list_row_message_view, parent, false);
                } else {
                    messageHolder = (MessageHolder) convertView.getTag();
                }
            }
            // View lookups run once per inflated row. Storing the holder as the tag lets later
            // binds of the same row skip findViewById.
            if (messageHolder == null) {
                messageHolder = new MessageHolder();
                messageHolder.bodyContainer = (RelativeLayout) convertView.findViewById(R.id.message_body_container);
                messageHolder.author = (TextView) convertView.findViewById(R.id.message_author);
                messageHolder.title = (TextView) convertView.findViewById(R.id.message_title);
                messageHolder.bodyExcerpt = (TextView) convertView.findViewById(R.id.message_body_excerpt);
                messageHolder.details = (TextView) convertView.findViewById(R.id.message_details);
                messageHolder.bodyExcerpt.setLinkTextColor(actualColour);
                convertView.setTag(messageHolder);
            }
            // The base sizes are in sp and are multiplied by the scale. With 1.25 the author
            // becomes 20sp, the title and excerpt 17.5sp and the details 15sp.
            if (this.textScale != 1.0f) {
                messageHolder.author.setTextSize(16.0f * this.textScale);
                messageHolder.title.setTextSize(14.0f * this.textScale);
                messageHolder.bodyExcerpt.setTextSize(14.0f * this.textScale);
                messageHolder.details.setTextSize(12.0f * this.textScale);
            }
            SpannableString titleText;
            Message message = (Message) thing;
            // The offsets count characters of the prefix " NEW  Message: ". Indices 1 to 4 are
            // "NEW" in white, 0 to 5 is the space-padded badge on the accent colour, and the first
            // 15 characters are bold, which leaves the subject italic.
            if (message.isNew()) {
                titleText = new SpannableString(" NEW  Message: " + message.getSubject());
                titleText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new BackgroundColorSpan(actualColour), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new StyleSpan(Typeface.ITALIC), 15, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // This is the same layout without the badge. "Message: " is 9 characters long, so
                // bold ends at 9 and italic starts there.
                titleText = new SpannableString("Message: " + message.getSubject());
                titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new StyleSpan(Typeface.ITALIC), 9, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            messageHolder.title.setText(titleText, TextView.BufferType.SPANNABLE);
            String author_showText = "";
            // In the sent folder the other party is the recipient, so getDest is shown in place of
            // the author.
            if (this.folder.equals("sent")) {
                //For sent message...
                author_showText = message.getDest();
            } else {
                author_showText = message.getAuthor();
            }
            SpannableString author_text = new SpannableString(author_showText);
            author_text.setSpan(new ForegroundColorSpan(actualColour), 0, author_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            author_text.setSpan(new StyleSpan(Typeface.BOLD), 0, author_text.length(), 0);
            messageHolder.author.setText(author_text);
            SpannableString details_showText;
            String[] show_date = TimeFormatter.formatAge(message.getCreatedUtc(), false);
            // The sent or received label depends on whether the message's author matches the
            // signed-in username, ignoring case, not on the folder. Both branches bold the whole
            // line, which joins the first two strings returned by formatAge with a space.
            if (message.getAuthor().equalsIgnoreCase(AccountManager2.getInstance().getUsername())) {
                details_showText = new SpannableString("sent " + show_date[0] + " " + show_date[1] + "");
                details_showText.setSpan(new StyleSpan(Typeface.BOLD), 0, details_showText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageHolder.details.setText(details_showText);
            } else {
                details_showText = new SpannableString("received " + show_date[0] + " " + show_date[1] + "");
                details_showText.setSpan(new StyleSpan(Typeface.BOLD), 0, details_showText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageHolder.details.setText(details_showText);
            }
            // Visibility is set on both branches because a recycled row keeps whatever state it
            // had for its previous item. A null or empty body hides the excerpt.
            if (message.getBody() == null || message.getBody().length() <= 0) {
                messageHolder.bodyExcerpt.setVisibility(View.GONE);
            } else {
                messageHolder.bodyExcerpt.setVisibility(View.VISIBLE);
                messageHolder.bodyExcerpt.setMaxLines(5);
                MarkdownRenderer.getInstance(this.host.getActivity()).getRenderer().setMarkdown(messageHolder.bodyExcerpt, message.getBody());
                // Focus, long clicks and link clicks are switched off. setOnClickListener then
                // makes the excerpt clickable again, so a tap on the body calls
                // actionListener.onItemClick with this row's position. Each bind replaces the
                // listener, so a recycled row reports its current position.
                messageHolder.bodyExcerpt.setFocusable(false);
                messageHolder.bodyExcerpt.setClickable(false);
                messageHolder.bodyExcerpt.setLongClickable(false);
                messageHolder.bodyExcerpt.setLinksClickable(false);
                messageHolder.bodyExcerpt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CommentMessageAdapter.this.actionListener.onItemClick(position);
                    }
                });

                // The selection helper is attached only from API level M upward; older devices
                // bind the excerpt without it.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    TextSelectionHelper.attach(messageHolder.bodyContainer, messageHolder.bodyExcerpt);
                }
            }
            return convertView;
        }
        CommentHolder commentHolder = null;
        if (convertView.getTag() != null) {
            // This mirrors the message branch: a row tagged with a MessageHolder is replaced by a
            // new comment row, and a new holder is built for it.
            if (convertView.getTag() instanceof MessageHolder) {
                convertView = this.inflater.inflate(R.layout.comment_thing_view, parent, false);
            } else {
                commentHolder = (CommentHolder) convertView.getTag();
            }
        }
        if (commentHolder == null) {
            commentHolder = new CommentHolder();
            commentHolder.bodyContainer = (FrameLayout) convertView.findViewById(R.id.comment_body_container);
            commentHolder.postTitle = (TextView) convertView.findViewById(R.id.comment_post_title);
            commentHolder.author = (TextView) convertView.findViewById(R.id.comment_author);
            commentHolder.details = (TextView) convertView.findViewById(R.id.comment_details);
            commentHolder.flair = (TextView) convertView.findViewById(R.id.comment_flair);
            commentHolder.gilded = (TextView) convertView.findViewById(R.id.comment_gilded);
            commentHolder.bodyExcerpt = (TextView) convertView.findViewById(R.id.comment_body_excerpt);
            commentHolder.bodyExcerpt.setLinkTextColor(actualColour);
            convertView.setTag(commentHolder);
        }
        // Shared roles use the same base sizes as message rows, and flair and the gilded count
        // scale from 12sp.
        if (this.textScale != 1.0f) {
            commentHolder.postTitle.setTextSize(14.0f * this.textScale);
            commentHolder.author.setTextSize(16.0f * this.textScale);
            commentHolder.details.setTextSize(12.0f * this.textScale);
            commentHolder.flair.setTextSize(12.0f * this.textScale);
            commentHolder.gilded.setTextSize(12.0f * this.textScale);
            commentHolder.bodyExcerpt.setTextSize(14.0f * this.textScale);
        }
        SpannableString titleText;
        Comment comment = (Comment) thing;
        // A parent id starting with "t1_" is a comment in reddit's fullname scheme, so the row is
        // titled as a comment reply; any other parent counts as a post reply. getParentId must not
        // return null here.
        if (comment.getParentId().startsWith("t1_")) {
            if (comment.isNew()) {
                titleText = new SpannableString(" NEW  Comment Reply: " + comment.getLinkTitle());
                titleText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new BackgroundColorSpan(actualColour), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // " NEW  Comment Reply: " is 21 characters long, so the bold prefix ends at 21 and
                // the link title after it is italic.
                titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new StyleSpan(Typeface.ITALIC), 21, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                titleText = new SpannableString("Comment Reply: " + comment.getLinkTitle());
                titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setSpan(new StyleSpan(Typeface.ITALIC), 15, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (comment.isNew()) {
            titleText = new SpannableString(" NEW  Post Reply: " + comment.getLinkTitle());
            titleText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setSpan(new BackgroundColorSpan(actualColour), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Here bold covers the first 17 characters, up to and including the colon of " NEW
            // Post Reply:", and the italic span starts at the following space.
            titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setSpan(new StyleSpan(Typeface.ITALIC), 17, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            titleText = new SpannableString("Post Reply: " + comment.getLinkTitle());
            titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setSpan(new StyleSpan(Typeface.ITALIC), 12, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        commentHolder.postTitle.setText(titleText, TextView.BufferType.SPANNABLE);
        SpannableString author_text = new SpannableString(comment.getAuthor());
        author_text.setSpan(new ForegroundColorSpan(actualColour), 0, author_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        author_text.setSpan(new StyleSpan(Typeface.BOLD), 0, author_text.length(), 0);
        commentHolder.author.setText(author_text);


        // Details is made visible on every bind, and its line reads "commented" followed by the
        // first two strings from formatAge.
        commentHolder.details.setVisibility(View.VISIBLE);
        String[] show_date_comment = TimeFormatter.formatAge(comment.getCreatedUtc(), false);
        SpannableString details_showText_comment = new SpannableString("commented " + show_date_comment[0] + " " + show_date_comment[1] + "");
        details_showText_comment.setSpan(new StyleSpan(Typeface.BOLD), 0, details_showText_comment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        commentHolder.details.setText(details_showText_comment);
        // Flair and the gilded count are shown or hidden on every bind, so a recycled row never
        // keeps the previous comment's values. The gilded count appears only when it is above
        // zero.
        if (comment.getAuthorFlairText() != null) {
            commentHolder.flair.setText(comment.getAuthorFlairText());
            commentHolder.flair.setVisibility(View.VISIBLE);
        } else {
            commentHolder.flair.setVisibility(View.GONE);
        }
        if (comment.getGilded() > 0) {
            commentHolder.gilded.setText(String.valueOf(comment.getGilded()));
            commentHolder.gilded.setVisibility(View.VISIBLE);
        } else {
            commentHolder.gilded.setVisibility(View.GONE);
        }
        // Unlike message rows, only a null body hides anything here, and it hides the whole
        // container. An empty string still shows an empty excerpt.
        if (comment.getBody() == null) {
            commentHolder.bodyContainer.setVisibility(View.GONE);
        } else {
            commentHolder.bodyContainer.setVisibility(View.VISIBLE);
            commentHolder.bodyExcerpt.setMaxLines(5);
            MarkdownRenderer.getInstance(this.host.getActivity()).getRenderer().setMarkdown(commentHolder.bodyExcerpt, comment.getBody());
            commentHolder.bodyExcerpt.setFocusable(false);
            commentHolder.bodyExcerpt.setClickable(false);
            commentHolder.bodyExcerpt.setLongClickable(false);
            commentHolder.bodyExcerpt.setLinksClickable(false);
            commentHolder.bodyExcerpt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CommentMessageAdapter.this.actionListener.onItemClick(position);
                }
            });

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TextSelectionHelper.attach(commentHolder.bodyContainer, commentHolder.bodyExcerpt);
            }
        }
        return convertView;
    }

    /**
     * Caches the views of the comment layout. Its class also tells getView that a recycled row has
     * the comment shape.
     */
    static class CommentHolder {

        FrameLayout bodyContainer;
        TextView postTitle;
        TextView author;
        TextView details;
        TextView flair;
        TextView gilded;
        TextView bodyExcerpt;

        CommentHolder() {
        }
    }

    /**
     * Caches the views of the message layout. Its class also tells getView that a recycled row has
     * the message shape.
     */
    static class MessageHolder {

        RelativeLayout bodyContainer;
        TextView author;
        TextView title;
        TextView bodyExcerpt;
        TextView details;

        MessageHolder() {
        }
    }

}
