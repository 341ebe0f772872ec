package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.api.AccountManager2;
import app.resources.SettingsStore;
import swipe.SwipeBackHelper;
import app.ui.SavedFragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import reddit.model.Thing;

import java.util.ArrayList;
import java.util.List;

/**
 * This the activity that shows user's
 * saved threads and comments.
 *
 */
public class ActivitySaved extends AppCompatActivity
        implements SavedFragment.OnPostSelectedListener, ActionBar.OnNavigationListener {

    // keeps track of the selected item index if the instance of
    // this activity has been destroyed and re-created (e.g. by phone orientation change)
    private static int selectedSubredditIndex = -1;

    /**
     * Static, so the index also outlives this activity. A later instance starts with the last
     * selected index rather than -1.
     */
    private ActionBar actionBar;
    private SavedFragment savedFragment;
    private ArrayAdapter subredditAdapter;

    private void showSavedFragment(String subreddit) {
        savedFragment = SavedFragment.newInstance(subreddit);

        // insert the fragment to the UI
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, savedFragment, "FRAGMENT_SAVED").commit();
    }

    // listener to the drop down list navigation
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Reselecting the current entry does not reload. The -1 start value makes the first
        // selection always load.
        if (itemPosition != selectedSubredditIndex) {
            selectedSubredditIndex = itemPosition;
            String subreddit = (String) subredditAdapter.getItem(itemPosition);

            // This label must match the entry inserted at position 0 in onCreate. It maps to the
            // "all" listing.
            if ("All Subreddits".equals(subreddit)) {
                subreddit = "all";
            }

            showSavedFragment(subreddit);
        }

        return true;
    }

    // called when user opens a saved post or comment in the SavedFragment
    @Override
    public void onPostSelected(Thing p) {
        // Anything that is not a Link is cast to Comment. Any other Thing type would throw
        // ClassCastException.
        if (p instanceof Link) {
            Intent intent = new Intent(this, ActivityComments.class);
            intent.putExtra("link", (Link)p);
            startActivity(intent);
        } else {
            // open the comment as thread and jump
            // to that comment
            Intent intent = new Intent(this, ActivityComments.class);
            Comment c = (Comment)p;
            // A comment opens its parent thread, found by link id, and the comment id tells
            // ActivityComments where to jump.
            intent.putExtra("thread_id", c.getLinkId());
            intent.putExtra("JUMP_TO_COMMENT_ID", c.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before the attribute lookup below, so
        // rnSystemBarCol is resolved from the chosen theme.
        SettingsStore.applyTheme(this, true);

        // color of the system bars, taken from the theme
        int colorTranslucent = 0x64000000;
        // The fallback 0x64000000 is black with alpha 0x64 (100 of 255, about 39% opaque).
        int colorTranslucentPrimary;
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, value, true)) {
            colorTranslucentPrimary = value.data;
        } else {
            colorTranslucentPrimary = colorTranslucent;
        }

        // the system bars are only drawn translucent in portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(colorTranslucentPrimary);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("swipe_to_go_back", true)) {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }


        // setup the action bar
        actionBar = getSupportActionBar();
        // The action bar uses the same colour as the status bar.
        actionBar.setBackgroundDrawable(new ColorDrawable(colorTranslucentPrimary));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setElevation(0);

        // If the user is logged in, show a drop-down list of all available
        // subreddits he is subscribed to
        if (AccountManager2.getInstance().getAccount() == null
                || !AccountManager2.getInstance().isLoggedIn()) {
            // not logged in, show the title
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.activity_saved_title));
        } else {
            // logged in, show the drop down list
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setNavigationMode(1);
            // The cast requires getSubscribedSubreddits to return an ArrayList, or it throws
            // ClassCastException.
            ArrayList<String> subreddits = (ArrayList<String>) AccountManager2.getInstance()
                    .getSubscribedSubreddits();

            List<String> items = new ArrayList<>();
            String item;
            for(int i =0; i<subreddits.size(); i++) {
                item = subreddits.get(i);
                // Entries containing "m/" are left out of the list.
                if (!item.contains("m/")) {
                    items.add(item);
                }
            }

            // system (builtin) subreddits
            items.remove("frontpage");
            items.remove("all");
            items.remove("popular");


            // Position 0 is the synthetic entry that onNavigationItemSelected turns into "all".
            items.add(0, "All Subreddits");
            subredditAdapter =
                    new ArrayAdapter<String>(actionBar.getThemedContext(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, items);
            subredditAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            // set the OnNavigationListener for the drop down list
            // and show the drop down
            actionBar.setListNavigationCallbacks(subredditAdapter, this);
            // keep the restored selection when the activity is re-created
            if (savedInstanceState != null && selectedSubredditIndex >= 0
                    && selectedSubredditIndex < subredditAdapter.getCount()) {
                actionBar.setSelectedNavigationItem(selectedSubredditIndex);
            }
        }

        // if there is no previously saved instance
        // then show saved posts of "All Subreddits" only
        // otherwise wait until the framework restore the
        // fragment for us (no need to re-add the fragment)
        if (savedInstanceState == null) {
            showSavedFragment("all");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_saved_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // the user clicked the home/up button on the action bar
                // so finish this activity
                savedFragment = null;
                finish();
                overridePendingTransition(R.anim.scale_fade_in,
                        R.anim.slide_out_bottom);
            return true;
            case R.id.action_refresh: {
                // refresh the fragment (by re-loading it)
                SavedFragment fragment = (SavedFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame);
                if (fragment != null) {
                    fragment.reload();
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
