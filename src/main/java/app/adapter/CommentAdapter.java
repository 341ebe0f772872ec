/*
 * Binds a comment thread to a list view, where replies appear as later entries with greater depth
 * in one flat, ordered list. allComments holds every entry, including ones hidden under a
 * collapsed parent. notifyDataSetChanged rebuilds visibleComments from it, and getCount, getItem
 * and every position refer to that filtered list. getView draws each entry in one of two ways: a
 * comment row, indented and coloured by depth, or a load-more row. A load-more tap either fetches
 * replies in batches of twenty on an AsyncTask and splices them into allComments where the
 * placeholder stood, or opens a new ActivityComments page. The adapter-wide loadingMore flag lets
 * only one fetch run at a time.
 */
package app.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import app.api.RedditApi;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;
import io.noties.markwon.html.HtmlPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import app.listener.MessageActionListener;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.Markwon;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.MarkwonConfiguration;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import org.json.simple.JSONArray;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;
import app.reddit.TimeFormatter;
import app.resources.SettingsStore;
import app.text.TextSelectionHelper;
import util.LinkHelper;
import app.ui.CommentsFragment;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.CoreProps;

/**
 * Rows are recycled through convertView, so getView sets every view property in both branches of
 * each case. A value set for one comment must not leak into the next comment bound to that row.
 */
public class CommentAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Holds every entry in display order, including hidden ones. The list is public, so any caller
     * that changes it must then call notifyDataSetChanged, or getCount and getItem will still see
     * the old visibleComments.
     */
    public ArrayList allComments = new ArrayList();
    /**
     * Derived from allComments on every notifyDataSetChanged by keeping entries whose isVisible is
     * true. Positions passed to getItem, the listeners and the find methods index this list.
     */
    private ArrayList visibleComments = new ArrayList();

    /**
     * Supplies the activity for inflation, theme lookups, resources and intents, and the ListView
     * whose checked state is cleared on collapse. onRepliesLoaded uses its isAdded check.
     */
    private CommentsFragment host;

    /**
     * Shared by every LoadMoreClickListener. It is set just before a LoadRepliesTask runs and
     * cleared at the end of onRepliesLoaded, so a second load-more tap during a fetch only shows a
     * toast.
     */
    private boolean loadingMore = false;
    /**
     * Read once from preferences in the constructor. Each LoadRepliesTask consults it to decide
     * whether its loaded replies are marked new.
     */
    private boolean highlightNewComments = true;

    /**
     * Per-level indent from DisplayUtils.dpToPx(5). It also sets the width of the indent line for
     * depths up to ten and, doubled, the top gap before each later top-level comment.
     */
    private int indentWidth;
    private int extraIndentWidth;
    /**
     * When true, onRepliesLoaded collapses every loaded entry at depth 1.
     */
    private boolean collapseThreads = false;
    private SharedPreferences prefs;
    /**
     * Read from the "text_scale" preference as a string. The value 1 means getView leaves the
     * layout's text sizes untouched.
     */
    private float textScale = 1;
    /**
     * Colours for the indent line, picked by (depth - 1) % 5, so the array needs at least five
     * entries.
     */
    private String[] primaryColors;


    /**
     * The thread being shown. Its author marks op comments in the OP colour, and its fullname is
     * the thread id sent when a load-more row opens a new page.
     */
    private Link link;
    /**
     * Receives a click or long click on a comment's container or body, with the row's position in
     * visibleComments.
     */
    private final MessageActionListener listener;

    /**
     * Reads every preference once here, so settings changed later only apply to a new adapter. The
     * "text_scale" value goes through Float.parseFloat, which throws NumberFormatException if the
     * stored string is not a number.
     */
    public CommentAdapter(CommentsFragment host, Link link, MessageActionListener listener) {

        this.host = host;
        this.link = link;
        this.listener = listener;

        inflater = LayoutInflater.from(host.getActivity());
        indentWidth = DisplayUtils.dpToPx(5);
        extraIndentWidth = DisplayUtils.dpToPx(2);

        // The colour strings are later passed to Color.parseColor, so each entry must be a colour
        // string that method accepts.
        primaryColors = host.getActivity().getResources().getStringArray(R.array.comment_primary_colors);

        prefs = PreferenceManager.getDefaultSharedPreferences(host.getActivity());
        collapseThreads = prefs.getBoolean("collapse_comment_threads", false);
        textScale = Float.parseFloat(prefs.getString("text_scale", "1.0"));
        highlightNewComments = prefs.getBoolean("highlight_new_comments", true);
    }

    @Override
    public int getCount() {
        // Counts only visible entries, so rows under a collapsed comment take no list positions.
        return visibleComments.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids shift whenever notifyDataSetChanged rebuilds
        // visibleComments.
        return i;
    }

    /**
     * Resolves the entry at this visible position, reuses or inflates a row with its ViewHolder,
     * and then applies indent, margins and text scale. A "t1" kind gets the full comment layout,
     * either collapsed or expanded. Any other kind gets the load-more layout. All clicks use the
     * position captured here, which stays valid until the next notifyDataSetChanged rebinds the
     * rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        ViewHolder mHolder;

        final Comment comment = getItem(position);

        // Only a freshly inflated row does the findViewById lookups. The ViewHolder stored in the
        // row's tag lets later binds skip them.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_row_comment_view, parent, false);
            mHolder = new ViewHolder();

            mHolder.commentContainer = ((LinearLayout) row.findViewById(R.id.comment_container));
            mHolder.commentIndent = ((LinearLayout) row.findViewById(R.id.comment_indent));
            mHolder.commentBodyContainer = ((RelativeLayout) row.findViewById(R.id.comment_body_container));
            mHolder.commentMardkownContainer = ((FrameLayout) row.findViewById(R.id.comment_markdown_container));
            mHolder.commentLoadMoreContainer = ((FrameLayout) row.findViewById(R.id.comment_load_more_container));

            mHolder.commentBody = ((TextView) row.findViewById(R.id.comment_body));
            mHolder.commentAuthor = ((TextView) row.findViewById(R.id.comment_author));
            mHolder.commentDetails = ((TextView) row.findViewById(R.id.comment_details));
            mHolder.commentFlair = ((TextView) row.findViewById(R.id.comment_flair));
            mHolder.commentGilded = ((TextView) row.findViewById(R.id.comment_gilded));
            mHolder.commentStickied = ((TextView) row.findViewById(R.id.comment_stickied));
            mHolder.commentLoadMoreLabel = ((TextView) row.findViewById(R.id.comment_load_more_label));
            mHolder.commentLoadMoreProgressBar = ((ProgressBar) row.findViewById(R.id.comment_load_more_progress_bar));

            row.setTag(mHolder);
        } else {
            row = convertView;
            mHolder = (ViewHolder) convertView.getTag();
        }

        // scale the text to user defined scale factor
        if (textScale != 1) {
            // setTextSize with one float argument uses sp units, so a scale of 1.5 gives the body
            // 21sp, the author 24sp and the small labels 18sp. Since textScale never changes after
            // the constructor, skipping this when it is 1 leaves the layout sizes in place on
            // every row.
            mHolder.commentBody.setTextSize(14 * textScale);
            mHolder.commentAuthor.setTextSize(16 * textScale);
            mHolder.commentDetails.setTextSize(12 * textScale);
            mHolder.commentFlair.setTextSize(12 * textScale);
            mHolder.commentGilded.setTextSize(12 * textScale);
            mHolder.commentStickied.setTextSize(12 * textScale);
            mHolder.commentLoadMoreLabel.setTextSize(14 * textScale);
        }

        // reset the load more label
        mHolder.commentLoadMoreLabel.setVisibility(View.VISIBLE);
        // A recycled row may still show the progress bar from an earlier load on another entry, so
        // the label is shown again and the bar hidden before the row is bound.
        mHolder.commentLoadMoreProgressBar.setVisibility(View.GONE);


        // The listener holds the position captured now. Tapping the author toggles the collapsed
        // state of the entry at that visible position.
        final CollapseClickListener collapseListener = new CollapseClickListener(position);

        mHolder.commentAuthor.setOnClickListener(collapseListener);

        // Depth 0 is a top-level comment and gets no indent line. Deeper entries get their old
        // indent views removed before exactly one new line is added, so rebinding never stacks
        // lines.
        if (comment.getDepth() > 0) {
            mHolder.commentIndent.setVisibility(View.VISIBLE);
            mHolder.commentIndent.removeAllViews();

            // beyond ten levels each further level adds only the narrower extra indent
            int indentSize = 0;
            if (comment.getDepth() <= 10) {
                // Depth d up to ten pads by (d - 1) indent widths. For example, depth 3 gives 2 *
                // indentWidth of left padding, with the line at the left edge of the indent area.
                indentSize = (indentWidth * comment.getDepth() - indentWidth);

                // draw the indent line
                View view = new View(host.getActivity());
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(indentWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lParams);
                // Colours cycle every five levels: depth 1 and depth 6 both take entry 0, and
                // depth 5 takes entry 4.
                view.setBackgroundColor(Color.parseColor(primaryColors[(comment.getDepth() - 1) % 5]));
                mHolder.commentIndent.addView(view);
            } else {
                int normalIndentDepth = 11;

                // For depths above ten, min(11, depth) is always 11, so the base is 10 *
                // indentWidth. The loop then adds one extraIndentWidth for each level above
                // eleven. Depth 13 gives 10 * indentWidth + 2 * extraIndentWidth, and depth 11
                // gives the same as the regular formula would.
                indentSize = (indentWidth * Math.min(normalIndentDepth, comment.getDepth()) - indentWidth);
                for (int i = normalIndentDepth; i < comment.getDepth(); i++) {
                    indentSize += extraIndentWidth;
                }

                // draw the indent line
                View view = new View(host.getActivity());
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(extraIndentWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lParams);
                view.setBackgroundColor(Color.parseColor(primaryColors[(comment.getDepth() - 1) % 5]));
                mHolder.commentIndent.addView(view);
            }
            // The padding goes on the container, so the body shifts right while the indent line
            // sits in the padded area.
            mHolder.commentContainer.setPadding(indentSize, 0, 0, 0);
        } else {
            // Resets the padding and hides the indent because a recycled row may have held a
            // nested comment.
            mHolder.commentContainer.setPadding(0, 0, 0, 0);
            mHolder.commentIndent.setVisibility(View.GONE);
        }


        // add a gap between parent and child threads
        if (position != 0 && comment.getDepth() == 0) {
            // Every top-level comment except the first gets a top margin of 2 * indentWidth to
            // separate threads. The else branch clears the margin for recycled rows. The cast
            // assumes the container sits in a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHolder.commentContainer.getLayoutParams();
            params.setMargins(0, indentWidth * 2, 0, 0);
            mHolder.commentContainer.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHolder.commentContainer.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mHolder.commentContainer.setLayoutParams(params);
        }


        // A kind of "t1", compared case-insensitively, is drawn as a comment. Every other kind is
        // drawn as a load-more row in the else branch.
        if (comment.getKind().equalsIgnoreCase("t1")) {
            if (position != 0 && comment.getDepth() == 0) {
                ((FrameLayout) row).setForeground(host.getActivity().getResources().getDrawable(R.drawable.list_comment_parent_selector));
            } else {
                ((FrameLayout) row).setForeground(host.getActivity().getResources().getDrawable(R.drawable.list_comment_selector));
            }

            // hide the load more layout
            mHolder.commentLoadMoreContainer.setVisibility(View.GONE);

            // getLikes is a nullable Boolean: true shows the upvote icon, false the downvote icon,
            // and null clears the icon. The null checks stop the unboxing from throwing.
            if (comment.getLikes() != null && comment.getLikes()) {
                mHolder.commentDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upvote_comment, 0, 0, 0);
            } else if (comment.getLikes() != null && !comment.getLikes()) {
                mHolder.commentDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_downvote_comment, 0, 0, 0);
            } else {
                mHolder.commentDetails.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // author colour
            TypedValue typedValue2 = new TypedValue();
            Resources.Theme theme = host.getActivity().getTheme();
            // Theme attributes are resolved with reference following on, and typedValue.data is
            // then used as a colour value.
            if (theme.resolveAttribute(R.attr.rnCommentAuthorCol, typedValue2, true)) {
                mHolder.commentAuthor.setTextColor(typedValue2.data);

            }

            // The highlight background comes from isNew, which onRepliesLoaded sets on replies
            // loaded while highlighting applies.
            if (comment.isNew()) {
                // apply new background
                TypedValue typedValue5 = new TypedValue();
                theme = host.getActivity().getTheme();
                if (theme.resolveAttribute(R.attr.themeBackgroundHighlight, typedValue5, true)) {
                    mHolder.commentBodyContainer.setBackgroundColor(typedValue5.data);
                }
            } else {
                // apply normal background
                TypedValue typedValue4 = new TypedValue();
                theme = host.getActivity().getTheme();
                if (theme.resolveAttribute(R.attr.themeBackground, typedValue4, true)) {
                    mHolder.commentBodyContainer.setBackgroundColor(typedValue4.data);
                }
            }

            // A collapsed comment keeps only the author line and a hidden-reply count. It uses a
            // smaller bottom padding and the expand icon, and hides the body, flair, gilding and
            // stickied views.
            if (comment.isCollapsed()) {
                mHolder.commentBodyContainer.setPadding(DisplayUtils.dpToPx(10), 0, DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(5));

                mHolder.commentAuthor.setVisibility(View.VISIBLE);

                // get the theme icon
                TypedValue icon = new TypedValue();
                theme = host.getActivity().getTheme();
                if (theme.resolveAttribute(R.attr.iconExpand, icon, true)) {
                    mHolder.commentAuthor.setCompoundDrawablesWithIntrinsicBounds(icon.resourceId, 0, 0, 0);
                }

                SpannableString authorString = new SpannableString((comment.getAuthor()));
                // A comment is marked as op when the link's author matches its author, ignoring
                // case. The OP colour span is only added if the theme defines the attribute, and
                // the bold span applies either way.
                if ((link.getAuthor()).equalsIgnoreCase(comment.getAuthor())) {
                    //  apply custom op color to span
                    TypedValue typedValue3 = new TypedValue();
                    theme = host.getActivity().getTheme();
                    if (theme.resolveAttribute(R.attr.rnCommentAuthorOPCol, typedValue3, true)) {
                        authorString.setSpan(new ForegroundColorSpan(typedValue3.data), 0, authorString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                authorString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, authorString.length(), 0);

                mHolder.commentAuthor.setText(authorString);

                mHolder.commentDetails.setVisibility(View.VISIBLE);
                String replyCountString = "";

                // The count comes from getChildren().size(): 0 leaves the details empty, 1 gives
                // "1 reply hidden", and 4 gives "4 replies hidden".
                if (comment.getChildren().size() == 0) {
                    replyCountString = "";
                } else if (comment.getChildren().size() == 1) {
                    replyCountString = "1 " + "reply hidden";
                } else {
                    replyCountString = comment.getChildren().size() + " " + "replies hidden";
                }

                SpannableString inboxText = new SpannableString(replyCountString);
                inboxText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, inboxText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHolder.commentDetails.setText(inboxText);

                // collapse everything else
                mHolder.commentBody.setVisibility(View.GONE);
                mHolder.commentFlair.setVisibility(View.GONE);
                mHolder.commentGilded.setVisibility(View.GONE);
                mHolder.commentStickied.setVisibility(View.GONE);
                mHolder.commentMardkownContainer.setVisibility(View.GONE);
            } else {
                // An expanded comment shows the collapse icon on the left and, on its cakeday, the
                // cake icon on the right. Both icons are set only when the collapse attribute
                // resolves.
                mHolder.commentBodyContainer.setPadding(DisplayUtils.dpToPx(10), 0, DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(10));

                mHolder.commentAuthor.setVisibility(View.VISIBLE);

                TypedValue icon = new TypedValue();
                TypedValue icon_cake = new TypedValue();
                theme = host.getActivity().getTheme();
                theme.resolveAttribute(R.attr.iconCake, icon_cake, true);
                if (host.getActivity().getTheme().resolveAttribute(R.attr.iconCollapse, icon, true)) {
                    mHolder.commentAuthor.setCompoundDrawablesWithIntrinsicBounds(icon.resourceId, 0, (comment.isCakeday() ? icon_cake.resourceId : 0), 0);
                }


                // author name, in the op colour if the comment is by the link's author
                SpannableString authorString = new SpannableString((comment.getAuthor()));
                if ((link.getAuthor()).equalsIgnoreCase(comment.getAuthor())) {
                    //  apply custom op color to span
                    TypedValue typedValue3 = new TypedValue();
                    theme = host.getActivity().getTheme();
                    if (theme.resolveAttribute(R.attr.rnCommentAuthorOPCol, typedValue3, true)) {
                        authorString.setSpan(new ForegroundColorSpan(typedValue3.data), 0, authorString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                authorString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, authorString.length(), 0);
                mHolder.commentAuthor.setText(authorString);

                // get the score text
                mHolder.commentDetails.setVisibility(View.VISIBLE);
                String[] pts;
                // getScoreHidden is a nullable Boolean, and only true replaces the score with the
                // pair "??" and "pts". Otherwise formatScore must return at least two strings,
                // since both slots are read below.
                if (comment.getScoreHidden() != null && comment.getScoreHidden()) {
                    pts = new String[2];
                    pts[0] = "??";
                    pts[1] = "pts";
                } else {
                    pts = TimeFormatter.formatScore(comment.getScore());
                }

                // get the time text
                String[] time = TimeFormatter.formatAge(comment.getCreatedUtc(), false);

                // The details read "score unit age unit", joined by single spaces, with a trailing
                // "*" when getEdited() is above zero. For example, a hidden score gives "?? pts"
                // followed by the two age strings from formatAge.
                StringBuilder sb = new StringBuilder();
                sb.append(pts[0]);
                sb.append(" ");
                sb.append(pts[1]);

                sb.append(" ");
                sb.append(time[0]);
                sb.append(" ");
                sb.append(time[1]);
                if (comment.getEdited() > 0) {
                    sb.append("*");
                }

                SpannableString details = new SpannableString(sb.toString());
                details.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHolder.commentDetails.setText(details);

                // get the flair text
                if (comment.getAuthorFlairText() != null) {
                    SpannableString flairText = new SpannableString(comment.getAuthorFlairText());
                    flairText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, flairText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mHolder.commentFlair.setText(flairText);
                    mHolder.commentFlair.setVisibility(View.VISIBLE);
                } else {
                    mHolder.commentFlair.setVisibility(View.GONE);
                }

                // get the gilded text
                if (comment.getGildings() != null) {
                    // getGildings is read as at least three counts, in silver, gold, platinum
                    // order. When all three are zero or negative the view is hidden.
                    int silver = comment.getGildings()[0];
                    int gold = comment.getGildings()[1];
                    int platinum = comment.getGildings()[2];

                    if (silver <= 0 && gold <= 0 && platinum <= 0) {
                        mHolder.commentGilded.setVisibility(View.GONE);
                    } else {
                        mHolder.commentGilded.setVisibility(View.VISIBLE);
                        // Each positive count becomes a number and a letter, with a space only
                        // between parts that are present. Silver 0, gold 2 and platinum 1 give "2G
                        // 1P". Silver 3 alone gives "3S".
                        StringBuilder stringBuilder = new StringBuilder();
                        if (silver > 0) {
                            stringBuilder.append(silver);
                            stringBuilder.append("S");
                        }
                        if (gold > 0) {
                            if (silver > 0) {
                                stringBuilder.append(" ");
                            }
                            stringBuilder.append(gold);
                            stringBuilder.append("G");
                        }
                        if (platinum > 0) {
                            if (silver > 0 || gold > 0) {
                                stringBuilder.append(" ");
                            }
                            stringBuilder.append(platinum);
                            stringBuilder.append("P");
                        }

                        mHolder.commentGilded.setText(stringBuilder.toString());
                    }
                } else {
                    mHolder.commentGilded.setVisibility(View.GONE);
                }

                // get the stickied text
                if (comment.isStickied()) {
                    mHolder.commentStickied.setVisibility(View.VISIBLE);
                } else {
                    mHolder.commentStickied.setVisibility(View.GONE);
                }

                // get the comment body text
                if (comment.getBody() != null) {

                    // Only a comment with a body shows the markdown area and gets the click,
                    // long-click and selection handlers. A null body just hides the area.
                    mHolder.commentMardkownContainer.setVisibility(View.VISIBLE);
                    mHolder.commentBody.setVisibility(View.VISIBLE);

                    // The HtmlPlugin gets the ListPlugin as a tag handler before it is added to
                    // the builder.
                    HtmlPlugin imageLoaderChain = HtmlPlugin.create();
                    imageLoaderChain.addHandler(new ListPlugin());

                    // A new Markwon instance is built on every bind of a comment with a body. It
                    // combines table, strikethrough, quote, emphasis, code, linkify and image
                    // plugins, with Glide loading images, and its own plugin sets the theme
                    // colours and link spans.
                    Markwon markdownRenderer = Markwon.builder(host.getActivity())
                            .usePlugin(TablePlugin.create(host.getActivity()))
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
                            .usePlugin(new ImagePlugin(host.getActivity()))
                            .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(host.getActivity()))))
                            .usePlugin(new AbstractMarkwonPlugin() {
                                @Override
                                public void configureTheme(MarkwonTheme.Builder builder) {
                                    // Links and blockquote bars both use the light accent colour.
                                    builder.linkColor(host.getActivity().getResources().getColor(R.color.color_accent_light))
                                            .blockQuoteColor(host.getActivity().getResources().getColor(R.color.color_accent_light));
                                }

                                @Override
                                public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                                    // Spans for link nodes become ClickSelfSpans that
                                    // carry the node's link and the render's click handler.
                                    builder.setFactory(org.commonmark.node.Link.class, (props, renderer) -> createClickSpan(props, renderer));
                                }

                                // The configuration supplies the theme and link resolver, and the
                                // render props supply the link destination read through
                                // CoreProps.LINK_DESTINATION.
                                private static Object createClickSpan(MarkwonConfiguration props, RenderProps renderer) {
                                    return new ClickSelfSpan(props.theme(), (String) CoreProps.LINK_DESTINATION.get(renderer), props.linkResolver());
                                }



                            })
                            .build();

                    // The body goes through LinkHelper.preprocess before the markdown is parsed
                    // and set as the body text.
                    markdownRenderer.setMarkdown(mHolder.commentBody, LinkHelper.preprocess(comment.getBody()));

                    // The container and the body both get the same click and long-click handlers,
                    // so a tap anywhere on the comment reaches the listener with this row's
                    // position.
                    mHolder.commentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(position);
                        }
                    });

                    mHolder.commentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            listener.onItemAction(position);
                            return true;
                        }
                    });

                    mHolder.commentBody.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(position);
                        }
                    });

                    // Returning true consumes the long press, so no further long-click handling
                    // runs for the body.
                    mHolder.commentBody.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            listener.onItemAction(position);
                            return true;
                        }
                    });

                    // Text selection support is attached only on API level 23 (Android M) and
                    // above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        TextSelectionHelper.attach(mHolder.commentContainer, mHolder.commentBody);
                    }
                } else {
                    mHolder.commentMardkownContainer.setVisibility(View.GONE);
                }
            }
        } else {
            // The load-more row has no padding and the normal background, and it hides every
            // comment view so only the load-more container can show.
            mHolder.commentBodyContainer.setPadding(0, 0, 0, 0);

            // apply normal background
            TypedValue typedValue4 = new TypedValue();
            Resources.Theme theme = host.getActivity().getTheme();
            if (theme.resolveAttribute(R.attr.themeBackground, typedValue4, true)) {
                mHolder.commentBodyContainer.setBackgroundColor(typedValue4.data);
            }

            // collapse everything
            mHolder.commentAuthor.setVisibility(View.GONE);
            mHolder.commentDetails.setVisibility(View.GONE);
            mHolder.commentFlair.setVisibility(View.GONE);
            mHolder.commentGilded.setVisibility(View.GONE);
            mHolder.commentStickied.setVisibility(View.GONE);
            mHolder.commentMardkownContainer.setVisibility(View.GONE);
            mHolder.commentBody.setVisibility(View.GONE);


            // A collapsed load-more entry hides both its indent and its container, which leaves an
            // empty row.
            if (comment.isCollapsed()) {
                mHolder.commentIndent.setVisibility(View.GONE);
                mHolder.commentLoadMoreContainer.setVisibility(View.GONE);
            } else {

                mHolder.commentLoadMoreContainer.setVisibility(View.VISIBLE);
                // A new listener is made on every bind, so its one-second throttle starts again
                // each time the row is rebound.
                mHolder.commentLoadMoreContainer.setOnClickListener(new LoadMoreClickListener(comment, mHolder.commentLoadMoreLabel, mHolder.commentLoadMoreProgressBar));

                StringBuilder sb = new StringBuilder();
                // getCount selects the label. 0 gives the "continue this thread" text. 1 formats
                // the single-reply string with the count, and any other count formats the plural
                // string, for example 7.
                if (comment.getCount() == 0) {
                    sb.append(host.getActivity().getString(R.string.comment_continue_this_thread));
                } else if (comment.getCount() == 1) {
                    sb.append(host.getActivity().getString(R.string.comment_load_reply, comment.getCount()));
                } else {
                    sb.append(host.getActivity().getString(R.string.comment_load_replies, comment.getCount()));
                }
                SpannableString loadMoreText = new SpannableString(sb.toString());
                loadMoreText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, loadMoreText.length(), 0);
                mHolder.commentLoadMoreLabel.setText(loadMoreText);
            }
        }

        return row;
    }

    /**
     * Empties both lists without calling notifyDataSetChanged, so the list view only redraws once
     * the caller notifies it.
     */
    public void clear() {
        allComments.clear();
        visibleComments.clear();
    }

    /**
     * Returns the index in allComments of the first comment whose getFullname equals id, or -1. Null
     * entries are skipped.
     */
    public int indexOfId(final String id) {
        for (int i = 0; i < allComments.size(); i++) {
            Comment c = (Comment) allComments.get(i);
            if (c != null && c.getFullname().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on getId rather than getFullname and skips null entries. The returned index points
     * into allComments, not into the visible positions.
     */
    public int indexOfCommentId(final String commentId) {
        for (int i = 0; i < allComments.size(); i++) {
            Comment c = (Comment) allComments.get(i);
            if (c != null && c.getId().equals(commentId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like indexOfCommentId but over visibleComments, so the result is a position that getItem
     * accepts.
     */
    public int indexOfVisibleCommentId(final String commentId) {
        for (int i = 0; i < visibleComments.size(); i++) {
            Comment c = (Comment) visibleComments.get(i);
            if (c != null && c.getId().equals(commentId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any exception, such as a position outside visibleComments, returns null instead, so callers
     * check for null before use.
     */
    @Override
    public Comment getItem(int position) {
        try {
            return (Comment) visibleComments.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans forward from the entry after from and returns the first visible position at depth 0.
     * For visible depths [0, 1, 2, 0] and from 0 it returns 3. It returns -1 when none follows,
     * and also if any step throws.
     */
    public int findNextParent(int from) {
        try {
            Log.i("COMMENTS", "next from=" + (from + 1));
            int i = from + 1;
            while (i < visibleComments.size()) {
                if (getItem(i).getDepth() == 0) {
                    Log.i("COMMENTS", "from=" + (from + 1) + " found next at: " + i);
                    return i;
                }
                i++;
            }
            Log.i("COMMENTS", "not found next parent comment");
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Scans backward from from itself, treating -1 as 0, so a top-level entry at from is returned
     * as is. For depths [0, 1, 2, 0], from 2 gives 0 and from 3 gives 3. A position past the end
     * makes getItem return null, which throws, and the catch returns -1.
     */
    public int findPreviousParent(int from) {
        try {
            Log.i("COMMENTS", "previous from=" + (from == -1 ? 0 : from));
            int i = from == -1 ? 0 : from;
            while (i >= 0) {
                if (getItem(i).getDepth() == 0) {
                    Log.i("COMMENTS", "from=" + (from == -1 ? 0 : from) + " found previous at: " + i);
                    return i;
                }
                i--;
            }
            Log.i("COMMENTS", "not found previous parent comment");
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Rebuilds visibleComments in the same order as allComments before the base class tells the
     * list to redraw. This is why every change to allComments or to a comment's collapsed state
     * must go through this call. The cast assumes allComments holds only Comment objects.
     */
    @Override
    public void notifyDataSetChanged() {
        visibleComments.clear();
        for (Object comment : allComments) {
            if (((Comment) comment).isVisible()) {
                visibleComments.add(comment);
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * The position refers to visibleComments as it was at bind time. The rebuild after each toggle
     * rebinds the rows, so later taps use fresh positions.
     */
    private class CollapseClickListener implements View.OnClickListener {
        private int position;

        public CollapseClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Comment c = getItem(position);

            if (c != null) {
                // Toggling and then rebuilding lets isVisible decide which entries below this one
                // appear or disappear. Clearing the checked state stops the list keeping a
                // selection on a row whose content just changed.
                c.toggleCollapsed();

                host.getListView().setItemChecked(position, false);

                CommentAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches the row's child views so a recycled row can be rebound without findViewById. It lives
     * in the row's tag.
     */
    static class ViewHolder {
        LinearLayout commentContainer;
        LinearLayout commentIndent;
        RelativeLayout commentBodyContainer;
        FrameLayout commentMardkownContainer;
        FrameLayout commentLoadMoreContainer;

        TextView commentAuthor;
        TextView commentDetails;
        TextView commentFlair;
        TextView commentGilded;
        TextView commentStickied;
        TextView commentBody;

        TextView commentLoadMoreLabel;
        ProgressBar commentLoadMoreProgressBar;
    }

    /**
     * Reads the entry's "children" array once, at construction. A missing array becomes empty on
     * the first click and leads to a new page. A non-empty one starts a batched fetch.
     */
    private class LoadMoreClickListener implements View.OnClickListener {
        private TextView label;
        private ProgressBar progressBar;
        private Comment comment;
        private JSONArray children;
        private long lastClickTime = 0;

        public LoadMoreClickListener(Comment comment, TextView label, ProgressBar progressBar) {
            this.comment = comment;
            this.label = label;
            this.progressBar = progressBar;
            this.children = (JSONArray) comment.getData().get("children");
        }

        @Override
        public void onClick(View v) {

            // throttle to one click per second
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis();

                // attempt to load replies
                if (!loadingMore) {
                    if (children == null) {
                        children = new JSONArray();
                    }

                    if (children.size() == 0) {
                        // The "t1_" prefix is removed from the parent id: "t1_abc" becomes "abc".
                        // The result is sent as both the parent to continue from and the comment
                        // to jump to, with the link's fullname as the thread id.
                        String parentId = comment.getParentId().replace("t1_", "");

                        // open a new comment page
                        Intent intent = new Intent(host.getActivity(), ActivityComments.class);
                        intent.putExtra("thread_id", link.getFullname());
                        intent.putExtra("CONTINUE_PARENT_ID", parentId);
                        intent.putExtra("JUMP_TO_COMMENT_ID", parentId);
                        host.getActivity().startActivity(intent);
                    } else {
                        // The flag is set before execute, so further taps on any row only show the
                        // wait toast until onRepliesLoaded clears it.
                        loadingMore = true;
                        (new LoadRepliesTask(label, progressBar, comment, children)).execute();
                    }
                } else {
                    Toast.makeText(host.getActivity(), host.getActivity().getString(R.string.wait_for_replies_to_load), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Runs loadReplies in the background and onRepliesLoaded on the UI thread. It fetches at most
     * batchSize children of one load-more entry. When more remain, the entry itself is returned
     * last in the result, so it stays in the list as the placeholder for the rest.
     */
    private class LoadRepliesTask extends AsyncTask<Integer, Integer, List<Comment>> {
        private int batchSize = 20;

        private JSONArray children;
        private Comment parent;
        private TextView loadLabel;
        private boolean highlightAfterLoad = false;
        private ProgressBar loadProgress;
        private JSONArray overflowChildren;
        private Exception error;

        /**
         * The highlight choice is made before the depth is lowered, so it uses the entry's depth
         * as bound.
         */
        public LoadRepliesTask(TextView label, ProgressBar progressBar, Comment comment, JSONArray children) {
            this.loadLabel = label;
            this.loadProgress = progressBar;
            this.parent = comment;
            this.children = children;

            // check runtime settings if we should highlight comments
            if (highlightNewComments && comment.getDepth() > 0) {
                highlightAfterLoad = true;
            }

            // lower the depth by one while loading; it is raised again if the parent is re-added or loading fails
            parent.setDepth(comment.getDepth() - 1);
        }

        /**
         * Loads the first batch of replies; any remaining children are kept on the
         * parent, which is appended again as a load-more entry.
         *
         * @return List of Comments, or null on error
         */
        protected List<Comment> loadReplies(final Integer... params) {
            try {
                List<Comment> result = new ArrayList<>();

                // lets load in batches
                if (children.size() > batchSize) {
                    // With 45 child ids and batchSize 20, ids 20 to 44 (25 of them) go to
                    // overflowChildren. children is replaced by a new array holding ids 0 to 19,
                    // which are the only ones fetched.
                    overflowChildren = new JSONArray();

                    overflowChildren.addAll((children).subList(batchSize, children.size()));
                    List toLoad = (children).subList(0, batchSize);
                    children = new JSONArray();
                    children.addAll(toLoad);
                }

                // fetch comments
                result.addAll(RedditApi.fetchComments(host.getActivity(), link, children, parent, SettingsStore.getSortOption(host.getActivity(), "SORT_COMMENTS")));

                // if there are more comments to load, add the parent back at the end of the list
                if (overflowChildren != null && overflowChildren.size() > 0) {
                    // the parent's children, count and depth are updated on the UI thread in onRepliesLoaded
                    result.add(parent);
                }

                // Any exception from the fetch is stored in error and the method returns null.
                // onRepliesLoaded treats null like an empty result.
                return result;
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. It does nothing once the host fragment is no longer added, before
         * touching views or the lists.
         */
        protected void onRepliesLoaded(List<Comment> result) {

            if (!host.isAdded()) {
                return;
            }

            // found replies
            if (result != null && result.size() > 0) {
                // Only when ids are left over does the parent get its "children" replaced by the
                // overflow, its count set to that size (25 in the batch example), and its depth
                // raised back by one. This turns the appended parent into a load-more row for the
                // rest.
                if (overflowChildren != null && overflowChildren.size() > 0) {
                    // refresh children for new count
                    parent.getData().remove("children");
                    parent.getData().put("children", overflowChildren);

                    parent.setCount(overflowChildren.size());
                    parent.setDepth(parent.getDepth() + 1);
                }

                // Collapsing applies to every loaded entry at depth 1. It runs before the
                // highlight loop and the splice, so the first rebuild already hides their replies.
                if (collapseThreads) {
                    for (Comment c : result) {
                        if (c.getDepth() == 1) {
                            c.toggleCollapsed();
                        }
                    }
                }

                // Every entry in the result is marked new, including the parent when it was
                // appended.
                if (highlightAfterLoad) {
                    for (Comment c : result) {
                        c.setNew(true);
                    }
                }
                try {
                    // The parent is replaced in place by the result, so the loaded replies take
                    // its slot and any re-added parent follows them. If the parent is no longer in
                    // allComments, indexOf gives -1, remove throws IndexOutOfBoundsException, and
                    // the catch leaves the list as it was.
                    int position = allComments.indexOf(parent);

                    // remove the current comment
                    allComments.remove(position);

                    // add the new comments at the position
                    allComments.addAll(position, result);

                    CommentAdapter.this.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) {
                }

            } else {
                // no replies found
                StringBuilder sb = new StringBuilder();
                // An empty or failed result shows the retry text and the label again in place of
                // the progress bar. The label and bar are the views captured when the row was
                // clicked.
                sb.append(host.getActivity().getString(R.string.comment_load_retry));
                SpannableString loadMoreText = new SpannableString(sb.toString());
                loadMoreText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, loadMoreText.length(), 0);
                loadLabel.setText(loadMoreText);

                loadProgress.setVisibility(View.GONE);
                loadLabel.setVisibility(View.VISIBLE);

                // Undoes the decrement from the constructor, since the parent stays in the list as
                // it was.
                parent.setDepth(parent.getDepth() + 1);
            }

            // Cleared on both the success and failure paths, so another load-more tap can start a
            // new fetch.
            loadingMore = false;
        }

        /**
         * Passes the values to the base onProgressUpdate. Nothing in this class calls
         * publishProgress.
         */
        protected void publishLoadProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on a background thread, so loadReplies must not touch views.
         */
        @Override
        protected List<Comment> doInBackground(Integer... params) {
            return loadReplies(params);
        }

        /**
         * Runs on the UI thread with the background result, which may be null.
         */
        @Override
        protected void onPostExecute(List<Comment> result) {
            onRepliesLoaded(result);
        }

        /**
         * Runs on the UI thread before the background work. It swaps the clicked row's label for
         * the progress bar, which stays until onRepliesLoaded or the next rebind resets it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SpannableString loadMoreText = new SpannableString(host.getActivity().getString(R.string.loading));
            loadMoreText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, loadMoreText.length(), 0);
            loadLabel.setVisibility(View.GONE);
            loadProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Passes progress straight on to publishLoadProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            publishLoadProgress(values);
        }
    }
}
