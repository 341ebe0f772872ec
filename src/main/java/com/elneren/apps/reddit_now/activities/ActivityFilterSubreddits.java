/*
 * Manages the stored subreddit filter list: it shows the entries and lets the user add, remove or
 * sort them. onCreate creates a SubredditAdapter that reads the list from SettingsStore. The add
 * dialog, the per-row clear buttons and the sort menu actions all change that adapter's list.
 * Changes are saved back through SettingsStore.setSubredditFilter and then redrawn. Because the
 * adapter field is only set in onCreate, the menu actions and dialog buttons need onCreate to have
 * run first.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.reddit.SubredditNames;

import com.elneren.apps.reddit_now.R;

import app.resources.SettingsStore;
import sorting.SubscriptionSorter;
import swipe.SwipeBackHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityFilterSubreddits extends AppCompatActivity {
    /**
     * Used by the dialog and sort code. It is only assigned in onCreate.
     */
    public SubredditAdapter subredditAdapter;

    /**
     * Creates the add dialog from dialog_add_subreddit. The AutoCompleteTextView's text is read
     * only when the Add button is pressed.
     */
    private Dialog createAddSubredditDialog() {
        AlertDialog.Builder builder;
        View promptView;
        AutoCompleteTextView subredditName;
        ArrayAdapter<String> subredditList;

        builder = new AlertDialog.Builder(this);
        promptView = LayoutInflater.from(this).inflate(R.layout.dialog_add_subreddit, null);
        builder.setView(promptView);

        // suggest subreddit names while typing
        subredditList = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, SubredditNames.subreddits);
        subredditName = (AutoCompleteTextView) promptView.findViewById(R.id.subreddit_name);
        subredditName.setAdapter(subredditList);

        // With cancelable set to false, back and outside touches do not close the dialog; only the
        // two buttons do.
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.add),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // The name is trimmed and lower-cased. For example " AskScience "
                                // is stored as "askscience", so case variants count as duplicates
                                // in addItem.
                                String actualSubredditName = subredditName.getText().toString().trim().toLowerCase();

                                // A blank entry adds nothing and shows a toast. The dialog closes
                                // either way because an AlertDialog button dismisses it.
                                if (actualSubredditName.length() > 0)
                                    subredditAdapter.addItem(actualSubredditName);
                                else
                                    Toast.makeText(ActivityFilterSubreddits.this, getString(R.string.type_a_subreddit_prompt), Toast.LENGTH_LONG).show();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        return builder.create();

    }

    /**
     * Sorting is skipped for fewer than two entries, since nothing can move. Otherwise the sorted
     * list replaces the adapter's list and is then saved. If SubscriptionSorter returns null,
     * setItems keeps the old list, and that list is what gets saved.
     */
    private void sortSubreddits(boolean ascending)
    {
        List sortedItems;

        if (subredditAdapter.getItems().size() > 1)
        {
            sortedItems = SubscriptionSorter.sort(subredditAdapter.getItems(), ascending);
            subredditAdapter.setItems(sortedItems);
            SettingsStore.setSubredditFilter(this, subredditAdapter.getItems());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Swipe-back defaults to on when the preference is missing. A swipe finishes the activity
        // with a slide-out animation.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("swipe_to_go_back", true))
        {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        ActionBar actionBar;
        ListView listView;

        actionBar = getSupportActionBar();
        actionBar.setIcon(null);
        actionBar.setTitle(getString(R.string.subreddit_filter));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setElevation(0.0f);

        listView = ((ListView) findViewById(R.id.list_filter));
        // Assigning the field here is what lets the menu actions work, so they need
        // onCreate to have run first.
        listView.setAdapter(subredditAdapter = new SubredditAdapter(this));
        // Shows the empty view whenever the adapter reports zero items.
        listView.setEmptyView(findViewById(R.id.empty_view));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_filter_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button acts like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
                createAddSubredditDialog().show();
                return true;
            case R.id.action_sort_ascending:
                sortSubreddits(true);
                return true;
            case R.id.action_sort_descending:
                sortSubreddits(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only calls the superclass. The subreddit list survives recreation because the adapter
     * constructor reloads it from SettingsStore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the subreddit names in a raw List. getItem casts each entry to String.
     */
    private class SubredditAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;

        public SubredditAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            items = SettingsStore.getSubredditFilter(ActivityFilterSubreddits.this);

            // A missing stored list becomes an empty ArrayList, so later methods can use items
            // without null checks.
            if (items == null)
                items = new ArrayList();
        }

        /**
         * Swaps in a new list and redraws without saving it; sortSubreddits saves afterwards. A
         * null argument is ignored.
         */
        public void setItems(List newItems) {
            if (newItems != null) {
                items = newItems;
                notifyDataSetChanged();
            }
        }

        /**
         * Adds the name only if it is not already present. The list is saved and redrawn even when
         * nothing was added.
         */
        public void addItem(String subreddit) {
            if (!items.contains(subreddit))
                items.add(subreddit);

            SettingsStore.setSubredditFilter(ActivityFilterSubreddits.this, items);

            notifyDataSetChanged();
        }

        public void removeItem(String subreddit) {
            // Removes the first equal entry. An absent name leaves the list as it was, though it
            // is still saved.
            items.remove(subreddit);
            SettingsStore.setSubredditFilter(ActivityFilterSubreddits.this, items);

            notifyDataSetChanged();
        }

        public List getItems() {
            return items;
        }

        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public String getItem(int position) {

            return (String) items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The id is the position, so ids change whenever the list is sorted or shortened.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SubredditViewHolder mHolder;
            View row = convertView;

            // Recycled rows reuse the holder stored in their tag. Only new rows are inflated and
            // looked up.
            if (row == null) {
                row = inflater.inflate(R.layout.list_row_filter_item, parent, false);
                mHolder = new SubredditViewHolder();
                mHolder.text = (TextView) row.findViewById(R.id.item);
                mHolder.clearButton = (ImageButton) row.findViewById(R.id.btn_clear);
                row.setTag(mHolder);
            } else {
                mHolder = (SubredditViewHolder) row.getTag();
            }

            final String subreddit = getItem(position);

            mHolder.text.setText(subreddit);
            // The click listener is replaced on every bind so a recycled row's button removes the
            // subreddit it now shows, not an earlier one.
            mHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItem(subreddit);
                }
            });

            return row;
        }

    }

    /**
     * Caches a row's text view and clear button for reuse by getView.
     */
    static class SubredditViewHolder {
        TextView text;
        ImageButton clearButton;
    }

}
