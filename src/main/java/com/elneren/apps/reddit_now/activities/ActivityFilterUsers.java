/*
 * Edits the stored list of filtered usernames. onCreate builds a UserAdapter that loads the list
 * from SettingsStore. The add dialog adds entries, each row's clear button removes one, and the
 * sort actions reorder them. All of these go through the adapter, which saves with
 * SettingsStore.setUsernameFilter and redraws. The adapter field is assigned only in onCreate, so
 * the menu actions and dialog buttons depend on onCreate having run first.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elneren.apps.reddit_now.R;

import app.resources.SettingsStore;
import sorting.SubscriptionSorter;
import swipe.SwipeBackHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityFilterUsers extends AppCompatActivity
{
    /**
     * Used by the dialog and sort code. It is only assigned in onCreate.
     */
    public UserAdapter userAdapter;

    /**
     * Builds the add-user dialog from dialog_add_user. The EditText is read only when Add is
     * pressed.
     */
    private Dialog createAddUserDialog()
    {
        AlertDialog.Builder builder;
        View promptView;
        EditText username;

        builder = new AlertDialog.Builder(this);
        promptView = LayoutInflater.from(this).inflate(R.layout.dialog_add_user, null);
        builder.setView(promptView);

        username = (EditText) promptView.findViewById(R.id.username);

        // Because the dialog is not cancelable, it can only be closed with its buttons.
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.add),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // The username is trimmed and lower-cased. For example " Bob "
                                // becomes "bob", so differently cased names are treated as
                                // duplicates.
                                String actualUsername = username.getText().toString().trim().toLowerCase();

                                // Blank input only shows a toast, and the dialog closes anyway.
                                if (actualUsername.length() > 0)
                                    userAdapter.addItem(actualUsername);
                                else
                                    Toast.makeText(ActivityFilterUsers.this, getString(R.string.type_a_username_prompt), Toast.LENGTH_LONG).show();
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
     * Zero or one entry is left as is. Otherwise the sorter's result replaces the list and is
     * persisted. A null result is ignored by setItems, so the old list is saved.
     */
    private void sortUsers(boolean ascending)
    {
        List sortedItems;

        if (userAdapter.getItems().size() > 1)
        {
            sortedItems = SubscriptionSorter.sort(userAdapter.getItems(), ascending);
            userAdapter.setItems(sortedItems);
            SettingsStore.setUsernameFilter(this, userAdapter.getItems());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Swipe-back is enabled unless the preference has been set to false.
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
        actionBar.setTitle(getString(R.string.user_filter));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setElevation(0.0f);

        listView = ((ListView) findViewById(R.id.list_filter));
        // Assigning the field here is what lets the menu actions work, so they need
        // onCreate to have run first.
        listView.setAdapter(userAdapter = new UserAdapter(this));
        // The empty view appears while the list has no entries.
        listView.setEmptyView(findViewById(R.id.empty_view));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_filter_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
                createAddUserDialog().show();
                return true;
            case R.id.action_sort_ascending:
                sortUsers(true);
                return true;
            case R.id.action_sort_descending:
                sortUsers(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only delegates to the superclass. The list is reloaded from SettingsStore whenever the
     * adapter is built.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds usernames in a raw List whose elements getItem casts to String.
     */
    private class UserAdapter extends BaseAdapter
    {
        private List items;
        private LayoutInflater inflater;

        public UserAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            items = SettingsStore.getUsernameFilter(ActivityFilterUsers.this);

            // A null stored list becomes an empty list, so no other method checks for null.
            if (items == null)
                items = new ArrayList<String>();
        }

        /**
         * Does not save the new list; callers persist it themselves. A null argument is ignored.
         */
        public void setItems(List newItems)
        {
            if (newItems != null)
            {
                items = newItems;
                notifyDataSetChanged();
            }
        }

        /**
         * Duplicates are not added, but the list is still saved and the view refreshed.
         */
        public void addItem(String username) {
            if (!items.contains(username))
                items.add(username);

            SettingsStore.setUsernameFilter(ActivityFilterUsers.this, items);

            notifyDataSetChanged();
        }

        public void removeItem(String username) {
            // Removes the first equal entry, and does nothing to the list when the name is absent.
            items.remove(username);
            SettingsStore.setUsernameFilter(ActivityFilterUsers.this, items);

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

            return (String)items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Ids equal positions and so are not stable across sorts or removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UserViewHolder mHolder;
            View row = convertView;

            // Only new rows are inflated. A recycled row gets its cached holder back from its tag.
            if (row == null) {
                row = inflater.inflate(R.layout.list_row_filter_item, parent, false);
                mHolder = new UserViewHolder();
                mHolder.text = (TextView) row.findViewById(R.id.item);
                mHolder.clearButton = (ImageButton) row.findViewById(R.id.btn_clear);
                row.setTag(mHolder);
            }
            else {
                mHolder = (UserViewHolder)row.getTag();
            }

            final String username = getItem(position);

            mHolder.text.setText(username);
            // Setting the listener on each bind keeps a recycled row's button tied to the username
            // it currently shows.
            mHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItem(username);
                }
            });

            return row;
        }

    }

    /**
     * Caches a row's text view and clear button.
     */
    static class UserViewHolder
    {
        TextView text;
        ImageButton clearButton;
    }

}
