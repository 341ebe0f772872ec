/*
 * Runs a text search with an optional filter prefix ("subreddit:", "author:" or "site:"), shows
 * the results in a SearchFragment, and keeps an indefinite snackbar on screen that reports whether
 * a filter is active. The query and filter live in two static strings. onCreate fills them from
 * the launching intent or from saved state and turns null into "". Then it picks between showing
 * no results, showing unfiltered results, or showing filtered results. The SearchView submit, the
 * advanced search dialog's save button and its remove button all rebuild the query as filter + " "
 * + query and replace the fragment. Sort menu items store a choice through SettingsStore and
 * reload the fragment, and onPrepareOptionsMenu reads the stored choices back to tick the matching
 * items.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import swipe.SwipeBackHelper;
import app.resources.SettingsStore;
import app.ui.SearchFragment;
import app.util.DisplayUtils;

public class ActivitySearch extends AppCompatActivity implements SearchFragment.OnLinkSelectedListener {
    /**
     * Static, so both values are shared by every instance in the process. onCreate only overwrites
     * them when intent extras or saved keys exist, so otherwise a value left by an earlier
     * instance stays in place.
     */
    private static String searchQuery;
    private static String  searchFilter;
    private ActionBar actionBar;
    /**
     * Holds the most recently shown snackbar, so the dialog's remove button can dismiss it. Each
     * new snackbar replaces this reference.
     */
    private Snackbar snackbar = null;
    private SearchView searchView;

    /**
     * Set only in onCreate when the device is in portrait, which is when the navigation bar is
     * made translucent. Every snackbar then gets 50dp of bottom padding so its content sits above
     * that bar.
     */
    public boolean isPortrait = false;

    // Put a SearchFragment into the content frame
    private void showSearchFragment(String query){
        // replace() drops any earlier result fragment, so only one result list exists.
        // refreshSearchResults finds it again through the "FRAGMENT_SEARCH" tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, SearchFragment.newInstance(query), "FRAGMENT_SEARCH")
                .commit();
    }


    // Dialog: Advanced search!
    private Dialog createAdvancedSearchDialog() {

        // Builds a new dialog on every call. Its spinner and text are pre-filled from the current
        // searchFilter, and it is not cancelable, so it closes only through save or remove.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);

        View layout = inflater.inflate(R.layout.dialog_advanced_search, null);
        builder.setView(layout);

        // TextInputLayout
        final EditText filterEditText = (EditText)layout.findViewById(R.id.edittext_search_filter);
        final TextInputLayout filterLayout = (TextInputLayout) layout.findViewById(R.id.textinputlayout_search_filter);

        // Create Spinner Dropdown
        final Spinner filterSpinner = (Spinner) layout.findViewById(R.id.spinner_search_filters);
        // Spinner positions 0, 1 and 2 stand for subreddit, author and site. The same indices are
        // used by the pre-fill below and by the save button, so all three places must keep the
        // same order.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position ==  0){
                    // Show subreddit hint
                    filterLayout.setHint(getString(R.string.enter_subreddit_hint));
                }else if(position ==  1){
                    // Show author hint
                    filterLayout.setHint(getString(R.string.enter_author_hint));
                }else if(position ==  2){
                    // Show site hint
                    filterLayout.setHint(getString(R.string.enter_url_hint));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Set current filter
        if(searchFilter.length() > 0){
            // Each substring length equals its prefix length: "subreddit:" is 10 characters,
            // "author:" is 7 and "site:" is 5. For example, "site:example.com" selects position 2
            // and puts "example.com" in the field. A filter with any other prefix leaves the
            // spinner and the field untouched.
            if(searchFilter.startsWith("subreddit:")){
                filterSpinner.setSelection(0);
                filterEditText.setText(searchFilter.substring(10));
            }else if(searchFilter.startsWith("author:")){
                filterSpinner.setSelection(1);
                filterEditText.setText(searchFilter.substring(7));
            }else if(searchFilter.startsWith("site:")){
                filterSpinner.setSelection(2);
                filterEditText.setText(searchFilter.substring(5));
            }
        }


        // Positive Button
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.action_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Get text
                String searchFilterText = filterEditText.getText().toString().trim();

                // If the trimmed text is empty, searchFilter keeps its old value and the results
                // are not redrawn. showFilterSnackbar then only reports the filter as it already
                // was.
                if(searchFilterText.length() > 0){
                    // Generate search query prefix based on selected spinner item
                    if (filterSpinner.getSelectedItemPosition() == 0) {
                        // Subreddit
                        searchFilter = "subreddit:" + searchFilterText;
                        snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_subreddit_filter), Snackbar.LENGTH_INDEFINITE);
                    }
                    else if (filterSpinner.getSelectedItemPosition() == 1) {
                        // Author
                        searchFilter = "author:" + searchFilterText;
                        snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_user_filter), Snackbar.LENGTH_INDEFINITE);
                    }
                    else if (filterSpinner.getSelectedItemPosition() == 2) {
                        // Site
                        searchFilter = "site:" + searchFilterText;
                        snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_website_filter), Snackbar.LENGTH_INDEFINITE);
                    }

                    // Show Snackbar
                    if(isPortrait){
                        // Same portrait padding as in onCreate, so this snackbar clears the
                        // translucent navigation bar.
                        snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
                    }
                    // The snackbar's action reopens a fresh dialog, which then pre-fills from the
                    // filter that was just saved.
                    snackbar.setAction(R.string.advanced_search, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            createAdvancedSearchDialog().show();
                        }
                    });
                    snackbar.show();

                    // Draw search results
                    String query = searchQuery;
                    // For example, filter "subreddit:android" and query "camera" give
                    // "subreddit:android camera". An empty query gives the filter followed by a
                    // trailing space.
                    if(searchFilter.length()>0){
                        query = searchFilter + " " + query;
                    }
                    showSearchFragment(query);

                    // Hide Keyboard
                    hideKeyboard();
                }else{
                    // No value entered?
                    showFilterSnackbar();
                }

                // Dismiss the dialog
                dialog.cancel();
            }
        });

        // Clears the filter, dismisses the current snackbar, and redraws the results with the
        // plain query. Because the filter is now empty, showFilterSnackbar shows the inactive
        // variant.
        builder.setNegativeButton(getString(R.string.action_remove_filter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Remove Filters
                searchFilter = "";

                // Close Snackbar
                if (snackbar != null) {
                    snackbar.dismiss();
                }

                // Dismiss the dialog
                dialog.cancel();

                // Draw search results without the filter
                showSearchFragment(searchQuery);

                // Create snackbar
                showFilterSnackbar();
            }
        });

        return builder.create();
    }

    /**
     * The keyboard is hidden through the focused view's window token. When nothing has focus, this
     * does nothing.
     */
    private void hideKeyboard(){
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Does nothing if no result fragment has been shown yet, for example when the activity opened
     * with an empty query and filter. In that case the menu is not invalidated either.
     */
    private void refreshSearchResults(){
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH");

        if(fragment != null){
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the checked sort
            // items follow the value just stored.
            fragment.reload();

            // Trigger Options Menu Refresh, to check current sort.
            invalidateOptionsMenu();
        }
    }

    /**
     * Picks the snackbar text and action label from whether searchFilter is empty. Both actions
     * open the advanced search dialog.
     */
    private void showFilterSnackbar(){
        if(searchFilter.length() > 0){
            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_active), Snackbar.LENGTH_INDEFINITE);
            if(isPortrait){
                snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
            }
            snackbar.setAction(R.string.edit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createAdvancedSearchDialog().show();
                }
            });
            snackbar.show();
        }else{
            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_inactive), Snackbar.LENGTH_INDEFINITE);
            if(isPortrait){
                snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
            }
            snackbar.setAction(R.string.advanced_search, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createAdvancedSearchDialog().show();
                }
            });
            snackbar.show();
        }
    }

    /**
     * The theme is applied before super.onCreate and setContentView, so the views are inflated
     * with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set Theme
        SettingsStore.applyTheme(this, true);

        // Get Theme Attributes
        int rnSystemBarColor;
        TypedValue typedValue = new TypedValue();
        // Reads the theme's system bar color and uses it for both the status bar and the action
        // bar background. If the attribute does not resolve, a fixed constant is used instead.
        if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValue, true)) {
            rnSystemBarColor = typedValue.data;
        }else {
            rnSystemBarColor = 0x64000000;
        }

        // Set translucent navigation bar / status bar color
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            // Only in portrait: the navigation bar becomes translucent, the status bar gets the
            // solid theme color, and isPortrait turns on the snackbar padding.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            isPortrait = true;
            //status bar solid color
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(rnSystemBarColor);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Enable Swipe to Exit
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // Swipe-to-go-back is on unless the preference has been set to false. A swipe finishes the
        // activity with a custom exit animation.
        if(SP.getBoolean("swipe_to_go_back", true)){
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback(){
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        // Get Actionbar
        actionBar = getSupportActionBar();

        // This assumes the theme supplies a support action bar. If it did not, actionBar would be
        // null.
        actionBar.setBackgroundDrawable(new ColorDrawable(rnSystemBarColor));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        // Set screen title
        actionBar.setTitle(getString(R.string.activity_search_title));

        // Set elevation to 0
        actionBar.setElevation(0);

        // On a fresh start the values come from the intent extras, defaulting to "". On recreation
        // they come from the bundle, which only contains keys that were non-empty when it was
        // saved.
        if (savedInstanceState == null) {
		    /* Use the supplied query from the intent */
            if(getIntent().getExtras() != null){
                searchQuery = getIntent().getExtras().getString("search_query", "");
                searchFilter = getIntent().getExtras().getString("search_filter", "");
            }
        } else {
            if (savedInstanceState.containsKey("search_query")) {
                searchQuery = savedInstanceState.getString("search_query");
            }
            if (savedInstanceState.containsKey("search_filter")) {
                searchFilter = savedInstanceState.getString("search_filter");
            }
        }

        // Turning null into "" here lets every later length() check, including those in the menu
        // and dialog code, run without a null test.
        if(searchQuery == null){
            searchQuery = "";
        }

        if(searchFilter == null){
            searchFilter = "";
        }

        // With both the query and the filter empty, no fragment is shown, only the inactive
        // snackbar. onCreateOptionsMenu then expands the search field because the query is empty.
        if(searchQuery.length() <= 0 && searchFilter.length() <= 0){
            // Show advanced Search snackbar
            snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_inactive), Snackbar.LENGTH_INDEFINITE);
            if(isPortrait){
                snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
            }
            snackbar.setAction(R.string.advanced_search, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createAdvancedSearchDialog().show();
                }
            });
            snackbar.show();
        }else{
            // Handle filter text
            String filterText = null;
            // filterText stays null when the filter is empty or has an unrecognised prefix.
            if(searchFilter.length() > 0){
                if(searchFilter.startsWith("subreddit:")){
                    filterText = searchFilter.substring(10);
                }else if(searchFilter.startsWith("author:")){
                    filterText = searchFilter.substring(7);
                }else if(searchFilter.startsWith("site:")){
                    filterText = searchFilter.substring(5);
                }
            }

            // Here the filter has an unrecognised prefix, so only the plain query is searched and
            // the snackbar says no filter is active. searchFilter itself is kept.
            if(filterText == null){
                showSearchFragment(searchQuery);
                snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_inactive), Snackbar.LENGTH_INDEFINITE);
                if(isPortrait){
                    snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
                }
                snackbar.setAction(R.string.advanced_search, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createAdvancedSearchDialog().show();
                    }
                });
                snackbar.show();
            }else if(filterText.length() == 0){
                // Filter body is empty: search without it and open the filter dialog
                showSearchFragment(searchQuery);
                snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_inactive), Snackbar.LENGTH_INDEFINITE);
                if(isPortrait){
                    snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
                }
                snackbar.setAction(R.string.advanced_search, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createAdvancedSearchDialog().show();
                    }
                });
                snackbar.show();
                // Reached for a filter that is only a prefix, such as "site:". The dialog then
                // opens with spinner position 2 and an empty field, so the user can finish the
                // filter.
                createAdvancedSearchDialog().show();
            }else{
                // Filter is valid
                showSearchFragment(searchFilter  + " " +searchQuery);
                // At this point the full query already has the filter in front, as in "author:foo
                // cats".
                snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.advanced_search_active), Snackbar.LENGTH_INDEFINITE);
                if(isPortrait){
                    snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
                }
                snackbar.setAction(R.string.advanced_search, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createAdvancedSearchDialog().show();
                    }
                });
                snackbar.show();
            }
        }
	}

    /** Create options Menu **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /** Inflate the menu; this adds items to the action bar if it is present. */
        getMenuInflater().inflate(R.menu.activity_search_menu, menu);

        /** Associate searchable configuration with the SearchView */
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        // Connects the SearchView to this activity's searchable configuration and installs the
        // listener that handles submits locally.
        if (menuItem != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menuItem.getActionView();
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                SearchQueryListener ql = new SearchQueryListener();
                searchView.setOnQueryTextListener(ql);

                // Returning false keeps the SearchView's default collapse behaviour. This listener
                // only restores the title and hides the keyboard.
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Restore the action bar title
                        actionBar.setTitle(getString(R.string.activity_search_title));

                        // Hide keyboard
                        hideKeyboard();

                        // don't want to override default behaviour
                        // just want to do some extra stuff
                        return false;
                    }
                });

                // "clear" the action bar title
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       // Clears the title while the search field is expanded, so the two don't
                       // compete for action bar space. The close listener puts the title back.
                       actionBar.setTitle("");
                    }
                });

                // If no query prompt, then expand action
                if(searchQuery.length() == 0){
                    // Expand action
                    menuItem.expandActionView();
                }
                // If query has value then pre-fill option
                if(searchQuery.length() > 0){
                    // submit is false, so pre-filling the field does not run the search again;
                    // onCreate has already shown those results.
                    searchView.setQuery(searchQuery, false);
                }
            }
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    /** Handle options menu item clicks */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The Up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            // Each sort item stores its value under "SORT_SEARCH_RESULTS" and reloads the results.
            // The stored strings must match the ones onPrepareOptionsMenu compares against.
            case R.id.action_sort_results_relevance:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_RESULTS", "relevance");
                refreshSearchResults();
                return true;
            case R.id.action_sort_results_new:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_RESULTS", "new");
                refreshSearchResults();
                return true;
            case R.id.action_sort_results_hot:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_RESULTS", "hot");
                refreshSearchResults();
                return true;
            case R.id.action_sort_results_top:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_RESULTS", "top");
                refreshSearchResults();
                return true;
            case R.id.action_sort_results_comments:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_RESULTS", "comments");
                refreshSearchResults();
                return true;

            // Timespan items work the same way but use the "SORT_SEARCH_TIMESPAN" key.
            case R.id.action_sort_timespan_hour:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN", "hour");
                refreshSearchResults();
                return true;
            case R.id.action_sort_timespan_day:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN", "day");
                refreshSearchResults();
                return true;
            case R.id.action_sort_timespan_week:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN", "week");
                refreshSearchResults();
                return true;
            case R.id.action_sort_timespan_month:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN", "month");
                refreshSearchResults();
                return true;
            case R.id.action_sort_timespan_year:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN", "year");
                refreshSearchResults();
                return true;
            case R.id.action_sort_timespan_all:
                SettingsStore.setSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN", "all");
                refreshSearchResults();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check Sort Search Result Selection
        String SORT_SEARCH_RESULTS = SettingsStore.getSortOption(ActivitySearch.this, "SORT_SEARCH_RESULTS");
        // Ticks the item that matches the stored value. A stored value that matches none of these
        // strings leaves every item as the menu resource set it.
        if(SORT_SEARCH_RESULTS.equals("relevance")){
            menu.findItem(R.id.action_sort_results_relevance).setChecked(true);
        }else if(SORT_SEARCH_RESULTS.equals("new")){
            menu.findItem(R.id.action_sort_results_new).setChecked(true);
        }else if(SORT_SEARCH_RESULTS.equals("hot")){
            menu.findItem(R.id.action_sort_results_hot).setChecked(true);
        }else if(SORT_SEARCH_RESULTS.equals("top")){
            menu.findItem(R.id.action_sort_results_top).setChecked(true);
        }else if(SORT_SEARCH_RESULTS.equals("comments")){
            menu.findItem(R.id.action_sort_results_comments).setChecked(true);
        }


        // Check Search Timespan Selection
        String SORT_SEARCH_TIMESPAN = SettingsStore.getSortOption(ActivitySearch.this, "SORT_SEARCH_TIMESPAN");
        if(SORT_SEARCH_TIMESPAN.equals("all")){
            menu.findItem(R.id.action_sort_timespan_all).setChecked(true);
        }else if(SORT_SEARCH_TIMESPAN.equals("hour")){
            menu.findItem(R.id.action_sort_timespan_hour).setChecked(true);
        }else if(SORT_SEARCH_TIMESPAN.equals("day")){
            menu.findItem(R.id.action_sort_timespan_day).setChecked(true);
        }else if(SORT_SEARCH_TIMESPAN.equals("week")){
            menu.findItem(R.id.action_sort_timespan_week).setChecked(true);
        }else if(SORT_SEARCH_TIMESPAN.equals("month")){
            menu.findItem(R.id.action_sort_timespan_month).setChecked(true);
        }else if(SORT_SEARCH_TIMESPAN.equals("year")){
            menu.findItem(R.id.action_sort_timespan_year).setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Removes focus from the search field when the activity comes back into view, so the
        // keyboard is not raised over the results.
        if(searchView != null){
            searchView.clearFocus();
        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);

        // Only non-empty values are saved. On recreation, onCreate treats a missing key as "leave
        // the static value as it is".
        if(searchQuery.length() > 0){
            outState.putString("search_query",searchQuery);
        }
        if(searchFilter.length() > 0){
            outState.putString("search_filter",searchFilter);
        }
	}

	/**
	 * Handles submits in this activity instead of letting the SearchView send a search intent.
	 */
	private class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves typing to the SearchView's default handling; nothing is
            // searched until submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Fix search Query from what user inputted!
            searchQuery = query.trim();

            // A filter alone is enough to search. For example, filter "site:example.com" with an
            // empty query searches "site:example.com ". Only when both are empty is the toast
            // shown.
            if(searchQuery.length() == 0 && searchFilter.length() == 0){
                // Toast saying they need to enter a query!
                Toast.makeText(ActivitySearch.this, R.string.query_required_prompt, Toast.LENGTH_LONG).show();
            }else{

                // Generate search query with filter (if declared)
                String fullQuery = searchQuery;
                if(searchFilter.length()>0){
                    fullQuery = searchFilter + " " + fullQuery;
                }

                // Draw search results
                showSearchFragment(fullQuery);

                // Hide Keyboard
                hideKeyboard();
            }

            // Returning true marks the submit as handled, so the SearchView does not fire its own
            // search action.
            return true;
        }
	}

    @Override
    public void onLinkSelected(Link link) {
        // Opens the comments screen with the selected Link in the "link" extra, then hides the
        // keyboard so it does not carry over.
        Intent intent = new Intent(ActivitySearch.this, ActivityComments.class);
        intent.putExtra("link", link);
        startActivity(intent);

        // Hide Keyboard
        hideKeyboard();
    }
}
