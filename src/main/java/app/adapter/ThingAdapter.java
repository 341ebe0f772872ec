/*
 * Binds a list of reddit Things to rows of one shared layout: posts (Link) fill the card container
 * and comments fill the comment container, and the unused container is hidden. getView inflates a
 * row, or reuses a recycled one through the ViewHolder kept in its tag. It resets every optional
 * view, then shows previews, gallery images, the external URL card and the thumbnail according to
 * the post type and the card preferences read on each bind. Images load asynchronously through
 * Picasso, and the callbacks change visibility on the holder they captured. Inner listeners handle
 * the overflow menu, votes, saving, reporting and sharing. They call AccountManager2 or background
 * tasks and update the Link model and buttons at once, and hiding a post also removes it from the
 * public items list.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityProfile;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;
import com.elneren.apps.reddit_now.activities.ActivityViewGallery;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.utils.views.RevealColorView;
import com.elneren.apps.reddit_now.widget.RedditGalleryView;
import com.elneren.apps.reddit_now.widget.sparkbutton.SparkButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import reddit.model.Thing;

import app.api.AccountManager2;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import app.listener.MessageActionListener;
import listeners.SparkEventListener;
import io.noties.markwon.Markwon;
import app.resources.SettingsStore;
import app.util.DisplayUtils;
import app.utils.IntentUtils;
import app.utils.NumberFormatter;
import app.text.TextSelectionHelper;
import app.geometry.ViewPositionHelper;
import app.reddit.TimeFormatter;

/**
 * Adapter for populating thing items in the list.
 */

public class ThingAdapter extends BaseAdapter {

    // List of items (post, comment, ...)
    public List<Thing> items = new ArrayList<>();

    /**
     * Created from the fragment's activity in the constructor, so the fragment must be attached
     * when the adapter is built. Every later bind and click also reaches the activity through
     * fragment.getActivity().
     */
    private LayoutInflater inflater;
    private Fragment fragment;
    /**
     * Default shared preferences. text_scale is read once in the constructor, while card_type,
     * card_content, image_quality and hide_nsfw_cards_preview are read on every bind, so changes
     * to those take effect the next time a row is bound.
     */
    private SharedPreferences prefs;
    private Typeface typeface;
    private float textScale;
    /**
     * Receives the row position when the self-text or comment excerpt is tapped. Those text views
     * get their own click listener, so the tap is forwarded through this listener.
     */
    private final MessageActionListener itemListener;

    /**
     * Card image height cap in dp. getView converts it to pixels with DisplayUtils.dpToPx before
     * it goes to setMaxHeight and to the Picasso resize calls.
     */
    private final int cardHeight = 140;

    public ThingAdapter(Fragment f, MessageActionListener listener) {
        fragment = f;
        itemListener = listener;
        inflater = LayoutInflater.from(fragment.getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        // Multiplier applied to fixed base sizes given in sp. At 1.2 a post title becomes 18 * 1.2
        // = 21.6 and self text 14 * 1.2 = 16.8. A value of exactly 1 leaves the sizes from the
        // layout untouched.
        textScale = Float.parseFloat(prefs.getString("text_scale", "1.0"));
        // Loaded once per adapter from the app's assets and applied to the post card text views on
        // every bind.
        typeface = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside items, so getCount and the list's
     * idea of the data must stay in step, which is why removeItem notifies right after removing.
     */
    @Override
    public Thing getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever removeItem drops an earlier entry.
        return i;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * 0 selects the post card and 1 the comment card. Any other Thing yields -1, and getView
     * answers that with a null row.
     */
    @Override
    public int getItemViewType(int position) {
        Thing t = getItem(position);
        if (t instanceof Link)
            return 0;
        if (t instanceof Comment)
            return 1;
		return -1;
	}

    /**
     * Removes the first element equal to the link and notifies the list so the row disappears at
     * once. The hide action in the overflow menu calls it.
     */
    private void removeItem(Link l) {
        items.remove(l);
        this.notifyDataSetChanged();
    }

    /**
     * Uses one layout for both kinds of Thing. Post rows hide the comment container and comment
     * rows hide the card container. A recycled row keeps whatever state its last item left, so the
     * post branch first resets each optional view and then shows only what the current post needs.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int itemType = getItemViewType(position);
        Thing item = getItem(position);

        // Stops before any inflation when the type is unknown or the list holds a null entry.
        if (itemType == -1 || item == null)
            return null;

        View mainRowView = convertView;

        // Create a new view if there is no recyclable view available
        if (convertView == null) {
            // attachToRoot is false because the list attaches the returned row itself.
            mainRowView = inflater.inflate(R.layout.thing, parent, false); 
            // Views are looked up once per inflated row and cached in the holder, so recycled rows
            // skip findViewById on later binds.
            holder = new ViewHolder();

            // Common views between post and comment card
            holder.card = mainRowView.findViewById(R.id.card);
            holder.cardContainer = (LinearLayout) mainRowView.findViewById(R.id.card_container);
            holder.postTitle = (TextView) mainRowView.findViewById(R.id.post_title);
            holder.postFlair = (TextView) mainRowView.findViewById(R.id.post_flair);
            holder.spoilerIndicator = (TextView) mainRowView.findViewById(R.id.post_spoiler_indicator);
            holder.nsfwIndicator = (TextView) mainRowView.findViewById(R.id.post_nsfw_indicator);
            holder.postDetails = (TextView) mainRowView.findViewById(R.id.post_details);
            holder.postGilded = (TextView) mainRowView.findViewById(R.id.post_gilded);
            holder.postAuthor = (TextView) mainRowView.findViewById(R.id.post_author);
            holder.postTime = (TextView) mainRowView.findViewById(R.id.post_time);
            holder.postSelftext = (TextView) mainRowView.findViewById(R.id.post_selftext);

            holder.externalUrlTitle = (TextView) mainRowView.findViewById(R.id.post_external_url_title);
            holder.externalUrlSubtitle = (TextView) mainRowView.findViewById(R.id.post_external_url_subtitle);

            holder.selfTextContainer = (FrameLayout) mainRowView.findViewById(R.id.post_self_text_markdown_container);
            holder.externalUrlContainer = (LinearLayout) mainRowView.findViewById(R.id.post_external_url_container);
            holder.imageContainer = (FrameLayout) mainRowView.findViewById(R.id.post_image_container);
            holder.aspectRatioImage = (ImageView) mainRowView.findViewById(R.id.post_aspect_ratio_image);
            holder.thumbnail = (ImageView) mainRowView.findViewById(R.id.post_thumbnail);
            holder.thumbnailBackdrop = mainRowView.findViewById(R.id.post_thumbnail_backdrop);
            holder.externalUrlIcon = mainRowView.findViewById(R.id.external_url_icon);

            holder.upvoteButton = (SparkButton) mainRowView.findViewById(R.id.upvote_button);
            holder.downvoteButton = (SparkButton) mainRowView.findViewById(R.id.downvote_button);
            holder.saveButton = (SparkButton) mainRowView.findViewById(R.id.save_button);
            holder.menuButton = (ImageButton) mainRowView.findViewById(R.id.post_menu_button);
            holder.progressBar = (ProgressBar) mainRowView.findViewById(R.id.progress_bar);
            holder.externalUrlProgressBar = (ProgressBar) mainRowView.findViewById(R.id.external_url_progress_bar);
            // Tints the overlay spinner white so it stands out on top of the preview image and the
            // gradient.
            holder.externalUrlProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            holder.revealView = (RevealColorView) mainRowView.findViewById(R.id.reveal);

            // Views for reddit gallery
            holder.galleryView = mainRowView.findViewById(R.id.reddit_gallery);
            holder.galleryContainer = mainRowView.findViewById(R.id.reddit_gallery_container);
            holder.galleryTitle = mainRowView.findViewById(R.id.reddit_gallery_title);
            holder.gallerySubtitle = mainRowView.findViewById(R.id.reddit_gallery_subtitle);

            // Views for comment card
            holder.commentContainer = (RelativeLayout) mainRowView.findViewById(R.id.comment_container);
            holder.commentBodyContainer = mainRowView.findViewById(R.id.comment_body_container);
            holder.commentPostTitle = mainRowView.findViewById(R.id.comment_post_title);
            holder.commentAuthor = mainRowView.findViewById(R.id.comment_author);
            holder.commentDetails = mainRowView.findViewById(R.id.comment_details);
            holder.commentFlair = mainRowView.findViewById(R.id.comment_flair);
            holder.commentGilded = mainRowView.findViewById(R.id.comment_gilded);
            holder.commentStickied = mainRowView.findViewById(R.id.comment_stickied);
            holder.commentBodyExcerpt = mainRowView.findViewById(R.id.comment_body_excerpt);

            // Links inside markdown text take the theme's accent color. When the attribute doesn't
            // resolve, nothing is changed. A NullPointerException during the lookup is answered
            // with the light accent color resource instead.
            try {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = fragment.getActivity().getTheme();
                if (theme.resolveAttribute(R.attr.colorAccent, typedValue, true)) {
                    holder.postSelftext.setLinkTextColor(typedValue.data);
                    holder.commentBodyExcerpt.setLinkTextColor(typedValue.data);
                }
            } catch (NullPointerException ignored) {
                holder.postSelftext.setLinkTextColor(fragment.getActivity().getResources().getColor(R.color.color_accent_light));
                holder.commentBodyExcerpt.setLinkTextColor(fragment.getActivity().getResources().getColor(R.color.color_accent_light));
            }

            // The tag lets the else branch below recover the holder when the list hands this row
            // back as convertView.
            mainRowView.setTag(holder);
        } else {
            // Rows reach this adapter only after the inflation above, so the tag holds the
            // ViewHolder stored there.
            holder = (ViewHolder) convertView.getTag();
        }

        // If a link then bind data to a link card view
        if (item instanceof Link) {
            // Any exception while binding a post is caught at the end of this block. The catch
            // hides the card instead of failing the whole list.
            try {
                // Shows the post layout. The menu button is made non-focusable so that a focusable
                // child doesn't take item clicks away from the list row.
                holder.commentContainer.setVisibility(View.GONE);
                holder.cardContainer.setVisibility(View.VISIBLE);
                holder.menuButton.setFocusable(false);
                holder.menuButton.setFocusableInTouchMode(false);
                holder.card.setVisibility(View.VISIBLE);

                // Hide optional elements, until we know which ones to show, they'll be made visible
                holder.spoilerIndicator.setVisibility(View.GONE);
                holder.nsfwIndicator.setVisibility(View.GONE);
                holder.selfTextContainer.setVisibility(View.GONE);
                holder.imageContainer.setVisibility(View.GONE);
                holder.aspectRatioImage.setVisibility(View.GONE);
                // Clears a height cap left by a previous item. The preview branches below set
                // MAX_HEIGHT again only where they need it.
                holder.aspectRatioImage.setMaxHeight(-1);
                holder.thumbnail.setVisibility(View.GONE);
                holder.externalUrlContainer.setVisibility(View.GONE);
                // Drops the previous item's click listener so a recycled row can't open the wrong
                // post.
                holder.imageContainer.setOnClickListener(null);

                // Show progress bar until the preview image is downloaded
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.externalUrlProgressBar.setVisibility(View.GONE);

                // Undoes the dimming that visited posts get further down.
                holder.postTitle.setAlpha(1f);
                holder.aspectRatioImage.setAlpha(1f);

                // Hide elements that are optional
                holder.postFlair.setVisibility(View.GONE);
                holder.postGilded.setVisibility(View.GONE);
                // Restores the default author icon on a recycled row.
                holder.postAuthor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_author, 0, 0, 0);

                // Reset the reveal view used for the vote and save animations
                holder.revealView.reset();

                // Reddit gallery related view
                holder.galleryContainer.setVisibility(View.GONE);
                // Removes gallery images added for a previous item. The gallery branch adds up to
                // three again.
                holder.galleryView.removeAllViews();

                // Possible user defined text size (from settings)
                if (textScale != 1) {
                    // Applied only when the scale differs from 1, so default-scale rows keep the
                    // sizes from the layout.
                    holder.postTitle.setTextSize(18 * textScale);
                    holder.postFlair.setTextSize(12 * textScale);
                    holder.postSelftext.setTextSize(14 * textScale);
                }

                // Change the font across all elements of the view
                holder.postTitle.setTypeface(typeface);
                holder.postFlair.setTypeface(typeface);
                holder.postDetails.setTypeface(typeface);
                holder.postGilded.setTypeface(typeface);
                holder.postAuthor.setTypeface(typeface);
                holder.postTime.setTypeface(typeface);

                // External url card views
                holder.externalUrlTitle.setTypeface(typeface);
                holder.externalUrlSubtitle.setTypeface(typeface);

                holder.galleryTitle.setTypeface(typeface);
                holder.gallerySubtitle.setTypeface(typeface);

                // External url (or preview) background
                TypedValue extUrlBackground = new TypedValue();
                // Resets the background on every bind because the gif overlay and the preview
                // error paths replace it with a gradient resource, which would otherwise stay on a
                // recycled row.
                fragment.getActivity().getTheme().resolveAttribute(R.attr.rnCardExtUrlBGCol, extUrlBackground, true);
                holder.externalUrlContainer.setBackgroundColor(extUrlBackground.data);

                // Pixel value of cardHeight, shared by the compact image, video and capped preview
                // paths.
                final int MAX_HEIGHT = DisplayUtils.dpToPx(cardHeight);

                // User preferred image (preview) quality (defaults to 512)
                String preferredImageQuality = prefs.getString("image_quality", "512");
                // Stays 512 when the preference isn't an integer, because the parse exception is
                // swallowed.
                int iQuality = 512;

                try {
                    iQuality = Integer.parseInt(preferredImageQuality);
                }
                catch (Exception ignored) {
                }

                // From here the item is handled as a post. The link is final because the click
                // listeners and Picasso callbacks below capture it.
                final Link link = (Link) item;
                // Check if the item is marked as a spoiler
                if (link.isSpoiler()) {
                    holder.spoilerIndicator.setVisibility(View.VISIBLE);
                }

                // Check if the item is marked NSFW
                if (link.isOver18()) {
                    holder.nsfwIndicator.setVisibility(View.VISIBLE);
                }

                // Dim card if it has been visited before
                if (link.isVisited()) {
                    // Visited posts fade the title to 30% and the preview image to 50% opacity.
                    // The reset above restores both to full opacity for the next item.
                    holder.postTitle.setAlpha(0.3f);
                    holder.aspectRatioImage.setAlpha(0.5f);
                }

                // Show/hide fields based on user preference
                String cardContent = prefs.getString("card_type", "compact_cards");
                // Set of enabled card parts. Later steps test it with contains for flair,
                // number_of_comments, reddit_gold_indicator, time_posted and author.
                Set<String> folds = prefs.getStringSet("card_content", null);

                // Fall back to the default card content values
                if (folds == null) {
                    String[] values = fragment.getResources().getStringArray(R.array.card_content_values);
                    // Used when the user has never saved a choice, so every value in the
                    // card_content_values array counts as enabled.
                    folds = new HashSet<String>(Arrays.asList(values));
                }

                boolean hideNsfwPreviews = prefs.getBoolean("hide_nsfw_cards_preview", true);
                // Previews are hidden only when the post is NSFW and the hide setting is on, which
                // is its default. A post that isn't NSFW gets previews whatever the setting says.
                boolean showPreviews = !link.isOver18() || !hideNsfwPreviews;

                // Set by branches that can't draw their own preview. The external URL branch
                // further down then builds the domain card for them.
                boolean showExternalUrlCard = false;

                if (!cardContent.equals("tiny_cards") && showPreviews && !link.isSpoiler()) {
                    // Check if it's an image and if the user wants image previews
                    if (link.getType() == Link.PostType.IMAGE) {
                        try {
                            String image_url = link.getUrl();
                            // The gifv extension is swapped textually, so a URL ending in xyz.gifv
                            // becomes one ending in xyzh.jpg. For plain gif the still preview is
                            // used when one exists, and otherwise the gif URL itself is loaded.
                            if (link.getMediaType().equalsIgnoreCase("image/gifv")) {
                                image_url = image_url.replace(".gifv", "h.jpg");
                            } else if (link.getMediaType().equalsIgnoreCase("image/gif")) {
                                if (link.getPreview() != null && link.getPreview().getUrl() != null) {
                                    image_url = link.getPreview().getUrl();
                                }
                            }

                            holder.aspectRatioImage.setTag(image_url);

                            TypedArray ta = fragment.getActivity().getTheme().obtainStyledAttributes(
                                    new int[]{R.attr.imageError});
                            // Resource id of the theme's imageError drawable, 0 if the attribute
                            // is missing. The array is recycled right after the read because
                            // TypedArray instances are pooled.
                            int imageErrorDrawable = ta.getResourceId(0, 0);
                            ta.recycle();

                            // If compact mode then we scale height to "compact" value
                            if (cardContent.equals("compact_cards")) {
                                // Compact cards cap the view at MAX_HEIGHT and request that height
                                // with width 0, so Picasso derives the width from the image's
                                // aspect ratio before the center crop.
                                holder.aspectRatioImage.setMaxHeight(MAX_HEIGHT);
                                final ViewHolder captured_view = holder;
                                Picasso.with(fragment.getActivity())
                                        .load(image_url)
                                        .resize(0, MAX_HEIGHT)
                                        .centerCrop()
                                        .error(fragment.getActivity().getResources().getDrawable(imageErrorDrawable))
                                        .into(holder.aspectRatioImage, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // Both outcomes only hide the spinner. On error
                                                // Picasso has already put the error drawable into
                                                // the view.
                                                captured_view.progressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                captured_view.progressBar.setVisibility(View.GONE);
                                            }
                                        });
                            }
                            // Otherwise, we scale width to the preferred image quality
                            else {
                                final ViewHolder captured_view = holder;
                                // Other card types request a width of iQuality pixels, 512 by
                                // default, and let the height follow the aspect ratio.
                                Picasso.with(fragment.getActivity())
                                        .load(image_url)
                                        .resize(iQuality, 0)
                                        .centerCrop()
                                        .error(fragment.getActivity().getResources().getDrawable(imageErrorDrawable))
                                        .into(holder.aspectRatioImage, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                captured_view.progressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                captured_view.progressBar.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        } catch (Exception ignored) {
                        }

                        // If user clicks on the image, open it externally
                        holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                            // Timestamp per listener instance. A click less than 1000 ms after the
                            // last accepted one is ignored, so a double tap opens the viewer once.
                            private long lastClickTime = 0;

                            @Override
                            public void onClick(View v) {
                                if (System.currentTimeMillis() - lastClickTime > 1000) {
                                    lastClickTime = System.currentTimeMillis();
                                    // Opens the post URL itself, not the rewritten preview URL
                                    // used for the image.
                                    IntentUtils.openUrl(fragment.getActivity(), link.getUrl());
                                }
                            }
                        });

                        // Finally, if the image we are displaying happens to be a gif, then
                        // we show the external image card
                        if (link.getMediaType().equalsIgnoreCase("image/gif") || link.getMediaType().equalsIgnoreCase("image/gifv")) {
                            // Gif posts keep the image preview and overlay the domain card on it,
                            // using a gradient background and the gif icon.
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);

                            // Show a shadow to give gradient look against the background
                            holder.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);

                            SpannableString sp_title = new SpannableString(link.getDisplayDomain());
                            sp_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sp_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.externalUrlTitle.setText(sp_title, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitle.setText(link.getShortUrl());
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_gif);
                        }

                        // Both views are shown even before the load finishes. The spinner above
                        // covers the image until a callback hides it.
                        holder.imageContainer.setVisibility(View.VISIBLE);
                        holder.aspectRatioImage.setVisibility(View.VISIBLE);
                    }

                    // Check if it's a reddit video
                    else if (link.getType() == Link.PostType.REDDIT_VIDEO) {
                        // Check if the media object exists
                        if (link.getMedia() == null || link.getMedia().getHlsUrl() == null) {
                            // No playable video, fall back to the external url card
                            showExternalUrlCard = true;
                            // With no HLS stream the row falls through to the external URL card
                            // built further down. That card's click listener then opens the post
                            // URL, because its video check also needs the HLS URL.
                            holder.imageContainer.setVisibility(View.GONE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        else {
                            // The video can be played, so go ahead and attach the click listener
                            View.OnClickListener clickListener = new View.OnClickListener() {
                                private long lastClickTime = 0;

                                @Override
                                public void onClick(View v)  {
                                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                                        lastClickTime = System.currentTimeMillis();
                                        // Hands both the HLS stream and the fallback URL to the
                                        // video screen.
                                        Intent i = new Intent(fragment.getActivity(), ActivityRedditVideo.class);
                                        i.putExtra("url", link.getMedia().getHlsUrl());
                                        i.putExtra("fallback_url", link.getMedia().getFallbackUrl());
                                        fragment.getActivity().startActivity(i);
                                    }
                                }
                            };
                            try {
                                // The preview image is preferred, and the post thumbnail is used
                                // when the post has no preview URL.
                                String preview_to_load = null;

                                // Prefer the preview image, fall back to the thumbnail
                                if (link.getPreview() != null && link.getPreview().getUrl() != null)
                                    preview_to_load = link.getPreview().getUrl();
                                else
                                    preview_to_load = link.getThumbnail();

                                // An empty preview string skips the load and hides the overlay
                                // spinner. Any exception in this block is swallowed, which leaves
                                // the card without a preview image.
                                if (preview_to_load.length() > 0) {
                                    holder.externalUrlProgressBar.setVisibility(View.VISIBLE);
                                    holder.aspectRatioImage.setTag(preview_to_load);
                                    holder.aspectRatioImage.setMaxHeight(MAX_HEIGHT);
                                    TypedArray ta = fragment.getActivity().getTheme().obtainStyledAttributes(
                                            new int[]{R.attr.imageError});
                                    int imageErrorDrawable = ta.getResourceId(0, 0);
                                    ta.recycle();
                                    final ViewHolder captured_view = holder;
                                    // The image view stays gone from the reset until a callback
                                    // runs. Both callbacks make it visible, and on error it shows
                                    // the error drawable on a gradient background.
                                    Picasso.with(fragment.getActivity())
                                            .load(preview_to_load)
                                            .resize(0, MAX_HEIGHT)
                                            .centerCrop()
                                            .placeholder(R.drawable.image_ph)
                                            .error(fragment.getActivity().getResources().getDrawable(imageErrorDrawable))
                                            .into(holder.aspectRatioImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    captured_view.aspectRatioImage.setVisibility(View.VISIBLE);
                                                    captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onError() {
                                                    captured_view.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                                    captured_view.aspectRatioImage.setVisibility(View.VISIBLE);
                                                    captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                                }
                                            });
                                }
                                else {
                                    holder.externalUrlProgressBar.setVisibility(View.GONE);
                                }
                            }
                            catch (Exception ignore) {
                            }

                            // The whole image area opens the video, not only the overlay card.
                            holder.imageContainer.setOnClickListener(clickListener);

                            SpannableString sp_title = new SpannableString(fragment.getActivity().getString(R.string.reddit_video));
                            sp_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sp_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.externalUrlTitle.setText(sp_title, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitle.setText(link.getShortUrl());
                            // Reddit videos use the same play icon as YouTube links.
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_youtube);

                            holder.imageContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            // The video card replaces the image spinner, so that spinner is hidden
                            // right away and only the overlay spinner tracks the preview load.
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }

                    // Check if it's a Youtube video
                    else if (link.getType() == Link.PostType.YOUTUBE) {

                        // YouTube links open through an ACTION_VIEW intent, so the system picks
                        // the app that handles the URL.
                        View.OnClickListener clickListener = new LinkUrlClickListener(link);

                        // With a media thumbnail the preview loads like a reddit video preview.
                        // Without one, only the clickable domain card area is shown.
                        if (link.getMedia() != null && link.getMedia().getThumbnailUrl() != null) {
                            try {
                                holder.externalUrlProgressBar.setVisibility(View.VISIBLE);
                                holder.aspectRatioImage.setTag(link.getMedia().getThumbnailUrl());
                                holder.aspectRatioImage.setMaxHeight(MAX_HEIGHT);
                                TypedArray ta = fragment.getActivity().getTheme().obtainStyledAttributes(
                                        new int[]{R.attr.imageError});
                                int imageErrorDrawable = ta.getResourceId(0, 0);
                                ta.recycle();
                                final ViewHolder captured_view = holder;
                                Picasso.with(fragment.getActivity())
                                        .load(link.getMedia().getThumbnailUrl())
                                        .resize(0, MAX_HEIGHT)
                                        .centerCrop()
                                        .placeholder(R.drawable.image_ph)
                                        .error(fragment.getActivity().getResources().getDrawable(imageErrorDrawable))
                                        .into(holder.aspectRatioImage, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                captured_view.aspectRatioImage.setVisibility(View.VISIBLE);
                                                captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                captured_view.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                                captured_view.aspectRatioImage.setVisibility(View.VISIBLE);
                                                captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                            }
                                        });
                            } catch (Exception ignore) {
                            }

                            holder.imageContainer.setOnClickListener(clickListener);

                            SpannableString sp_title = new SpannableString(link.getDisplayDomain());
                            sp_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sp_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.externalUrlTitle.setText(sp_title, TextView.BufferType.SPANNABLE);
                            holder.externalUrlSubtitle.setText(link.getShortUrl());
                            holder.externalUrlIcon.setImageResource(R.drawable.ic_youtube);

                            holder.imageContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        } else {
                            // The same listener as the thumbnail path, so a tap opens the link
                            // with or without a preview.
                            holder.imageContainer.setOnClickListener(clickListener);
                            holder.imageContainer.setVisibility(View.VISIBLE);
                            holder.externalUrlContainer.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }

                    // Check if it's a self post
                    else if (link.getType() == Link.PostType.SELF_POST) {
                        // Empty or missing short text leaves the self-text container hidden.
                        if (link.getShortText() != null && link.getShortText().length() > 0) {
                            holder.selfTextContainer.setVisibility(View.VISIBLE);
                            // Renders the markdown excerpt into the text view. A new Markwon
                            // instance is built on every bind.
                            Markwon.builder(fragment.getActivity()).build().setMarkdown(holder.postSelftext, link.getShortText());

                            // Focus, clicks and long clicks are turned off and links are made
                            // inert so the row keeps those gestures. The listener set next makes
                            // the view clickable again, only to pass taps on to itemListener with
                            // this row's position.
                            holder.postSelftext.setFocusable(false);
                            holder.postSelftext.setClickable(false);
                            holder.postSelftext.setLongClickable(false);
                            holder.postSelftext.setLinksClickable(false);
                            holder.postSelftext.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Uses the position captured when this row was bound.
                                    itemListener.onItemClick(position);
                                }
                            });

                            // Text selection helper is only used on API 23+
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                TextSelectionHelper.attach(holder.card, holder.postSelftext);
                        } else {
                            holder.selfTextContainer.setVisibility(View.GONE);
                        }
                    }

                    // Reddit gallery
                    if (link.getType() == Link.PostType.REDDIT_GALLERY) {
                        // A gallery with no entries still shows its container, but with no title
                        // or images.
                        if (link.getGalleries() != null && !link.getGalleries().isEmpty()) {
                            SpannableString sp_title = new SpannableString(fragment.getString(R.string.reddit_gallery));
                            sp_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sp_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.galleryTitle.setText(sp_title, TextView.BufferType.SPANNABLE);
                            // The subtitle counts every gallery entry, including entries that are
                            // skipped below or past the limit of three.
                            holder.gallerySubtitle.setText(fragment.getString(R.string.reddit_gallery_size,
                                    Integer.valueOf(link.getGalleries().size())));

                            // Add at most three items of type 0 or 1 to the gallery view
                            Iterator iterator = link.getGalleries().iterator();
                            // Counts down the preview slots. Entries of other kinds don't use a
                            // slot.
                            int remaining = 3;
                            while (iterator.hasNext()) {
                                Link.Gallery gallery = (Link.Gallery) iterator.next();
                                // && binds tighter than ||, so an entry is skipped when its kind
                                // is neither 0 nor 1, or when no slot is left. For kinds 2, 0, 1,
                                // 0, 1 the entries at indices 1, 2 and 3 are added. The loop still
                                // walks the whole list after the slots run out.
                                if (gallery.getKind() != 0 && gallery.getKind() != 1 || remaining <= 0) {
                                    continue;
                                }
                                holder.galleryView.addGalleryItem(gallery);
                                remaining--;
                            }

                            // Taps on the flipping gallery open the gallery screen with the whole
                            // Link as an extra, debounced like the other click listeners.
                            holder.galleryView.setOnClickListener(new View.OnClickListener() {
                                private long lastClickTime = 0;

                                @Override
                                public void onClick(View v) {
                                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                                        lastClickTime = System.currentTimeMillis();
                                        Intent i = new Intent(fragment.getContext(), ActivityViewGallery.class);
                                        i.putExtra("link", link);
                                        fragment.getActivity().startActivity(i);
                                    }
                                }
                            });
                            // Starts cycling through the gallery images added above.
                            holder.galleryView.startFlipping();
                        }
                        // Shown for every gallery post that got past the preview checks, even when
                        // nothing was added.
                        holder.galleryContainer.setVisibility(View.VISIBLE);
                    }
                }

                // Hidden image previews are shown as an external url card
                if (!showPreviews && link.getType() == Link.PostType.IMAGE)
                    showExternalUrlCard = true;

                // If this post is a crosspost, show the original crossposted link instead
                if (link.getType() == Link.PostType.CROSSPOST) {
                    // Without crosspost data only the visibility changes below apply.
                    if (link.getCrosspost() != null) {
                        SpannableString sp_title = new SpannableString(fragment.getActivity().getString(
                                R.string.crosspost, link.getCrosspost().getSubreddit()));
                        // Bolds the whole title, which names the subreddit of the crossposted
                        // original.
                        sp_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sp_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.externalUrlTitle.setText(sp_title, TextView.BufferType.SPANNABLE);
                        holder.externalUrlSubtitle.setText(link.getCrosspost().getTitle());
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_crosspost);

                        // Taps open the permalink of the crossposted original, not this post's
                        // URL.
                        holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                            private long lastClickTime = 0;

                            @Override
                            public void onClick(View v) {
                                if (System.currentTimeMillis() - lastClickTime > 1000) {
                                    lastClickTime = System.currentTimeMillis();
                                    IntentUtils.openUrl(fragment.getActivity(), link.getCrosspost().getPermalink());
                                }
                            }
                        });
                    }

                    // Crossposts are handled outside the spoiler, NSFW and tiny card checks, so
                    // their card is shown in every case.
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.externalUrlContainer.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }

                // If we're instructed to show the external url we show that now
                else if (link.getType() == Link.PostType.EXT_URL || showExternalUrlCard || (cardContent.equals("tiny_cards") && !link.isSelf())) {

                    // Reached for plain external links, for branches that set showExternalUrlCard,
                    // and for every non-self post on tiny cards, because tiny cards skip the
                    // preview branches above.
                    SpannableString sp_title = new SpannableString(link.getDisplayDomain());
                    sp_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sp_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.externalUrlTitle.setText(sp_title, TextView.BufferType.SPANNABLE);
                    holder.externalUrlSubtitle.setText(link.getShortUrl());

                    // The icon is chosen by exact display domain text. Any other domain gets the
                    // generic link icon.
                    if (link.getDisplayDomain().equals("gfycat") || link.getDisplayDomain().equals("redgifs")) {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_gfycat);
                    }else if (link.getDisplayDomain().equals("streamable")) {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_streamable);
                    } else if (link.getDisplayDomain().equals("Imgur Album")) {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_imgur);
                    } else {
                        holder.externalUrlIcon.setImageResource(R.drawable.ic_url);
                    }

                    // If this external url has a preview image we show it
                    if (!link.isSpoiler() &&  showPreviews && !cardContent.equals("tiny_cards") && link.getPreview() != null && link.getPreview().getUrl() != null) {

                        // The preview under the card obeys the same spoiler, NSFW and tiny card
                        // rules as the main previews, and needs a preview URL.
                        holder.externalUrlProgressBar.setVisibility(View.VISIBLE);
                        holder.aspectRatioImage.setTag(link.getPreview().getUrl());

                        // Small previews and compact cards are capped at the card height
                        if (cardContent.equals("compact_cards") || link.getPreview().getWidth() < 250 || link.getPreview().getHeight() < 250) {
                            // Compact cards are always capped. Otherwise a preview under 250 on
                            // either side is capped too: a 300x200 preview has height 200, so it
                            // loads at MAX_HEIGHT. A 1024x768 preview on a full card is requested
                            // at iQuality width.
                            holder.aspectRatioImage.setMaxHeight(MAX_HEIGHT);

                            final ViewHolder captured_view = holder;
                            Picasso.with(fragment.getActivity())
                                    .load(link.getPreview().getUrl())
                                    .resize(0, MAX_HEIGHT)
                                    .centerCrop()
                                    .into(holder.aspectRatioImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            // No error drawable is set for these loads. A failure
                                            // turns the card background into the gradient and
                                            // shows the image view anyway.
                                            captured_view.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                            captured_view.aspectRatioImage.setVisibility(View.VISIBLE);
                                            captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            final ViewHolder captured_view = holder;
                            Picasso.with(fragment.getActivity())
                                    .load(link.getPreview().getUrl())
                                    .resize(iQuality, 0)
                                    .centerCrop()
                                    .into(holder.aspectRatioImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            captured_view.externalUrlContainer.setBackgroundResource(R.drawable.external_url_gradient);
                                            captured_view.aspectRatioImage.setVisibility(View.VISIBLE);
                                            captured_view.externalUrlProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    }

                    // Decides at tap time. Playable reddit videos open the video screen, galleries
                    // the gallery screen, prediction URLs the comments screen, and anything else
                    // the post URL.
                    holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                        private long lastClickTime = 0;

                        @Override
                        public void onClick(View v) {
                            if (System.currentTimeMillis() - lastClickTime > 1000) {
                                lastClickTime = System.currentTimeMillis();

                                if (link.getType() == Link.PostType.REDDIT_VIDEO && link.getMedia() != null && link.getMedia().getHlsUrl() != null) {
                                    Intent i = new Intent(fragment.getActivity(), ActivityRedditVideo.class);
                                    i.putExtra("url", link.getMedia().getHlsUrl());
                                    i.putExtra("fallback_url", link.getMedia().getFallbackUrl());
                                    fragment.getActivity().startActivity(i);
                                }
                                else if (link.getType() == Link.PostType.REDDIT_GALLERY) {
                                    Intent i = new Intent(fragment.getContext(), ActivityViewGallery.class);
                                    i.putExtra("link", link);
                                    fragment.getActivity().startActivity(i);
                                }
                                // Prediction posts open in the comments view
                                else if (Pattern.compile(".*/(r/.*/)?predictions.*").matcher(link.getUrl()).matches()) {
                                    // The pattern matches any URL with "predictions" right after a
                                    // slash, optionally after an r/name/ segment. A URL ending in
                                    // /r/x/predictions matches, and the Link itself is passed to
                                    // the comments screen.
                                    Intent i = new Intent(fragment.getActivity(), ActivityComments.class);
                                    i.putExtra("link", link);
                                    fragment.getActivity().startActivity(i);
                                }
                                else {
                                    IntentUtils.openUrl(fragment.getActivity(), link.getUrl());
                                }
                            }
                        }
                    });

                    // The external card replaces the image spinner, which is hidden here and not
                    // by a callback.
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.externalUrlContainer.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }

                // Load the post thumbnail into the backdrop (and the thumbnail view for tiny cards and crossposts)
                if (holder.imageTarget != null)
                    Picasso.with(fragment.getActivity()).cancelRequest(holder.imageTarget);
                // The unnumbered cancel just above stops a pending thumbnail for the row's
                // previous item from landing on this one. A thumbnail loads only when the value is
                // non-empty, isn't the marker "image", and previews are allowed.
                if (link.getThumbnail().length() > 0 && !link.getThumbnail().equalsIgnoreCase("image") && showPreviews) {
                    // The markers self, default and nsfw carry no image, so those rows get the
                    // theme's default thumbnail instead of a load.
                    if (!link.getThumbnail().equalsIgnoreCase("self") && !link.getThumbnail().equalsIgnoreCase("default") && !link.getThumbnail().equalsIgnoreCase("nsfw")) {
                        try {
                            final ViewHolder captured_view = holder;
                            // The Target is kept in the holder because Picasso references targets
                            // only weakly. Without this strong reference it could be collected
                            // before the bitmap arrives, and the next bind of this row uses the
                            // field to cancel the request.
                            holder.imageTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // Ignores a null bitmap, so the backdrop keeps its previous
                                    // drawable.
                                    if (bitmap == null)
                                        return;

                                    captured_view.thumbnailBackdrop.setImageBitmap(bitmap);
                                    // Only tiny cards and crossposts show the small thumbnail
                                    // view. Other cards use the bitmap just for the backdrop.
                                    if (cardContent.equals("tiny_cards") || link.getType() == Link.PostType.CROSSPOST) {
                                        captured_view.thumbnail.setVisibility(View.VISIBLE);
                                        captured_view.thumbnail.setImageBitmap(bitmap);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            };

                            // Decoded at 100 by 100 pixels, cropped from the center.
                            Picasso.with(fragment.getActivity())
                                    .load(link.getThumbnail())
                                    .resize(100,100)
                                    .centerCrop()
                                    .into(holder.imageTarget);


                        } catch (Exception e) {
                        }
                    } else {
                        // The theme's defaultThumbnail resource stands in for marker values. When
                        // the theme lacks it, the backdrop is cleared.
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = fragment.getActivity().getTheme();
                        if (theme.resolveAttribute(R.attr.defaultThumbnail, typedValue, true)) {
                            holder.thumbnailBackdrop.setImageDrawable(fragment.getActivity().getResources().getDrawable(typedValue.resourceId));
                        }
                        else {
                            holder.thumbnailBackdrop.setImageDrawable(null);
                        }
                    }
                }
                else {
                    // No thumbnail is allowed here, so the default thumbnail is set when the theme
                    // defines one. Otherwise the backdrop keeps whatever it showed before.
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = fragment.getActivity().getTheme();
                    if (theme.resolveAttribute(R.attr.defaultThumbnail, typedValue, true)) {
                        holder.thumbnailBackdrop.setImageDrawable(fragment.getActivity().getResources().getDrawable(typedValue.resourceId));
                    }
                }

                // Title followed by the subreddit
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = fragment.getActivity().getTheme();
                // Gray unless the theme defines rnCardSubtitleCol.
                int card_sub_title_color = Color.GRAY;
                if (theme.resolveAttribute(R.attr.rnCardSubtitleCol, typedValue, true)) {
                    card_sub_title_color = typedValue.data;
                }

                SpannableString sp = null;

                if (link.isStickied()) {
                    // For title T of length t, " Stickied Post " covers t to t+15 and is green.
                    // The color span from t+15 covers "r/name ", bold starts at t+17 after "r/"
                    // and stops before the trailing space, and the 0.75 size runs from t+1 to the
                    // last character.
                    sp = new SpannableString(link.getStyledTitle() + " Stickied Post r/" + link.getSubreddit() + " ");
                    sp.setSpan(new RelativeSizeSpan(0.75f), link.getStyledTitle().length() + 1, sp.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(Color.parseColor("#228822")), link.getStyledTitle().length(), link.getStyledTitle().length() + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(card_sub_title_color), link.getStyledTitle().length() + 15, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new StyleSpan(Typeface.BOLD), link.getStyledTitle().length() + 17, sp.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else{
                    // For title "Hi" and subreddit "java" the text is "Hi r/java " of length 10.
                    // With s = 4, the size and color spans start at 10 - 8 = 2, and bold covers 10
                    // - 5 = 5 to 9, which is "java".
                    sp = new SpannableString(link.getStyledTitle() + " r/" + link.getSubreddit() + " ");

                    sp.setSpan(new RelativeSizeSpan(0.75f), sp.length() - (link.getSubreddit().length() + 4), sp.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(card_sub_title_color), sp.length() - (link.getSubreddit().length() + 4), sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new StyleSpan(Typeface.BOLD), sp.length() - (link.getSubreddit().length() + 1), sp.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.postTitle.setText(sp, TextView.BufferType.SPANNABLE);

                // Flair is shown only when enabled and non-empty. Otherwise it keeps the gone
                // state from the reset.
                if (folds.contains("flair")) {
                    String flair = link.getLinkFlairText();
                    if (flair.length() > 0) {
                        holder.postFlair.setText(flair);
                        holder.postFlair.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.postFlair.setVisibility(View.GONE);
                }

                String formattedScore = NumberFormatter.format(link.getScore());
                // The singular label is used only for a score of exactly 1, so 0 and negative
                // scores read "pts".
                StringBuilder builtDetails = new StringBuilder(formattedScore + (link.getScore() == 1 ? " pt" : " pts"));
                if (folds.contains("number_of_comments"))
                    builtDetails.append("  ").append(link.getNumComments()).append(" comments");

                int scoreLength = formattedScore.length();
                int commentCountLength = String.valueOf(link.getNumComments()).length();

                sp = new SpannableString(builtDetails.toString());
                // These offsets mirror the string built above. " pt" is 3 chars and " pts" is 4,
                // followed by two spaces, so the comment count starts at scoreLength + 5 or scoreLength + 6. "
                // comments" is 9 chars. For a formatted score "42" and 7 comments, "42 pts  7
                // comments" gets label 2..6, count 8..9 and label 9..18.
                sp.setSpan(new TextAppearanceSpan(fragment.getActivity(), R.style.postScore), 0, scoreLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new StyleSpan(Typeface.BOLD), 0, scoreLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new TextAppearanceSpan(fragment.getActivity(), R.style.postDetailsLabel), scoreLength, scoreLength + (link.getScore() == 1 ? 3 : 4), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (folds.contains("number_of_comments")) {
                    sp.setSpan(new TextAppearanceSpan(fragment.getActivity(), R.style.postDetails), scoreLength + (link.getScore() == 1 ? 5 : 6), scoreLength + (link.getScore() == 1 ? 5 : 6) + commentCountLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new StyleSpan(Typeface.BOLD), scoreLength + (link.getScore() == 1 ? 5 : 6), scoreLength + (link.getScore() == 1 ? 5 : 6) + commentCountLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new TextAppearanceSpan(fragment.getActivity(), R.style.postDetailsLabel), scoreLength + (link.getScore() == 1 ? 5 : 6) + commentCountLength, scoreLength + (link.getScore() == 1 ? 5 : 6) + commentCountLength + 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.postDetails.setText(sp, TextView.BufferType.SPANNABLE);

                if (folds.contains("reddit_gold_indicator")) {
                    // Three counters from getGildings, shown with the suffixes s, g and p. For {2,
                    // 0, 1} the text is "2s 1p", with a space only between parts that are present.
                    int zeroth = link.getGildings()[0];
                    int first = link.getGildings()[1];
                    int second = link.getGildings()[2];

                    // When all three counters are zero the view keeps the gone state set by the
                    // reset.
                    if (zeroth > 0 || first > 0 || second > 0) {
                        holder.postGilded.setVisibility(View.VISIBLE);
                        StringBuilder gil = new StringBuilder();

                        if (zeroth > 0)
                            gil.append(zeroth).append("s");
                        if (first > 0) {
                            if (zeroth > 0)
                                gil.append(" ");

                            gil.append(first).append("g");
                        }
                        if (second > 0) {
                            if (zeroth > 0 || first > 0)
                                gil.append(" ");

                            gil.append(second).append("p");
                        }

                        holder.postGilded.setText(gil.toString());
                    }
                } else {
                    holder.postGilded.setVisibility(View.GONE);
                }

                if (folds.contains("time_posted")) {
                    // formatAge with true returns two parts, which are joined without a separator.
                    String[] infos = TimeFormatter.formatAge(link.getCreatedUtc(), true);

                    holder.postTime.setText(infos[0] + infos[1]);
                } else {
                    holder.postTime.setVisibility(View.GONE);
                }

                if(folds.contains("author")) {
                    // Author text replaces the previous item's value on a recycled row.
                    holder.postAuthor.setText(link.getAuthor());
                } else {
                    holder.postAuthor.setVisibility(View.GONE);
                }

                // A new listener per bind captures the current link, so a recycled row never acts
                // on its previous post.
                holder.menuButton.setOnClickListener(new ItemMenuClickListener(link));

                // One listener serves both vote buttons and tells them apart by view id.
                VoteListener voteListener = new VoteListener(holder.upvoteButton, holder.downvoteButton, link, holder.revealView);
                holder.upvoteButton.setEventListener(voteListener);
                holder.downvoteButton.setEventListener(voteListener);

                // Likes is a three-state Boolean: null for no vote, true for an upvote, false for
                // a downvote.
                if (link.getLikes() == null) {
                    // neutral
                    holder.upvoteButton.setChecked(false);
                    holder.downvoteButton.setChecked(false);
                } else if (link.getLikes()) {
                    // upvoted
                    holder.upvoteButton.setChecked(true);
                    holder.downvoteButton.setChecked(false);
                } else {
                    // downvoted
                    holder.upvoteButton.setChecked(false);
                    holder.downvoteButton.setChecked(true);
                }

                // Add event listener to the save button to save the post
                final ViewHolder captured_view = holder;
                // Saving and unsaving flip the local flag and the button right after starting the
                // task, without waiting for its result. Logged-out users only get a toast.
                holder.saveButton.setEventListener(new SparkEventListener() {
                    @Override
                    public void onEvent(SparkButton button, boolean isChecked) {
                        if (AccountManager2.getInstance().isLoggedIn()) {
                            // Center of the tapped button relative to the reveal view, used as the
                            // origin of the color animation.
                            Point pos = ViewPositionHelper.getCenter(captured_view.revealView, button);

                            // Decides from the model's saved flag, not from the checked state
                            // reported by the button.
                            if (link.isSaved()) {
                                // Unsave the post
                                new Thing.UnsaveTask(link.getFullname()).execute();
                                link.setSaved(false);
                                captured_view.saveButton.setChecked(false);
                                // Collapses the colored overlay back to transparent over 500 ms.
                                captured_view.revealView.hide(pos.x, pos.y, Color.TRANSPARENT, 0, 500, null);
                            }
                            else {
                                // Save the post
                                new Thing.SaveTask(link.getFullname()).execute();
                                link.setSaved(true);
                                captured_view.saveButton.setChecked(true);
                                TypedValue typedValue = new TypedValue();
                                Resources.Theme theme = fragment.getActivity().getTheme();
                                theme.resolveAttribute(R.attr.rnSaveCol, typedValue, true);
                                // Expands the theme's save color from the button center over 500
                                // ms, starting at half the button height.
                                captured_view.revealView.reveal(pos.x, pos.y, typedValue.data, button.getHeight() / 2, 500, null);
                            }
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_save), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onAnimationFinished() {
                    }
                });

                // Change save button checked state based on the saved status
                if (link.isSaved())
                    holder.saveButton.setChecked(true);
                else
                    holder.saveButton.setChecked(false);

            } catch (Exception e) {
                // Prints the stack trace. The row is still returned, but with the card hidden.
                e.printStackTrace();
                // The card couldn't be bound, so hide it
                if (holder != null){
                    if ((Object)holder.card != null){
                        holder.card.setVisibility(View.GONE);
                    }
                }
            }
            // Returned even when binding failed, so the list gets a row for each post.
            return mainRowView;
        }
        // If a comment then bind data to a comment card view and display it
        else {
            try {
                // Comment rows swap which container is visible. The holder's post views are left
                // as the last post bind left them.
                holder.cardContainer.setVisibility(View.GONE);
                holder.commentContainer.setVisibility(View.VISIBLE);

                // Setup text sizes
                if (textScale != 1) {
                    // Comment text uses its own base sizes, scaled by the same factor as the post
                    // card.
                    holder.commentPostTitle.setTextSize(14 * textScale);
                    holder.commentAuthor.setTextSize(16 * textScale);
                    holder.commentDetails.setTextSize(12 * textScale);
                    holder.commentFlair.setTextSize(12 * textScale);
                    holder.commentGilded.setTextSize(12 * textScale);
                    holder.commentStickied.setTextSize(12 * textScale);
                    holder.commentBodyExcerpt.setTextSize(14 * textScale);
                }

                // From here the item is handled as a comment, the only other type that reaches
                // this branch.
                final Comment comment = (Comment) item;

                // Setup user vote
                if (comment.getLikes() != null && comment.getLikes()) {
                    // upvoted
                    holder.commentDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upvote_comment, 0, 0, 0);
                }
                else if (comment.getLikes() != null && !comment.getLikes()){
                    // downvoted
                    holder.commentDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_downvote_comment, 0, 0, 0);
                }
                else {
                    // no vote
                    holder.commentDetails.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Setup associated post title
                SpannableString ss_post_title = new SpannableString(comment.getLinkTitle());
                // The parent post title is shown in italics across its full length.
                ss_post_title.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss_post_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.commentPostTitle.setText(ss_post_title, TextView.BufferType.SPANNABLE);

                // Setup author & comment details

                SpannableString ss_author = new SpannableString(comment.getAuthor());
                ss_author.setSpan(new StyleSpan(Typeface.BOLD), 0, ss_author.length(), 0);
                holder.commentAuthor.setText(ss_author);

                holder.commentDetails.setVisibility(View.VISIBLE);

                // Holds the value and the label. A hidden score shows "??" with "pts" instead of
                // the real number.
                String[] scores = new String[2];

                if (comment.getScoreHidden() != null && comment.getScoreHidden()) {
                    scores[0] = "??";
                    scores[1] = "pts";
                }
                else {
                    // Replaces the placeholder array with the two parts formatScore returns.
                    scores = TimeFormatter.formatScore(comment.getScore());
                }

                // Called with false, unlike the post card, which passes true.
                String[] time = TimeFormatter.formatAge(comment.getCreatedUtc(), false);

                StringBuilder details = new StringBuilder();
                // With a hidden score the text starts "?? pts ", followed by the two time parts, a
                // star when edited, then " r/" and the subreddit.
                details.append(scores[0]).append(" ").append(scores[1]).append(" ").append(time[0]).append(" ").append(time[1]);
                // Any positive edited value marks the comment as edited.
                if (comment.getEdited() > 0d)
                    details.append("*");

                details.append(" r/").append(comment.getSubreddit());
                SpannableString ss_details = new SpannableString(details.toString());
                // The whole details line is bold.
                ss_details.setSpan(new StyleSpan(Typeface.BOLD), 0,ss_details.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.commentDetails.setText(ss_details);

                // When getAuthorFlairText is non-null it is shown bold in the flair view; otherwise that
                // view is hidden.
                if (comment.getAuthorFlairText() != null) {
                    SpannableString ss_flair = new SpannableString(comment.getAuthorFlairText());
                    ss_flair.setSpan(new StyleSpan(Typeface.BOLD), 0,ss_flair.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.commentFlair.setText(ss_flair);
                    holder.commentFlair.setVisibility(View.VISIBLE);
                } else {
                    holder.commentFlair.setVisibility(View.GONE);
                }

                // Show gildings if possible
                if (comment.getGildings() != null) {
                    // Comment gildings are null-checked, unlike the post card's. The order is the
                    // same, with uppercase suffixes, so {0, 3, 0} gives "3G".
                    int zeroth = comment.getGildings()[0];
                    int first = comment.getGildings()[1];
                    int second = comment.getGildings()[2];

                    if (zeroth > 0 || first > 0 || second > 0) {
                        holder.commentGilded.setVisibility(View.VISIBLE);
                        StringBuilder gil = new StringBuilder();
                        if (zeroth > 0)
                            gil.append(zeroth).append("S");
                        if (first > 0) {
                            if (zeroth > 0)
                                gil.append(" ");

                            gil.append(first).append("G");
                        }
                        if (second > 0) {
                            if (zeroth > 0 || first > 0)
                                gil.append(" ");

                            gil.append(second).append("P");
                        }

                        holder.commentGilded.setText(gil.toString());
                    } else {
                        // Hidden explicitly in both empty cases, so a recycled row drops the
                        // previous comment's gildings.
                        holder.commentGilded.setVisibility(View.GONE);
                    }
                } else {
                    holder.commentGilded.setVisibility(View.GONE);
                }

                // The stickied label follows the comment's flag on every bind.
                if (comment.isStickied()) {
                    holder.commentStickied.setVisibility(View.VISIBLE);
                }
                else{
                    holder.commentStickied.setVisibility(View.GONE);
                }

                // Comment body/excerpt
                if (comment.getBodyPreview() != null && comment.getBodyPreview().length() > 0) {
                    holder.commentBodyContainer.setVisibility(View.VISIBLE);
                    // Renders the markdown preview of the comment body. A new Markwon instance is
                    // built for each bind, as in the self-post path.
                    Markwon.builder(fragment.getActivity()).build().setMarkdown(holder.commentBodyExcerpt, comment.getBodyPreview());

                    // Same gesture setup as the self-post excerpt: the text view gives up focus
                    // and clicks, and the listener set next forwards taps to the row.
                    holder.commentBodyExcerpt.setFocusable(false);
                    holder.commentBodyExcerpt.setClickable(false);
                    holder.commentBodyExcerpt.setLongClickable(false);
                    holder.commentBodyExcerpt.setLinksClickable(false);
                    // Forward clicks on the excerpt to the item listener
                    holder.commentBodyExcerpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the position captured when this row was bound.
                            itemListener.onItemClick(position);
                        }
                    });

                    // Text selection helper is only used on API 23+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        TextSelectionHelper.attach(holder.card, holder.commentBodyExcerpt);
                }
                else{
                    // An empty or missing preview hides the whole body container.
                    holder.commentBodyContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Prints the stack trace and hides the card frame. The row is still returned.
                e.printStackTrace();
                if (holder != null) {
                    if (holder.card != null) {
                        // Not much we can do here
                        holder.card.setVisibility(View.GONE);
                    }
                }
            }
            // Comment rows are returned even when binding failed, like post rows.
            return mainRowView;

        }
    }

    /**
     * Shows the per-post overflow menu. The chosen index maps to the order in which entries are
     * added below, so inserting an entry shifts every later index in the switch.
     */
    private class ItemMenuClickListener implements View.OnClickListener {
        private Link link;

        public ItemMenuClickListener(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            // A null subreddit becomes an empty string so the labels and the intent extra don't
            // read "null".
            final String subreddit = link.getSubreddit() != null ? link.getSubreddit() : "";

            // Local list that shadows the adapter's items field. It holds only the menu labels.
            List<String> items = new ArrayList<String>();
            items.add("Author's Profile");
            items.add("Open in Browser");
            items.add("Share");
            // The label follows the hidden flag, and index 3 below acts on the same flag.
            items.add(link.isHidden() ? "Unhide" : "Hide");
            items.add("Report");
            items.add("View r/" + subreddit);
            items.add("Filter...");

            // If the item is a self post and if the post isn't empty we add the 'Copy Post Text' option
            if (link.getType() == Link.PostType.SELF_POST && link.getSelftext().length() > 0) {
                // Index 7 exists only when this entry is added, so the copy branch below runs only
                // for non-empty self posts.
                items.add("Copy Post Text");
            }

            builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        // View profile
                        Intent intent = new Intent(fragment.getActivity(), ActivityProfile.class);
                        // Passes the post author's name to the profile screen.
                        intent.putExtra("author", link.getAuthor());
                        fragment.getActivity().startActivity(intent);
                    } else if (i == 1) {
                        // Open in browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                        // Opens the post URL through ACTION_VIEW, outside the app.
                        fragment.getActivity().startActivity(browserIntent);
                    } else if (i == 2) {
                        // Share
                        buildShareDialog(link).show();
                    } else if (i == 3) {
                        // Logged-out users get a toast and the post stays as it is.
                        if (AccountManager2.getInstance().isLoggedIn()) {
                            if (link.isHidden()) {
                                // Unhiding sends the task and clears the flag without touching the
                                // list.
                                new Link.UnhideTask(link.getFullname()).execute();
                                link.setHidden(false);
                            } else {
                                new Link.HideTask(link.getFullname()).execute();
                                // Hiding removes the post from this adapter at once, before the
                                // request has any result.
                                removeItem(link);
                                link.setHidden(true);
                            }
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_hide), Toast.LENGTH_LONG).show();
                        }
                    } else if (i == 4) {
                        if (AccountManager2.getInstance().isLoggedIn()) {
                            String username = AccountManager2.getInstance().getUsername();
                            // A post whose author matches the logged-in user can't be reported,
                            // and a toast says so.
                            if (username.equals(link.getAuthor())) {
                                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.cannot_report_yourself), Toast.LENGTH_LONG).show();
                            }
                            else {
                                buildReportDialog(link).show();
                            }
                        } else {
                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_report), Toast.LENGTH_LONG).show();
                        }
                    } else if (i == 5) {
                        // View subreddit
                        Intent subredditIntent = new Intent(fragment.getActivity(), ActivitySubreddit.class);
                        // Passes the possibly empty subreddit name to the subreddit screen.
                        subredditIntent.putExtra("subreddit", subreddit);
                        fragment.getActivity().startActivity(subredditIntent);
                    } else if (i == 6) {
                        // Filter the subreddit or the author
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        // A second dialog: entry 0 filters the subreddit, entry 1 the author.
                        final String subreddit = link.getSubreddit() != null ? link.getSubreddit() : "";
                        builder.setItems(new String[] {"Filter r/" + subreddit, "Filter posts by " + link.getAuthor()}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int selection) {
                                if (selection == 0) {
                                    // A missing stored list starts empty.
                                    List<String> filters = SettingsStore.getSubredditFilter(fragment.getActivity());
                                    if (filters == null)
                                        filters = new ArrayList<>();

                                    // Filters are stored lowercase and added only once. For
                                    // subreddit "Java" the stored entry is "java".
                                    String cleanFilter = subreddit.toLowerCase();
                                    if (!filters.contains(cleanFilter))
                                        filters.add(cleanFilter);

                                    // The whole list is written back, then a short toast confirms
                                    // it.
                                    SettingsStore.setSubredditFilter(fragment.getActivity(), filters);
                                    Toast.makeText(fragment.getActivity(), R.string.filters_updated, Toast.LENGTH_SHORT).show();
                                } else if (selection == 1) {
                                    List<String> filters = SettingsStore.getUsernameFilter(fragment.getActivity());
                                    if (filters == null)
                                        filters = new ArrayList<>();

                                    // The author filter follows the same lowercase, no-duplicates
                                    // rule as the subreddit filter.
                                    String cleanFilter = link.getAuthor().toLowerCase();
                                    if (!filters.contains(cleanFilter))
                                        filters.add(cleanFilter);

                                    SettingsStore.setUsernameFilter(fragment.getActivity(), filters);
                                    Toast.makeText(fragment.getActivity(), R.string.filters_updated, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (i == 7) {
                        // Copy post text
                        ClipboardManager cm = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the full self text, not the shortened excerpt shown on the card.
                        ClipData cd = ClipData.newPlainText("Post Text", link.getSelftext());
                        cm.setPrimaryClip(cd);
                        Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.copy_clipboard_success), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The menu dialog is created and shown on every tap of the menu button.
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Opens a post's URL in an external app. A NullPointerException, for example when the fragment
     * has no activity, is swallowed so the tap does nothing.
     */
    private class LinkUrlClickListener implements View.OnClickListener {
        private Link link;

        public LinkUrlClickListener(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            try {
                // Builds an ACTION_VIEW intent from the post URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                fragment.getActivity().startActivity(intent);
            } catch (NullPointerException npe) {
            }
        }
    }

    /**
     * Handles taps on either vote button of one card. It keeps at most one of them checked and
     * records the vote in the Link right after calling AccountManager2, so a rebind shows the new
     * state.
     */
    private class VoteListener implements SparkEventListener {

        private Link link;
        private SparkButton upvoteButton;
        private SparkButton downvoteButton;
        private RevealColorView revealView;

        public VoteListener(SparkButton upvoteButton, SparkButton downvoteButton, Link link, RevealColorView revealView) {
            this.upvoteButton = upvoteButton;
            this.downvoteButton = downvoteButton;
            this.link = link;
            this.revealView = revealView;
        }

        @Override
        public void onEvent(SparkButton button, boolean buttonState) {
            // Logged-out users only get a toast. Nothing is checked or sent.
            if (AccountManager2.getInstance().isLoggedIn()) {
                // Animation origin: the tapped button's center relative to the reveal view.
                Point pos = ViewPositionHelper.getCenter(revealView, button);

                // The checked state read here is the one from before this tap, and the listener
                // sets the new state itself.
                if (!button.isChecked()) {
                    // The pressed button wasn't checked yet, so cast the vote
                    button.setChecked(true);

                    if (button.getId() == R.id.upvote_button) {
                        // Sends the upvote, then records it as the string "true", unchecks the
                        // downvote button and reveals the theme's upvote color.
                        AccountManager2.getInstance().upvote(link);

                        // Update the Link's likes property
                        link.setLikes("true");
                        // Need to make sure no other SparkButton is active (downvote)
                        downvoteButton.setChecked(false);
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = fragment.getActivity().getTheme();
                        theme.resolveAttribute(R.attr.rnUpvoteCol, typedValue, true);
                        revealView.reveal(pos.x, pos.y, typedValue.data, button.getHeight() / 2, 500, null);

                    } else if (button.getId() == R.id.downvote_button) {

                        // Sends the downvote, then records it as the string "false", unchecks the
                        // upvote button and reveals the theme's downvote color.
                        AccountManager2.getInstance().downvote(link);

                        // Update the Link's likes property
                        link.setLikes("false");
                        // Need to make sure no other SparkButton is active (upvote)
                        upvoteButton.setChecked(false);
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = fragment.getActivity().getTheme();
                        theme.resolveAttribute(R.attr.rnDownvoteCol, typedValue, true);
                        revealView.reveal(pos.x, pos.y, typedValue.data, button.getHeight() / 2, 500, null);

                    }
                } else {
                    // The pressed button was already checked, so remove the vote
                    AccountManager2.getInstance().unvote(link);

                    // Update the Link's likes property
                    link.setLikes("");
                    // An empty string clears the vote in the model. The pressed button is
                    // unchecked and the overlay collapses to transparent.
                    button.setChecked(false);
                    revealView.hide(pos.x, pos.y, Color.TRANSPARENT, 0, 500, null);
                }
            } else {
                // Shown for either button while no user is logged in.
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.login_to_vote), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAnimationFinished() {
        }
    }

    /**
     * Caches the views of the shared row layout for both post and comment cards. One instance is
     * created per inflated row and stored in its tag.
     */
    static class ViewHolder {
        FrameLayout card;
        LinearLayout cardContainer;
        TextView postTitle;
        TextView postFlair;
        TextView spoilerIndicator;
        TextView nsfwIndicator;
        TextView postDetails;
        TextView postGilded;
        TextView postAuthor;
        TextView postTime;
        TextView postSelftext;
        TextView externalUrlTitle;
        TextView externalUrlSubtitle;

        FrameLayout selfTextContainer;
        LinearLayout externalUrlContainer;

        FrameLayout imageContainer;
        ImageView aspectRatioImage;

        ImageView thumbnail;
        ImageView thumbnailBackdrop;
        ImageView externalUrlIcon;
        /**
         * Strong reference to the pending thumbnail Target. getView cancels it before each new
         * bind of the row.
         */
        Target imageTarget;

        SparkButton upvoteButton;
        SparkButton downvoteButton;
        SparkButton saveButton;
        ImageButton menuButton;

        ProgressBar progressBar;
        ProgressBar externalUrlProgressBar;

        RevealColorView revealView;

        RedditGalleryView galleryView;
        View galleryContainer;
        TextView galleryTitle;
        TextView gallerySubtitle;

        RelativeLayout commentContainer;
        FrameLayout commentBodyContainer;
        TextView commentPostTitle;
        TextView commentAuthor;
        TextView commentDetails;
        TextView commentFlair;
        TextView commentGilded;
        TextView commentStickied;
        TextView commentBodyExcerpt;
    }

    /**
     * Builds the report dialog but doesn't show it. A radio group picks one of three preset
     * reasons or reveals a free-text field for Other, and the positive button sends a ReportTask
     * for the post.
     */
    private AlertDialog.Builder buildReportDialog(final Link link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.report_dialog_title);

        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        View v = inflater.inflate(R.layout.dialog_report, null);
        builder.setView(v);

        final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radioGroupReportReasons);
        final EditText reasonInput = (EditText) v.findViewById(R.id.edittext_report_other_reason);

        // Only Other reveals the text field. The other three hide it again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioSpam:
                        reasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.radioPersonalInformation:
                        reasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.radioViolence:
                        reasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.radioOther:
                        reasonInput.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(fragment.getActivity().getString(R.string.report), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String reason = "";
                // The checked id is -1 when nothing is picked. That lands in the default branch
                // like Other and reads the text field, which may be empty.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // Spam, Personal Information, Violence, Other
                switch (selectedId) {
                    case R.id.radioSpam:
                        reason = fragment.getActivity().getString(R.string.report_spam);
                        break;
                    case R.id.radioPersonalInformation:
                        reason = fragment.getActivity().getString(R.string.report_personal_information);
                        break;
                    case R.id.radioViolence:
                        reason = fragment.getActivity().getString(R.string.report_violence);
                        break;
                    default:
                        // Free-text reasons are trimmed before they are sent.
                        reason = reasonInput.getText().toString().trim();
                        break;
                }
                // Submit the report
                new Thing.ReportTask(link.getFullname(), reason).execute();
                // Display a toast
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.reported), Toast.LENGTH_LONG).show();
                // Closes the dialog after the report task starts and the toast shows.
                dialog.cancel();
            }
        });

        builder.setNegativeButton(fragment.getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder;
    }

    /**
     * Builds the share dialog from the share_items array but doesn't show it. Entry 0 shares the
     * post URL and any other entry shares the post's comments URL built from its id.
     */
    public AlertDialog.Builder buildShareDialog(final Link link) {

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getActivity().getString(R.string.action_share)).setItems(R.array.share_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String type = "";

                if (which == 0) {
                    type = link.getUrl();
                } else {
                    // Built from the post id alone, so it works for any post type.
                    type = "https://www.reddit.com/comments/" + link.getId();
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The post title goes in the subject and the chosen URL in the body text.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, link.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, type);
                shareIntent.setType("text/plain");
                // Always shows the system chooser titled with the share string, even when only one
                // app can take plain text.
                fragment.getActivity().startActivity(Intent.createChooser(shareIntent, fragment.getActivity().getResources().getText(R.string.action_share)));
            }
        });
        return builder;
    }
}
