/*
 * Runs a subreddit search screen in three steps. onCreate themes the window and action bar and
 * restores the last query, and onCreateOptionsMenu wires the search field. Each non-blank
 * submitted query then replaces the content frame with a new SubredditBrowseFragment. searchQuery
 * is the state these steps share: it decides whether the search field starts expanded, and it is
 * carried across recreation in the saved state. Results come back through onPostSelected.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.elneren.apps.reddit_now.R;

import app.resources.SettingsStore;
import app.ui.SubredditBrowseFragment;
import reddit.model.AccountModel;

/**
 * Searches subreddits by name: the query typed in the action bar's search field is shown in a
 * SubredditBrowseFragment, and a tapped result opens in ActivitySubreddit.
 */
public class ActivityBrowseSubreddits extends AppCompatActivity implements SubredditBrowseFragment.OnPostSelectedListener {

    /**
     * Null until a search is submitted; after that it holds the trimmed text, even when that text
     * is empty.
     */
    private String searchQuery;

    /**
     * Replace keeps a single results fragment in the frame. No back stack entry is added, so Back
     * leaves the screen rather than returning to an earlier query.
     */
    private void showBrowseFragment(String query) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, SubredditBrowseFragment.newInstance(query), "fragment_browse_subreddits")
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views and the attribute lookup below
        // use it.
        SettingsStore.applyTheme(this, false);
        // Used only when the theme does not define rnSystemBarCol.
        int statusBarColor = 0x64000000;
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValue, true)) {
            statusBarColor = typedValue.data;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // This flag is needed for setStatusBarColor to take effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(statusBarColor);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_subreddits);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0f);
            // The action bar takes the status bar colour so the two read as one band; zero
            // elevation removes the shadow under it.
            actionBar.setBackgroundDrawable(new ColorDrawable(statusBarColor));
            actionBar.setTitle(getString(R.string.browse_subreddits));
        }

        // Only the query is restored here; the fragment manager restores the results fragment
        // itself.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("SEARCH_QUERY");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_browse_subreddits_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.browse_subreddits_hint));
        //the search field is open until a first search was made
        searchView.setIconified(searchQuery != null);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Trimmed before the check, so "   " becomes "": nothing is shown, but searchQuery
                // is no longer null, and a rebuilt menu starts the field iconified.
                searchQuery = query.trim();
                if (searchQuery.length() > 0) {
                    showBrowseFragment(searchQuery);
                }
                // Clearing focus hides the keyboard so the results can be seen.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is searched while typing; false leaves the change to the SearchView's
                // default handling.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is read back in onCreate.
        outState.putString("SEARCH_QUERY", searchQuery);
    }

    @Override
    public void onPostSelected(AccountModel subreddit) {
        Intent intent = new Intent(this, ActivitySubreddit.class);
        // Only the display name is passed, in the "subreddit" extra.
        intent.putExtra("subreddit", subreddit.getDisplayName());
        startActivity(intent);
    }
}
