package app.adapter;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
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


    public List items;
    private LayoutInflater inflater;
    private MessagesFragment host;
    private String folder;
    private SharedPreferences prefs;
    private float textScale;
    private final MessageActionListener actionListener;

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

    public long getItemId(int position) {
        return (long) position;
    }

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
        int i = getItemViewType(position);
        Thing thing = getItem(position);
        if (i == -1) {
            return null;
        }
        if (thing == null) {
            return null;
        }
        if (convertView == null && i == 0) {
            convertView = this.inflater.inflate(R.layout.list_row_message_view, parent, false);
        } else if (convertView == null && i == 1) {
            convertView = this.inflater.inflate(R.layout.comment_thing_view, parent, false);
        }
        TypedValue typedValue = new TypedValue();
        if (this.host.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            actualColour = typedValue.data;
        } else {
            actualColour = -7829368;
        }
        if (thing instanceof Message) {
            MessageHolder viewV = null;
            if (convertView.getTag() != null) {
                if (convertView.getTag() instanceof CommentHolder) {
                    convertView = this.inflater.inflate(R.layout.list_row_message_view, parent, false);
                } else {
                    viewV = (MessageHolder) convertView.getTag();
                }
            }
            if (viewV == null) {
                viewV = new MessageHolder();
                viewV.a = (RelativeLayout) convertView.findViewById(R.id.message_body_container);
                viewV.b = (TextView) convertView.findViewById(R.id.message_author);
                viewV.c = (TextView) convertView.findViewById(R.id.message_title);
                viewV.d = (TextView) convertView.findViewById(R.id.message_body_excerpt);
                viewV.e = (TextView) convertView.findViewById(R.id.message_details);
                viewV.d.setLinkTextColor(actualColour);
                convertView.setTag(viewV);
            }
            if (this.textScale != 1.0f) {
                viewV.b.setTextSize(16.0f * this.textScale);
                viewV.c.setTextSize(14.0f * this.textScale);
                viewV.d.setTextSize(14.0f * this.textScale);
                viewV.e.setTextSize(12.0f * this.textScale);
            }
            SpannableString spannableString;
            Message message = (Message) thing;
            if (message.isNew()) {
                spannableString = new SpannableString(" NEW  Message: " + message.getSubject());
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, 33);
                spannableString.setSpan(new BackgroundColorSpan(actualColour), 0, 5, 33);
                spannableString.setSpan(new StyleSpan(1), 0, 15, 33);
                spannableString.setSpan(new StyleSpan(2), 15, spannableString.length(), 33);
            } else {
                spannableString = new SpannableString("Message: " + message.getSubject());
                spannableString.setSpan(new StyleSpan(1), 0, 9, 33);
                spannableString.setSpan(new StyleSpan(2), 9, spannableString.length(), 33);
            }
            viewV.c.setText(spannableString, TextView.BufferType.SPANNABLE);
            String author_showText = "";
            if (this.folder.equals("sent")) {
                //For sent message...
                author_showText = message.getDest();
            } else {
                author_showText = message.getAuthor();
            }
            SpannableString author_text = new SpannableString(author_showText);
            author_text.setSpan(new ForegroundColorSpan(actualColour), 0, author_text.length(), 33);
            author_text.setSpan(new StyleSpan(1), 0, author_text.length(), 0);
            viewV.b.setText(author_text);
            SpannableString details_showText;
            String[] show_date = TimeFormatter.formatAge(message.getCreatedUtc(), false);
            if (message.getAuthor().equalsIgnoreCase(AccountManager2.getInstance().getUsername())) {
                details_showText = new SpannableString("sent " + show_date[0] + " " + show_date[1] + "");
                details_showText.setSpan(new StyleSpan(1), 0, details_showText.length(), 33);
                viewV.e.setText(details_showText);
            } else {
                details_showText = new SpannableString("received " + show_date[0] + " " + show_date[1] + "");
                details_showText.setSpan(new StyleSpan(1), 0, details_showText.length(), 33);
                viewV.e.setText(details_showText);
            }
            if (message.getBody() == null || message.getBody().length() <= 0) {
                viewV.d.setVisibility(8);
            } else {
                viewV.d.setVisibility(0);
                viewV.d.setMaxLines(5);
                MarkdownRenderer.getInstance(this.host.getActivity()).getRenderer().setMarkdown(viewV.d, message.getBody());
                viewV.d.setFocusable(false);
                viewV.d.setClickable(false);
                viewV.d.setLongClickable(false);
                viewV.d.setLinksClickable(false);
                viewV.d.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CommentMessageAdapter.this.actionListener.onItemClick(position);
                    }
                });

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    TextSelectionHelper.attach(viewV.a, viewV.d);
                }
            }
            return convertView;
        }
        CommentHolder viewV2 = null;
        if (convertView.getTag() != null) {
            if (convertView.getTag() instanceof MessageHolder) {
                convertView = this.inflater.inflate(R.layout.comment_thing_view, parent, false);
            } else {
                viewV2 = (CommentHolder) convertView.getTag();
            }
        }
        if (viewV2 == null) {
            viewV2 = new CommentHolder();
            viewV2.a = (FrameLayout) convertView.findViewById(R.id.comment_body_container);
            viewV2.b = (TextView) convertView.findViewById(R.id.comment_post_title);
            viewV2.c = (TextView) convertView.findViewById(R.id.comment_author);
            viewV2.d = (TextView) convertView.findViewById(R.id.comment_details);
            viewV2.e = (TextView) convertView.findViewById(R.id.comment_flair);
            viewV2.f = (TextView) convertView.findViewById(R.id.comment_gilded);
            viewV2.g = (TextView) convertView.findViewById(R.id.comment_body_excerpt);
            viewV2.g.setLinkTextColor(actualColour);
            convertView.setTag(viewV2);
        }
        if (this.textScale != 1.0f) {
            viewV2.b.setTextSize(14.0f * this.textScale);
            viewV2.c.setTextSize(16.0f * this.textScale);
            viewV2.d.setTextSize(12.0f * this.textScale);
            viewV2.e.setTextSize(12.0f * this.textScale);
            viewV2.f.setTextSize(12.0f * this.textScale);
            viewV2.g.setTextSize(14.0f * this.textScale);
        }
        SpannableString spannableString2;
        Comment comment = (Comment) thing;
        if (comment.getParentId().startsWith("t1_")) {
            if (comment.isNew()) {
                spannableString2 = new SpannableString(" NEW  Comment Reply: " + comment.getLinkTitle());
                spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, 33);
                spannableString2.setSpan(new BackgroundColorSpan(actualColour), 0, 5, 33);
                spannableString2.setSpan(new StyleSpan(1), 0, 21, 33);
                spannableString2.setSpan(new StyleSpan(2), 21, spannableString2.length(), 33);
            } else {
                spannableString2 = new SpannableString("Comment Reply: " + comment.getLinkTitle());
                spannableString2.setSpan(new StyleSpan(1), 0, 15, 33);
                spannableString2.setSpan(new StyleSpan(2), 15, spannableString2.length(), 33);
            }
        } else if (comment.isNew()) {
            spannableString2 = new SpannableString(" NEW  Post Reply: " + comment.getLinkTitle());
            spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 1, 4, 33);
            spannableString2.setSpan(new BackgroundColorSpan(actualColour), 0, 5, 33);
            spannableString2.setSpan(new StyleSpan(1), 0, 17, 33);
            spannableString2.setSpan(new StyleSpan(2), 17, spannableString2.length(), 33);
        } else {
            spannableString2 = new SpannableString("Post Reply: " + comment.getLinkTitle());
            spannableString2.setSpan(new StyleSpan(1), 0, 12, 33);
            spannableString2.setSpan(new StyleSpan(2), 12, spannableString2.length(), 33);
        }
        viewV2.b.setText(spannableString2, TextView.BufferType.SPANNABLE);
        SpannableString author_text = new SpannableString(comment.getAuthor());
        author_text.setSpan(new ForegroundColorSpan(actualColour), 0, author_text.length(), 33);
        author_text.setSpan(new StyleSpan(1), 0, author_text.length(), 0);
        viewV2.c.setText(author_text);


        viewV2.d.setVisibility(0);
        String[] show_date_comment = TimeFormatter.formatAge(comment.getCreatedUtc(), false);
        SpannableString details_showText_comment = new SpannableString("commented " + show_date_comment[0] + " " + show_date_comment[1] + "");
        details_showText_comment.setSpan(new StyleSpan(1), 0, details_showText_comment.length(), 33);
        viewV2.d.setText(details_showText_comment);
        if (comment.getAuthorFlairText() != null) {
            viewV2.e.setText(comment.getAuthorFlairText());
            viewV2.e.setVisibility(0);
        } else {
            viewV2.e.setVisibility(8);
        }
        if (comment.getGilded() > 0) {
            viewV2.f.setText(String.valueOf(comment.getGilded()));
            viewV2.f.setVisibility(0);
        } else {
            viewV2.f.setVisibility(8);
        }
        if (comment.getBody() == null) {
            viewV2.a.setVisibility(8);
        } else {
            viewV2.a.setVisibility(0);
            viewV2.g.setMaxLines(5);
            MarkdownRenderer.getInstance(this.host.getActivity()).getRenderer().setMarkdown(viewV2.g, comment.getBody());
            viewV2.g.setFocusable(false);
            viewV2.g.setClickable(false);
            viewV2.g.setLongClickable(false);
            viewV2.g.setLinksClickable(false);
            viewV2.g.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CommentMessageAdapter.this.actionListener.onItemClick(position);
                }
            });

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TextSelectionHelper.attach(viewV2.a, viewV2.g);
            }
        }
        return convertView;
    }

    static class CommentHolder {

        FrameLayout a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;
        TextView f;
        TextView g;

        CommentHolder() {
        }
    }

    static class MessageHolder {

        RelativeLayout a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;

        MessageHolder() {
        }
    }

}
