/*
 * Plays a video URL passed in the intent extras as a looping HLS stream in an ExoPlayer view, with
 * a mute toggle whose state is saved through SettingsStore and a popup menu to share, open in a
 * browser, download or copy the URL. When only a "vreddit_url" extra is present, no player is
 * built; a background task resolves that URL's redirect, opens ActivityComments on the result and
 * finishes this activity. Downloads go through DownloadManager, after a storage permission request
 * on devices below Android Q, and that request's result comes back through
 * onRequestPermissionsResult with request code 1. The player created in onCreate is paused and
 * resumed with onPause and onResume and released in onDestroy or on a playback error.
 */
package com.elneren.apps.reddit_now.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;

import app.api.RedditApi;
import popup.VideoPopupMenu;
import app.resources.AppInfo;
import app.resources.SettingsStore;
import swipe.SwipeBackHelper;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityRedditVideo extends Activity {

    private ExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progressBar;

    private View rootView;
    /**
     * Starts as true but is overwritten from SettingsStore in onCreate before the player or volume
     * button use it.
     */
    private boolean muted = true;
    /**
     * The stream the player loads as HLS; it is also the text that is shared, copied and opened in
     * the browser.
     */
    private String videoUrl = null;
    /**
     * When set, downloads fetch this URL instead of videoUrl.
     */
    private String fallbackUrl = null;
    /**
     * Used only when no "url" extra is given, to resolve the post's comments page instead of
     * playing a video.
     */
    private String vRedditUrl = null;
    private SharedPreferences preferences;
    /**
     * Read from the "tap_to_close_images" preference, default false; decides whether taps on the
     * player close the activity.
     */
    private boolean tapToCloseImages;

    private void checkStoragePermissionThenDownload() {
        // From Android Q on, no permission is asked for, so the download starts at once; below Q
        // it starts at once only if the permission is already granted. Otherwise request code 1
        // must match the case handled in onRequestPermissionsResult, which calls startDownload on
        // a grant.
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * The resolved comments URL is passed as the intent's data URI, not as an extra.
     */
    private void openComments(URL url) {
        Intent intent = new Intent(this, ActivityComments.class);
        intent.setData(Uri.parse(url.toString()));
        startActivity(intent);
    }

    private String currentTimestamp() {
        // The pattern uses only digits, hyphens and an underscore, so the result can be used
        // directly as a file name; it has one-second resolution and uses the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date date = new Date();
        return formatter.format(date);
    }



    /**
     * Needs videoUrl to be non-null even when a fallback URL exists; with no videoUrl, only an
     * error toast is shown.
     */
    private void startDownload() {
        if (videoUrl != null) {
            Uri fallbackUri = Uri.parse(videoUrl);
            Uri downloadUri;
            // The fallback URL wins whenever it is present; videoUrl is downloaded only when no
            // fallback was passed in.
            if (fallbackUrl == null) {
                downloadUri = fallbackUri;
            } else {
                downloadUri = Uri.parse(fallbackUrl);
            }

            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setDescription(getString(R.string.saving_video));
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The file lands at Downloads/Reddit_Now/<timestamp>.mp4 on shared external storage.
            String subPath = File.separator + "Reddit_Now" + File.separator + currentTimestamp() + ".mp4";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath);

            // get download service and enqueue file
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // getSystemService can return null, in which case the request is dropped and a
            // snackbar reports the failure.
            if (manager != null) {
                manager.enqueue(request);
                // rootView is set in onCreate only on the playing path, and the download menu
                // exists only on that path, so it is non-null here.
                Snackbar.make(rootView, getString(R.string.video_downloading), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(rootView, getString(R.string.download_manager_failed), Snackbar.LENGTH_LONG).show();
            }
        } else {
           Toast.makeText(this, getString(R.string.download_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Hands an empty RESULT_OK intent back to the caller before closing.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reddit_video);

        // Keeps the display awake while the video is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The swipe-back gesture is on unless the user turned the preference off.
        if (preferences.getBoolean("swipe_to_go_back", true)) {
            // implements swipe back to close Activity support
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        Intent intent = getIntent();
        // finish() does not stop onCreate from running; with no extras both URLs stay null, so
        // execution falls through to the final else, which calls finish again.
        if (intent.getExtras() == null) {
            finish();
        } else {
            videoUrl = intent.getExtras().getString("url");

            fallbackUrl = intent.getExtras().getString("fallback_url");
            vRedditUrl = intent.getExtras().getString("vreddit_url");
        }

        // At least one of the two URLs must be present, or the activity closes without showing
        // anything.
        if (videoUrl != null || vRedditUrl != null) {

            // Resolve the v.redd.it URL
            if (videoUrl == null ) {
                // no direct video url, resolve the
                // v.redd.it url and open its comments
                ResolveUrlTask task = new ResolveUrlTask(vRedditUrl);
                // Runs off the main thread because resolveRedirect makes a network call.
                task.execute();
                // Skips all view and player setup, so player stays null and the lifecycle methods'
                // null checks skip it.
                return;
            }

            // the user can tap on the
            // video to close it if they have enabled
            // the setting
            tapToCloseImages = preferences.getBoolean("tap_to_close_images", false);

            // Anchor view for the download snackbars.
            rootView = findViewById(android.R.id.content);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            final ImageButton volumeButton = (ImageButton) findViewById(R.id.button_volume);
            // get item muted status from
            // the preferences
            muted = SettingsStore.getShouldMuteVideos(this);
            // Sets the button icon to match the saved mute state before any click.
            if (muted) {
                volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
            } else {
                volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
            }
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before the player exists do nothing, so the icon and the saved
                    // setting never drift from the actual volume.
                    if (player != null) {
                        muted = !muted;
                        if (muted) {
                            // Volume 0 mutes and 1 is full volume; the choice is saved so the next
                            // video starts in the same state.
                            player.setVolume(0);
                            volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
                            SettingsStore.setShouldMuteVideos(ActivityRedditVideo.this, true);
                        } else {
                            player.setVolume(1);
                            volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                            SettingsStore.setShouldMuteVideos(ActivityRedditVideo.this, false);
                        }

                    }
                }
            });

            ImageButton moreButton = (ImageButton) findViewById(R.id.button_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new VideoPopupMenu(ActivityRedditVideo.this, v);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_share: {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Reddit Video");
                                    // Shares the streaming URL, never the fallback URL used for
                                    // downloads.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
                                    shareIntent.setType("text/plain");

                                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.action_share)));
                                }
                                break;
                                case R.id.action_view_in_browser: {
                                    Intent openInBrowser = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(videoUrl));
                                    startActivity(openInBrowser);
                                }
                                break;
                                case R.id.action_download:
                                    // Goes through the permission check; the download may then
                                    // continue asynchronously in onRequestPermissionsResult.
                                    checkStoragePermissionThenDownload();
                                break;
                                case R.id.action_copy: {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Reddit Video URL", videoUrl);
                                    cm.setPrimaryClip(clip);
                                    Toast.makeText(ActivityRedditVideo.this, getString(R.string.copy_clipboard_success), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }

                            // Reports every item as handled, including ids not listed in the
                            // switch.
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            });


            player = new ExoPlayer.Builder(ActivityRedditVideo.this).build();
            playerView = (PlayerView) findViewById(R.id.player_view);
            playerView.setUseController(true);
            playerView.requestFocus();
            playerView.setPlayer(player);

            Uri hlsUri = Uri.parse(videoUrl);
            // Every HTTP request the player makes carries the app's user agent.
            DefaultHttpDataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, AppInfo.getUserAgent()));
            MediaItem mediaItem = MediaItem.fromUri(hlsUri);
            // The URL is always parsed as an HLS playlist, whatever its extension.
            HlsMediaSource videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);

            player.setMediaSource(videoSource);
            // repeat the video
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            // Starts loading media; playback begins only after setPlayWhenReady(true) below.
            player.prepare();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    // error loading the player
                    playerView.setVisibility(View.VISIBLE);
                    // After release the field still points to this instance; onPause, onResume and
                    // onDestroy keep calling it, inside try blocks that swallow exceptions.
                    player.stop();
                    player.release();

                    // The error message replaces the spinner, so the user sees the failure instead
                    // of an endless load.
                    findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    switch (state) {
                        // 3 is Player.STATE_READY, so the spinner is hidden once the first frames
                        // can play; other states leave the views unchanged.
                        case 3: {
                            // loaded and ready to play
                            playerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            });

            // Applies the saved mute state before playback starts, so there is no burst of sound.
            if (muted) {
                player.setVolume(0);
            }

            playerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only when the finger is lifted, so a drag does not close the activity.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // user tapped the screen, close activity
                        if (tapToCloseImages) {
                            finish();
                        }
                    }
                    // Touches are consumed only when tap-to-close is enabled; otherwise the
                    // player view gets them and shows its controller.
                    return tapToCloseImages;
                }
            });
            // Together with the prepare call above, this makes the video play on its own, looping
            // because of REPEAT_MODE_ALL.
            player.setPlayWhenReady(true);
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        try {
            // Null when onCreate took the resolve path or returned early.
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (player != null) {
                // Pauses without releasing, so onResume can continue from the same position.
                player.setPlayWhenReady(false);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in checkStoragePermissionThenDownload.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    startDownload();

                } else {

                    // permission denied, show an error
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.download_permission_error),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (player != null) {
                // Resumes playback on return; this also runs right after onCreate on first start.
                player.setPlayWhenReady(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves the given URL safely on background thread
     */
    private class ResolveUrlTask extends AsyncTask<Void, Void, URL> {

        /**
         * The v.redd.it URL whose redirect target is the post's comments page.
         */
        private String url;

        public ResolveUrlTask(String url) {
            this.url = url;
        }

        @Override
        protected URL doInBackground(Void... params) {
            try {
                // Any exception, such as a network failure, is printed and turned into a null
                // result.
                return RedditApi.resolveRedirect(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(URL parentCommentsUrl) {
            // Runs on the main thread, so it can start activities and finish this one.
            onUrlResolved(parentCommentsUrl);
        }

        /**
         * Called when the url has been resolved
         *
         *
         * @param url reddit comment URL
         */
        protected void onUrlResolved(URL url) {
            // With no resolved URL the activity just closes; otherwise it opens the comments
            // first, then finishes so that going back skips this empty screen.
            if (url == null) {
                finish();
            } else {
                openComments(url);
                finish();
            }
        }
    }

}
