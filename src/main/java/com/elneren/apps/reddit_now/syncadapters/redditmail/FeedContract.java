package com.elneren.apps.reddit_now.syncadapters.redditmail;

import android.net.Uri;

public class FeedContract {

    public final static String CONTENT_AUTHORITY = "com.elneren.apps.reddit_now";

    /**
     * The URI scheme: scheme://host/path
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Empty constructor to prevent someone from accidentally instantiating the contract class
    private FeedContract() {
    }
}
