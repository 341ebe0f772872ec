/*
 * Reads a multireddit's owner and name from the path of the intent's data, shows its posts in a
 * MultiredditFragment, and opens a tapped post in ActivityComments. The fragment is looked up by
 * the tag "fragment_multireddit" both for a refresh and for a returned result, so that tag must
 * match the one used when it is added in onCreate. When the comments screen comes back with
 * RESULT_OK under request 100, the returned post is passed to the fragment's hidePost.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.SettingsStore;
import app.ui.MultiredditFragment;

/**
 * Shows the posts of one multireddit, opened from a link such as /user/name/m/multi.
 */
public class ActivityMultireddit extends AppCompatActivity implements MultiredditFragment.Callbacks {

    /**
     * Group 2 is the owner and group 3 the multireddit name, in /u/owner/m/name or
     * /user/owner/m/name.
     */
    private final Pattern multiredditPattern = Pattern.compile("/u(ser)?/([^/]+)/m/([^/?#]+)");

    /**
     * Set in onCreate, always in the /user/owner/m/name form even when the link used /u/, and
     * handed to the fragment as the multireddit to load.
     */
    private String multiredditPath;

    /**
     * Finding the fragment by tag also finds the one the fragment manager restored after a
     * restart; the result is null before it is added or when onCreate finished early.
     */
    private MultiredditFragment getMultiredditFragment() {
        return (MultiredditFragment) getSupportFragmentManager().findFragmentByTag("fragment_multireddit");
    }

    /**
     * Without a fragment nothing happens; otherwise the fragment refreshes and the menu is
     * rebuilt.
     */
    private void refreshMultireddit() {
        MultiredditFragment fragment = getMultiredditFragment();
        if (fragment != null) {
            fragment.refresh();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsStore.applyTheme(this, false);
        // Fallback colour for the status bar and the action bar, used when the theme does not
        // resolve rnSystemBarCol.
        int statusBarColor = 0x64000000;
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValue, true)) {
            statusBarColor = typedValue.data;
        }
        // Only in portrait are the system bars made translucent and given the colour.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(statusBarColor);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multireddit);

        // The pattern is not anchored, so find() matches it anywhere in the path; for
        // "/u/owner/m/games" group 2 is "owner" and group 3 is "games", which gives
        // "/user/owner/m/games".
        Matcher matcher = null;
        if (getIntent().getData() != null && getIntent().getData().getPath() != null) {
            matcher = multiredditPattern.matcher(getIntent().getData().getPath());
        }
        // A missing data URI, a missing path or a path without the pattern all end the screen with
        // an error toast, before anything reads the groups.
        if (matcher == null || !matcher.find()) {
            Toast.makeText(this, R.string.error_loading_multireddit, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        multiredditPath = "/user/" + matcher.group(2) + "/m/" + matcher.group(3);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setElevation(0f);
            actionBar.setBackgroundDrawable(new ColorDrawable(statusBarColor));
            actionBar.setTitle("m/" + matcher.group(3));
        }

        // On a restart the fragment manager brings back the fragment under its tag, so a new one
        // is only created the first time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.multireddit_container, MultiredditFragment.newInstance(multiredditPath), "fragment_multireddit")
                    .commit();
        }
    }

    @Override
    public void setHeaderVisible(boolean headerVisible) {}

    @Override
    public void onScrolled(float DelY) {}

    @Override
    public void onLinkSelected(Link selectedLink, String subreddit) {
        Intent intent = new Intent(this, ActivityComments.class);
        intent.putExtra("link", selectedLink);
        intent.putExtra("subreddit", subreddit);
        // ActivityComments sets RESULT_OK with the post in the "link" extra, which
        // onActivityResult reads back under this request code.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled return, missing extras, a null post or no fragment leave the list unchanged;
        // other request codes go to super so requests started by fragments reach them.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                Link link = intent.getExtras().getParcelable("link");
                MultiredditFragment fragment = getMultiredditFragment();
                if (link != null && fragment != null) {
                    fragment.hidePost(link);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_multireddit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_refresh:
                refreshMultireddit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
