/*
 * Tests the subreddit browser screen. search starts the screen as the drawer does, finds its
 * SearchView anywhere under the decor view and submits a query. It then waits until the
 * end-of-list indicator is visible, which marks the results as fully loaded. One test reads the
 * first grid cell and taps it to open that subreddit; the other checks that a query matching only
 * over-18 subreddits shows the empty view.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrowseSubredditsTest extends AppTest {

    private static SearchView searchView(View view) {
        // Depth-first search that returns the first SearchView found, or null when the tree has
        // none.
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the screen as the drawer's "Browse Subreddits" entry does and submits a search. */
    private ActivityBrowseSubreddits search(String query) throws Exception {
        ActivityBrowseSubreddits activity = Robolectric.buildActivity(ActivityBrowseSubreddits.class,
                new Intent(app, ActivityBrowseSubreddits.class)).setup().visible().get();
        // Passing true submits the query, which starts the search. Setting the text alone would
        // not.
        searchView(activity.getWindow().getDecorView()).setQuery(query, true);
        // Both conditions are needed, because the indicator may not exist yet and only counts once
        // it is visible.
        waitFor(() -> activity.findViewById(R.id.end_of_list_indicator) != null
                && activity.findViewById(R.id.end_of_list_indicator).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ListAdapter results(ActivityBrowseSubreddits activity) {
        return ((StaggeredGridView) activity.findViewById(R.id.grid_view)).getAdapter();
    }

    @Test
    public void searchAndOpenSubreddit() throws Exception {
        ActivityBrowseSubreddits activity = search("java");
        StaggeredGridView grid = activity.findViewById(R.id.grid_view);
        assertEquals("r/java", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.subreddit_name)).getText().toString());
        grid.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySubreddit.class.getName(), started.getComponent().getClassName());
        // The started subreddit screen gets the bare name "java" in its "subreddit" extra, without
        // the "r/" shown in the cell.
        assertEquals("java", started.getStringExtra("subreddit"));
    }

    @Test
    public void overEighteenHiddenAndNothingFoundShown() throws Exception {
        // "test" matches only the over-18 test subreddit, hidden by default
        ActivityBrowseSubreddits activity = search("test");
        assertTrue(activity.findViewById(android.R.id.empty).isShown());
    }
}
