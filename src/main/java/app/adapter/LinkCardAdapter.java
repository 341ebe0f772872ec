/*
 * Binds a list of Link posts into card rows for an Android list, choosing for each post whether to
 * show a scaled image, a video or gallery preview, rendered self text, or a tappable URL bar. The
 * choice depends on the post type and on the card_type, card_content, image_quality and NSFW
 * preferences. getView reuses recycled rows through a ViewHolder, resets every view to a known
 * state, then fills media, title spans, score details, gilding, time and author and wires the
 * listeners. The vote, save, menu, report, hide, filter and share listeners change the shown Link
 * object in place and start background tasks on it. Almost every step reads the Fragment's
 * Activity for resources, theme attributes and starting screens.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityProfile;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;
import com.elneren.apps.reddit_now.activities.ActivityViewGallery;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.utils.views.RevealColorView;
import com.elneren.apps.reddit_now.widget.RedditGalleryView;
import com.elneren.apps.reddit_now.widget.sparkbutton.SparkButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import app.reddit.TimeFormatter;
import app.resources.SettingsStore;
import reddit.model.Thing;

import app.api.AccountManager2;

import app.listener.MessageActionListener;
import listeners.SparkEventListener;
import app.geometry.ViewPositionHelper;
import app.text.TextSelectionHelper;
import app.util.DisplayUtils;
import app.utils.IntentUtils;
import app.utils.NumberFormatter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.noties.markwon.Markwon;

/**
 * Entries of the raw items list are cast to Link wherever they are read, so the list should only
 * hold Link objects or nulls.
 */
public class LinkCardAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Fragment fragment;
    /**
     * Backing list, public so callers can fill it directly; after a direct edit a caller needs
     * notifyDataSetChanged for the list view to redraw, as with any BaseAdapter.
     */
    public List items = new ArrayList<>();
    private String subredditName;
    /**
     * Preferences are read again on every bind, so a change to card_type, card_content,
     * image_quality or the NSFW setting shows on the next redraw without building a new adapter.
     */
    private SharedPreferences prefs;
    /**
     * Thumbnail height in dp, converted to pixels on each bind; it caps compact-card images, video
     * and YouTube thumbnails, and small link previews.
     */
    private final int thumbnailSizeDp = 140;
    /**
     * Parsed once in the constructor; it multiplies the base title, flair and self-text sizes of
     * 18, 12 and 14 sp.
     */
    private float textScale;
    /**
     * Receives taps on rendered self text as onItemClick with the row position.
     */
    private MessageActionListener postActionListener;

    private final String adContainerTag = "AD_CONTAINER";
    /**
     * Created once from the bundled font asset and applied to every text view on each bind, so no
     * asset is loaded per row.
     */
    private Typeface typeface;

    /**
     * Caches the child views of one inflated card. It is stored as the row's tag so that a
     * recycled row skips every findViewById lookup.
     */
    private static class ViewHolder
    {
        FrameLayout cardView;
        TextView titleView;
        TextView flairView;
        TextView spoilerView;
        TextView nsfwView;
        TextView detailsView;
        TextView gildedView;
        TextView authorView;
        TextView timeView;
        TextView selfTextView;
        TextView externalUrlTitleView;
        TextView externalUrlSubtitleView;
        FrameLayout selfTextContainer;
        LinearLayout externalUrlContainer;
        FrameLayout imageContainer;
        ImageView aspectRatioImage;
        ImageView thumbnailImage;
        ImageView thumbnailBackdrop;
        ImageView externalUrlIcon;
        SparkButton upvoteButton;
        SparkButton downvoteButton;
        SparkButton saveButton;
        ImageButton menuButton;
        ProgressBar progressBar;
        ProgressBar externalUrlProgressBar;
        RevealColorView revealView;
        RedditGalleryView galleryView;
        View galleryContainer;
        TextView galleryTitleView;
        TextView gallerySubtitleView;
        /**
         * The Picasso Target for the backdrop thumbnail this row last requested. Keeping it here
         * lets the next bind cancel it, and keeps a strong reference while it loads, because
         * Picasso holds targets only weakly.
         */
        Target imageTarget;
    }

    /**
     * Reads the Activity from the fragment right away, so the fragment has to be attached when the
     * adapter is built. A text_scale value that isn't a float makes Float.parseFloat throw and the
     * constructor fail.
     */
    public LinkCardAdapter(Fragment fragment, String subredditName, MessageActionListener postActionListener)
    {
        this.fragment = fragment;
        this.subredditName = subredditName;
        this.postActionListener = postActionListener;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity());
        textScale = Float.parseFloat(prefs.getString("text_scale", "1.0"));

        typeface = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    }

    /**
     * Removes the first entry equal to the link and refreshes the list; the Hide menu action uses
     * it. A link that isn't in the list leaves the list unchanged, though the refresh still runs.
     */
    private void removeItem(Link link)
    {
        items.remove(link);
        notifyDataSetChanged();
    }

    /**
     * Builds, but doesn't show, a dialog with fixed report reasons plus a free-text field; the
     * caller calls show. Pressing Report sends the chosen reason with the link's fullname to
     * Thing.ReportTask.
     */
    private AlertDialog.Builder buildReportDialog(Link link) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setTitle(R.string.report_dialog_title);

        View dialogView = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.dialog_report, null);

        builder.setView(dialogView);

        final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroupReportReasons);
        final EditText reasonInput = dialogView.findViewById(R.id.edittext_report_other_reason);

        // The free-text field is visible only while Other is checked; choosing any of the three
        // fixed reasons hides it again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radioOther:
                        reasonInput.setVisibility(View.VISIBLE);
                        break;

                    case R.id.radioSpam:
                        reasonInput.setVisibility(View.GONE);
                        break;

                    case R.id.radioPersonalInformation:
                        reasonInput.setVisibility(View.GONE);
                        break;

                    case R.id.radioViolence:
                        reasonInput.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Not cancelable, so back-press and taps outside don't close it; only Report or Cancel do.
        builder.setCancelable(false);
        builder.setPositiveButton(this.fragment.getActivity().getString(R.string.report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String reason;

                // getCheckedRadioButtonId returns -1 when nothing is checked. That case falls to
                // the final branch, like Other, and sends the trimmed free text, which may be
                // empty.
                int selectedReason = radioGroup.getCheckedRadioButtonId();

                if (selectedReason == R.id.radioSpam) {
                    reason = fragment.getActivity().getString(R.string.report_spam);
                } else if (selectedReason == R.id.radioPersonalInformation) {
                    reason = fragment.getActivity().getString(R.string.report_personal_information);
                } else if (selectedReason == R.id.radioViolence) {
                    reason = fragment.getActivity().getString(R.string.report_violence);
                } else {
                    reason = reasonInput.getText().toString().trim();
                }

                // The task is started and the confirmation toast shown at once, with no check of
                // the task's result.
                new Thing.ReportTask(link.getFullname(), reason).execute();
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.reported), Toast.LENGTH_LONG).show();
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton(this.fragment.getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        return builder;
    }

    /**
     * Returns null instead of throwing for a position outside the list; getView checks for that
     * null and skips binding.
     */
    @Override
    public Link getItem(int position) {

        try {
            return (Link) items.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Replaces the first entry whose id equals the updated link's id, keeping its position, then
     * refreshes. Null entries are skipped, and if no id matches nothing changes and no refresh
     * happens. Example: items [a, b, c] plus an update carrying b's id become [a, b', c].
     */
    public void updateItem(Link updatedLink)
    {
        for(int i=0; i<items.size(); i++)
        {
            Link link = (Link) items.get(i);
            if(link != null && link.getId().equals(updatedLink.getId()))
            {
                items.remove(i);
                items.add(i, updatedLink);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The position doubles as the id, so ids shift whenever items are removed or inserted before a
     * row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates or reuses a card row, resets it, then binds the Link at this position in a fixed
     * order: flags, media by post type, the crosspost or URL bar, the backdrop thumbnail, the
     * title, details, gilding, time, author and the action buttons. Any exception while binding
     * hides the card instead of escaping into the list. When no Link exists at the position,
     * convertView is returned as it came in, with nothing bound.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Link link = getItem(position);

        if(link != null)
        {
            ViewHolder holder;

            // A row is inflated only when there is none to recycle. Its lookups, the spinner tint
            // and the self-text link colour are done once here and carry over to every reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.card, parent, false);
                holder = new ViewHolder();
                holder.cardView = convertView.findViewById(R.id.card);
                holder.titleView = convertView.findViewById(R.id.post_title);
                holder.flairView = convertView.findViewById(R.id.post_flair);
                holder.spoilerView = convertView.findViewById(R.id.post_spoiler_indicator);
                holder.nsfwView = convertView.findViewById(R.id.post_nsfw_indicator);
                holder.detailsView = convertView.findViewById(R.id.post_details);
                holder.gildedView = convertView.findViewById(R.id.post_gilded);
                holder.authorView = convertView.findViewById(R.id.post_author);
                holder.timeView = convertView.findViewById(R.id.post_time);
                holder.selfTextView = convertView.findViewById(R.id.post_selftext);
                holder.externalUrlTitleView = convertView.findViewById(R.id.post_external_url_title);
                holder.externalUrlSubtitleView = convertView.findViewById(R.id.post_external_url_subtitle);
                holder.selfTextContainer = convertView.findViewById(R.id.post_self_text_markdown_container);
                holder.externalUrlContainer = convertView.findViewById(R.id.post_external_url_container);
                holder.imageContainer = convertView.findViewById(R.id.post_image_container);
                holder.aspectRatioImage = convertView.findViewById(R.id.post_aspect_ratio_image);
                holder.thumbnailImage = convertView.findViewById(R.id.post_thumbnail);
                holder.thumbnailBackdrop = convertView.findViewById(R.id.post_thumbnail_backdrop);
                holder.externalUrlIcon = convertView.findViewById(R.id.external_url_icon);
                holder.upvoteButton = convertView.findViewById(R.id.upvote_button);
                holder.downvoteButton = convertView.findViewById(R.id.downvote_button);
                holder.saveButton = convertView.findViewById(R.id.save_button);
                holder.menuButton = convertView.findViewById(R.id.post_menu_button);
                holder.progressBar = convertView.findViewById(R.id.progress_bar);
                holder.externalUrlProgressBar = convertView.findViewById(R.id.external_url_progress_bar);
                // The URL-bar spinner is tinted white only at inflation; reused rows keep that
                // same tinted drawable.
                holder.externalUrlProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                holder.revealView = convertView.findViewById(R.id.reveal);
                holder.galleryView = convertView.findViewById(R.id.reddit_gallery);
                holder.galleryContainer = convertView.findViewById(R.id.reddit_gallery_container);
                holder.galleryTitleView = convertView.findViewById(R.id.reddit_gallery_title);
                holder.gallerySubtitleView = convertView.findViewById(R.id.reddit_gallery_subtitle);

                // Self-text links take the theme's accent colour when the attribute resolves. If
                // the lookup throws a NullPointerException, the fixed light accent colour resource
                // is used instead.
                try {
                    TypedValue typedValue = new TypedValue();
                    boolean found = this.fragment.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
                    if (found) {
                        holder.selfTextView.setLinkTextColor(typedValue.data);
                    }
                } catch (NullPointerException e) {
                    holder.selfTextView.setLinkTextColor(this.fragment.getActivity().getResources().getColor(R.color.color_accent_light));
                }

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Binding runs inside one try so that any failure, such as a missing field on the
            // Link, ends with the card hidden rather than an exception leaving getView.
            try
            {
                // Reset the views to default setting
                holder.menuButton.setFocusable(false);
                holder.menuButton.setFocusableInTouchMode(false);
                // A row may next show any post type, so every view that a later branch may show,
                // hide, dim, cap or wire is set back to a default first. Without this a recycled
                // card would keep the previous post's image, alpha, flair, gallery items or tap
                // handler.
                holder.cardView.setVisibility(View.VISIBLE);
                holder.spoilerView.setVisibility(View.GONE);
                holder.nsfwView.setVisibility(View.GONE);
                holder.selfTextContainer.setVisibility(View.GONE);
                holder.imageContainer.setVisibility(View.GONE);
                holder.aspectRatioImage.setVisibility(View.GONE);
                holder.aspectRatioImage.setMaxHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                holder.thumbnailImage.setVisibility(View.GONE);
                holder.externalUrlContainer.setVisibility(View.GONE);
                holder.imageContainer.setOnClickListener(null);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.externalUrlProgressBar.setVisibility(View.GONE);
                // Full opacity is restored because visited posts are dimmed further down.
                holder.titleView.setAlpha(1);
                holder.aspectRatioImage.setAlpha(1);
                holder.flairView.setVisibility(View.GONE);
                holder.gildedView.setVisibility(View.GONE);
                // Clears any vote or save colour reveal left over from the post this row showed
                // before.
                holder.revealView.reset();
                holder.galleryContainer.setVisibility(View.GONE);
                // Gallery items from an earlier post are removed before this post may add its own.
                holder.galleryView.removeAllViews();

                // Sizes are set only when the scale isn't 1.0, so layout sizes stay as inflated
                // otherwise. Example: a scale of 1.25 gives a title of 22.5, flair of 15 and self
                // text of 17.5 sp.
                if(textScale != 1.0f) {
                    holder.titleView.setTextSize(18.0f * textScale);
                    holder.flairView.setTextSize(12.0f * textScale);
                    holder.selfTextView.setTextSize(14.0f * textScale);
                }

                holder.titleView.setTypeface(typeface);
                holder.flairView.setTypeface(typeface);
                holder.detailsView.setTypeface(typeface);
                holder.gildedView.setTypeface(typeface);
                holder.authorView.setTypeface(typeface);
                holder.timeView.setTypeface(typeface);
                holder.externalUrlTitleView.setTypeface(typeface);
                holder.externalUrlSubtitleView.setTypeface(typeface);
                holder.galleryTitleView.setTypeface(typeface);
                holder.gallerySubtitleView.setTypeface(typeface);

                // The URL bar background is read from the theme on every bind, because media
                // branches below may replace it with the gradient drawable.
                TypedValue typedValue = new TypedValue();
                this.fragment.getActivity().getTheme().resolveAttribute(R.attr.rnCardExtUrlBGCol, typedValue, true);
                holder.externalUrlContainer.setBackgroundColor(typedValue.data);

                final int thumbnailSizePx = DisplayUtils.dpToPx(thumbnailSizeDp);
                // image_quality is stored as a string; any value that doesn't parse as an int
                // leaves 512. It is the target width for full-size images: with 1024, wider images
                // are scaled down to 1024 px wide, while narrower ones keep their size because of
                // onlyScaleDown.
                String imageQualityPreference = prefs.getString("image_quality", "512");
                int imageQuality = 512;
                try
                {
                    imageQuality = Integer.parseInt(imageQualityPreference);
                }
                catch(Exception e)
                {

                }

                // Mark the image or post a spoiler if it's marked so
                if(link.isSpoiler())
                {
                    holder.spoilerView.setVisibility(View.VISIBLE);
                }

                // Mark the image or post NSFW if it's marked so
                if(link.isOver18())
                {
                    holder.nsfwView.setVisibility(View.VISIBLE);
                }

                // Make a clicked link appear transparent
                if(link.isVisited())
                {
                    // The title drops to 30% and the image to 50% opacity; both go back to full at
                    // the start of the next bind.
                    holder.titleView.setAlpha(.30f);
                    holder.aspectRatioImage.setAlpha(.50f);
                }

                // card_type picks the layout: compact_cards caps images at the thumbnail height,
                // tiny_cards skips media and shows non-self posts as a URL bar, and any other
                // value loads images at the image_quality width.
                String cardType = prefs.getString("card_type", "compact_cards");
                Set<String> cardContentSet = prefs.getStringSet("card_content", null);

                // With no stored card_content set, every value in the card_content_values array is
                // used, so each optional detail the array lists is shown.
                if (cardContentSet == null) {
                    String[] cardContentDefaults = this.fragment.getResources().getStringArray(R.array.card_content_values);
                    cardContentSet = new HashSet<>(Arrays.asList(cardContentDefaults));
                }

                // Hide full-sized image preview if it's NSFW and user set specified on settings
                boolean hideNsfwCardsPreview = (link.isOver18() && prefs.getBoolean("hide_nsfw_cards_preview", true));

                // Set when the card has to show the link as an external URL bar
                boolean showExternalUrlBar = false;

                // if the card type is set to tiny, then hide images and self texts and show a button instead
                // if card is NSFW and card preview is hidden, then show buttons instead
                if (!cardType.equals("tiny_cards") && !hideNsfwCardsPreview && !(link.isSpoiler()))
                {
                    // All recognized images
                    if (link.getType() == Link.PostType.IMAGE)
                    {
                        try {
                            // GIFV images... if it's a GIF with primary media, display the media on the card, else display the preview image
                            String imageUrl = link.getUrl();
                            // For a .gifv the extension is swapped to request a still image, e.g.
                            // clip.gifv becomes cliph.jpg. A plain GIF with a preview URL uses the
                            // preview. Other images load their own URL.
                            if (link.getMediaType().equalsIgnoreCase("image/gifv"))
                            {
                                imageUrl = imageUrl.replace(".gifv", "h.jpg");
                            }
                            else if(link.getMediaType().equalsIgnoreCase("image/gif") && link.getPreview() != null && link.getPreview().getUrl() != null)
                            {
                                imageUrl = link.getPreview().getUrl();
                            }

                            holder.aspectRatioImage.setTag(imageUrl);

                            // Resolves the theme's imageError attribute to a drawable resource id;
                            // getResourceId yields 0 when the attribute isn't set. The TypedArray
                            // is recycled right away, as Android requires.
                            TypedArray a = this.fragment.getActivity().getTheme().obtainStyledAttributes(new int[] {R.attr.imageError});
                            int attributeResourceId = a.getResourceId(0, 0);
                            a.recycle();

                            // Compact cards cap the view at the thumbnail height and ask for that
                            // height with width 0, so the width follows the aspect ratio. Other
                            // layouts ask for the image_quality width and height 0. onlyScaleDown
                            // never enlarges smaller images, and the card spinner hides on success
                            // and on error alike.
                            if (cardType.equals("compact_cards")) {
                                holder.aspectRatioImage.setMaxHeight(thumbnailSizePx);

                                Picasso.with(this.fragment.getActivity()).load(imageUrl).resize(0, thumbnailSizePx).onlyScaleDown().error(this.fragment.getActivity().getResources().getDrawable(attributeResourceId)).into(holder.aspectRatioImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        holder.progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                Picasso.with(this.fragment.getActivity()).load(imageUrl).resize(imageQuality, 0).onlyScaleDown().error(this.fragment.getActivity().getResources().getDrawable(attributeResourceId)).into(holder.aspectRatioImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        holder.progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // do nothing
                        }

                        // A tap opens the post URL. Taps within 1000 ms of the last accepted one
                        // are ignored, so a double tap opens it once; lastClick lives in this
                        // listener, which is replaced on every bind.
                        holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                            private long lastClick = 0;

                            @Override
                            public void onClick(View view) {
                                if (System.currentTimeMillis() - lastClick > 1000) {
                                    lastClick = System.currentTimeMillis();
                                    IntentUtils.openUrl(LinkCardAdapter.this.fragment.getActivity(), link.getUrl());
                                }
                            }
                        });

                        // GIF and GIFV images also get the URL bar overlay, with the gradient
                        // background, the domain in bold, the short URL and a GIF icon.
                        if (link.getMediaType().equalsIgnoreCase("image/gif") || link.getMediaType().equalsIgnoreCase("image/gifv")) {
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                            SpannableString ss = new SpannableString(link.getDisplayDomain());
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.externalUrlTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitleView.setText(link.getShortUrl());
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_gif);
                        }

                        holder.imageContainer.setVisibility(View.VISIBLE);
                        holder.aspectRatioImage.setVisibility(View.VISIBLE);
                    } else if (link.getType() == Link.PostType.YOUTUBE) {
                        // One ACTION_VIEW listener serves both branches below; unlike the other
                        // card taps it has no 1000 ms guard.
                        OpenUrlListener openUrlListener = new OpenUrlListener(link);

                        // Without a media thumbnail URL, only the bar is shown and no image is
                        // requested.
                        if (link.getMedia() == null || link.getMedia().getThumbnailUrl() == null) {
                            holder.imageContainer.setOnClickListener(openUrlListener);
                            SpannableString ss = new SpannableString(link.getDisplayDomain());
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.externalUrlTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitleView.setText(link.getShortUrl());
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_youtube);
                            holder.imageContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        } else {
                            try {
                                holder.externalUrlProgressBar.setVisibility(View.VISIBLE);
                                holder.aspectRatioImage.setTag(link.getMedia().getThumbnailUrl());
                                holder.aspectRatioImage.setMaxHeight(thumbnailSizePx);

                                TypedArray a = this.fragment.getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.imageError});
                                int attributeResourceId = a.getResourceId(0, 0);
                                a.recycle();

                                // Loaded at the thumbnail height with a placeholder while loading;
                                // the image view is shown only from a callback.
                                Picasso.with(this.fragment.getActivity()).load(link.getMedia().getThumbnailUrl()).resize(0, thumbnailSizePx).onlyScaleDown().placeholder(R.drawable.image_ph).error(this.fragment.getActivity().getResources().getDrawable(attributeResourceId)).into(holder.aspectRatioImage, new Callback() {
                                    // Both callbacks show the image; an error also adds the gradient
                                    // bar. Both stop the bar spinner.
                                    @Override
                                    public void onSuccess() {
                                        holder.aspectRatioImage.setVisibility(View.VISIBLE);
                                        holder.externalUrlProgressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        holder.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                        holder.aspectRatioImage.setVisibility(View.VISIBLE);
                                        holder.externalUrlProgressBar.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                // do nothing
                            }

                            holder.imageContainer.setOnClickListener(openUrlListener);
                            SpannableString ss = new SpannableString(link.getDisplayDomain());
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.externalUrlTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitleView.setText(link.getShortUrl());
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_youtube);
                            holder.imageContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    } else if (link.getType() == Link.PostType.REDDIT_VIDEO) {
                        // Only a video with an HLS URL gets the preview and the player tap;
                        // otherwise showExternalUrlBar routes it to the plain URL bar below.
                        if (link.getMedia() != null && link.getMedia().getHlsUrl() != null) {
                            // Load the preview or thumbnail image if available
                            try {
                                String imageUrl;
                                // The preview URL is preferred, then the thumbnail. An empty
                                // string skips loading and hides the spinner; a null thumbnail
                                // throws on length() and the catch leaves the card with no image.
                                if (link.getPreview() != null && link.getPreview().getUrl() != null) {
                                    imageUrl = link.getPreview().getUrl();
                                } else {
                                    imageUrl = link.getThumbnail();
                                }
                                if (imageUrl.length() > 0) {
                                    holder.externalUrlProgressBar.setVisibility(View.VISIBLE);
                                    holder.aspectRatioImage.setTag(imageUrl);
                                    holder.aspectRatioImage.setMaxHeight(thumbnailSizePx);

                                    TypedArray a = this.fragment.getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.imageError});
                                    int attributeResourceId = a.getResourceId(0, 0);
                                    a.recycle();

                                    Picasso.with(this.fragment.getActivity()).load(imageUrl).resize(0, thumbnailSizePx).onlyScaleDown().placeholder(R.drawable.image_ph).error(this.fragment.getActivity().getResources().getDrawable(attributeResourceId)).into(holder.aspectRatioImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            holder.aspectRatioImage.setVisibility(View.VISIBLE);
                                            holder.externalUrlProgressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            holder.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                            holder.aspectRatioImage.setVisibility(View.VISIBLE);
                                            holder.externalUrlProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    holder.externalUrlProgressBar.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                // do nothing
                            }

                            // Guarded by the same 1000 ms window; it starts the video screen with
                            // the HLS URL and the fallback URL as extras.
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                private long lastClick = 0;

                                @Override
                                public void onClick(View view) {
                                    if (System.currentTimeMillis() - lastClick > 1000) {
                                        lastClick = System.currentTimeMillis();
                                        Intent intent = new Intent(LinkCardAdapter.this.fragment.getActivity(), ActivityRedditVideo.class);
                                        intent.putExtra("url", link.getMedia().getHlsUrl());
                                        intent.putExtra("fallback_url", link.getMedia().getFallbackUrl());
                                        LinkCardAdapter.this.fragment.getActivity().startActivity(intent);
                                    }
                                }
                            };

                            holder.imageContainer.setOnClickListener(onClickListener);
                            SpannableString ss = new SpannableString(this.fragment.getActivity().getString(R.string.reddit_video));
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.externalUrlTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitleView.setText(link.getShortUrl());
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_youtube);
                            holder.imageContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        } else {
                            holder.imageContainer.setVisibility(View.GONE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            showExternalUrlBar = true;
                        }
                    } else if (link.getType() == Link.PostType.SELF_POST) {
                        // Only non-empty short text is shown; Markwon renders it as markdown into
                        // the text view.
                        if (link.getShortText() != null && link.getShortText().length() > 0) {
                            holder.selfTextContainer.setVisibility(View.VISIBLE);

                            // A new Markwon instance is built on each bind of a self post.
                            Markwon.builder(this.fragment.getActivity()).build().setMarkdown(holder.selfTextView, link.getShortText());
                            // Focus, long-press and link clicks are turned off on the text, and
                            // its own click listener sends the row position to postActionListener,
                            // so a tap on the text acts like a tap on the post.
                            holder.selfTextView.setFocusable(false);
                            holder.selfTextView.setClickable(false);
                            holder.selfTextView.setLongClickable(false);
                            holder.selfTextView.setLinksClickable(false);
                            holder.selfTextView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    postActionListener.onItemClick(position);
                                }
                            });

                            // TextSelectionHelper is attached only on API 23 (M) and above.
                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                TextSelectionHelper.attach(holder.cardView, holder.selfTextView);
                            }
                        } else {
                            holder.selfTextContainer.setVisibility(View.GONE);
                        }
                    } else if (link.getType() == Link.PostType.REDDIT_GALLERY) {
                        // The title shows a fixed label and the subtitle the total number of
                        // gallery entries, while the flipper gets at most the first 3 entries of
                        // kind 0 or 1. Example: five entries of kinds 0, 2, 1, 1, 0 add the first,
                        // third and fourth.
                        if (link.getGalleries() != null && !link.getGalleries().isEmpty()) {
                            SpannableString ss = new SpannableString(this.fragment.getString(R.string.reddit_gallery));
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.galleryTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                            holder.gallerySubtitleView.setText(this.fragment.getString(R.string.reddit_gallery_size, link.getGalleries().size()));

                            int index = 0;
                            for (Link.Gallery gallery : link.getGalleries()) {
                                if (gallery.getKind() == 0 || gallery.getKind() == 1) {
                                    if (index < 3) {
                                        holder.galleryView.addGalleryItem(gallery);
                                        index++;
                                    }
                                }
                            }

                            // Guarded by the 1000 ms window; opens the gallery viewer with the
                            // whole Link as an extra.
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                private long lastClick = 0;

                                @Override
                                public void onClick(View view) {
                                    if (System.currentTimeMillis() - lastClick > 1000) {
                                        lastClick = System.currentTimeMillis();
                                        Intent intent = new Intent(fragment.getContext(), ActivityViewGallery.class);
                                        intent.putExtra("link", link);
                                        LinkCardAdapter.this.fragment.getActivity().startActivity(intent);
                                    }
                                }
                            };

                            holder.galleryView.setOnClickListener(onClickListener);
                            // Flipping starts after the items are added; the next bind's
                            // removeAllViews clears them.
                            holder.galleryView.startFlipping();
                        }

                        // The container is shown even when the gallery list is null or empty, and
                        // then holds no items.
                        holder.galleryContainer.setVisibility(View.VISIBLE);
                    }
                }

                // Hidden NSFW images are shown as an external URL bar instead
                if (hideNsfwCardsPreview && link.getType() == Link.PostType.IMAGE) {
                    showExternalUrlBar = true;
                }

                // Crossposts are handled whatever the card type or NSFW setting: the bar names the
                // source subreddit and title, and a guarded tap opens the crosspost permalink.
                // When getCrosspost() is null, the texts, icon and tap handler aren't set, but the
                // container and bar are still shown.
                if (link.getType() == Link.PostType.CROSSPOST) {
                    if (link.getCrosspost() != null) {
                        SpannableString ss = new SpannableString(this.fragment.getActivity().getString(R.string.crosspost, link.getCrosspost().getSubreddit()));
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.externalUrlTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                        holder.externalUrlSubtitleView.setText(link.getCrosspost().getTitle());
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_crosspost);
                        holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                            private long lastClick = 0;

                            @Override
                            public void onClick(View view) {
                                if (System.currentTimeMillis() - lastClick > 1000) {
                                    lastClick = System.currentTimeMillis();
                                    IntentUtils.openUrl(LinkCardAdapter.this.fragment.getActivity(), link.getCrosspost().getPermalink());
                                }
                            }
                        });
                    }

                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.externalUrlContainer.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                } else if (link.getType() == Link.PostType.EXT_URL || showExternalUrlBar || (cardType.equals("tiny_cards") && !link.isSelf())) {
                    SpannableString ss = new SpannableString(link.getDisplayDomain());
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.externalUrlTitleView.setText(ss, TextView.BufferType.SPANNABLE);
                    holder.externalUrlSubtitleView.setText(link.getShortUrl());

                    // The icon is chosen by exact matches on a few display-domain strings; any
                    // other domain gets the generic link icon.
                    if (link.getDisplayDomain().equals("gfycat") || link.getDisplayDomain().equals("redgifs")) {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_gfycat);
                    } else if (link.getDisplayDomain().equals("streamable")) {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_streamable);
                    } else if (link.getDisplayDomain().equals("Imgur Album")) {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_imgur);
                    } else {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_url);
                    }

                    // A preview is loaded behind the bar only when the post isn't a spoiler, its
                    // NSFW preview isn't hidden, the cards aren't tiny and a preview URL exists.
                    if (!link.isSpoiler() && !hideNsfwCardsPreview && !cardType.equals("tiny_cards") && link.getPreview() != null && link.getPreview().getUrl() != null) {
                        holder.externalUrlProgressBar.setVisibility(View.VISIBLE);
                        holder.aspectRatioImage.setTag(link.getPreview().getUrl());

                        // Compact cards, and previews under 250 px in either dimension, are capped
                        // at the thumbnail height; the rest load at the image_quality width.
                        // Example: a 200x800 preview on large cards is still capped because its
                        // width is under 250. No error drawable is set here; a failed load only
                        // swaps in the gradient background.
                        if (cardType.equals("compact_cards") || (link.getPreview().getWidth() < 250 || link.getPreview().getHeight() < 250)) {
                            holder.aspectRatioImage.setMaxHeight(thumbnailSizePx);

                            Picasso.with(this.fragment.getActivity()).load(link.getPreview().getUrl()).resize(0, thumbnailSizePx).onlyScaleDown().into(holder.aspectRatioImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.externalUrlProgressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    holder.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                    holder.aspectRatioImage.setVisibility(View.VISIBLE);
                                    holder.externalUrlProgressBar.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            Picasso.with(this.fragment.getActivity()).load(link.getPreview().getUrl()).resize(imageQuality, 0).onlyScaleDown().into(holder.aspectRatioImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.externalUrlProgressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    holder.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                    holder.aspectRatioImage.setVisibility(View.VISIBLE);
                                    holder.externalUrlProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    // A guarded tap routes by type: a video with HLS opens the player, a gallery
                    // opens the gallery viewer, a URL with a /predictions path segment (optionally
                    // after r/name/) opens the comments screen, and anything else goes to
                    // IntentUtils.openUrl. The pattern has to match the whole URL, so the leading
                    // .* lets any host and prefix through.
                    holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                        private long lastClick = 0;

                        @Override
                        public void onClick(View view) {
                            if (System.currentTimeMillis() - lastClick > 1000) {
                                lastClick = System.currentTimeMillis();
                                if (link.getType() == Link.PostType.REDDIT_VIDEO && link.getMedia() != null && link.getMedia().getHlsUrl() != null) {
                                    Intent intent = new Intent(LinkCardAdapter.this.fragment.getActivity(), ActivityRedditVideo.class);
                                    intent.putExtra("url", link.getMedia().getHlsUrl());
                                    intent.putExtra("fallback_url", link.getMedia().getFallbackUrl());
                                    LinkCardAdapter.this.fragment.getActivity().startActivity(intent);
                                } else if (link.getType() == Link.PostType.REDDIT_GALLERY) {
                                    Intent intent = new Intent(fragment.getContext(), ActivityViewGallery.class);
                                    intent.putExtra("link", link);
                                    LinkCardAdapter.this.fragment.getActivity().startActivity(intent);
                                } else if (Pattern.compile(".*/(r/.*/)?predictions.*").matcher(link.getUrl()).matches()) {
                                    Intent intent = new Intent(LinkCardAdapter.this.fragment.getActivity(), ActivityComments.class);
                                    intent.putExtra("link", link);
                                    LinkCardAdapter.this.fragment.getActivity().startActivity(intent);
                                } else {
                                    IntentUtils.openUrl(LinkCardAdapter.this.fragment.getActivity(), link.getUrl());
                                }
                            }
                        }
                    });
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.externalUrlContainer.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }

                // A recycled row may still have a thumbnail request running for its previous post;
                // cancelling it stops that bitmap from landing on this post's backdrop.
                if (holder.imageTarget != null)
                    Picasso.with(this.fragment.getActivity()).cancelRequest(holder.imageTarget);
                // A thumbnail URL is loaded only when the value is non-empty, isn't the marker
                // word image, and the NSFW preview isn't hidden. The markers self, default and
                // nsfw, like every other skipped case, fall back to the theme's default thumbnail.
                if (link.getThumbnail().length() > 0 && !link.getThumbnail().equalsIgnoreCase("image") && !hideNsfwCardsPreview) {
                    if (link.getThumbnail().equalsIgnoreCase("self") || link.getThumbnail().equalsIgnoreCase("default") || link.getThumbnail().equalsIgnoreCase("nsfw")) {
                        TypedValue typedValue1 = new TypedValue();
                        if (this.fragment.getActivity().getTheme().resolveAttribute(R.attr.defaultThumbnail, typedValue1, true)) {
                            holder.thumbnailBackdrop.setImageDrawable(this.fragment.getActivity().getResources().getDrawable(typedValue1.resourceId));
                        } else {
                            // With no defaultThumbnail attribute in the theme, this path clears
                            // the backdrop.
                            holder.thumbnailBackdrop.setImageDrawable(null);
                        }
                    } else {
                        try {
                            // A loaded bitmap always fills the backdrop, and on tiny cards and
                            // crossposts also fills the small thumbnail view, which becomes
                            // visible then. Failures and the prepare step leave the views
                            // unchanged.
                            holder.imageTarget = new Target() {
                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                    if (bitmap != null) {
                                        holder.thumbnailBackdrop.setImageBitmap(bitmap);
                                        if (cardType.equals("tiny_cards") || link.getType() == Link.PostType.CROSSPOST) {
                                            holder.thumbnailImage.setVisibility(View.VISIBLE);
                                            holder.thumbnailImage.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            };

                            // Requested at 100x100 with onlyScaleDown; any exception while
                            // starting the request is swallowed, so the row keeps whatever
                            // backdrop it had.
                            Picasso.with(this.fragment.getActivity()).load(link.getThumbnail()).resize(100, 100).onlyScaleDown().into(holder.imageTarget);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                } else {
                    TypedValue typedValue1 = new TypedValue();
                    if (this.fragment.getActivity().getTheme().resolveAttribute(R.attr.defaultThumbnail, typedValue1, true)) {
                        holder.thumbnailBackdrop.setImageDrawable(this.fragment.getActivity().getResources().getDrawable(typedValue1.resourceId));
                    }
                }

                // The subtitle colour comes from the theme, or gray when the attribute doesn't
                // resolve; it colours the subreddit suffix of the title.
                TypedValue subtitleTypedValue = new TypedValue();
                int subtitleTextColor = Color.GRAY;
                if (this.fragment.getActivity().getTheme().resolveAttribute(R.attr.rnCardSubtitleCol, subtitleTypedValue, true)) {
                    subtitleTextColor = subtitleTypedValue.data;
                }

                SpannableString ss = null;
                // A suffix is added when the post is stickied or belongs to a subreddit other than
                // this adapter's; a null subredditName matches none, so every post then gets
                // r/name. Example, stickied post Hi from pics: 'Hi Stickied Post r/pics ' is 24
                // chars, size 75% on 3..23, fixed colour 2..17, subtitle colour 17..24, bold
                // 19..23 on pics. The offsets 15 and 17 are the lengths of ' Stickied Post ' alone
                // and with r/.
                if (link.isStickied() && !link.getSubreddit().equalsIgnoreCase(this.subredditName)) {
                    ss = new SpannableString(link.getStyledTitle() + " Stickied Post r/" + link.getSubreddit() + " ");
                    ss.setSpan(new RelativeSizeSpan(.75f), link.getStyledTitle().length() + 1, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#228822")), link.getStyledTitle().length(), link.getStyledTitle().length() + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(subtitleTextColor), link.getStyledTitle().length() + 15, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), link.getStyledTitle().length() + 17, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (link.isStickied() && link.getSubreddit().equalsIgnoreCase(this.subredditName)) {
                    // Stickied in this same subreddit: only ' Stickied Post ' is appended, shrunk
                    // apart from its outer spaces and given the fixed colour.
                    ss = new SpannableString(link.getStyledTitle() + " Stickied Post ");
                    ss.setSpan(new RelativeSizeSpan(.75f), link.getStyledTitle().length() + 1, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#228822")), link.getStyledTitle().length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!link.getSubreddit().equalsIgnoreCase(this.subredditName)) {
                    // Offsets count back from the end by the subreddit length plus 4 (' r/' and
                    // the trailing space). Example: title Hi, subreddit pics gives 'Hi r/pics ' of
                    // 10 chars; size spans 2..9, colour 2..10 and bold 5..9 on pics.
                    ss = new SpannableString(link.getStyledTitle() + " r/" + link.getSubreddit() + " ");
                    ss.setSpan(new RelativeSizeSpan(.75f), ss.length() - (link.getSubreddit().length() + 4), ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(subtitleTextColor), ss.length() - (link.getSubreddit().length() + 4), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), ss.length() - (link.getSubreddit().length() + 1), ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ss = new SpannableString(link.getStyledTitle());
                }

                holder.titleView.setText(ss, TextView.BufferType.SPANNABLE);


                // Flair shows only when enabled and non-empty; the reset already hid the view, so
                // an empty flair stays hidden.
                if (cardContentSet.contains("flair"))
                {
                    String flair = link.getLinkFlairText();
                    if (flair.length() > 0)
                    {
                        holder.flairView.setText(flair);
                        holder.flairView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    holder.flairView.setVisibility(View.GONE);
                }

                // Details read like '5 pts  12 comments', and the spans below depend on these
                // exact separators; ' pt' is used only when the score is exactly 1.
                String score = NumberFormatter.format(link.getScore());
                StringBuilder detailsBuilder = new StringBuilder()
                        .append(score)
                        .append(link.getScore() == 1 ? " pt" : " pts");

                if (cardContentSet.contains("number_of_comments"))
                {
                    detailsBuilder.append("  ").append(link.getNumComments()).append(" comments");
                }

                // Offsets come from the formatted score length. Score 5 with 12 comments:
                // scoreLength 1, score style and bold on 0..1, label ' pts' on 1..5, count at
                // 1+6=7..9 and ' comments' on 9..18. For score 1 the label is 3 chars, so the
                // count starts at scoreLength+5. The count's length is taken from its plain
                // decimal form, matching how it was appended.
                int scoreLength = score.length(), numCommentsLength = String.valueOf(link.getNumComments()).length();
                SpannableString details = new SpannableString(detailsBuilder.toString());
                details.setSpan(new TextAppearanceSpan(this.fragment.getActivity(), R.style.postScore), 0, scoreLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                details.setSpan(new StyleSpan(Typeface.BOLD), 0, scoreLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                details.setSpan(new TextAppearanceSpan(this.fragment.getActivity(), R.style.postDetailsLabel), scoreLength, scoreLength + (link.getScore() == 1 ? 3 : 4), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (cardContentSet.contains("number_of_comments")) {
                    details.setSpan(new TextAppearanceSpan(this.fragment.getActivity(), R.style.postDetails), scoreLength + (link.getScore() == 1 ? 5 : 6), scoreLength + (link.getScore() == 1 ? 5 : 6) + numCommentsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    details.setSpan(new StyleSpan(Typeface.BOLD), scoreLength + (link.getScore() == 1 ? 5 : 6), scoreLength + (link.getScore() == 1 ? 5 : 6) + numCommentsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    details.setSpan(new TextAppearanceSpan(this.fragment.getActivity(), R.style.postDetailsLabel), scoreLength + (link.getScore() == 1 ? 5 : 6) + numCommentsLength, scoreLength + (link.getScore() == 1 ? 5 : 6) + numCommentsLength + 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.detailsView.setText(details, TextView.BufferType.SPANNABLE);

                if (cardContentSet.contains("reddit_gold_indicator"))
                {
                    // The three gilding counts are read from indexes 0, 1 and 2. Zero counts are
                    // left out and the others are joined by single spaces: 2, 0 and 1 give '2S
                    // 1P'. When all are zero the view stays hidden from the reset.
                    int silver = link.getGildings()[0];
                    int gold =  link.getGildings()[1];
                    int platinum =  link.getGildings()[2];

                    if (silver > 0 || gold > 0 || platinum > 0)
                    {
                        holder.gildedView.setVisibility(View.VISIBLE);

                        StringBuilder gildedBuilder = new StringBuilder();

                        if (silver > 0)
                        {
                            gildedBuilder.append(silver).append("S");
                        }
                        if (gold > 0)
                        {
                            if (silver > 0)
                            {
                                gildedBuilder.append(" ");
                            }

                            gildedBuilder.append(gold).append("G");
                        }
                        if (platinum > 0)
                        {
                            if (silver > 0 || gold > 0)
                            {
                                gildedBuilder.append(" ");
                            }

                            gildedBuilder.append(platinum).append("P");
                        }

                        holder.gildedView.setText(gildedBuilder.toString());
                    }
                }
                else
                {
                    holder.gildedView.setVisibility(View.GONE);
                }

                if (cardContentSet.contains("time_posted"))
                {
                    // formatAge returns two parts that are joined with no separator.
                    String[] dateDiff = TimeFormatter.formatAge(link.getCreatedUtc(), true);
                    holder.timeView.setText(dateDiff[0] + dateDiff[1]);
                }
                else
                {
                    holder.timeView.setVisibility(View.GONE);
                }

                if (cardContentSet.contains("author"))
                {
                    holder.authorView.setText(link.getAuthor());
                }
                else
                {
                    holder.authorView.setVisibility(View.GONE);
                }

                // A new menu listener bound to this row's link is set on every bind.
                holder.menuButton.setOnClickListener(new PostMenuListener(link));

                // One VoteListener is shared by both buttons so it can uncheck the opposite one;
                // it is rebuilt each bind with this row's link and reveal view.
                final VoteListener voteListener = new VoteListener(holder.upvoteButton, holder.downvoteButton, link, holder.revealView);
                holder.upvoteButton.setEventListener(voteListener);
                holder.downvoteButton.setEventListener(voteListener);

                // getLikes gives null for no vote, true for an upvote and false for a downvote,
                // and the two buttons are set to match.
                if (link.getLikes() == null) {
                    holder.upvoteButton.setChecked(false);
                    holder.downvoteButton.setChecked(false);
                } else if (link.getLikes()) {
                    holder.upvoteButton.setChecked(true);
                    holder.downvoteButton.setChecked(false);
                } else {
                    holder.upvoteButton.setChecked(false);
                    holder.downvoteButton.setChecked(true);
                }

                // The save toggle follows link.isSaved rather than the button state: it starts the
                // unsave or save task, flips the flag on the Link, sets the button, and hides or
                // reveals the theme's save colour from the button's centre over 500 ms. Logged-out
                // users get a toast and nothing changes.
                holder.saveButton.setEventListener(new SparkEventListener() {
                    @Override
                    public void onAnimationFinished() {

                    }

                    @Override
                    public void onEvent(SparkButton sparkButton, boolean checked) {
                        if (AccountManager2.getInstance().isLoggedIn()) {
                            Point p = ViewPositionHelper.getCenter(holder.revealView, sparkButton);

                            if (link.isSaved()) {
                                new Thing.UnsaveTask(link.getFullname()).execute();
                                link.setSaved(false);
                                holder.saveButton.setChecked(false);

                                holder.revealView.hide(p.x, p.y, 0, 0, 500, null);
                            } else {
                                new Thing.SaveTask(link.getFullname()).execute();
                                link.setSaved(true);
                                holder.saveButton.setChecked(true);

                                TypedValue typedValue2 = new TypedValue();
                                fragment.getActivity().getTheme().resolveAttribute(R.attr.rnSaveCol, typedValue2, true);

                                holder.revealView.reveal(p.x, p.y, typedValue2.data, sparkButton.getHeight() / 2, 500, null);
                            }
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_save), Toast.LENGTH_LONG).show();
                        }

                    }
                });

                // Mark the saved post saved
                if (link.isSaved()) {
                    holder.saveButton.setChecked(true);
                } else {
                    holder.saveButton.setChecked(false);
                }
            } catch (Exception e) {
                // Any failure hides the card; the null checks cover a holder whose lookup failed.
                e.printStackTrace();
                if(holder != null && holder.cardView != null) {
                    holder.cardView.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Opens the link's URL with ACTION_VIEW. A NullPointerException, such as from a null URL given
     * to Uri.parse or a null Activity, is caught and the tap does nothing.
     */
    private class OpenUrlListener implements View.OnClickListener
    {
        private Link link;

        public OpenUrlListener(Link link)
        {
            this.link = link;
        }

        @Override
        public void onClick(View v)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                LinkCardAdapter.this.fragment.getActivity().startActivity(intent);
            }
            catch(NullPointerException e)
            {
                // do absolutely nothing here
            }
        }
    }

    /**
     * Shows a list dialog of post actions. The click handler switches on item position, so the
     * order items are added must match its cases: 0 profile, 1 browser, 2 share, 3 hide or unhide,
     * 4 report, 5 view subreddit, 6 filter, 7 copy text when present.
     */
    private class PostMenuListener implements View.OnClickListener {
        private Link link;

        public PostMenuListener(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            // Held in a one-element array so the anonymous handler can read it. It stays empty
            // when the subreddit is null, giving the label 'View r/' and an empty subreddit extra.
            final String[] subredditName = {""};

            if (link.getSubreddit() != null) {
                subredditName[0] = link.getSubreddit();
            }

            List<String> itemList = new ArrayList<String>();

            itemList.add("Author's Profile");
            itemList.add("Open in Browser");
            itemList.add("Share");
            itemList.add(link.isHidden() ? "Unhide" : "Hide");
            itemList.add("Report");
            itemList.add("View r/" + subredditName[0]);
            itemList.add("Filter...");

            // Copy Post Text is added only for self posts with non-empty selftext, so position 7
            // exists only then.
            if (link.getType() == Link.PostType.SELF_POST && link.getSelftext().length() > 0) {
                itemList.add("Copy Post Text");
            }

            CharSequence itemsArray[] = itemList.toArray(new CharSequence[itemList.size()]);
            builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        // Profile
                        case 0:
                            // Opens the author's profile screen with the author name as the only
                            // extra.
                            Intent intent = new Intent(fragment.getActivity(), ActivityProfile.class);
                            intent.putExtra("author", link.getAuthor());
                            fragment.getActivity().startActivity(intent);

                            break;

                        // Open in Browser
                        case 1:
                            // Goes straight to ACTION_VIEW, without the IntentUtils.openUrl
                            // routing or the 1000 ms guard that the card taps use.
                            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                            fragment.getActivity().startActivity(intentBrowser);

                            break;

                        // Share
                        case 2:
                            buildShareDialog(link).show();

                            break;

                        // Hide
                        case 3:
                            // Hiding starts the hide task and drops the post from this list at
                            // once; unhiding only starts the task and clears the flag, leaving the
                            // list as it is. Logged-out users get a toast instead.
                            if (AccountManager2.getInstance().isLoggedIn()) {
                                if (link.isHidden()) {
                                    new Link.UnhideTask(link.getFullname()).execute();
                                    link.setHidden(false);
                                } else {
                                    new Link.HideTask(link.getFullname()).execute();
                                    removeItem(link);
                                    link.setHidden(true);
                                }
                            } else {
                                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_hide), Toast.LENGTH_LONG).show();
                            }

                            break;

                        // Report
                        case 4:
                            if (AccountManager2.getInstance().isLoggedIn()) {
                                // Own posts can't be reported; the logged-in username is compared
                                // to the author with exact, case-sensitive equality.
                                if (AccountManager2.getInstance().getUsername().equals(link.getAuthor())) {
                                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.cannot_report_yourself), Toast.LENGTH_LONG).show();
                                } else {
                                    buildReportDialog(link).show();
                                }
                            } else {
                                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_report), Toast.LENGTH_LONG).show();
                            }

                            break;

                        // View Subreddit
                        case 5:
                            Intent subredditIntent = new Intent(fragment.getActivity(), ActivitySubreddit.class);
                            subredditIntent.putExtra("subreddit", subredditName[0]);
                            fragment.getActivity().startActivity(subredditIntent);

                            break;

                        // Filter Post
                        case 6:
                            // A second dialog offers to filter the subreddit or the author; the
                            // subreddit name is rebuilt here the same way as in the outer menu.
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                            final String[] subredditName = {""};

                            if (link.getSubreddit() != null) {
                                subredditName[0] = link.getSubreddit();
                            }

                            builder.setItems(new String[]{"Filter r/" + subredditName[0], "Filter posts by " + link.getAuthor()}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Filters are stored lowercased and added only when
                                            // absent, so repeating the action leaves one entry; a
                                            // null stored list starts a new one. The list is
                                            // written back and the toast shown even when nothing
                                            // was added.
                                            List<String> subredditFilters = SettingsStore.getSubredditFilter(fragment.getActivity());
                                            if (subredditFilters == null) {
                                                subredditFilters = new ArrayList<String>();
                                            }

                                            String currentEntry = subredditName[0].toLowerCase();
                                            if (!subredditFilters.contains(currentEntry)) {
                                                subredditFilters.add(currentEntry);
                                            }

                                            SettingsStore.setSubredditFilter(fragment.getActivity(), subredditFilters);
                                            Toast.makeText(fragment.getActivity(), R.string.filters_updated, Toast.LENGTH_SHORT).show();
                                            break;

                                        case 1:
                                            // Same flow as the subreddit filter, keyed on the
                                            // lowercased author name.
                                            List<String> authorFilters = SettingsStore.getUsernameFilter(fragment.getActivity());
                                            if (authorFilters == null) {
                                                authorFilters = new ArrayList<String>();
                                            }

                                            String newEntry = link.getAuthor().toLowerCase();
                                            if (!authorFilters.contains(newEntry)) {
                                                authorFilters.add(newEntry);
                                            }

                                            SettingsStore.setUsernameFilter(fragment.getActivity(), authorFilters);
                                            Toast.makeText(fragment.getActivity(), R.string.filters_updated, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();

                            break;

                        // Copy Post Text
                        case 7:
                            // Copies the full selftext, not the shortened card text, as plain text
                            // labelled Post Text.
                            ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Post Text", link.getSelftext());
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.copy_clipboard_success), Toast.LENGTH_LONG).show();

                            break;
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shared by the up and down buttons of one card. It holds both buttons so that casting one
     * vote can clear the other, and it holds the Link so the vote state stays on the object that
     * getView reads.
     */
    private class VoteListener implements SparkEventListener
    {
        private SparkButton upvoteButton, downvoteButton;
        private Link link;
        private RevealColorView revealView;

        public VoteListener(SparkButton upvoteButton, SparkButton downvoteButton, Link link, RevealColorView revealView)
        {
            this.upvoteButton = upvoteButton;
            this.downvoteButton = downvoteButton;
            this.link = link;
            this.revealView = revealView;
        }

        @Override
        public void onAnimationFinished() {

        }

        @Override
        public void onEvent(SparkButton sparkButton, boolean checked) {

            if (AccountManager2.getInstance().isLoggedIn()) {
                Point p = ViewPositionHelper.getCenter(revealView, sparkButton);

                // Acts on whether the tapped button is checked when the event arrives. Unchecked:
                // check it, send that vote, clear the opposite button and reveal the vote colour.
                // Checked: remove the vote, uncheck it and hide the reveal. Example: with downvote
                // shown, tapping up checks up, sends an upvote, sets likes to true and unchecks
                // down.
                if (!sparkButton.isChecked()) {
                    sparkButton.setChecked(true);
                    if (sparkButton.getId() == R.id.upvote_button) {
                        AccountManager2.getInstance().upvote(link);
                        // The Link is changed in place, so the next bind of this row sets the
                        // buttons from the same object.
                        link.setLikes("true");
                        downvoteButton.setChecked(false);

                        TypedValue typedValue2 = new TypedValue();
                        fragment.getActivity().getTheme().resolveAttribute(R.attr.rnUpvoteCol, typedValue2, true);

                        // The reveal grows from point p, worked out from the button and
                        // revealView, in the theme's upvote colour.
                        revealView.reveal(p.x, p.y, typedValue2.data, sparkButton.getHeight() / 2, 500, null);
                    } else if (sparkButton.getId() == R.id.downvote_button) {
                        AccountManager2.getInstance().downvote(link);
                        link.setLikes("false");
                        upvoteButton.setChecked(false);

                        TypedValue typedValue2 = new TypedValue();
                        fragment.getActivity().getTheme().resolveAttribute(R.attr.rnDownvoteCol, typedValue2, true);

                        revealView.reveal(p.x, p.y, typedValue2.data, sparkButton.getHeight() / 2, 500, null);
                    }
                } else {
                    // A checked button means the vote is withdrawn, whichever button it is; the
                    // likes value is set to the empty string.
                    AccountManager2.getInstance().unvote(link);
                    link.setLikes("");
                    sparkButton.setChecked(false);

                    revealView.hide(p.x, p.y, 0, 0, 500, null);
                }
            } else {
                // Logged-out users only get a toast; no button state changes here.
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_vote), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns an unshown builder. Choice 0 shares the post's URL, and any other choice shares a
     * comments address built from the post id. The styled title goes in as the subject, and a
     * system chooser picks the target app.
     */
    public AlertDialog.Builder buildShareDialog(final Link link)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        builder.setTitle(fragment.getActivity().getString(R.string.action_share))
                .setItems(R.array.share_items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String shareText = which == 0 ? link.getUrl() : "https://www.reddit.com/comments/" + link.getId();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, link.getStyledTitle().toString());
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        sendIntent.setType("text/plain");
                        fragment.getActivity().startActivity(Intent.createChooser(sendIntent, fragment.getActivity().getResources().getText(R.string.action_share)));
                    }
                });

        return builder;
    }
}
