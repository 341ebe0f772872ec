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

import api.RedditApi;

import c4.i0_2;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;

import app.resources.AppInfo;
import app.resources.SettingsStore;

import d3.g2_2;
import d3.h4_2;
import d3.o3_2;
import d3.q2_2;
import d3.r3_2;
import d3.r4_2;
import d3.s3_2;
import d3.u3_2;
import d3.w4_2;
import d3.y_2;

import gestures.SwipeBackHelper;

import j4.e_2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

import menus.MediaPopupMenu;

import models.VideoInfo;

import v4.w_2;

import w4.c1_2;

import x4.e0_2;

public class ActivityStreamable extends Activity {
    private h4_2 player;
    private PlayerView playerView;
    private View contentView;
    private String shortcode = null;
    private SharedPreferences preferences;
    private boolean tapToCloseImages;
    private ProgressBar progressBar;
    private boolean muted = false;
    private String videoUrl = null;

    private void ensureStoragePermission() {
        // From Android Q on, no runtime permission is asked before saving to the public Downloads
        // folder. Older versions ask, using request code 1, which onRequestPermissionsResult must
        // match.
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
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }

    private void startDownload() {
        // videoUrl is set only in showVideoInfo after a fetch that found a URL, so choosing
        // download before that shows the error toast.
        if (videoUrl != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
            request.setDescription(getString(R.string.saving_video));
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes under Downloads/Reddit_Now and is named with a date-time stamp
            // accurate to the second, plus ".mp4".
            String destinationFileName = File.separator + "Reddit_Now" + File.separator + currentTimestamp() + ".mp4";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFileName);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(request);
            } else {
                Snackbar.make(contentView, getString(R.string.download_manager_failed), 0).S();
            }
            Snackbar.make(contentView, getString(R.string.video_downloading), 0).S();
        } else {
            Toast.makeText(this, getString(R.string.download_error), Toast.LENGTH_LONG).show();
        }
    }

    private void startPlayback(final VideoInfo videoInfo) {
        Uri videoUri = Uri.parse(videoInfo.getUrl());
        w_2.b_2 dataSource = new w_2.b_2().c(c1_2.o0(this, AppInfo.getAppName()));

        g2_2 mediaItem = g2_2.c(videoUri);

        // This is the MediaSource representing the media to be played.
        i0_2 videoSource =
                new i0_2.b_2(dataSource).b(mediaItem);

        player.o0(videoSource);
        player.F(2);
        // Prepare the player with the source.
        player.b();

        // Every callback here except T and X only hands its arguments to the matching u3_2 static.
        // Only T and X change views.
        player.O(new s3_2.d_2() {
            @Override
            public void A(boolean playWhenReady, int playbackState) {
                u3_2.s(this, playWhenReady, playbackState);
            }

            @Override
            public void D(boolean isLoading) {
                u3_2.i(this, isLoading);
            }

            @Override
            public void E(y_2 error) {
                u3_2.d(this, error);
            }

            @Override
            public void F(int repeatMode) {
                u3_2.t(this, repeatMode);
            }

            @Override
            public void H(int shuffleModeEnabled) {
                u3_2.w(this, shuffleModeEnabled);
            }

            @Override
            public void J(s3_2 player, s3_2.c_2 events) {
                u3_2.f(this, player, events);
            }

            @Override
            public void K(boolean enabled) {
                u3_2.g(this, enabled);
            }

            @Override
            public void L() {
                u3_2.v(this);
            }

            @Override
            public void M(g2_2 item, int reason) {
                u3_2.j(this, item, reason);
            }

            @Override
            public void N(r4_2 timeline, int reason) {
                u3_2.A(this, timeline, reason);
            }

            @Override
            public void O(o3_2 error) {
                u3_2.r(this, error);
            }

            @Override
            public void S(float volume) {
                u3_2.D(this, volume);
            }

            @Override
            public void T(o3_2 error) {
                playerView.setVisibility(View.VISIBLE);
                player.q0();
                player.n0();
                findViewById(R.id.loading_failed_message).setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void X(int playbackState) {
                // Only state 3 shows the player view and hides the spinner. Any other state leaves
                // the spinner showing.
                if (playbackState == 3) {
                    playerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void Y(boolean playWhenReady, int reason) {
                u3_2.m(this, playWhenReady, reason);
            }

            @Override
            public void a0(s3_2.e_2 oldPosition, s3_2.e_2 newPosition, int reason) {
                u3_2.u(this, oldPosition, newPosition, reason);
            }

            @Override
            public void b(boolean shuffleModeEnabled) {
                u3_2.y(this, shuffleModeEnabled);
            }

            @Override
            public void c0(s3_2.b_2 deviceInfo) {
                u3_2.a(this, deviceInfo);
            }

            @Override
            public void d(r3_2 playbackParameters) {
                u3_2.n(this, playbackParameters);
            }

            @Override
            public void d0(q2_2 mediaMetadata) {
                u3_2.k(this, mediaMetadata);
            }

            @Override
            public void g0(boolean isPlaying) {
                u3_2.x(this, isPlaying);
            }

            @Override
            public void h0(int width, int height) {
                u3_2.z(this, width, height);
            }

            @Override
            public void j(List cues) {
                u3_2.c(this, cues);
            }

            @Override
            public void k(e_2 videoSize) {
                u3_2.b(this, videoSize);
            }

            @Override
            public void k0(w4_2 trackSelections) {
                u3_2.B(this, trackSelections);
            }

            @Override
            public void n0(int state, boolean playWhenReady) {
                u3_2.e(this, state, playWhenReady);
            }

            @Override
            public void o0(boolean loading) {
                u3_2.h(this, loading);
            }

            @Override
            public void p(e0_2 cueGroup) {
                u3_2.C(this, cueGroup);
            }

            @Override
            public void t(Metadata metadata) {
                u3_2.l(this, metadata);
            }

            @Override
            public void z(int repeatMode) {
                u3_2.p(this, repeatMode);
            }
        });
        player.i(true);
    }

    /**
     * An empty intent is returned with RESULT_OK, so the caller gets success with no extras.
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

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Swipe-to-go-back is on unless the preference was turned off.
        if (preferences.getBoolean("swipe_to_go_back", true)) {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipedBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        Intent intent = getIntent();

        // finish() does not end onCreate. The code below still runs, and the fetch task still
        // starts, even when shortcode is null.
        if (intent.getExtras() != null) {
            shortcode = intent.getExtras().getString("shortcode");
            if (shortcode == null) {
                finish();
            }
        } else {
            finish();
        }

        // Tap-to-close is off unless the preference was turned on.
        tapToCloseImages = preferences.getBoolean("tap_to_close_images", false);

        contentView = findViewById(android.R.id.content);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);


        final ImageButton volumeButton = (ImageButton) findViewById(R.id.button_volume);

        // The saved mute state is read before the player exists. The player itself gets it right
        // after it is built, further down.
        muted = SettingsStore.isMuted(this);

        if (muted) {
            volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        }

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks arriving while player is null change nothing: no icon, no saved state.
                if (player != null) {

                    muted = !muted;

                    if (muted) {
                        // Muted passes 0 and unmuted passes 1. The choice is saved through
                        // SettingsStore so the next video starts the same way.
                        player.p0(0);
                        volumeButton.setImageResource(R.drawable.ic_volume_mute_white_24dp);
                        SettingsStore.setMuted(ActivityStreamable.this, true);
                    } else {
                        player.p0(1);
                        volumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                        SettingsStore.setMuted(ActivityStreamable.this, false);
                    }
                }
            }
        });

        ImageButton moreButton = (ImageButton) findViewById(R.id.button_more);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new MediaPopupMenu(ActivityStreamable.this, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_view_in_browser: {
                                // The browser link, copied text and shared text are all built from
                                // the same shortcode.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://streamable.com/" + shortcode));
                                startActivity(browserIntent);
                                break;
                            }
                            case R.id.action_download: {
                                ensureStoragePermission();
                                break;
                            }
                            case R.id.action_copy: {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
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

                        return true;
                    }
                });
                popup.e();
            }
        });

        // The player must exist before setPlayer below and before the fetch task ends, since
        // startPlayback uses it.
        player = new h4_2.a_2(this).a();


        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        //disable audio
        if (muted) {
            player.p0(0);
        }

        // Returning true consumes every touch, so the view's own onTouchEvent never gets it.
        // Closing happens on finger-up only when tap_to_close_images is set.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (tapToCloseImages) {
                        finish();
                    }
                }

                return true;
            }
        });

        new StreamableFetchTask(shortcode).execute();
    }

    @Override
    protected void onDestroy() {
        // Any exception from these calls is discarded so that super.onDestroy always runs.
        try {
            if (player != null) {
                player.q0();
                player.n0();
            }
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (player != null) {
            // onPause passes false and onResume passes true, matching the i(true) at the end of
            // startPlayback.
            player.i(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // An empty grantResults array counts as denied, the same as an explicit refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.download_permission_error), 0).S();
                }

                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {
            player.i(true);
        }
    }

    /**
     * An AsyncTask runs doInBackground off the main thread and onPostExecute on it. As an inner
     * class, it keeps a reference to this activity until it finishes.
     */
    public class StreamableFetchTask extends AsyncTask<Void, Void, VideoInfo> {
        private String videoId;

        public StreamableFetchTask(String videoId) {
            this.videoId = videoId;
        }

        /**
         * Returns null when the JSON is null or when anything throws. Returns a VideoInfo without
         * a URL when "files" is missing. Both cases end in the failure message in showVideoInfo.
         */
        protected VideoInfo fetchVideoInfo(Void... params) {
            try {
                AbstractMap vidObject = RedditApi.getJson("https://api.streamable.com/videos/" + videoId, 0);

                if (vidObject != null) {
                    VideoInfo videoInfo = new VideoInfo();

                    // A title or thumbnail that is not a String throws ClassCastException. The
                    // catch below then turns the whole result into null.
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
                    AbstractMap videoFiles = (ad.c_2) vidObject.get("files");
                    if (videoFiles == null) {
                        return videoInfo;
                    }

                    // Array order sets priority: "mp4" is taken whenever present, and "mp4-mobile"
                    // is used only if it is absent.
                    String[] fileQualities = {"mp4", "mp4-mobile"};
                    AbstractMap vidFileInfo = null;
                    String finalQuality = null;

                    for (String quality : fileQualities) {
                        vidFileInfo = (ad.c_2) videoFiles.get(quality);
                        if (vidFileInfo != null) {
                            finalQuality = quality;
                            break;
                        }
                    }

                    // Throwing instead of returning sends this case through the catch, so the
                    // result is null rather than a partial VideoInfo.
                    if (vidFileInfo == null) {
                        throw new IOException("No suitable Streamable files found");
                    }

                    // finalQuality is non-null whenever vidFileInfo is. The part before the first
                    // hyphen becomes the subtype: "mp4-mobile" gives "video/mp4", and "mp4" also
                    // gives "video/mp4".
                    if (finalQuality != null) {
                        videoInfo.setMimeType("video/" + finalQuality.split("\\-")[0]);
                    }

                    // A missing "url" makes startsWith throw. That is caught below and yields
                    // null.
                    String videoLink = (String) vidFileInfo.get("url");
                    // A value starting with "//" has no scheme, so "https:" is put in front. Any
                    // other value is used unchanged.
                    if (videoLink.startsWith("//")) {
                        videoInfo.setUrl("https:" + videoLink);
                    } else {
                        videoInfo.setUrl(videoLink);
                    }
                    // Width and height must be Long in the parsed map. Any other number type
                    // throws and the result becomes null.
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
         * Runs on the main thread. Setting videoUrl here is what allows the download action to
         * work.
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

        @Override
        protected VideoInfo doInBackground(Void... arg0) {
            return fetchVideoInfo(arg0);
        }

        @Override
        protected void onPostExecute(VideoInfo info) {
            showVideoInfo(info);
        }
    }
}
