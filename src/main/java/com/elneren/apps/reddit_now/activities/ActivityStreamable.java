/*
 * Plays one Streamable video in full screen, picked by a "shortcode" intent extra, and offers
 * open-in-browser, download, copy-link and share actions from a popup menu. onCreate reads
 * preferences, wires the volume, menu and touch handlers, builds the ExoPlayer and starts a
 * StreamableFetchTask. The task asks the Streamable API for the video's files on a background
 * thread, then on the main thread either calls startPlayback or shows the failure message.
 * startPlayback also stores videoUrl, which startDownload needs, so downloading only works once a
 * fetch has succeeded. The activity's lifecycle methods pause, resume and finally release the one
 * shared player.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.RedditApi;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;

import app.resources.AppInfo;
import app.resources.SettingsStore;

import swipe.SwipeBackHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

import popup.VideoPopupMenu;

import models.VideoInfo;

public class ActivityStreamable extends Activity {
    /**
     * Built in onCreate before the fetch starts; its volume is set from the mute setting
     * immediately, while the media source is attached later in startPlayback.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private View contentView;
    /**
     * Streamable video id from the launching intent; it is used both for the API request and for
     * the public page link built by the menu actions.
     */
    private String shortcode = null;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate from the "tap_to_close_images" preference (default false); the player
     * view's touch listener reads it on every touch.
     */
    private boolean tapToCloseImages;
    private ProgressBar progressBar;
    /**
     * Starts from SettingsStore and is flipped by the volume button, which writes each new value
     * back so the next video opens with the same mute state.
     */
    private boolean muted = false;
    /**
     * Stays null until the fetch succeeds and showVideoInfo stores the resolved file URL;
     * startDownload shows an error toast while it is still null.
     */
    private String videoUrl = null;
    /**
     * Kept so onDestroy can cancel the request if the activity closes before the response arrives.
     */
    private StreamableFetchTask fetchTask;

    /**
     * Download entry point for the menu: on Android 10 (API 29) and up, or when write access is
     * already granted, it downloads straight away; otherwise it asks for the permission with
     * request code 1, and onRequestPermissionsResult picks up that same code.
     */
    private void ensureStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    private String currentTimestamp() {
        // Uses the device's default locale and time zone; the result, such as the pattern
        // yyyy-MM-dd_HH-mm-ss, becomes the file name, so two downloads started within the same
        // second get the same name.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }

    /**
     * Hands the fetched video URL to the system DownloadManager, which runs the transfer outside
     * this activity and posts a notification that stays after completion.
     */
    private void startDownload() {
        if (videoUrl != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
            request.setDescription(getString(R.string.saving_video));
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The leading separator makes the file land at Downloads/Reddit_Now/<timestamp>.mp4 in
            // public storage; the .mp4 extension is fixed whichever quality the fetch chose.
            String destinationFileName = File.separator + "Reddit_Now" + File.separator + currentTimestamp() + ".mp4";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFileName);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService can return null for the download service; a snackbar then reports
            // the failure instead of enqueuing.
            if (manager != null) {
                manager.enqueue(request);
                Snackbar.make(contentView, getString(R.string.video_downloading), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(contentView, getString(R.string.download_manager_failed), Snackbar.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.download_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches the resolved file to the existing player over HTTP with the app's user agent, loops
     * it forever, and installs the listener that swaps the spinner for the video or the error
     * message.
     */
    private void startPlayback(final VideoInfo videoInfo) {
        Uri videoUri = Uri.parse(videoInfo.getUrl());
        // The user agent combines the app name from AppInfo with the device details that
        // ExoPlayer's Util adds.
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, AppInfo.getAppName()));

        MediaItem mediaItem = MediaItem.fromUri(videoUri);

        // This is the MediaSource representing the media to be played.
        ProgressiveMediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSource).createMediaSource(mediaItem);

        player.setMediaSource(videoSource);
        // REPEAT_MODE_ALL with a single media item makes the clip restart from the beginning each
        // time it ends.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // Prepare the player with the source.
        player.prepare();

        // Every callback here except onPlayerError and onPlaybackStateChanged only hands its
        // arguments to the listener's default. Only those two change views.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Player.Listener.super.onIsLoadingChanged(isLoading);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
                Player.Listener.super.onDeviceInfoChanged(deviceInfo);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Player.Listener.super.onRepeatModeChanged(repeatMode);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Player.Listener.super.onPositionDiscontinuity(reason);
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                Player.Listener.super.onEvents(player, events);
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean enabled) {
                Player.Listener.super.onSkipSilenceEnabledChanged(enabled);
            }

            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                Player.Listener.super.onMediaItemTransition(item, reason);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Player.Listener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                Player.Listener.super.onPlayerErrorChanged(error);
            }

            @Override
            public void onVolumeChanged(float volume) {
                Player.Listener.super.onVolumeChanged(volume);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // After release the player cannot be used again; onDestroy still calls stop and
                // release, and its catch swallows any exception from that second call.
                playerView.setVisibility(View.VISIBLE);
                player.stop();
                player.release();
                findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The value 3 is ExoPlayer's STATE_READY; the spinner is hidden only once the
                // first data is ready to play, not while buffering.
                if (playbackState == 3) {
                    playerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
                Player.Listener.super.onAvailableCommandsChanged(availableCommands);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                Player.Listener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onCues(List cues) {
                Player.Listener.super.onCues(cues);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                Player.Listener.super.onTracksChanged(tracks);
            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {
                Player.Listener.super.onDeviceVolumeChanged(volume, muted);
            }

            @Override
            public void onLoadingChanged(boolean loading) {
                Player.Listener.super.onLoadingChanged(loading);
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                Player.Listener.super.onCues(cueGroup);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                Player.Listener.super.onMetadata(metadata);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int reason) {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(reason);
            }
        });
        // With the listener added first, a state change from prepare cannot be missed; onPause and
        // onResume toggle this same flag later.
        player.setPlayWhenReady(true);
    }

    /**
     * Always reports RESULT_OK with an empty intent, so the caller gets no data back, only the
     * fact that the viewer closed.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streamable);

        // Keeps the screen on while the video is shown; the window flag ends when the activity
        // goes away.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The swipe gesture is on by default; it finishes with a scale-and-slide animation instead
        // of the default transition.
        if (preferences.getBoolean("swipe_to_go_back", true)) {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        Intent intent = getIntent();

        // A missing extras bundle or a missing "shortcode" both call finish, but finish only
        // schedules closing, so the rest of onCreate still runs with shortcode possibly null.
        if (intent.getExtras() != null) {
            shortcode = intent.getExtras().getString("shortcode");
            if (shortcode == null) {
                finish();
            }
        } else {
            finish();
        }

        tapToCloseImages = preferences.getBoolean("tap_to_close_images", false);

        contentView = findViewById(android.R.id.content);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);


        final ImageButton volumeButton = (ImageButton) findViewById(R.id.button_volume);

        // The initial icon must match the stored mute state, because the click handler flips muted
        // before it picks the next icon.
        muted = SettingsStore.getShouldMuteVideos(this);

        if (muted) {
            volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        }

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until the player exists; the player is built later in this
                // method, so in practice every click after onCreate toggles the mute state.
                if (player != null) {

                    // Volume 0 and 1 are ExoPlayer's silent and full levels; the new state is
                    // saved so it carries over to other videos.
                    muted = !muted;

                    if (muted) {
                        player.setVolume(0);
                        volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
                        SettingsStore.setShouldMuteVideos(ActivityStreamable.this, true);
                    } else {
                        player.setVolume(1);
                        volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                        SettingsStore.setShouldMuteVideos(ActivityStreamable.this, false);
                    }
                }
            }
        });

        ImageButton moreButton = (ImageButton) findViewById(R.id.button_more);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new VideoPopupMenu(ActivityStreamable.this, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_view_in_browser: {
                                // The page link goes through SettingsStore.applyServerOverride
                                // before being opened, while copy and share below use the plain
                                // streamable.com link.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsStore.applyServerOverride("https://streamable.com/" + shortcode)));
                                startActivity(browserIntent);
                                break;
                            }
                            case R.id.action_download: {
                                ensureStoragePermission();
                                break;
                            }
                            case R.id.action_copy: {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // The label "Streamable URL" is only the clip description; the
                                // copied text is the public page link, not the direct file URL.
                                ClipData clip = ClipData.newPlainText("Streamable URL", "https://streamable.com/" + shortcode);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(ActivityStreamable.this, getString(R.string.copy_clipboard_success), Toast.LENGTH_LONG).show();
                                break;
                            }
                            case R.id.action_share: {
                                Intent sendIntent = new Intent();

                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Streamable");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://streamable.com/" + shortcode);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share)));
                                break;
                            }
                        }

                        // Returning true marks every click as handled, including item ids that
                        // match none of the cases.
                        return true;
                    }
                });
                popup.show();
            }
        });

        player = new ExoPlayer.Builder(this).build();


        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        //disable audio
        if (muted) {
            // Applied before any media is set, so a muted session never plays audible sound while
            // the video starts.
            player.setVolume(0);
        }

        // Touches are consumed only when tap_to_close_images is set; otherwise the view's own
        // onTouchEvent gets them and shows the controller.
        // Closing happens on finger-up only when tap_to_close_images is set.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (tapToCloseImages) {
                        finish();
                    }
                }

                return tapToCloseImages;
            }
        });

        // Runs once per activity instance; its result comes back on the main thread through
        // onPostExecute.
        fetchTask = new StreamableFetchTask(shortcode);
        fetchTask.execute();
    }

    /**
     * Cancels the fetch first so a late result cannot call startPlayback on a player that is about
     * to be released.
     */
    @Override
    protected void onDestroy() {
        if (fetchTask != null) {
            // With true, the background thread is interrupted, and AsyncTask then skips
            // onPostExecute, so showVideoInfo is not called.
            fetchTask.cancel(true);
        }
        try {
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

        if (player != null) {
            // onPause passes false and onResume passes true, matching the setPlayWhenReady(true) at the end of
            // startPlayback.
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Handles only request code 1 from ensureStoragePermission; other codes fall through the
     * switch and do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // An empty grantResults array means the request was interrupted, so it is treated
                // the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.download_permission_error), Snackbar.LENGTH_LONG).show();
                }

                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Inner class so its callbacks can reach the activity's views, player and videoUrl;
     * fetchVideoInfo runs off the main thread and showVideoInfo on it.
     */
    public class StreamableFetchTask extends AsyncTask<Void, Void, VideoInfo> {
        private String videoId;

        public StreamableFetchTask(String videoId) {
            this.videoId = videoId;
        }

        /**
         * Returns null on any exception, including a failed request, a missing "url" or wrong
         * value types; it returns a VideoInfo with no URL if the response has no "files" map;
         * otherwise it returns a fully filled VideoInfo.
         */
        protected VideoInfo fetchVideoInfo(Void... params) {
            try {
                // The response is treated as a JSON object keyed by field names such as "title",
                // "thumbnail_url" and "files".
                AbstractMap vidObject = RedditApi.getJson("https://api.streamable.com/videos/" + videoId, 0);

                if (vidObject != null) {
                    VideoInfo videoInfo = new VideoInfo();

                    String title = (String) vidObject.get("title");
                    if (title != null) {
                        videoInfo.setTitle(title);
                    }

                    String thumbnail = (String) vidObject.get("thumbnail_url");
                    if (thumbnail != null) {
                        videoInfo.setThumbnail(thumbnail);
                    }

                    // Try to find the best quality video. First Standard format
                    // and then Mobile if Standard is not available
                    AbstractMap videoFiles = (JSONObject) vidObject.get("files");
                    // Returning early here keeps title and thumbnail, but since the URL stays
                    // null, showVideoInfo treats it as a failed load.
                    if (videoFiles == null) {
                        return videoInfo;
                    }

                    // The array order sets the preference: "mp4" is taken when present, and
                    // "mp4-mobile" only when "mp4" is missing.
                    String[] fileQualities = {"mp4", "mp4-mobile"};
                    AbstractMap vidFileInfo = null;
                    String finalQuality = null;

                    for (String quality : fileQualities) {
                        vidFileInfo = (JSONObject) videoFiles.get(quality);
                        if (vidFileInfo != null) {
                            finalQuality = quality;
                            break;
                        }
                    }

                    // Neither quality key exists; the exception is caught below, so the caller
                    // receives null.
                    if (vidFileInfo == null) {
                        throw new IOException("No suitable Streamable files found");
                    }

                    // Splitting on the dash keeps the container name, so both "mp4" and
                    // "mp4-mobile" give "video/mp4".
                    if (finalQuality != null) {
                        videoInfo.setMimeType("video/" + finalQuality.split("\\-")[0]);
                    }

                    String videoLink = (String) vidFileInfo.get("url");
                    if (videoLink.startsWith("//")) {
                        videoInfo.setUrl("https:" + videoLink);
                    } else {
                        videoInfo.setUrl(videoLink);
                    }
                    // JSON numbers arrive as Long, so these casts hold for integers; any other
                    // type throws, and the catch turns that into a null result.
                    videoInfo.setWidth((Long) vidFileInfo.get("width"));
                    videoInfo.setHeight((Long) vidFileInfo.get("height"));

                    return videoInfo;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread; a result with a URL starts playback and enables downloads, and
         * null or a URL-less result shows the failure message and hides the spinner.
         */
        protected void showVideoInfo(VideoInfo videoInfo) {
            if (videoInfo != null && videoInfo.getUrl() != null) {
                videoUrl = videoInfo.getUrl();

                startPlayback(videoInfo);
            } else {
                findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Runs on AsyncTask's background thread, so the network request stays off the main thread.
         */
        @Override
        protected VideoInfo doInBackground(Void... arg0) {
            return fetchVideoInfo(arg0);
        }

        /**
         * Runs on the main thread only when the task was not cancelled, which makes it safe to
         * touch views from here.
         */
        @Override
        protected void onPostExecute(VideoInfo info) {
            showVideoInfo(info);
        }
    }
}
