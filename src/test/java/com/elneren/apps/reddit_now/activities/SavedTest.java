/*
 * Robolectric tests of the saved-items screen against the site's saved list. mark saves or unsaves
 * a post on the site by searching its title, and shown turns the list rows into titles or comment
 * bodies so the lists can be compared with plain strings. choose finds the action bar's subreddit
 * spinner by walking the view tree, selects a name and waits. The tests cover opening from the
 * drawer, tapping a comment row, narrowing by subreddit, refreshing after an unsave, and keeping
 * the chosen subreddit across recreation.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.AccountManager2;
import app.api.RedditApi;
import reddit.model.Thing;

public class SavedTest extends AppTest {

    /** Saves or unsaves the post with this title on the site. */
    private static void mark(String action, String title) throws Exception {
        JSONObject found = (JSONObject) RedditApi.apiGet("/search?q=" + title.replace(" ", "+"));
        // The first search hit is taken; an empty children array makes get(0) throw, so the title
        // must match a post that exists.
        JSONObject post = (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) found.get("data")).get("children")).get(0)).get("data");
        // The post's "name" field is sent as the id for /api/save or /api/unsave.
        RedditApi.apiPost("/api/" + action, Collections.singletonMap("id", (String) post.get("name")));
    }

    private static List<Object> shown(ActivitySaved saved) {
        ListView list = saved.findViewById(R.id.list_view);
        List<Object> items = new ArrayList<>();
        // The adapter's last row is left out, so only the rows before it are compared.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            JSONObject data = ((Thing) list.getItemAtPosition(i)).getData();
            // A row with a title and no body is a post and yields its title; any row with a body
            // yields the body, so a saved comment shows as its text.
            items.add(data.containsKey("title") && !data.containsKey("body") ? data.get("title") : data.get("body"));
        }
        return items;
    }

    private static Spinner spinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        // Depth-first: the first Spinner found in child order is returned, and a view that is not
        // a ViewGroup ends the loop at once with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the subreddit in the action bar's list. */
    private static void choose(ActivitySaved saved, String subreddit) throws Exception {
        Spinner spinner = spinner(saved.getWindow().getDecorView());
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // There is no break, so with duplicate names the last match is selected; with no match
            // the selection stays as it was and spinner must not be null.
            if (subreddit.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
        // The condition is never true, so no state ends this wait early; it gives the filtered
        // list time to reload.
        waitFor(() -> false);
    }

    @Test
    public void savedItemsFromDrawer() throws Exception {
        signIn("alice");
        mark("save", "Sunset over the harbour");
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        // The drawer is tapped only once the account is loaded.
        waitFor(() -> AccountManager2.getInstance().getAccount() != null);
        LoginTest.tapDrawer(main, "View My");
        LoginTest.tapDrawer(main, "Saved Items");
        ActivitySaved saved = Robolectric.buildActivity(ActivitySaved.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView list = saved.findViewById(R.id.list_view);
        // Three rows: the post saved just above plus the two the test data already holds.
        waitFor(() -> shown(saved).size() == 3);
        assertEquals(List.of("Sunset over the harbour", "Measure twice, cut once.", "What is the best advice you ever got?"), shown(saved));
        assertEquals(View.GONE, saved.findViewById(R.id.empty_error).getVisibility());

        // the tapped row opens: the comment in its thread, not the post after it
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(saved).getNextStartedActivity();
        assertTrue(opened.hasExtra("JUMP_TO_COMMENT_ID"));

        // the subreddit chosen in the action bar narrows the list
        choose(saved, "askreddit");
        assertEquals(List.of("Measure twice, cut once.", "What is the best advice you ever got?"), shown(saved));
        choose(saved, "aww");
        assertEquals(List.of(), shown(saved));
        assertEquals(View.VISIBLE, saved.findViewById(R.id.empty_error).getVisibility());

        // refresh shows what the site now holds
        choose(saved, "All Subreddits");
        // Back to all subreddits restores the three rows before the unsave.
        assertEquals(3, shown(saved).size());
        mark("unsave", "Sunset over the harbour");
        shadowOf(saved).clickMenuItem(R.id.action_refresh);
        // Refresh asks the site again, so the unsaved post drops out and two rows are left.
        waitFor(() -> shown(saved).size() == 2);
        assertEquals(2, shown(saved).size());
    }

    @Test
    public void chosenSubredditStaysAfterRotation() throws Exception {
        signIn("alice");
        Robolectric.buildActivity(ActivityRedditNow.class).setup();
        waitFor(() -> AccountManager2.getInstance().getAccount() != null);
        ActivityController<ActivitySaved> controller = Robolectric.buildActivity(ActivitySaved.class).setup().visible();
        // Two rows here, since this test saves nothing first.
        waitFor(() -> shown(controller.get()).size() == 2);
        choose(controller.get(), "aww");
        // recreate destroys and rebuilds the activity, so the following checks read the new
        // instance from controller.get().
        controller.recreate();
        waitFor(() -> false);
        assertEquals(List.of(), shown(controller.get()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty_error).getVisibility());
    }
}
