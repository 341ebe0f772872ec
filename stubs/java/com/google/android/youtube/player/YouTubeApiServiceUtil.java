// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, discontinued, not on
// Maven): the service check. No player service exists here.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
