/*
 * Robolectric tests of the search screen. The results list is the list view of the fragment tagged
 * "FRAGMENT_SEARCH", and links and results read it as Link items and their titles, giving empty
 * lists while that fragment is absent. The first test goes from the drawer's user search through
 * the filter dialog, sorting, a one-day timespan, typed words and opening a result, then checks
 * that a new search starts empty. The second starts with a query and author filter in the intent
 * and removes the filter from the snackbar.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTest {

    private static ListView list(ActivitySearch search) {
        // Returns null when the fragment does not exist yet, which links treats as no results.
        ListFragment fragment = (ListFragment) search.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH");
        return fragment == null ? null : fragment.getListView();
    }

    private static List<Link> links(ActivitySearch search) {
        List<Link> links = new ArrayList<>();
        ListView list = list(search);
        // The last adapter row is skipped, and a null list ends the loop before any row is read.
        for (int i = 0; list != null && i < list.getAdapter().getCount() - 1; i++) {
            links.add((Link) list.getItemAtPosition(i));
        }
        return links;
    }

    private static List<String> results(ActivitySearch search) {
        List<String> titles = new ArrayList<>();
        for (Link link : links(search)) titles.add(link.getTitle());
        return titles;
    }

    /**
     * Depth-first through the view tree; the first SearchView in child order wins, or null if none
     * is found.
     */
    private static SearchView searchBox(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchBox(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static ActivitySearch open(Intent intent) throws Exception {
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, intent).setup().visible().get();
        // The condition is never true, so no state ends this wait early; it gives the first search
        // or dialog time to appear.
        waitFor(() -> false);
        return search;
    }

    @Test
    public void searchFromDrawerWithFilterSortAndOpen() throws Exception {
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        LoginTest.tapDrawer(main, "Search");
        LoginTest.tapDrawer(main, "A User");
        ActivitySearch search = open(shadowOf(main).getNextStartedActivity());
        // the filter dialog opens for the user's name
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext_search_filter)).setText("bob");
        // The positive button applies the typed name as the filter, and every result must then be
        // written by bob.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> results(search).contains("A year ago today"));
        for (Link link : links(search)) assertEquals("bob", link.getAuthor());

        // newest first, then only the last day
        shadowOf(search).clickMenuItem(R.id.action_sort_results_new);
        waitFor(() -> results(search).indexOf("Sunset over the harbour") == 0);
        assertEquals(0, results(search).indexOf("Sunset over the harbour"));
        // The count before the timespan change, so the wait below can tell that the day filter has
        // dropped rows.
        int all = results(search).size();
        shadowOf(search).clickMenuItem(R.id.action_sort_timespan_day);
        // Both bounds matter: zero rows could be a reload in progress, and an unchanged count
        // means the filter is not applied yet.
        waitFor(() -> results(search).size() > 0 && results(search).size() < all);
        assertFalse(results(search).contains("A year ago today"));
        // Creation times are in seconds, so the current time in milliseconds is divided by 1000
        // and 86400 seconds are subtracted, e.g. a post made 25 hours ago fails this check.
        for (Link link : links(search)) assertTrue(link.getCreatedUtc() > System.currentTimeMillis() / 1000 - 86400);

        // words typed in the search box, within the filter; the result tapped opens
        searchBox(search.getWindow().getDecorView()).setQuery("widget", true);
        waitFor(() -> results(search).size() == 1);
        assertEquals(List.of("Widget does not refresh"), results(search));
        // With one result left, position 0 is the widget post.
        list(search).performItemClick(null, 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), opened.getComponent().getClassName());
        assertEquals("Widget does not refresh", ((Link) opened.getParcelableExtra("link")).getTitle());

        // the next search starts without this one's query and filter: nothing to search yet
        LoginTest.tapDrawer(main, "All of Reddit");
        ActivitySearch next = open(shadowOf(main).getNextStartedActivity());
        assertEquals(List.of(), results(next));
        assertTrue(LoginTest.shows(next.getWindow().getDecorView(), next.getString(R.string.advanced_search_inactive)));
        // a filter saved without a value searches nothing
        next.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false);
        assertEquals(List.of(), results(next));
    }

    @Test
    public void removingFilterSearchesWithoutIt() throws Exception {
        ActivitySearch search = open(new Intent(app, ActivitySearch.class)
                .putExtra("search_query", "what").putExtra("search_filter", "author:carol"));
        assertEquals(List.of("What is the best advice you ever got?"), results(search));
        search.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The negative button removes the filter, so the same query now also matches posts by
        // other authors.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> results(search).size() > 1);
        assertTrue(results(search).contains("What book would you read again for the first time?"));
    }
}
