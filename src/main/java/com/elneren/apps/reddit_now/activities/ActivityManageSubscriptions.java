/*
 * Lets the user reorder, sort, add, remove and refresh their subreddit and multireddit
 * subscriptions in a drag-sortable list, then reports the outcome to the calling activity. The
 * list keeps no copy of its own: SubredditAdapter reads and edits the subscription list held by
 * the AccountManager2 singleton, and each change is followed by notifyDataSetChanged and a save
 * through AccountManager2. The adapter's notifyDataSetChanged also sets dataChanged, which decides
 * whether leaving by back, swipe, home or the View option returns RESULT_OK or RESULT_CANCELED.
 * Remote changes run as background tasks: RedditApi tasks subscribe, unsubscribe and delete, and
 * the multireddit tasks load a multireddit before opening the edit or delete dialog. Entries
 * starting with "m/" are multireddits and get their own click menu.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.elneren.apps.reddit_now.R;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.reddit.SubredditNames;
import app.ui.EditMultiredditDialog;
import json.JsonResult;
import reddit.model.MultiredditModel;
import app.resources.SettingsStore;
import swipe.SwipeBackHelper;
import task.MultiredditLoadTask;
import task.SubredditListTask;
import app.util.DisplayUtils;
import sorting.SubscriptionSorter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When the user picks View, the result intent carries the tapped list position under "subreddit";
 * on other exits the intent has no extras.
 */
public class ActivityManageSubscriptions extends AppCompatActivity {

    private DragSortListView listView;
    private ColorDrawable actionBarBackground;
    public SubredditAdapter adapter;
    /**
     * Built from the drag-sort fields below by createDragController and installed on the list in
     * onCreate.
     */
    private DragSortController dragController;

    //drag-sort defaults
    public int dragInitMode = 0;
    /**
     * These values are read in onCreate, dragEnabled directly and the others through
     * createDragController, so changing them later does not affect the installed controller. With
     * removeEnabled false, dragging a row cannot delete it.
     */
    public boolean removeEnabled = false;
    public int removeMode = 1;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;

    /**
     * Written by the checkbox in the remove-subreddit dialog and read by its Yes button; reset to
     * false each time that dialog is built so an earlier choice does not carry over.
     */
    boolean unsubscribeChecked = false;

    private ActionBar actionBar;

    private View footerView;
    /**
     * Becomes true once any change goes through the adapter's notifyDataSetChanged, or after a
     * multireddit is created; it turns the activity result into RESULT_OK.
     */
    private boolean dataChanged = false;

    @Override
    public void onBackPressed() {
        // A data intent is set on both branches, so the caller receives an intent whether or not
        // anything changed.
        Intent data = new Intent();
        if (dataChanged) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the attributes resolved
        // below and the inflated layout both use it.
        SettingsStore.applyTheme(this, true);

        TypedValue colorVal = new TypedValue();
        int statusBarColor;
        // When the theme lacks rnSystemBarCol a fixed colour is used; the same colour is reused
        // for the action bar background further down.
        if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, colorVal, true)) {
            statusBarColor = colorVal.data;
        } else {
            statusBarColor = 0x64000000;
        }

        final int currentOrientation = getResources().getConfiguration().orientation;
        boolean portrait = (currentOrientation == Configuration.ORIENTATION_PORTRAIT);
        // Only portrait draws behind the system bars; the top padding, footer spacer and snackbar
        // padding below add extra room only in this case too.
        if (portrait) {
            //setup translucent navigation bar and system bar backgrounds
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(statusBarColor);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);

        //setup swipe-to-go-back if enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference counts as on when it was never set. Swipe-back sets the same result as
        // onBackPressed, then finishes with its own exit animation.
        if (prefs.getBoolean("swipe_to_go_back", true)) {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    Intent data = new Intent();
                    if (dataChanged) {
                        setResult(RESULT_OK, data);
                    } else {
                        setResult(RESULT_CANCELED, data);
                    }

                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        //setup action bar
        actionBar = getSupportActionBar();
        actionBar.setIcon(null);
        actionBar.setTitle(getString(R.string.subscriptions));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setElevation(0.0F);

        //use the system bar color for the actionbar background
        actionBarBackground = new ColorDrawable(statusBarColor);
        actionBar.setBackgroundDrawable(actionBarBackground);

        //setup subreddit list
        listView = (DragSortListView) this.findViewById(R.id.list_subscriptions);
        adapter = new SubredditAdapter(this);
        listView.setAdapter(adapter);

        // The controller starts drags from each row's R.id.drag_handle view and is registered both
        // as float view manager and as touch listener, so one object draws the floating row and
        // reads the drag gesture.
        dragController = createDragController(listView);
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        listView.setDragEnabled(dragEnabled);
        listView.setDropListener(onDrop);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getItem returns "" for a position past the end, so such a tap falls into the
                // plain subreddit branch.
                final String item = adapter.getItem(position);
                // The option order here matches the switch below: 0 is view, 1 edit, 2 delete.
                if (item.startsWith("m/")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityManageSubscriptions.this);
                    final List<String> options = new ArrayList<>();
                    options.add(getString(R.string.view));
                    options.add(getString(R.string.edit));
                    options.add(getString(R.string.delete));

                    String[] temp = new String[options.size()];
                    temp = options.toArray(temp);
                    builder.setItems(temp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    //view: pass the selected position back to the caller
                                    Intent data = new Intent();
                                    // The list position, not the name, is returned as the extra.
                                    data.putExtra("subreddit", position);
                                    if (dataChanged) {
                                        setResult(RESULT_OK, data);
                                    } else {
                                        setResult(RESULT_CANCELED, data);
                                    }
                                    finish();
                                    break;
                                case 1:
                                    //edit
                                    final String name = item.substring(2);
                                    new EditMultiredditLoadTask(ActivityManageSubscriptions.this, name).execute();
                                    break;
                                case 2:
                                    //delete
                                    final String multiredditName = item.substring(2);
                                    // Deletion first loads the multireddit; the task then either
                                    // drops a stale local entry or asks for confirmation.
                                    new DeleteMultiredditLoadTask(ActivityManageSubscriptions.this, multiredditName).execute();
                                    break;
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityManageSubscriptions.this);
                    final List<String> options = new ArrayList<>();
                    options.add(getString(R.string.view));
                    final boolean loggedIn = AccountManager2.getInstance().isLoggedIn();
                    // Remove is offered only to a logged-in user and never for frontpage or
                    // popular (case-insensitive), so for those rows the menu has View alone and
                    // which can only be 0.
                    if (loggedIn && !item.equalsIgnoreCase("frontpage")
                            && !item.equalsIgnoreCase("popular")) {
                        options.add(getString(R.string.remove));
                    }

                    String[] temp = new String[options.size()];
                    temp = options.toArray(temp);
                    builder.setItems(temp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    //view: pass the selected position back to the caller
                                    Intent data = new Intent();
                                    data.putExtra("subreddit", position);
                                    if (dataChanged) {
                                        setResult(RESULT_OK, data);
                                    } else {
                                        setResult(RESULT_CANCELED, data);
                                    }
                                    finish();
                                    break;
                                case 1:
                                    //remove
                                    createRemoveSubredditDialog(item).show();
                                    break;
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        //apply paddings
        TypedValue tv = new TypedValue();
        // Top padding is the action bar height plus, in portrait, the status bar height; e.g. 56
        // px + 24 px gives 80 px, keeping the first row clear of the bars. If actionBarSize cannot
        // be resolved, no padding is set.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int actionBarHeightPx = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            int topPadding = actionBarHeightPx;

            if (portrait) {
                topPadding = topPadding + DisplayUtils.getStatusBarHeight(this);
            }

            //listview
            listView.setPadding(0, topPadding, 0, 0);
        }

        if (footerView == null) {
            // Inflated without attaching to a parent, because the list attaches it itself as a
            // footer below.
            footerView = LayoutInflater.from(this).inflate(R.layout.manage_subscriptions_footerview, null, false);
            TextView subredditCount = (TextView) footerView.findViewById(R.id.subreddit_count);
            TextView multiredditCount = (TextView) footerView.findViewById(R.id.multireddit_count);

            // Entries are counted by prefix: e.g. [frontpage, android, m/tech] gives 2 subreddits
            // and 1 multireddit. A null list leaves both at 0; the counts are computed once, when
            // the footer is built.
            int subreddits = 0;
            int multireddits = 0;
            if (AccountManager2.getInstance().getSubreddits() != null) {
                for (String s : AccountManager2.getInstance().getSubreddits()) {
                    if (s.startsWith("m/")) {
                        multireddits++;
                    } else {
                        subreddits++;
                    }
                }
            }

            subredditCount.setText(getString(R.string.subreddit_count, subreddits));
            multiredditCount.setText(getString(R.string.multireddit_count, multireddits));

            if (portrait) {
                // The extra bottom spacer shows only in portrait, where the window draws behind
                // the translucent navigation bar.
                footerView.findViewById(R.id.bottom_padding_view).setVisibility(View.VISIBLE);
            }

            //insert the footer
            listView.addFooterView(footerView, null, false);
        }

        //show a snackbar to subscribe to subreddit if not already
        boolean loggedIn = AccountManager2.getInstance().isLoggedIn();
        // Offered only to a logged-in user not yet subscribed to "redditnow"; LENGTH_INDEFINITE
        // keeps the snackbar up until it is acted on or dismissed.
        if (loggedIn && !AccountManager2.getInstance().isSubscribed("redditnow")) {
            final Snackbar snackBar = Snackbar.make(findViewById(R.id.container), getString(R.string.subscribe_to_app_subreddit), Snackbar.LENGTH_INDEFINITE);
            if (portrait) {
                //account for the bottom navigation bar
                snackBar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
            }
            snackBar.setAction(R.string.okay, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting appends "redditnow" to the end of the list (addItem, unlike the
                    // add dialog which inserts at the top), saves locally, then subscribes on
                    // reddit in the background.
                    adapter.addItem("redditnow");
                    adapter.notifyDataSetChanged();
                    AccountManager2.getInstance().save(ActivityManageSubscriptions.this);
                    new RedditApi.SubscribeTask(ActivityManageSubscriptions.this, "redditnow").execute();
                }
            });
            snackBar.addCallback(new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar snackbar) {
                }

                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    //restore the listview to its original bottom margins
                    CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) listView.getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);
                    listView.setLayoutParams(lp);
                }
            });
            snackBar.show();

            //add a bottom margin to the listview while the snackbar is shown
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) listView.getLayoutParams();
            // This 50 dp margin matches the snackbar padding and is cleared back to 0 in
            // onDismissed.
            lp.setMargins(0, 0, 0, DisplayUtils.dpToPx(50));
            listView.setLayoutParams(lp);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_manage_subscriptions_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back, so the same result is set. The add and refresh entries are
        // reachable only while logged in, see onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add_subreddit:
                createAddSubredditDialog().show();
                return true;
            case R.id.action_add_multireddit:
                createAddMultiredditDialog().show();
                return true;
            case R.id.action_refresh:
                new RefreshSubredditsTask(ActivityManageSubscriptions.this).execute();
                return true;
            case R.id.action_sort_ascending:
                sortSubreddits(true);
                return true;
            case R.id.action_sort_descending:
                sortSubreddits(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean loggedIn = AccountManager2.getInstance().isLoggedIn();
        // Visibility follows the login state each time the menu is prepared, so the add and
        // refresh entries appear only for a logged-in user.
        if (loggedIn) {
            menu.findItem(R.id.action_add).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.action_add).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the controller from the drag-sort fields; the floating copy of a dragged row gets the
     * theme's colorAccent as background.
     */
    public DragSortController createDragController(DragSortListView list) {
        DragSortController controller = new DragSortController(list);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragInitMode);
        controller.setRemoveMode(removeMode);

        TypedValue colorValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorAccent, colorValue, true);
        controller.setBackgroundColor(colorValue.data);
        return controller;
    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop onto its own slot changes nothing. Otherwise the row is removed by
                    // name and reinserted at the target index, which then applies to the shortened
                    // list: for [a, b, c, d], moving index 1 to 3 gives [a, c, d] and then [a, c,
                    // d, b]. The new order is saved at once.
                    if (from != to) {
                        String item = adapter.getItem(from);
                        adapter.removeItem(item);
                        adapter.insertItem(to, item);
                        adapter.notifyDataSetChanged();
                        AccountManager2.getInstance().save(ActivityManageSubscriptions.this);
                    }
                }
            };

    private void sortSubreddits(boolean ascending) {
        // Replaces the stored list with SubscriptionSorter's result, ascending or descending by
        // the flag, then refreshes the rows and saves; the footer counts stay valid since no entry
        // is added or lost.
        AccountManager2.getInstance().setSubreddits(SubscriptionSorter.sort(AccountManager2.getInstance().getSubreddits(), ascending));
        adapter.notifyDataSetChanged();
        AccountManager2.getInstance().save(ActivityManageSubscriptions.this);
    }

    private Dialog createAddSubredditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_add_subreddit, null);
        builder.setView(dialogLayout);

        // Suggestions come from the static SubredditNames.subreddits array and appear in a
        // dropdown as the user types.
        ArrayAdapter<String> suggestionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                SubredditNames.subreddits);

        final AutoCompleteTextView subredditNameInput = (AutoCompleteTextView) dialogLayout.findViewById(R.id.subreddit_name);
        subredditNameInput.setAdapter(suggestionAdapter);
        // setCancelable(false) means the dialog closes only through its buttons.
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed and lowercased, e.g. "  Android " becomes "android", so
                        // the duplicate check and the stored entry use one form. Empty input only
                        // shows a prompt toast.
                        String name = subredditNameInput.getText().toString().trim().toLowerCase();
                        if (name.length() > 0) {
                            if (AccountManager2.getInstance().isSubscribed(name)) {
                                Toast.makeText(ActivityManageSubscriptions.this, getString(R.string.already_subscribed), Toast.LENGTH_LONG).show();
                            } else {
                                // New subreddits go to the top of the list, and the local save
                                // happens before the network subscribe is started.
                                adapter.insertItem(0, name);
                                adapter.notifyDataSetChanged();
                                AccountManager2.getInstance().save(ActivityManageSubscriptions.this);

                                //persist changes on reddit
                                new RedditApi.SubscribeTask(ActivityManageSubscriptions.this, name).execute();
                            }
                        } else {
                            Toast.makeText(ActivityManageSubscriptions.this,
                                    getString(R.string.type_a_subreddit_prompt),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    private Dialog createAddMultiredditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_add_multireddit, null);
        builder.setView(dialogLayout);
        final EditText multiredditNameInput = (EditText) dialogLayout.findViewById(R.id.multireddit_name);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //make sure the name was specified
                        final String name = multiredditNameInput.getText().toString().trim().toLowerCase();
                        if (name.length() > 0) {
                            //don't allow for spaces in multireddit names
                            Pattern pattern = Pattern.compile("\\s");
                            Matcher matcher = pattern.matcher(name);
                            boolean containsSpaces = matcher.find();
                            if (!containsSpaces) {
                                //add to list view
                                adapter.insertItem(0, "m/" + name);
                                adapter.notifyDataSetChanged();
                                AccountManager2.getInstance().save(ActivityManageSubscriptions.this);

                                //also persist changes with reddit
                                new CreateMultiredditTask(ActivityManageSubscriptions.this, name).execute();
                            } else {
                                Toast.makeText(ActivityManageSubscriptions.this,
                                        R.string.multireddit_name_no_spaces_allowed,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ActivityManageSubscriptions.this,
                                    getString(R.string.type_a_multireddit_prompt),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Confirms deletion of a multireddit that was loaded from reddit. Yes removes the local "m/"
     * entry and saves first, then deletes remotely only while the user is still logged in.
     */
    private Dialog createDeleteMultiredditDialog(final MultiredditModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_multireddit_title));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //delete multi via reddit API, and local references
                adapter.removeItem("m/" + model.getName());
                adapter.notifyDataSetChanged();
                AccountManager2.getInstance().save(ActivityManageSubscriptions.this);

                if (AccountManager2.getInstance().isLoggedIn()) {
                    new RedditApi.DeleteMultiTask(ActivityManageSubscriptions.this, model).execute();
                }
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    private Dialog createRemoveSubredditDialog(final String subreddit) {
        unsubscribeChecked = false;
        // A single checkbox; the null checked-array starts it unchecked, matching the reset of
        // unsubscribeChecked above.
        CharSequence[] multiChoiceItems = new CharSequence[1];
        multiChoiceItems[0] = getString(R.string.remove_subreddit_unsubscribe_message);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.remove_subreddit_title));
        alertDialog.setMultiChoiceItems(multiChoiceItems, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                unsubscribeChecked = isChecked;
            }
        }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The local removal happens regardless of the checkbox; unsubscribing on reddit
                // also needs the box checked and a logged-in user.
                adapter.removeItem(subreddit);
                adapter.notifyDataSetChanged();

                //if they are logged in, and opted to unsubscribe, then unsubscribe on reddit
                if (unsubscribeChecked) {
                    if (AccountManager2.getInstance().isLoggedIn()) {
                        new RedditApi.UnsubscribeTask(ActivityManageSubscriptions.this, subreddit).execute();
                    }
                    unsubscribeChecked = false;
                }

                AccountManager2.getInstance().save(ActivityManageSubscriptions.this);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return alertDialog.create();
    }

    /**
     * Builds the user-scoped path, e.g. user "bob" and multireddit "tech" give "/user/bob/m/tech";
     * returns null when there is no username.
     */
    private String getMultiredditPath(String multiredditName) {
        final String username = AccountManager2.getInstance().getUsername();
        if (username != null) {
            return "/user/" + username + "/m/" + multiredditName;
        } else {
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Holds no list of its own: count, items and edits all go through AccountManager2's
     * subscription list, so changes made there, such as sorting or refreshing, show up after
     * notifyDataSetChanged.
     */
    private class SubredditAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public SubredditAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Edits are skipped silently while there is no subscription list.
         */
        public void insertItem(int position, String value) {
            if (AccountManager2.getInstance().getSubreddits() != null) {
                AccountManager2.getInstance().insertSubreddit(position, value);
            }
        }

        /**
         * Appends to the end of the list, unlike insertItem which places the value at a given
         * index.
         */
        public void addItem(String value) {
            if (AccountManager2.getInstance().getSubreddits() != null) {
                AccountManager2.getInstance().addSubscription(value);
            }
        }

        @Override
        public String getItem(int position) {
            // An index past the end yields "" instead of throwing; the click handler and getView
            // then treat it as a plain subreddit name.
            try {
                return AccountManager2.getInstance().getSubreddits().get(position);
            } catch (IndexOutOfBoundsException e) {
                return "";
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Removes by name rather than position, so callers pass the full entry, including the "m/"
         * prefix for multireddits.
         */
        public void removeItem(String name) {
            if (AccountManager2.getInstance().getSubreddits() != null) {
                AccountManager2.getInstance().removeSubscription(name);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled; the ViewHolder kept in the tag avoids
            // repeating findViewById on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_manage_subscriptions, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.subreddit_name);
                holder.padlockView = (ImageView) convertView.findViewById(R.id.icon_padlock);
                holder.dragHandleView = (ImageView) convertView.findViewById(R.id.drag_handle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String item = this.getItem(position);
            // The padlock marks frontpage and popular, the same two entries whose click menu
            // offers no Remove.
            if (item.equalsIgnoreCase("frontpage") || item.equalsIgnoreCase("popular")) {
                holder.padlockView.setVisibility(View.VISIBLE);
            } else {
                holder.padlockView.setVisibility(View.GONE);
            }

            holder.nameView.setText(item);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            dataChanged = true;
        }

        @Override
        public int getCount() {
            // Returns 0 while no list exists, so only the footer shows.
            if (AccountManager2.getInstance().getSubreddits() != null) {
                return AccountManager2.getInstance().getSubreddits().size();
            }
            return 0;
        }
    }

    /**
     * Static so it holds no reference to the activity; one instance per recycled row.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView padlockView;
        ImageView dragHandleView;
    }

    /**
     * Brings the local subscription list in line with the names fetched by SubredditListTask while
     * keeping the local order, with a progress dialog shown from onPreExecute until onResult.
     */
    public class RefreshSubredditsTask extends SubredditListTask {
        private Context context;

        private ProgressDialog progressDialog;

        public RefreshSubredditsTask(Context context) {
            super(context);
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
        }

        protected void onResult(List<String> result) {
            // A null result means the fetch failed; the local list is left untouched.
            if (result == null) {
                Toast.makeText(context, context.getString(R.string.refreshing_subreddits_failed), Toast.LENGTH_LONG).show();
            } else {
                //first remove our subreddits that aren't on reddit
                final Iterator<String> iterator = AccountManager2.getInstance().getSubreddits().iterator();
                while (iterator.hasNext()) {
                    final String s = iterator.next();
                    // Prunes entries missing from the fetched list, except frontpage, popular and
                    // all (exact, case-sensitive match); "m/" entries are pruned too unless the
                    // result contains them. E.g. local [frontpage, android, m/tech, pics] with
                    // result [android, java] becomes [frontpage, android].
                    if (!result.contains(s) && !s.equals("frontpage") && !s.equals("popular") && !s.equals("all")) {
                        iterator.remove();
                    }
                }

                //add to the bottom any new subreddits discovered that aren't currently in our list
                for (String s : result) {
                    if (!AccountManager2.getInstance().getSubreddits().contains(s)) {
                        AccountManager2.getInstance().getSubreddits().add(s);
                    }
                }

                // The rows refresh, and dataChanged is set, only when save reports success.
                if (AccountManager2.getInstance().save(context)) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Any exception from dismissing the progress dialog is ignored, so the callback still
            // completes.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The parent task delivers an untyped result, which is cast to the list of
            // subscription names here.
            onResult((List<String>) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(context.getString(R.string.refreshing_subscriptions));
            progressDialog.show();
        }
    }

    /**
     * Creates a multireddit on reddit and then opens it for editing: onPreExecute checks the login
     * and shows progress, createMultireddit runs on the background thread, and onCreated runs back
     * on the UI thread.
     */
    private class CreateMultiredditTask extends AsyncTask<Void, Void, JsonResult> {
        private Context context;
        private ProgressDialog progressDialog;
        private String name;

        public CreateMultiredditTask(Context context, String name) {
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
            this.name = name;
        }

        @Override
        protected JsonResult doInBackground(Void... params) {
            return createMultireddit(params);
        }

        @Override
        protected void onPostExecute(JsonResult result) {
            onCreated(result);
        }

        @Override
        public void onPreExecute() {
            //make sure they are logged in
            if (AccountManager2.getInstance().isLoggedOut()) {
                Toast.makeText(context, "Login to create this multireddit", Toast.LENGTH_LONG).show();
                // Cancelling here stops the flow before the network call; AsyncTask then calls
                // onCancelled instead of onPostExecute, so no editor opens.
                cancel(true);
            } else {
                progressDialog.setMessage(context.getString(R.string.creating_multireddit));
                progressDialog.show();
            }
        }

        protected JsonResult createMultireddit(Void... params) {
            //first make sure they are logged in
            if (AccountManager2.getInstance().isLoggedOut()) {
                Toast.makeText(context, "Login to create this multireddit", Toast.LENGTH_LONG).show();
                return null;
            }

            try {
                // The name field itself is replaced by its URL-encoded form, e.g. "c++" becomes
                // "c%2B%2B", and that encoded name is what onCreated later passes to the edit
                // task. The path also needs a username, see getMultiredditPath.
                name = URLEncoder.encode(name, "UTF-8");
                return RedditApi.createMulti(getMultiredditPath(name));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The result is not inspected: the editor is opened and dataChanged set whatever
         * createMulti returned. dataChanged is set directly because no adapter change happens
         * here.
         */
        protected void onCreated(JsonResult result) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            //now open for editing
            new EditMultiredditLoadTask(ActivityManageSubscriptions.this, name).execute();
            dataChanged = true;
        }
    }

    /**
     * Loads the multireddit to decide how to delete it: a null result removes only the local
     * entry, otherwise a confirmation dialog deletes it locally and on reddit.
     */
    private class DeleteMultiredditLoadTask extends MultiredditLoadTask {
        private Context context;
        private ProgressDialog progressDialog;
        private String multiredditName;

        public DeleteMultiredditLoadTask(Context context, String multiredditName) {
            super(context, multiredditName);
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
            this.multiredditName = multiredditName;
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((MultiredditModel) result);
        }

        @Override
        public void onPreExecute() {
            //make sure they are logged in
            if (AccountManager2.getInstance().isLoggedOut()) {
                Toast.makeText(context, "You need to login to do that", Toast.LENGTH_LONG).show();
                cancel(true);
            } else {
                // The progress dialog stays up until onResult dismisses it.
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();
            }
        }

        protected void onResult(MultiredditModel result) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if (result == null) {
                //then multi no longer exists at reddit, so delete local reference
                adapter.removeItem("m/" + multiredditName);
                adapter.notifyDataSetChanged();
                AccountManager2.getInstance().save(ActivityManageSubscriptions.this);
            } else {
                //then multi exists at reddit
                createDeleteMultiredditDialog(result).show();
            }
        }
    }

    /**
     * Loads a multireddit and shows EditMultiredditDialog filled with its name and its subreddits.
     */
    private class EditMultiredditLoadTask extends MultiredditLoadTask {
        private Context context;
        private ProgressDialog progressDialog;

        public EditMultiredditLoadTask(Context context, String multiredditName) {
            super(context, multiredditName);
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((MultiredditModel) result);
        }

        @Override
        public void onPreExecute() {
            //make sure they are logged in
            if (AccountManager2.getInstance().isLoggedOut()) {
                Toast.makeText(context, "You need to login to do that", Toast.LENGTH_LONG).show();
                cancel(true);
            } else {
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();
            }
        }

        protected void onResult(MultiredditModel result) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // A null load shows an error toast; a loaded multireddit without a path opens nothing
            // and shows no message.
            if (result == null) {
                Toast.makeText(context, getString(R.string.error_loading_multireddit), Toast.LENGTH_LONG).show();
            } else {
                //first make sure it has a path
                final String path = result.getPath();
                if (path != null) {
                    //display the edit dialog
                    EditMultiredditDialog dialog = EditMultiredditDialog.newInstance(result.getName());
                    //add subreddits to list
                    if (result.getSubreddits().size() > 0) {
                        dialog.addSubreddits(result.getSubreddits());
                    }
                    // Shown as a fragment through the support fragment manager under the tag
                    // "fragment_create_multireddit".
                    dialog.show(getSupportFragmentManager(), "fragment_create_multireddit");
                }
            }
        }
    }
}
