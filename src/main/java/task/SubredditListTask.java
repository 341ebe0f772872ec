/*
 * Builds the list of subscription names on a background thread, paging through the subscriber
 * listing and then appending multireddits. Any failure returns null rather than a partial list.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.api.RedditApi;
import app.api.errors.RedditException;

/**
 * Loads the names of the subreddits the account subscribes to, lowercased, followed by its
 * multireddits as "m/name". The result is that List&lt;String&gt;, or null when it can't be had.
 */
public class SubredditListTask extends AsyncTask<Void, Void, Object> {

    protected final Context context;

    public SubredditListTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Void... params) {
        List<String> names = new ArrayList<>();
        try {
            String after = null;
            // Pages of up to 100 are fetched, each passing the previous page's after cursor, until
            // the listing returns no cursor.
            do {
                JSONObject listing = (JSONObject) RedditApi.apiGet("/subreddits/mine/subscriber?limit=100"
                        + (after != null ? "&after=" + after : ""));
                JSONObject data = (JSONObject) listing.get("data");
                for (Object child : (JSONArray) data.get("children")) {
                    JSONObject subreddit = (JSONObject) ((JSONObject) child).get("data");
                    names.add(((String) subreddit.get("display_name")).toLowerCase());
                }
                after = (String) data.get("after");
            } while (after != null);

            Object multis = RedditApi.apiGet("/api/multi/mine");
            // A multireddit answer that is not an array is skipped, and the subreddits alone are
            // returned.
            if (multis instanceof JSONArray) {
                for (Object multi : (JSONArray) multis) {
                    JSONObject data = (JSONObject) ((JSONObject) multi).get("data");
                    String name = "m/" + data.get("name");
                    // The check keeps a multireddit name that appears twice from being added
                    // twice.
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
            return names;
        } catch (RedditException | RuntimeException e) {
            Log.w("SubredditListTask", "loading subscriptions failed: " + e.getMessage());
            return null;
        }
    }
}
