package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elneren.apps.reddit_now.IntentDispatcher;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivityStreamable;
import com.elneren.apps.reddit_now.activities.ActivityViewImage;

/**
 * Opens any url the app shows. Media goes to the app's own viewers, everything else (reddit paths
 * and outside sites alike) to IntentDispatcher, which routes reddit links to the app's screens and
 * the rest to the chosen browser.
 */
public class IntentUtils {

    // The same extensions Link treats as images, plus direct videos ActivityViewImage plays.
    private static final String[] MEDIA_EXTENSIONS = new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp", ".mp4"};

    /**
     * Site-relative permalinks ("/r/...") get the reddit host in front.
     */
    private static String toAbsoluteUrl(String url) {
        if (url.startsWith("/")) {
            return "https://www.reddit.com" + url;
        }
        return url;
    }

    private static boolean isViewableMedia(String host, String lowercaseUrl) {
        if (host.endsWith("gfycat.com") || host.endsWith("redgifs.com")) {
            return true;
        }
        // Imgur albums are pages, not images.
        if (lowercaseUrl.contains("imgur.com/a/")) {
            return false;
        }
        for (String extension : MEDIA_EXTENSIONS) {
            if (lowercaseUrl.contains(extension)) {
                return true;
            }
        }
        return false;
    }

    private static void start(Context context, Intent intent) {
        // Started from a plain context (not an activity) the intent needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        url = toAbsoluteUrl(url);
        Uri uri = Uri.parse(url);
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        String lowercaseUrl = url.toLowerCase();
        Intent intent;
        if (host.endsWith("streamable.com") && uri.getLastPathSegment() != null) {
            intent = new Intent(context, ActivityStreamable.class);
            intent.putExtra("shortcode", uri.getLastPathSegment());
        } else if (host.equals("v.redd.it")) {
            intent = new Intent(context, ActivityRedditVideo.class);
            intent.putExtra("vreddit_url", url);
        } else if (isViewableMedia(host, lowercaseUrl)) {
            intent = new Intent(context, ActivityViewImage.class);
            intent.putExtra("url", url);
        } else {
            intent = new Intent(context, IntentDispatcher.class);
            intent.setData(uri);
        }
        start(context, intent);
    }

    /**
     * Opens the comments page of a post, given its permalink (e.g. the url returned by a submit).
     */
    public static void openPost(Context context, String url) {
        Intent intent = new Intent(context, ActivityComments.class);
        intent.setData(Uri.parse(toAbsoluteUrl(url)));
        start(context, intent);
    }
}
