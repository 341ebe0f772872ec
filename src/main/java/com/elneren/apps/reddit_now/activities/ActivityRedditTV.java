/*
 * Shows a list of subreddit channels and plays the YouTube videos of a chosen channel's posts in
 * an embedded player that sits inside a DraggableView, which can be maximized, minimized or swiped
 * away. Picking a channel arrives through onSubredditSelected, which installs a ChannelFragment;
 * picking a post arrives through onLinkSelected, which fills the title and age labels and hands
 * the video id to the nested VideoFragment. When a video ends or fails, the player's state
 * listener calls playNextVideo on the channel fragment, so playback keeps moving through the list.
 * The static fields fullscreen, channelFragment and actionBar are shared with the static nested
 * fragment and its listeners. Sort choices from the options menu are saved in SettingsStore before
 * the posts reload, and onPrepareOptionsMenu reads them back to check the matching items.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggableView;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.apis.reddit.things.interfaces.Reloadable;
import com.elneren.apps.reddit_now.fragments.ChannelFragment;
import com.elneren.apps.reddit_now.fragments.FragmentRedditTVChannels;

import app.reddit.TimeFormatter;
import app.resources.SettingsStore;

/**
 * VideoFragment casts getActivity() to this class to register it as the fullscreen listener, so
 * that fragment must be hosted by this activity.
 */
public final class ActivityRedditTV extends AppCompatActivity implements ChannelFragment.OnLinkSelectedListener, FragmentRedditTVChannels.OnChannelSelectedListener, YouTubePlayer.OnFullscreenListener {

    /**
     * Static so the static VideoFragment's listeners can see it; it is set by onFullscreen and
     * cleared in the DraggableListener callbacks onClosedToLeft and onClosedToRight, and one
     * value is shared by every instance of this activity.
     */
    private static boolean fullscreen;
    /**
     * The "r/"-prefixed name used as the action-bar title while the player is maximized; onCreate
     * sets it to "r/videos" until a channel is picked.
     */
    private String subreddit;
    private VideoFragment videoFragment;
    private DraggableView draggableView;
    private TextView playingTitle;
    private TextView playingDetails;
    /**
     * Static so the nested static VideoFragment's listeners can call playNextVideo; it is replaced
     * on each channel pick, found again by its "fragment_channel" tag in onCreate, and cleared in
     * onDestroy.
     */
    private static ChannelFragment channelFragment;
    /**
     * Static so PlaybackListener can hide and show the bar as playback starts and stops.
     */
    private static ActionBar actionBar;
    /**
     * Mirrors the draggable view's minimized state for onPrepareOptionsMenu, which hides the post
     * actions while it is true.
     */
    private boolean minimized = false;

    /**
     * Goes through the Reloadable interface to refetch posts with the sort now in SettingsStore,
     * then invalidates the menu so the checked sort items are redrawn. It does nothing until a
     * channel has been picked.
     */
    private void reloadPosts() {
        if (channelFragment != null) {
            Reloadable channelFrag = channelFragment;
            if (channelFrag != null) {
                channelFrag.reload();
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onLinkSelected(Link link) {
        // A null link is ignored. A link with no media or no video id is skipped: the channel
        // fragment is told to move on and a toast explains the skip.
        if (link != null) {
            if (link.getMedia() == null || link.getMedia().getVideoId() == null) {
                channelFragment.playNextVideo();
                Toast.makeText(this, R.string.cannot_play_video, Toast.LENGTH_LONG).show();
            } else {
                playingTitle.setText(link.getTitle());
                String timeAgo[] = TimeFormatter.formatAge(link.getCreatedUtc(), false);
                // The first two elements of formatAge's result are joined by spaces, so elements
                // "5" and "hours" would read "Submitted 5 hours ago ".
                playingDetails.setText("Submitted " + timeAgo[0] + " " + timeAgo[1] + " ago ");
                videoFragment.loadVideo(link.getMedia().getVideoId());
            }
        }
    }

    @Override
    public void onSubredditSelected(String subreddit) {
        // The draggable view has been GONE since onCreate; it becomes visible the first time a
        // channel is picked.
        draggableView.setVisibility(View.VISIBLE);
        this.subreddit = "r/" + subreddit;
        // The fragment gets the bare name, while the field above keeps the prefixed form for the
        // title.
        channelFragment = ChannelFragment.newInstance(subreddit);
        // The "fragment_channel" tag is the one onCreate and onDestroy use to find this fragment
        // again.
        getSupportFragmentManager().beginTransaction().replace(R.id.reddit_tv_channel_container,
                channelFragment, "fragment_channel").commit();
        draggableView.maximize();
    }

    /**
     * Called by the player, because VideoFragment registers this activity as its
     * OnFullscreenListener; onBackPressed reads the stored flag.
     */
    @Override
    public void onFullscreen(boolean fullscreen) {
        ActivityRedditTV.fullscreen = fullscreen;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one initYouTubePlayer passes to the player error dialog, so after
        // that dialog returns, the activity is rebuilt and the service check and player setup run
        // again. The result code is not examined.
        if (requestCode == 1) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves fullscreen, and only while a player exists; the press
        // is consumed.
        if (fullscreen && videoFragment.player != null) {
            videoFragment.player.setFullscreen(false);
            return;
        }
        // Second stage of back: when the draggable view is showing and maximized, it is minimized
        // and the press is consumed; only otherwise does the activity close.
        if (draggableView.getVisibility() == View.VISIBLE &&
                draggableView.isMaximized()) {
            draggableView.minimize();
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle paramBundle) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated layout and the action bar.
        setTheme(R.style.Theme_RedditTV);
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_reddit_tv);
        actionBar = getSupportActionBar();
        // After a recreation, this picks up the fragment the manager restored, so the static field
        // points at it again; on a first launch it is null.
        channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentByTag("fragment_channel");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.activity_reddit_tv_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_gradient));

        subreddit = "r/videos";
        playingTitle = (TextView) findViewById(R.id.playing_title);
        playingDetails = (TextView) findViewById(R.id.playing_details);
        // VideoFragment extends the platform YouTubePlayerFragment, so it is looked up through
        // getFragmentManager rather than the support manager.
        videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment);
        draggableView = (DraggableView) findViewById(R.id.draggable_view);

        draggableView.setClickToMaximizeEnabled(true);
        draggableView.maximize();
        // These callbacks keep the title, the playback and the minimized flag in step with the
        // view: maximizing shows the subreddit and resumes play, and minimizing shows the app
        // title and pauses.
        draggableView.setDraggableListener(new DraggableListener() {

            @Override
            public void onMaximized() {
                actionBar.setTitle(subreddit);
                if (videoFragment.player != null)
                    videoFragment.player.play();

                minimized = false;
                invalidateOptionsMenu();
            }

            @Override
            public void onMinimized() {
                actionBar.setTitle(R.string.activity_reddit_tv_title);
                actionBar.show();
                if (videoFragment.player != null)
                    videoFragment.player.pause();

                // The menu is invalidated so that onPrepareOptionsMenu hides refresh, sort and
                // autoplay while minimized.
                minimized = true;
                invalidateOptionsMenu();

            }

            @Override
            public void onClosedToLeft() {
                // Closing to either side restores the title, shows the bar, pauses and clears
                // fullscreen, but it leaves minimized unchanged and does not refresh the menu.
                actionBar.setTitle(R.string.activity_reddit_tv_title);
                actionBar.show();
                if (videoFragment.player != null)
                    videoFragment.player.pause();
                fullscreen = false;
            }

            @Override
            public void onClosedToRight() {
                actionBar.setTitle(R.string.activity_reddit_tv_title);
                actionBar.show();
                if (videoFragment.player != null)
                    videoFragment.player.pause();
                fullscreen = false;
            }
        });

        // Hidden only after the listener is attached and maximize() has been called.
        draggableView.setVisibility(View.GONE);
        initYouTubePlayer();
    }

    /**
     * Only inflates the menu; which items are visible and checked is decided in
     * onPrepareOptionsMenu each time the menu is invalidated.
     */
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.activity_reddit_tv_menu, paramMenu);
        return true;
    }

    public void onDestroy() {
        // The static references are cleared only while they still belong to this instance's
        // fragment manager and action bar, so a value set by another instance of the activity is
        // left in place.
        if (channelFragment != null && channelFragment == getSupportFragmentManager().findFragmentByTag("fragment_channel"))
            channelFragment = null;
        if (actionBar == getSupportActionBar())
            actionBar = null;
        super.onDestroy();
    }

    /**
     * The home button behaves as back. Each sort item stores "SORT_POSTS" and, for top and
     * controversial, also "SORT_POSTS_TIMESPAN", then reloads. Hot, new and rising leave the
     * stored timespan as it was.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_new_posts:
                SettingsStore.setSortOption(this, "SORT_POSTS", "new");
                reloadPosts();
                return true;
            case R.id.action_rising_posts:
                SettingsStore.setSortOption(this, "SORT_POSTS", "rising");
                reloadPosts();
                return true;
            case R.id.action_hot_posts:
                SettingsStore.setSortOption(this, "SORT_POSTS", "hot");
                reloadPosts();
                return true;
            case R.id.action_top_timespan_hour:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "hour");
                reloadPosts();
                return true;
            case R.id.action_top_timespan_day:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "day");
                reloadPosts();
                return true;
            case R.id.action_top_timespan_week:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "week");
                reloadPosts();
                return true;
            case R.id.action_top_timespan_month:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "month");
                reloadPosts();
                return true;
            case R.id.action_top_timespan_year:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "year");
                reloadPosts();
                return true;
            case R.id.action_top_timespan_all:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "all");
                reloadPosts();
                return true;
            case R.id.action_controversial_timespan_hour:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "hour");
                reloadPosts();
                return true;
            case R.id.action_controversial_timespan_day:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "day");
                reloadPosts();
                return true;
            case R.id.action_controversial_timespan_week:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "week");
                reloadPosts();
                return true;
            case R.id.action_controversial_timespan_month:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "month");
                reloadPosts();
                return true;
            case R.id.action_controversial_timespan_year:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "year");
                reloadPosts();
                return true;
            case R.id.action_controversial_timespan_all:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "all");
                reloadPosts();
                return true;
            case R.id.action_refresh:
                reloadPosts();
                return true;
            case R.id.action_autoplay:
                // Toggles the check mark and saves the new value; VideoFragment.loadVideo reads it
                // the next time a different video is requested.
                if (item.isChecked()) {
                    item.setChecked(false);
                    SettingsStore.setAutoplay(this, false);
                } else {
                    item.setChecked(true);
                    SettingsStore.setAutoplay(this, true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onPostCreate(Bundle paramBundle) {
        super.onPostCreate(paramBundle);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        // Post actions show only while the player view is visible and not minimized. A stored
        // timespan checks both the controversial and the top item for that span; for example,
        // "top" with "week" checks action_top_posts, action_top_timespan_week and
        // action_controversial_timespan_week.
        if (draggableView.getVisibility() != View.GONE && !minimized) {

            String sort = SettingsStore.getSortOption(this, "SORT_POSTS");
            String time = SettingsStore.getSortOption(this, "SORT_POSTS_TIMESPAN");

            if (sort.equals("hot")) {
                menu.findItem(R.id.action_hot_posts).setChecked(true);
            }
            if (sort.equals("new")) {
                menu.findItem(R.id.action_new_posts).setChecked(true);
            }
            if (sort.equals("rising")) {
                menu.findItem(R.id.action_rising_posts).setChecked(true);
            }
            if (sort.equals("controversial")) {
                menu.findItem(R.id.action_controversial_posts).setChecked(true);
            }
            if (time.equals("hour")) {
                menu.findItem(R.id.action_controversial_timespan_hour).setChecked(true);
            }
            if (time.equals("day")) {
                menu.findItem(R.id.action_controversial_timespan_day).setChecked(true);
            }
            if (time.equals("week")) {
                menu.findItem(R.id.action_controversial_timespan_week).setChecked(true);
            }
            if (time.equals("month")) {
                menu.findItem(R.id.action_controversial_timespan_month).setChecked(true);
            }
            if (time.equals("year")) {
                menu.findItem(R.id.action_controversial_timespan_year).setChecked(true);
            }
            if (time.equals("all")) {
                menu.findItem(R.id.action_controversial_timespan_all).setChecked(true);
            }
            if (sort.equals("top")) {
                menu.findItem(R.id.action_top_posts).setChecked(true);
            }
            if (time.equals("hour")) {
                menu.findItem(R.id.action_top_timespan_hour).setChecked(true);
            }
            if (time.equals("day")) {
                menu.findItem(R.id.action_top_timespan_day).setChecked(true);
            }
            if (time.equals("week")) {
                menu.findItem(R.id.action_top_timespan_week).setChecked(true);
            }
            if (time.equals("month")) {
                menu.findItem(R.id.action_top_timespan_month).setChecked(true);
            }
            if (time.equals("year")) {
                menu.findItem(R.id.action_top_timespan_year).setChecked(true);
            }
            if (time.equals("all")) {
                menu.findItem(R.id.action_top_timespan_all).setChecked(true);
            }
        } else {
            // When there is no visible, maximized player, refresh, sort and autoplay are hidden
            // instead of checked.
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_sort).setVisible(false);
            menu.findItem(R.id.action_autoplay).setVisible(false);
        }

        // The autoplay check mark is synced from storage in both branches, even when the item is
        // hidden.
        if (SettingsStore.isAutoplay(this))
            menu.findItem(R.id.action_autoplay).setChecked(true);
        else
            menu.findItem(R.id.action_autoplay).setChecked(false);

        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Only checks that the YouTube service is available; the player itself is initialized in
     * VideoFragment.onCreate. A recoverable error shows the service's dialog with request code 1,
     * which leads back to onActivityResult. Any other non-success result shows a toast with the
     * result's name, and SUCCESS does nothing.
     */
    private void initYouTubePlayer() {
        YouTubeInitializationResult playerResult = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
        if (playerResult.isUserRecoverableError()) {
            playerResult.getErrorDialog(this, 1).show();
        } else if (playerResult != YouTubeInitializationResult.SUCCESS) {
            String errorMessage = String.format(getString(R.string.error_player), playerResult.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Being static, it reaches activity state only through the static fields and getActivity(). It
     * keeps the player once initialization succeeds and remembers the last requested video id.
     */
    public static final class VideoFragment extends
            YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {

        private YouTubePlayer player;
        private PlaylistListener playlistListener;
        private PlayerStateListener playerStateListener;
        private PlaybackListener playbackListener;

        /**
         * The last id passed to loadVideo. It suppresses repeat loads of the same video and holds
         * a request made before the player was ready.
         */
        private String videoId = null;

        public void onInitializationFailure(YouTubePlayer.Provider provider,
                                            YouTubeInitializationResult errorReason) {
            // Dropping the player makes the null checks in the activity and in loadVideo skip all
            // player calls.
            player = null;
        }

        public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                            YouTubePlayer player, boolean wasRestored) {
            this.player = player;

            // The listener objects created in onCreate are attached here, once a player exists.
            player.setPlaylistEventListener(playlistListener);
            player.setPlayerStateChangeListener(playerStateListener);
            player.setPlaybackEventListener(playbackListener);

            player.setFullscreenControlFlags(1);

            // The activity tracks fullscreen changes
            player.setOnFullscreenListener((ActivityRedditTV) getActivity());

            // A video requested before initialization finished is cued now. A restored player
            // keeps its own state, so nothing is cued.
            if (!wasRestored && videoId != null) {
                player.cueVideo(videoId);
            }
        }

        /**
         * A null id is ignored, and an id equal to the current one is a no-op, so picking the same
         * post again does not restart it. With autoplay on, the video starts at once; otherwise it
         * is only cued. Without a player, the id is just remembered for onInitializationSuccess.
         */
        public void loadVideo(String videoId) {

            if (videoId == null) return;

            if (!videoId.equals(this.videoId)) {
                this.videoId = videoId;

                if (player != null) {

                    if (SettingsStore.isAutoplay(getActivity()))
                        player.loadVideo(videoId);
                    else
                        player.cueVideo(videoId);
                }
            }
        }

        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Starts asynchronous player setup; the outcome arrives through
            // onInitializationSuccess or onInitializationFailure.
            initialize("YOUR_YOUTUBE_API_KEY",
                    this);

            playlistListener = new PlaylistListener();
            playerStateListener = new PlayerStateListener();
            playbackListener = new PlaybackListener();
        }

        @Override
        public void onDestroy() {
            // Releases the player, if one was obtained, before the fragment is destroyed.
            if (player != null) {
                player.release();
            }
            super.onDestroy();
        }

        // Status messages are currently ignored
        private void updateStatus(String s) {
        }

        /**
         * Every callback only forwards a label to updateStatus, which ignores it.
         */
        private final class PlaylistListener implements YouTubePlayer.PlaylistEventListener {

            @Override
            public void onPrevious() {
                updateStatus("PREVIOUS VIDEO");
            }

            @Override
            public void onNext() {
                updateStatus("NEXT VIDEO");
            }

            @Override
            public void onPlaylistEnded() {
                updateStatus("PLAYLIST ENDED");
            }

        }

        /**
         * Tracks the last load state as text. A finished or failed video moves playback on through
         * the static channelFragment, which links the player back to the post list.
         */
        private final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

            String loadState = "UNINITIALIZED";

            @Override
            public void onLoading() {
                loadState = "LOADING";
                updateStatus(loadState);
            }

            @Override
            public void onVideoStarted() {
                loadState = "VIDEO_STARTED";
                updateStatus(loadState);
            }

            @Override
            public void onVideoEnded() {
                loadState = "VIDEO_ENDED";
                updateStatus(loadState);
                // Advancing on end gives continuous playback through the channel's posts.
                channelFragment.playNextVideo();
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason error) {
                try {
                    loadState = "ERROR (" + error + ")";
                    // After the service disconnects, the player is discarded so that later calls
                    // skip it.
                    if (error == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
                        player = null;
                    }
                    updateStatus(loadState);
                    // Any exception raised while handling the error, including from playNextVideo,
                    // is caught and ignored.
                    channelFragment.playNextVideo();
                } catch (Exception e) {
                }
            }

            @Override
            public void onLoaded(String videoId) {
                loadState = String.format("LOADED %s", videoId);
                updateStatus(loadState);
            }

            @Override
            public void onAdStarted() {
                loadState = "AD_STARTED";
                updateStatus(loadState);
            }

        }

        /**
         * Ties action-bar visibility to playback: the bar hides while a video plays and shows
         * again when it pauses or stops.
         */
        private final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

            String playbackState = "NOT_PLAYING";
            String bufferingState = "";

            @Override
            public void onPlaying() {
                playbackState = "PLAYING";
                updateStatus("PLAYING ");
                // onPlaying hides the action bar, while onPaused and onStopped show it again.
                actionBar.hide();
            }

            @Override
            public void onPaused() {
                playbackState = "PAUSED";
                updateStatus("PAUSED");
                actionBar.show();
            }

            @Override
            public void onStopped() {
                playbackState = "STOPPED";
                updateStatus("STOPPED");
                actionBar.show();
            }

            @Override
            public void onBuffering(boolean isBuffering) {
                // Only the buffering flag's text is kept; the status call that follows has no
                // visible effect.
                bufferingState = isBuffering ? "(BUFFERING)" : "";
                updateStatus(isBuffering ? "BUFFERING " : "NOT BUFFERING ");
            }

            @Override
            public void onSeekTo(int endPositionMillis) {
                updateStatus(String.format("SEEKTO"));
            }
        }
    }
}
