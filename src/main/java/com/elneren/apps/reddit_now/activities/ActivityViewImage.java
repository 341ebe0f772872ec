/*
 * Shows one media link full-screen, chosen by the intent's "url" extra. Imgur gifv/gif links and
 * links ending in ".mp4" play at once in a looping ExoPlayer. Gfycat and redgifs links first go to
 * a background task that asks the site's JSON API for a video address. Any other link goes to
 * ImageLoadTask, which reads only the image header and then shows a GIF in a WebView or any other
 * image through Picasso in a zoomable view. The chosen video address and the decoded bitmap are
 * kept in fields that the popup menus use for sharing and downloading; on older Android these
 * actions first ask for storage permission and resume in onRequestPermissionsResult by request
 * code.
 */
package com.elneren.apps.reddit_now.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.json.simple.JSONObject;

import api.GfycatApi;
import api.RedGifsApi;

import app.images.ImageUtils;

import app.resources.AppInfo;
import app.resources.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.widget.GalleryPopupMenu;
import popup.VideoPopupMenu;

import swipe.SwipeBackHelper;

public class ActivityViewImage extends Activity {
    /**
     * The link being shown, read from the intent. It can be rewritten later: http becomes https on
     * the image retry, and a trailing '#' is cut for gfycat and redgifs. The menus, the browser
     * fallback and GIF downloads all read the current value.
     */
    private String url = null;
    private String mimeType = null;
    /**
     * Set only when Picasso delivers a decoded image. It enables the share-image and search menu
     * items, and it is the source for image downloads when no video address is set.
     */
    private Bitmap bitmap = null;

    private ProgressBar progressBar;
    private ImageViewTouch imageView;
    private ExoPlayer player;
    private PlayerView playerView;
    private View contentView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Kept in a field so that every ImageLoadTask, including the https retry, loads into the same
     * object, and so that onDestroy can cancel the request by that same target.
     */
    private Target imageLoadCallback;
    /**
     * Set by loadMedia. When it is non-null, downloadMedia takes the video branch before it looks
     * at the bitmap or the GIF flag.
     */
    private String mediaUrl = null;
    /**
     * Set when the header probe reports image/gif. Such images go to the WebView and never fill
     * bitmap, so downloadMedia falls through to the GIF branch.
     */
    private boolean isGif = false;
    /**
     * The initial value is replaced in onCreate by the stored mute setting. The volume button
     * flips it, and playVideo reads it when it builds the player.
     */
    private boolean muted = true;
    private boolean tapToClose;

    private SharedPreferences prefs;

    /**
     * Builds the gallery popup for still images and GIFs. Share-image and reverse search need a
     * decoded bitmap, so they stay disabled until Picasso has delivered one.
     */
    private View.OnClickListener imageMenuListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = new GalleryPopupMenu(ActivityViewImage.this, v);
            // The bitmap is still null while the image loads, after a failed load, and for GIFs,
            // which are drawn by the WebView instead.
            if (bitmap == null) {
                popup.getMenu().findItem(R.id.action_share_image).setEnabled(false);
                popup.getMenu().findItem(R.id.action_search).setEnabled(false);
            }
            // With no url, no item listener is attached and the popup is never shown, so the
            // button does nothing.
            if (url != null) {
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_view_in_browser:
                                Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                startActivity(browserIntent);
                                break;
                            case R.id.action_search:
                                // Builds an image-search query with the link percent-encoded as
                                // the image_url parameter. The result goes through
                                // SettingsStore.applyServerOverride before it is parsed into a
                                // Uri.
                                Intent searchIntent = new Intent("android.intent.action.VIEW", Uri.parse(SettingsStore.applyServerOverride("http://images.google.com/searchbyimage?image_url=" + Uri.encode(url))));
                                startActivity(searchIntent);
                                break;
                            case R.id.action_share_link:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share_link)));
                                break;
                            case R.id.action_copy:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("URL", url);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(ActivityViewImage.this, getString(R.string.copy_clipboard_success), Toast.LENGTH_SHORT).show();
                                break;
                            // On devices before Android Q that lack storage permission, this only
                            // asks for it; downloadMedia then runs from onRequestPermissionsResult
                            // under request code 1.
                            case R.id.action_download:
                                downloadWithPermission();
                                break;
                            case R.id.action_share_image:
                                // The same pattern as download, but under request code 2, and it
                                // leads to shareImage.
                                shareWithPermission();
                                break;
                        }
                        // Reports every item as handled, including ids not matched above.
                        return true;
                    }
                });
                popup.show();
            }
        }
    };

    /**
     * The popup for videos. It offers the browser, link-share, copy and download actions; share
     * sends the link as text, because no bitmap exists for a video.
     */
    private View.OnClickListener videoMenuListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = new VideoPopupMenu(ActivityViewImage.this, v);
            if (url != null) {
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_view_in_browser:
                                Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                startActivity(browserIntent);
                                break;
                            case R.id.action_share:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share)));
                                break;
                            case R.id.action_copy:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("URL", url);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(ActivityViewImage.this, getString(R.string.copy_clipboard_success), Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.action_download:
                                downloadWithPermission();
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        }
    };


    /**
     * Sets RESULT_OK with an empty intent before finishing, so the caller sees OK rather than the
     * default cancel result.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_image);

        // Keeps the display on while this window is showing, so looping videos are not interrupted
        // by the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The swipe-back preference defaults to on. When the swipe completes, the callback
        // finishes the activity with a scale-fade-in and slide-out-right transition.
        if(prefs.getBoolean("swipe_to_go_back", true)) {
            SwipeBackHelper swipeBackHelper = new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }



        Intent intent = getIntent();

        // finish() only schedules the close, and onCreate keeps running. With no extras, url stays
        // null and the check further down skips all loading.
        if(intent.getExtras() != null) {
            url = intent.getExtras().getString("url");
            mimeType = intent.getExtras().getString("mimetype");
        }
        else finish();

        // Defaults to off. When on, a single tap on the image, the GIF or the video closes the
        // viewer.
        tapToClose = prefs.getBoolean("tap_to_close_images", false);

        contentView = findViewById(android.R.id.content);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        progressBar = findViewById(R.id.progress_bar);
        imageView = findViewById(R.id.image_view_touch);
        // Switches the zoom view to a software layer before it is configured to fit the screen,
        // with quick-scale on and double-tap zoom off.
        imageView.setLayerType(imageView.LAYER_TYPE_SOFTWARE, null);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setQuickScaleEnabled(true);
        imageView.setDoubleTapEnabled(false);

        // Callbacks for the Picasso load. On success it stores the bitmap and fades the image in
        // over 250 ms. On a first failure it retries once over https; any later failure shows the
        // loading-failed message.
        imageLoadCallback = new Target() {
            // Lives in this single Target, which the retry task loads into again, so a second
            // failure reaches the final branch. It is set even when the link was not http and no
            // retry happens.
            private boolean retried = false;

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                if(bitmap != null) {
                    ActivityViewImage.this.bitmap = bitmap;
                    // Starts fully transparent and sets the bitmap when the fade starts, so the
                    // image appears only as it fades in. The progress bar is hidden once the fade
                    // ends.
                    imageView.setAlpha(0f);
                    imageView.animate().alpha(1f).setDuration(250).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            imageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    // The tap-to-close listener is attached only after a successful load, so taps
                    // during loading or after a failure do not close the viewer.
                    if(tapToClose) {
                        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                            @Override
                            public void onSingleTapConfirmed() {
                                finish();
                            }
                        });
                    }
                }
                else {
                    // Picasso passed no bitmap, so the failure is shown the same way as in
                    // onBitmapFailed.
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if(!retried) {
                    retried = true;
                    // Retry once over https before giving up
                    if (url != null && url.startsWith("http://")) {
                        url = url.replace("http://", "https://");
                        new ImageLoadTask(url).execute();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeholderDrawable) {

            }
        };

        // The icon starts from the stored mute setting. A click changes volume only once a player
        // exists, switching between 0 and 1 and saving the choice so the next video starts the
        // same way.
        final ImageButton volumeButton = findViewById(R.id.button_volume);
        muted = SettingsStore.getShouldMuteVideos(ActivityViewImage.this);
        if(muted)
            volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
        else
            volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before a video has started, or for still images, a click changes neither the
                // flag nor the icon.
                if(player != null) {
                    muted = !muted;
                    if (muted) {
                        player.setVolume(0);
                        volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
                        SettingsStore.setShouldMuteVideos(ActivityViewImage.this, true);
                    } else {
                        player.setVolume(1);
                        volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                        SettingsStore.setShouldMuteVideos(ActivityViewImage.this, false);
                    }
                }
            }
        });

        // This button always opens the image menu. The separate button_more_image button is wired
        // later to the image or video menu, depending on what loads.
        findViewById(R.id.button_more).setOnClickListener(imageMenuListener);

        if (url == null) {
            finish();
        } else {
            // Lowercase the URL for easier checking.
            String lowercaseUrl = url.toLowerCase();

            // The host stays "" when the link cannot be parsed or has no host. The imgur branch
            // then just does not match, and the later checks still apply.
            String host = "";
            try {
                URI uri = new URI(lowercaseUrl);
                String extractedHost = uri.getHost();
                if (extractedHost != null) {
                    host = extractedHost;
                }
            } catch (URISyntaxException e) {
                // Ignore. We'll keep the host as an empty string and move on.
            }

            if (lowercaseUrl.contains(".gifv")) {
                String mp4Url = url.replace("gifv", "mp4");
                loadMedia(mp4Url);
            } else if ((host.equals("imgur.com") || host.equals("i.imgur.com")) && lowercaseUrl.endsWith(".gif")) {
                // Only the trailing extension changes; a "gif" elsewhere in the address stays.
                String mp4Url = url.substring(0, url.length() - "gif".length()) + "mp4";
                loadMedia(mp4Url);
            } else if (lowercaseUrl.contains("gfycat.com")) {
                // Make sure to get rid of trailing hash, if it exists.
                if (lowercaseUrl.endsWith("#")) {
                    // The field is trimmed too, so the browser fallback and the menus use the
                    // address without the '#'.
                    url = url.substring(0, url.length() - 1);
                }
                // Only the API lookup runs here; loadMedia is called from onPostExecute once a
                // video address comes back.
                new GfycatUrlTask(url).execute();
            } else if (lowercaseUrl.contains("redgifs.com")) {
                if (lowercaseUrl.endsWith("#")) {
                    url = url.substring(0, url.length() - 1);
                }
                new RedGifUrlTask(url).execute();
            } else if (url.endsWith(".mp4")) {
                loadMedia(url);
            } else {
                new ImageLoadTask(url).execute();
            }
        }
    }

    private void loadMedia(String mediaUrl) {
        // A url task that ends after the viewer was closed starts no player.
        if (isDestroyed())
            return;
        // Recording the address here is what makes downloadMedia save the video rather than an
        // image.
        this.mediaUrl = mediaUrl;
        playVideo(mediaUrl);
    }

    /**
     * Shows the more button wired to the video menu and builds a new player. The player streams
     * the address over HTTP with the app's user agent and loops it. The player view becomes
     * visible only when playback is ready.
     */
    private void playVideo(String videoUrl) {

        findViewById(R.id.button_more_image_container).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.button_more_image)).setOnClickListener(videoMenuListener);

        player = new ExoPlayer.Builder(this).build();

        playerView = findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        Uri uri = Uri.parse(videoUrl);
        // Every request for the video carries the user agent from AppInfo.
        DefaultHttpDataSource.Factory dataSourceFactory =
                new DefaultHttpDataSource.Factory().setUserAgent(AppInfo.getUserAgent());
        MediaItem mediaItem = MediaItem.fromUri(uri);
        ProgressiveMediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
        // REPEAT_MODE_ALL replays the single item without end, which makes clips behave like GIFs.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.prepare();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // State 3 is Player.STATE_READY. Buffering and end states leave the spinner in
                // place.
                if (playbackState == 3) {
                    playerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // On a playback error the view is hidden, the player is stopped and released, and
                // the same failure message as for images is shown.
                playerView.setVisibility(View.GONE);
                player.stop();
                player.release();
                findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
        // Volume is applied from the flag before playback starts, so a muted clip makes no sound
        // on its first frames.
        if(muted)
            player.setVolume(0);
        else
            player.setVolume(1);
        // Touches are claimed only when tap-to-close is on, and lifting a finger then closes the
        // activity; otherwise the player view gets them and shows its controller.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == (MotionEvent.ACTION_UP)) {
                    if(tapToClose)
                        finish();
                }
                // Returning tapToClose consumes the touch only when tap-to-close is on. Otherwise
                // the player view handles it and shows its controller.
                return tapToClose;
            }
        });
        // Set last, after the listener and volume, so playback starts only once the player is
        // fully configured.
        player.setPlayWhenReady(true);
    }

    /**
     * Draws a GIF in a WebView, because the zoom view shows only a still bitmap. The view is sized
     * to the screen width and to the aspect ratio read by the header-only decode.
     */
    private void showGif(String gifUrl, BitmapFactory.Options opts) {
        findViewById(R.id.button_more_image_container).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.button_more_image)).setOnClickListener(imageMenuListener);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int rtWidth = metrics.widthPixels;
        // For example, a 1080-pixel-wide screen and a 400x300 GIF give 300 * 1080 / 400 = 810.
        // Multiplying before dividing keeps integer precision.
        int rtHeight = (opts.outHeight) * rtWidth / opts.outWidth;

        if (rtWidth != 0) {
            WebView gifWebView = findViewById(R.id.gif_webview);

            // Since rtWidth is widthPixels, the height works out to rtHeight: with the numbers
            // above, 810 * 1080 / 1080 = 810.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels, rtHeight * metrics.widthPixels / rtWidth);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            gifWebView.setLayoutParams(params);
            gifWebView.setBackgroundColor(Color.rgb(0, 0, 0));

            // htmlEncode escapes quotes and angle brackets, so the link stays inside the src
            // attribute. The img fills the sized WebView.
            String html = "<html><head></head><body style=\"margin:0;padding:0;background-color:#000000\"><img src=\"" + TextUtils.htmlEncode(gifUrl) + "\" width=\"100%\" height=\"100%\" /></body></html>";

            gifWebView.getSettings().setJavaScriptEnabled(false);
            // The page is built from a string with no base URL, so the image loads from its
            // absolute link. JavaScript is disabled just before this.
            gifWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            gifWebView.setVerticalScrollBarEnabled(false);
            gifWebView.setHorizontalScrollBarEnabled(false);
            if(tapToClose) {
                gifWebView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            // Consumes every touch, so the WebView never scrolls or zooms the page. On finger-up
            // it calls performClick, which reaches the tap-to-close listener if one was set.
            gifWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if(e.getAction() == (MotionEvent.ACTION_UP)) {
                        v.performClick();
                    }
                    return true;
                }
            });

            findViewById(R.id.gif_webview).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        } else {
            findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses the video when the activity leaves the foreground. Any exception from the player is
     * swallowed so that the lifecycle call completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Resumes playback when the activity returns. Before a video exists the player is null and
     * nothing happens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stops and releases the player and cancels the pending Picasso load for the same target, so
     * no callback touches views after destruction. All of this runs before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        try {
            if(player != null) {
                player.stop();
                player.release();
            }
            Picasso.with(this).cancelRequest(imageLoadCallback);
        }
        catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Request code 1 comes from downloadWithPermission and code 2 from shareWithPermission. An
     * empty grant array is treated as a denial, and a denial shows a snackbar instead of running
     * the action.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadMedia();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.download_permission_error), Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.share_permission_error), Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Reads only the image header in the background, to learn its type and size without decoding
     * pixels. On the UI thread it then sends GIFs to the WebView and everything else to Picasso.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, BitmapFactory.Options> {
        private String sourceUrl;

        public ImageLoadTask(String url) {
            sourceUrl = url;
        }

        @Override
        protected BitmapFactory.Options doInBackground(Void... arg0) {
            try {
                try
                {
                    // First just get the bitmap bounds so we can check the MIME type
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // With inJustDecodeBounds, decodeStream returns no bitmap but fills outWidth,
                    // outHeight and outMimeType.
                    opts.inJustDecodeBounds = true;

                    // The link goes through SettingsStore.applyServerOverride first, and the
                    // connection's content is cast to an InputStream. The stream is closed in the
                    // finally block even if decoding throws.
                    InputStream in = (InputStream) new URL(SettingsStore.applyServerOverride(sourceUrl)).getContent();
                    try {
                        BitmapFactory.decodeStream(in, null, opts);
                    } finally {
                        in.close();
                    }

                    // The options are returned even when the data was not recognised; outMimeType
                    // is then null, and the result goes to the Picasso branch.
                    return  opts;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any failure yields null. onPostExecute then still tries Picasso, whose Target either
            // shows the image or runs the https retry and failure handling.
            return null;
        }

        @Override
        protected void onPostExecute(BitmapFactory.Options opts) {
            // Only a reported type of exactly "image/gif", ignoring case, takes the WebView path.
            if (opts != null && opts.outMimeType != null && opts.outMimeType.equalsIgnoreCase("image/gif")) {
                findViewById(R.id.button_more_image_container).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.button_more_image)).setOnClickListener(imageMenuListener);

                isGif = true;
                showGif(sourceUrl, opts);
            } else {
                findViewById(R.id.button_more_image_container).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.button_more_image)).setOnClickListener(imageMenuListener);

                imageView.setVisibility(View.VISIBLE);

                // resize(1000, 0) with onlyScaleDown caps the width at 1000 and keeps the aspect
                // ratio, leaving smaller images alone. For example, 4000x3000 becomes 1000x750.
                // The image is neither read from nor stored in Picasso's memory cache.
                Picasso.with(ActivityViewImage.this)
                        .load(SettingsStore.applyServerOverride(sourceUrl))
                        .resize(1000, 0)
                        .onlyScaleDown()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(imageLoadCallback);
            }
        }
    }


    /**
     * From Android Q onward no permission is asked for. Below it, WRITE_EXTERNAL_STORAGE is
     * requested with code 1 unless already granted.
     */
    private void downloadWithPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        else
            downloadMedia();
    }

    /**
     * The same check as downloadWithPermission, under request code 2, leading to shareImage.
     */
    private void shareWithPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
        else
            shareImage();
    }

    /**
     * Each share saves a new JPEG under a random UUID name, because the image stream needs a
     * content Uri: the file provider's, readable by the app that receives it.
     */
    private void shareImage() {
        if (bitmap != null) {
            Uri bitmapUri = ImageUtils.saveImage(this, bitmap, UUID.randomUUID().toString());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content Uri returned by
            // ImageUtils.saveImage.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share_image)));
        } else {
            Toast.makeText(this, getString(R.string.share_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Year-month-day_hour-minute-second in the default locale and time zone. Two saves within the
     * same second get the same name.
     */
    private String timestampName() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }

    /**
     * Saves whatever is showing, checking in order: a video address, then a decoded bitmap, then a
     * GIF link, otherwise an error toast. Videos and GIFs go through DownloadManager into
     * Downloads/Reddit_Now under a timestamp name; bitmaps are saved by ImageUtils.
     */
    private void downloadMedia() {
        if (mediaUrl != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
            request.setDescription(getString(R.string.saving_video));
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            // The system notification stays visible while the download runs and after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String filename = File.separator + "Reddit_Now" + File.separator + timestampName() + ".mp4";
            // The leading separator puts the file in a Reddit_Now folder inside the public
            // Downloads directory, for example Reddit_Now/<timestamp>.mp4.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService can return null; the user is then told the download manager failed
            // instead of the app crashing.
            if (dm != null) {
                dm.enqueue(request);
                Snackbar.make(contentView, getString(R.string.video_downloading), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(contentView, getString(R.string.download_manager_failed), Snackbar.LENGTH_LONG).show();
            }
        } else if (bitmap != null) {
            final Uri savedUri = ImageUtils.saveImage(this, bitmap, timestampName());
            if (savedUri != null) {
                Log.i("VIEWIMAGEACTIVITY", "Uri: " + savedUri);
                Snackbar sn = Snackbar.make(contentView, getString(R.string.success_download_image), Snackbar.LENGTH_LONG);
                // The View action opens the saved file with a read grant, typed as image/jpeg.
                sn.setAction(getString(R.string.action_view), new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(savedUri, "image/jpeg");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, savedUri);
                        startActivity(intent);
                    }
                });
                sn.show();
            } else {
                Toast.makeText(this, getString(R.string.download_uri_null), Toast.LENGTH_LONG).show();
            }
        } else if (isGif) {
            // GIFs are downloaded from the current url field, which may already be the https form
            // set by the retry.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(getString(R.string.saving_gif));
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String filename = File.separator + "Reddit_Now" + File.separator + timestampName() + ".gif";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(request);
                Snackbar.make(contentView, getString(R.string.gif_downloading), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(contentView, getString(R.string.download_manager_failed), Snackbar.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.download_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a redgifs link to a video address in the background. It takes the last path
     * segment, keeps the part before the first '-', fetches the v2 gif JSON, and prefers urls.sd
     * over urls.hd. A null result shows the failure message with a browser fallback.
     */
    public class RedGifUrlTask extends AsyncTask<Void, Void, String> {
        private String sourceUrl;

        private String gifId;

        private boolean parsed = false;

        public RedGifUrlTask(String url) {
            sourceUrl = url;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            AbstractMap redGifsMap = null;
            String mediaUrl = null;
            try {

                if (!parsed) {
                    Pattern p = Pattern.compile(".*/(.*).*");
                    Matcher m = p.matcher(sourceUrl);
                    if (m.matches()) {
                        gifId = m.group(1);
                    }
                }

                if (gifId != null) {
                    // If we've got a gifId, that means we should probably load the redgifs JSON.
                    if (gifId.contains("-")) {
                        gifId = gifId.substring(0, gifId.indexOf("-"));
                    }
                    redGifsMap = RedGifsApi.fetchJson("https://api.redgifs.com/v2/gifs/" + gifId, 0);

                    if (redGifsMap != null) {
                        AbstractMap redGifs = redGifsMap;
                        // Wrong JSON shapes throw ClassCastException, which the catch below turns
                        // into a null result.
                        JSONObject media = (JSONObject) redGifs.get("gif");
                        if (media != null) {
                            JSONObject videoUrls = (JSONObject) media.get("urls");
                            if (videoUrls != null) {
                                mediaUrl = (String) videoUrls.get("sd");
                                if(mediaUrl == null)
                                    mediaUrl = (String) videoUrls.get("hd");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Uh oh. Something is not going well.
            }
            // Null means no id, no JSON, no usable urls or an exception. onPostExecute treats all
            // of these alike.
            return mediaUrl;
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (videoUrl != null) {
                loadMedia(videoUrl);
            } else {
                // Something went wrong. Show a snackbar.
                findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // An indefinite snackbar with empty text carries only the open-in-browser action.
                // That action opens the current url field, trimmed of any trailing '#'.
                Snackbar snackbar =  Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.action_open_in_browser, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (url != null) {
                            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                });
                snackbar.show();
            }

        }
    }

    /**
     * The gfycat counterpart of RedGifUrlTask. It takes the same last-segment id cut at the first
     * '-', and prefers gfyItem.mobileUrl over gfyItem.mp4Url.
     */
    public class GfycatUrlTask extends AsyncTask<Void, Void, String> {
        private String sourceUrl;

        private String gfyId;

        private boolean parsed = false;

        public GfycatUrlTask(String url) {
            sourceUrl = url;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            AbstractMap gfycatMap = null;
            String mediaUrl = null;
            try {

                if (!parsed) {
                    Pattern p = Pattern.compile(".*/(.*).*");
                    Matcher m = p.matcher(sourceUrl);
                    if (m.matches()) {
                        gfyId = m.group(1);
                    }
                }

                if (gfyId != null) {
                    // If we've got a gfyId, that means we should probably load the gfycat JSON.
                    if (gfyId.contains("-")) {
                        gfyId = gfyId.substring(0, gfyId.indexOf("-"));
                    }
                    gfycatMap = GfycatApi.fetchJson("https://api.gfycat.com/v1/gfycats/" + gfyId, 0);
                    if (gfycatMap != null) {
                        // A missing gfyItem throws NullPointerException here; the catch below
                        // turns that into a null result and the browser fallback.
                        mediaUrl = (String)((JSONObject)gfycatMap.get("gfyItem")).get("mobileUrl");
                        if (mediaUrl == null) {
                            mediaUrl = (String)((JSONObject)gfycatMap.get("gfyItem")).get("mp4Url");
                        }
                    }
                }
            } catch (Exception e) {
                // Uh oh. Something is not going well.
            }
            return mediaUrl;
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            if (videoUrl != null) {
                // A found address goes through loadMedia, which does nothing if the viewer was
                // already destroyed.
                loadMedia(videoUrl);
            } else {
                // Something went wrong. Show a snackbar.
                findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The same failure handling as the redgifs task: an indefinite snackbar whose
                // action opens the current url in a browser.
                Snackbar snackbar =  Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.action_open_in_browser, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (url != null) {
                            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                });
                snackbar.show();
            }

        }
    }

}
