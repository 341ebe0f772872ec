// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, discontinued, not on
// Maven): the player interface and its listeners, with the members the app calls. No player is
// ever created here, so nothing plays.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setPlaylistEventListener(PlaylistEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setFullscreenControlFlags(int flags);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void release();

    void setFullscreen(boolean fullscreen);

    void play();

    void pause();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlaylistEventListener {
        void onPrevious();

        void onNext();

        void onPlaylistEnded();
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int endPositionMillis);
    }

    /**
     * This stub declares only one reason, while the YouTube player API's ErrorReason lists many
     * others, such as NETWORK_ERROR and NOT_PLAYABLE.
     */
    enum ErrorReason {
        UNEXPECTED_SERVICE_DISCONNECTION
    }
}
