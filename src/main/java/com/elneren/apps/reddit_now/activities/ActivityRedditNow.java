/*
 * Runs the main browsing screen: a ViewPager of subscribed subreddits and multireddits whose tabs
 * sit in the action bar, a navigation drawer, an optional floating action button menu, and, on the
 * tablet layout, a comments pane beside the posts. Options menu items and both FAB sort popups go
 * through handleMenuAction, while drawer rows go through SidebarItemClickListener; both write sort
 * settings, refresh the visible page through the Refreshable interface, or start other activities
 * with request codes 100 to 105 that onActivityResult dispatches on. The pager adapter's list of
 * tab names is the same object the drawer adapter receives, and it is refilled from
 * AccountManager2 whenever subscriptions change. Subscription state is checked against RevenueCat
 * in onCreate and against the cached AppInfo flag in onResume. The static currentLink carries the
 * selected post from onLinkSelected to the comment action and to menu visibility.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.syncadapters.redditmail.SyncUtils;
import com.elneren.apps.reddit_now.widget.SlidingTabLayout;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import account.AccountComponent;
import account.AccountToken;
import app.api.AccountManager2;
import app.adapter.CommentAdapter;
import app.adapter.DrawerAdapter;
import app.common.Refreshable;
import app.reddit.SubredditNames;
import fragments.AnnouncementDialog;
import app.ui.CommentsFragment;
import app.ui.FabOverflowMenuFragment;
import app.ui.MultiredditFragment;
import app.ui.SidebarDialog;
import app.ui.SubredditFragment;
import app.ui.SubscriptionStatusSheet;
import popups.FabCommentSortMenu;
import popups.FabSortMenu;
import app.resources.AppInfo;
import app.resources.SettingsStore;
import app.util.DisplayUtils;
import utils.RatingPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the callback interfaces of its child fragments and sheets, so those fragments report
 * refresh requests, link selection and updates, scrolling and FAB menu choices back to this
 * activity.
 */
public class ActivityRedditNow extends AppCompatActivity
        implements SubredditFragment.SubredditCallbacks,
                   MultiredditFragment.Callbacks,
                   CommentsFragment.CommentsCallbacks,
                   FabOverflowMenuFragment.FabMenuCallbacks,
                   SubscriptionStatusSheet.SubscriptionCallbacks {
    
    /**
     * Assigned in onCreate and then used without null checks by onScrolled, the page change
     * listener and the drawer toggle.
     */
    private ActionBar actionBar = null;
    private SlidingTabLayout slidingTabs = null;
    /**
     * Owns the list of tab names; the drawer adapter is given this same List instance, so clear
     * and addAll on it change what both refer to.
     */
    private SectionsPagerAdapter pagerAdapter;
    private SharedPreferences preferences;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private RelativeLayout leftDrawer;
    private ListView drawerList;
    private DrawerAdapter sidebarAdapter;
    private FloatingActionButton floatingButton;
    /**
     * Action bar height in pixels from the theme's actionBarSize attribute; it stays 0 if the
     * attribute does not resolve, and it is read only for the drawer list's top padding.
     */
    private int actionBarSize;

    private ColorDrawable actionBarDrawable;
    /**
     * Set to true in onCreate before the drawer is built, so the drawer padding and the resume
     * snackbar padding take their themed branches from then on.
     */
    public boolean themeApplied = false;

    private FirebaseAnalytics analytics;

    /**
     * From the hide_actionbar preference; while false, onScrolled neither hides nor shows the
     * action bar.
     */
    private boolean hideActionBar;
    /**
     * From use_overflow_menu_fab, default true: true sets up the FAB menu and suppresses the
     * options menu, false hides the FAB and inflates the action bar menu instead.
     */
    private boolean useOverflowMenu;


    /**
     * Static flag read in onResume; when it is set, the tabs and drawer are rebuilt once and the
     * flag is cleared.
     */
    public static boolean updatingSubscriptions;
    /**
     * Static, so it is shared by every instance; holds the last selected post for the comment
     * action and menu visibility, and onDestroy sets it back to null.
     */
    private static Link currentLink;

    /**
     * True only when the user leaves through the back press or the exit dialog; onDestroy runs its
     * end-of-session cleanup only then, so finishes from restartApp skip it.
     */
    private boolean exitRequested = false;
    private ViewPager viewPager;


    /**
     * Logs an app_open event with an empty bundle; the analytics user ID is set only when
     * AccountManager2 reports the account as subscribed.
     */
    @SuppressWarnings("ConstantConditions")
    private void logAppOpen() {
        analytics = FirebaseAnalytics.getInstance(this);
        if(AccountManager2.getInstance().isSubscribed()) {
            analytics.setUserId(AccountManager2.getInstance().getUsername());
        }
        analytics.logEvent("app_open", new Bundle());
    }

    /**
     * Puts a newly posted comment at the top of the tablet comments pane: it is flattened to depth
     * 0, prepended to the adapter's full list, and list position 1 is checked and scrolled to.
     * Nothing happens when no fragment carries the fragment_comments tag, which this activity adds
     * only on the tablet path of onLinkSelected, or when that fragment has no adapter yet.
     */
    private void insertComment(Comment comment) {
        CommentsFragment fragment = (CommentsFragment) getSupportFragmentManager().findFragmentByTag("fragment_comments");
        if (fragment != null) {
            CommentAdapter commentAdapter = (CommentAdapter) fragment.getListAdapter();
            if (commentAdapter != null) {
                comment.setDepth(0);
                commentAdapter.allComments.add(0, comment);
                commentAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                fragment.getListView().setItemChecked(1, true);
                fragment.getListView().setSelection(1);
            }
        }
    }

    /**
     * Dispatcher for menu ids from the options menu and both FAB sort popups. It returns true for
     * every id it knows, even when the action ends up doing nothing, and false otherwise so
     * onOptionsItemSelected can fall back to the superclass.
     */
    private boolean handleMenuAction(int action) {
        switch (action) {
            // Post sorts write SORT_POSTS and, for top and controversial, also
            // SORT_POSTS_TIMESPAN; hot, new and rising leave the stored timespan untouched. Each
            // then reloads the current page with its scroll reset, which also forces the action
            // bar visible.
            case R.id.action_hot_posts:
                SettingsStore.setSortOption(this, "SORT_POSTS", "hot");
                refreshPosts(true);
                return true;
            // Example: top of the week stores SORT_POSTS=top and SORT_POSTS_TIMESPAN=week;
            // switching to hot afterwards keeps week stored, and onPrepareOptionsMenu still marks
            // the week timespan items as checked.
            case R.id.action_top_timespan_hour:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "hour");
                refreshPosts(true);
                return true;
            case R.id.action_top_timespan_day:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "day");
                refreshPosts(true);
                return true;
            case R.id.action_top_timespan_week:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "week");
                refreshPosts(true);
                return true;
            case R.id.action_top_timespan_month:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "month");
                refreshPosts(true);
                return true;
            case R.id.action_top_timespan_year:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "year");
                refreshPosts(true);
                return true;
            case R.id.action_top_timespan_all:
                SettingsStore.setSortOption(this, "SORT_POSTS", "top");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "all");
                refreshPosts(true);
                return true;
            case R.id.action_controversial_timespan_hour:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "hour");
                refreshPosts(true);
                return true;
            case R.id.action_controversial_timespan_day:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "day");
                refreshPosts(true);
                return true;
            case R.id.action_controversial_timespan_week:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "week");
                refreshPosts(true);
                return true;
            case R.id.action_controversial_timespan_month:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "month");
                refreshPosts(true);
                return true;
            case R.id.action_controversial_timespan_year:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "year");
                refreshPosts(true);
                return true;
            case R.id.action_controversial_timespan_all:
                SettingsStore.setSortOption(this, "SORT_POSTS", "controversial");
                SettingsStore.setSortOption(this, "SORT_POSTS_TIMESPAN", "all");
                refreshPosts(true);
                return true;
            case R.id.action_new_posts:
                SettingsStore.setSortOption(this, "SORT_POSTS", "new");
                refreshPosts(true);
                return true;
            case R.id.action_rising_posts:
                SettingsStore.setSortOption(this, "SORT_POSTS", "rising");
                refreshPosts(true);
                return true;
            // On the tablet layout, detected by the presence of tablet_divider, this item
            // refreshes nothing but still reports the id as handled.
            case R.id.action_refresh:
                if(findViewById(R.id.tablet_divider) == null) {
                    refreshPosts(true);
                }
                return true;
            case R.id.action_refresh_subreddit:
                refreshPosts(true);
                return true;
            case R.id.action_refresh_comments:
                refreshComments();
                return true;
            // Comment sorts write SORT_COMMENTS and reload the comments pane; the best sort is
            // stored as confidence.
            case R.id.action_hot_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "hot");
                refreshComments();
                return true;
            case R.id.action_new_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "new");
                refreshComments();
                return true;
            case R.id.action_top_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "top");
                refreshComments();
                return true;
            case R.id.action_best_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "confidence");
                refreshComments();
                return true;
            case R.id.action_controversial_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "controversial");
                refreshComments();
                return true;
            case R.id.action_old_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "old");
                refreshComments();
                return true;
            case R.id.action_qa_comments:
                SettingsStore.setSortOption(this, "SORT_COMMENTS", "qa");
                refreshComments();
                return true;
            // The sidebar lookup uses the name of the current tab. An empty list or one shorter
            // than the current index throws IndexOutOfBoundsException, which leaves the name null
            // and makes the action a no-op.
            case R.id.action_view_sidebar:
                    if (viewPager == null || pagerAdapter == null)
                        return true;
                String subredditName = null;
                try {
                    subredditName = (String) pagerAdapter.getSubreddits().get(viewPager.getCurrentItem());
                } catch (IndexOutOfBoundsException e) {}

                if(subredditName != null) {
                    // frontpage matches in any letter case, while all and popular must be
                    // lowercase; names starting with m/ are multireddits. For example, both
                    // frontpage and FrontPage show the no-sidebar toast.
                    if(subredditName.equalsIgnoreCase("frontpage") ||
                            subredditName.equals("all") ||
                            subredditName.equals("popular")) {
                        Toast.makeText(this,
                                getString(R.string.subreddit_has_no_sidebar), Toast.LENGTH_SHORT).show();
                    } else if(subredditName.startsWith("m/")) {
                        Toast.makeText(this,
                                getString(R.string.multireddit_has_no_sidebar), Toast.LENGTH_SHORT).show();
                    } else {
                        SidebarDialog.newInstance(subredditName)
                                .show(getSupportFragmentManager(), "fragment_sidebar");
                    }
                }
                return true;
            // Needs a logged-in account and a selected post. The editor opens with type t1, the
            // post's fullname and author, plus its self text for self posts, under request code
            // 102, whose result onActivityResult turns into an inserted comment.
            case R.id.action_comment:
                if (AccountManager2.getInstance().isLoggedOut()) {
                    Toast.makeText(this,
                            getString(R.string.login_to_comment), Toast.LENGTH_SHORT).show();
                } else {
                    if (currentLink != null) {
                        Intent intent = new Intent(this, ActivityMarkdownEditor.class);
                        intent.putExtra("EDITOR_TYPE", "t1");
                        intent.putExtra("PARENT_FULLNAME", currentLink.getFullname());
                        intent.putExtra("PARENT_AUTHOR", currentLink.getAuthor());

                        if (currentLink.getType() == Link.PostType.SELF_POST) {
                            intent.putExtra("PARENT_MARKDOWN", currentLink.getSelftext());
                        }
                        startActivityForResult(intent, 102);
                        // The editor slides in from the bottom while this screen scales and fades
                        // out.
                        overridePendingTransition(R.anim.slide_in_bottom,
                                R.anim.scale_fade_out);
                    } else {
                        Toast.makeText(this,
                                getString(R.string.no_post_selected), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Reloads the comments pane when one exists and refreshes the menu; otherwise it tells the
     * user there are no comments to refresh. On the phone layout this activity adds no comments
     * pane, so the toast is the usual outcome there.
     */
    private void refreshComments() {
        CommentsFragment commentFragment = (CommentsFragment) getSupportFragmentManager().findFragmentByTag("fragment_comments");
        if (commentFragment != null) {
            commentFragment.reloadComments();
            invalidateOptionsMenu();
        } else {
            Toast.makeText(this,
                    getString(R.string.refresh_empty_comments), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback form used by the child fragments; it leaves the action bar as it is, because no
     * scroll reset is requested.
     */
    @Override
    public void refreshPosts() {
        refreshPosts(false);
    }

    /**
     * On a FragmentStatePagerAdapter, instantiateItem returns the fragment already attached at
     * that position or creates one, so this reaches the visible tab's fragment. The cast requires
     * the fragments from getItem to implement Refreshable. With resetScroll, onScrolled gets a
     * positive value, which brings a hidden action bar back.
     */
    private void refreshPosts(boolean resetScroll) {
        Refreshable refreshable = (Refreshable) viewPager.getAdapter()
                .instantiateItem(viewPager, viewPager.getCurrentItem());
        if (refreshable != null) {
            refreshable.refresh();
            invalidateOptionsMenu();
        }
        if(resetScroll) {
            onScrolled(255);
        }
    }

    /**
     * Pushes a changed post back into the current tab: a SubredditFragment receives it through
     * addLink and a MultiredditFragment through hidePost. Used for the comments activity's result
     * and for onLinkUpdated.
     */
    private void updateLinkInFragment(Link link) {
        Refreshable refreshable = (Refreshable) viewPager.getAdapter()
                .instantiateItem(viewPager, viewPager.getCurrentItem());
        if(refreshable != null) {
            if(refreshable instanceof SubredditFragment)
                ((SubredditFragment) refreshable).addLink(link);
            else if(refreshable instanceof MultiredditFragment)
                ((MultiredditFragment) refreshable).hidePost(link);
            invalidateOptionsMenu();
        }
    }

    /**
     * Reconciles two subscription flags: AppInfo's, derived from RevenueCat entitlements, and
     * AccountManager2's, belonging to the signed-in account. With updateRevenueCat it fetches
     * fresh customer info asynchronously; without it, it only compares the cached flags. prompt
     * lets a user with no subscription on either side see the offer sheet; onCreate passes true
     * and onResume false.
     */
    private void checkSubscription(boolean updateRevenueCat, boolean prompt) {
        if(updateRevenueCat) {
            Purchases.getSharedInstance()
                    .getCustomerInfo(new ReceiveCustomerInfoCallback() {
                        @Override
                        public void onError(PurchasesError error) {
                            Toast.makeText(ActivityRedditNow.this,
                                    getString(R.string.subscribe_error, error.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onReceived(CustomerInfo customerInfo) {
                            try {
                                // Any active entitlement counts as subscribed; an empty active set
                                // counts as not subscribed.
                                boolean isSubscribed = !customerInfo.getEntitlements().getActive().isEmpty();
                                if (isSubscribed) {
                                    AppInfo.setSubscribed(true);
                                    AppInfo.setRevenueCatUserId(customerInfo.getOriginalAppUserId());
                                    // Paid in the store but the account is not marked subscribed:
                                    // offer to link it with SubscriptionStatusSheet(true, false).
                                    // The tag lookup keeps a second sheet from being added while
                                    // one with that tag is present.
                                    if (!AccountManager2.getInstance().isSubscribed()) {
                                        DialogFragment revenueCatLogin = SubscriptionStatusSheet
                                                .newInstance(true, false);
                                        if (getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus") == null)
                                            revenueCatLogin.show(getSupportFragmentManager(), "FragmentRevenueCatStatus");
                                    }
                                } else {
                                    AppInfo.setSubscribed(false);

                                    // The account is marked subscribed but the store shows no
                                    // entitlement: the sheet gets arguments (false, true) and is
                                    // made non-cancelable, so back presses and outside taps do not
                                    // close it.
                                    if(AccountManager2.getInstance().isSubscribed()) {
                                        DialogFragment dialogFragment =
                                                SubscriptionStatusSheet.newInstance(false, true);
                                        dialogFragment.setCancelable(false);
                                        if (getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus") == null)
                                            dialogFragment.show(getSupportFragmentManager(), "FragmentRevenueCatStatus");
                                    } else if(prompt) {
                                        // Plain offer sheet for users unsubscribed on both sides,
                                        // shown only when prompt is true. This branch shows it
                                        // through a new transaction instead of the tag check used
                                        // by the other two branches.
                                        DialogFragment dialogFragment = SubscriptionStatusSheet
                                                .newInstance(false, false);
                                        dialogFragment.show(getSupportFragmentManager().beginTransaction()
                                                .remove(dialogFragment), "FragmentRevenueCatStatus");
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    });
        } else if(AppInfo.isSubscribed() && !AccountManager2.getInstance().isSubscribed()) {
            // Cached path: it relies on the flag stored by the last fetch, so it can only offer to
            // link a paid store subscription and never shows the other two sheets.
            DialogFragment revenueCatLogin = SubscriptionStatusSheet.newInstance(true, false);
            if (getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus") == null)
                revenueCatLogin.show(getSupportFragmentManager(), "FragmentRevenueCatStatus");
        }
    }

    /**
     * Exit confirmation with one opt-out checkbox. Checking the box stores false for the exit
     * prompt and unchecking stores true again, so the stored value follows the box while the
     * dialog is open. Yes marks the exit as user-requested before finishing, so onDestroy runs its
     * cleanup; No only cancels the dialog.
     */
    private Dialog createExitDialog() {
        final CharSequence[] items = {getString(R.string.exit_prompt_optout_message)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit_confirm_title))
               .setMultiChoiceItems(items, null,
                   new DialogInterface.OnMultiChoiceClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                           SettingsStore.setExitAppPrompt(ActivityRedditNow.this, (!isChecked));
                       }
                   }
               )
               .setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitRequested = true;
                        finish();
                    }
                })
               .setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Offered after settings return RESULT_OK; Apply now restarts through restartApp, while Apply
     * later only closes the dialog.
     */
    private Dialog createRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.restart_apply_settings_title))
               .setMessage(R.string.restart_apply_settings_message)
               .setPositiveButton(getString(R.string.apply_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restartApp();
                    }
                })
               .setNegativeButton(getString(R.string.apply_later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Builds the go-to-subreddit dialog with autocomplete. Suggestions are the built-in
     * SubredditNames entries, lowercased, merged with the account's subscriptions in a HashSet, so
     * duplicates collapse and the original order is lost. Subscribed names are added without
     * lowercasing, so AskScience from the account and askscience from the built-in list both
     * remain. If reading the subscriptions throws, the built-in array is used unchanged.
     */
    private Dialog createAddSubredditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_add_subreddit, null);
        builder.setView(dialogView);
        String[] subredditArray = SubredditNames.subreddits;
        try {
            Set<String> nameSet = new HashSet<>(AccountManager2
                    .getInstance().getSubscribedSubreddits());
            for(String name : subredditArray) {
                nameSet.add(name.toLowerCase());
            }
            subredditArray = new String[nameSet.size()];
            nameSet.toArray(subredditArray);
        } catch(Exception e) {}
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, subredditArray);
        final AutoCompleteTextView subredditInput = dialogView.findViewById(R.id.subreddit_name);
        subredditInput.setAdapter(adapter);
        builder.setCancelable(false)
               .setPositiveButton(getString(R.string.go),
                new DialogInterface.OnClickListener() {
                    // Empty or whitespace-only input shows a toast instead of opening anything; in
                    // both cases the dialog closes, as AlertDialog buttons dismiss by default
                    // after their listener runs.
                    public void onClick(DialogInterface dialog, int id) {
                        String subredditName = subredditInput.getText().toString().trim();
                        if(subredditName.length() > 0) {
                            Intent intent = new Intent(ActivityRedditNow.this,
                                    ActivitySubreddit.class);
                            intent.putExtra("subreddit", subredditName);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ActivityRedditNow.this,
                                    getString(R.string.go_to_subreddit_required),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
               .setNegativeButton(getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        // The Enter key or the IME Done action presses the Go button programmatically, so the
        // keyboard path runs the same validation. Returning false leaves the event to the default
        // handling.
        subredditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
        return alertDialog;
    }

    /**
     * Same structure as the subreddit dialog but without suggestions; a non-empty trimmed name
     * opens that user's profile through the author extra.
     */
    private Dialog createUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_user, null);
        builder.setView(dialogView);
        final EditText userInput = dialogView.findViewById(R.id.edittext_user);
        builder.setCancelable(false)
               .setPositiveButton(getString(R.string.go),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String userName = userInput.getText().toString().trim();
                        if(userName.length() > 0) {
                            Intent intent = new Intent(ActivityRedditNow.this,
                                    ActivityProfile.class);
                            intent.putExtra("author", userName);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ActivityRedditNow.this,
                                    getString(R.string.go_to_user_required),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
               .setNegativeButton(getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
        return alertDialog;
    }

    /**
     * Help list: the first entry opens an email chooser for feedback, the second opens post
     * submission preset to a fixed subreddit for logged-in users, and any other entry only closes
     * the list.
     */
    private Dialog createHelpDialog() {
        AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
        helpDialog.setTitle(R.string.help).setItems(R.array.help_items,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    switch(position) {
                        case 0:
                            Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", "feedback@app.example", null));
                            startActivity(Intent.createChooser(feedbackEmail, "Send Email..."));
                            break;
                        case 1:
                            if (!AccountManager2.getInstance().isLoggedOut()) {
                                Intent submitIntent = new Intent(ActivityRedditNow.this,
                                        ActivitySubmit.class);
                                submitIntent.putExtra("POST_SUBREDDIT", "redditnow");
                                startActivity(submitIntent);
                            } else {
                                Toast.makeText(ActivityRedditNow.this,
                                        getString(R.string.login_to_submit_post),
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                });
        return helpDialog.create();
    }

    /**
     * Maps numeric ids to dialogs: 0 exit, 1 restart, 2 go to subreddit, 3 go to user, 4 help; any
     * other id is ignored. The back press uses 0, the settings result uses 1, and drawer rows use
     * 2, 3 and 4. Each call builds a fresh dialog.
     */
    public void showAppDialog(int id) {
        switch(id) {
            case 0:
                Dialog exitDialog = createExitDialog();
                exitDialog.show();
                break;
            case 1:
                Dialog restartDialog = createRestartDialog();
                restartDialog.show();
                break;
            case 2:
                Dialog addSubredditDialog = createAddSubredditDialog();
                addSubredditDialog.show();
                break;
            case 3:
                Dialog userDialog = createUserDialog();
                userDialog.show();
                break;
            case 4:
                Dialog helpDialog = createHelpDialog();
                helpDialog.show();
                break;
        }
    }

    /**
     * Empties the tab list and notifies the adapter and the tab strip before finishing; because
     * getItemPosition returns POSITION_NONE, every page is dropped. It then relaunches the
     * package's launcher intent with FLAG_ACTIVITY_CLEAR_TOP. exitRequested is left false, so
     * onDestroy skips the session cleanup.
     */
    public void restartApp() {
        pagerAdapter.getSubreddits().clear();
        pagerAdapter.notifyDataSetChanged();
        slidingTabs.refreshTabs();
        finish();
        Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
    }

    /**
     * Used when the FAB menu preference is off; layouts without a fab view are tolerated.
     */
    private void hideFab() {
        View fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * A click opens the FAB overflow sheet, which reports the chosen action back through the
     * FabMenuCallbacks methods below.
     */
    private void setupFab(int color) {
        floatingButton = findViewById(R.id.fab);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FabOverflowMenuFragment.newInstance()
                        .show(getSupportFragmentManager(), "fragment_fab_overflow_menu");
            }
        });
    }

    /**
     * Hides the FAB first when it is showing or about to show, then shows a long snackbar whose
     * subscribe action runs onSubscribeRequested. The snackbar view gets 50 dp of extra bottom
     * padding.
     */
    private void showSubscribeSnackbar() {
        if (floatingButton != null && floatingButton.isOrWillBeShown()) {
            floatingButton.hide();
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                R.string.subscribe_required, Snackbar.LENGTH_LONG);
        snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
        snackbar.setAction(getString(R.string.subscribe), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubscribeRequested();
            }
        });
        snackbar.show();
    }

// CALLBACKS ----------------------------------------------------------------------------

    @Override
    public void onSortClicked() {
        // Popup anchored on the FAB; every chosen item goes through handleMenuAction, so it shares
        // the options menu's ids and always reports the click as consumed.
        final PopupMenu sortFabMenu = new FabSortMenu(this, floatingButton);
        sortFabMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuAction(item.getItemId());
                return true;
            }
        });
        sortFabMenu.show();
    }

    @Override
    public void onViewSidebarClicked() {
        // FAB counterpart of the action_view_sidebar case in handleMenuAction, with the same name
        // lookup and the same frontpage, all, popular and m/ rules.
        if (viewPager == null || pagerAdapter == null)
            return;
        String subredditName = null;
        try{
            subredditName = (String) pagerAdapter.getSubreddits()
                    .get(viewPager.getCurrentItem());
        } catch (IndexOutOfBoundsException e) {}

        if(subredditName != null) {
            if(subredditName.equalsIgnoreCase("frontpage") ||
                    subredditName.equals("all") ||
                    subredditName.equals("popular")) {
                Toast.makeText(this,
                        getString(R.string.subreddit_has_no_sidebar), Toast.LENGTH_SHORT).show();
            } else if(subredditName.startsWith("m/")) {
                Toast.makeText(this,
                        getString(R.string.multireddit_has_no_sidebar), Toast.LENGTH_SHORT).show();
            } else {
                SidebarDialog.newInstance(subredditName)
                        .show(getSupportFragmentManager(), "fragment_sidebar");
            }
        }
    }

    /**
     * Submitting is refused for frontpage in any case, lowercase all and popular, and
     * multireddits, and it then requires a logged-in account; the submit activity receives the
     * current tab's name as POST_SUBREDDIT.
     */
    @Override
    public void onSubmitPostClicked() {
        if (viewPager == null || pagerAdapter == null) {
            return;
        }
        String subredditName = null;
        try {
            subredditName = (String) pagerAdapter.getSubreddits()
                    .get(viewPager.getCurrentItem());
        } catch (IndexOutOfBoundsException e) { }

        if (subredditName != null) {
            if (subredditName.equalsIgnoreCase("frontpage")
                    || subredditName.equals("all")
                    || subredditName.equals("popular")) {
                Toast.makeText(this,
                        getString(R.string.cannot_submit_post_to_subreddit), Toast.LENGTH_SHORT)
                        .show();
            } else if (subredditName.startsWith("m/")) {
                Toast.makeText(this,
                        getString(R.string.cannot_submit_post_to_multireddit), Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (!AccountManager2.getInstance().isLoggedOut()) {
                    Intent intent = new Intent(this, ActivitySubmit.class);
                    intent.putExtra("POST_SUBREDDIT", subredditName);
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            getString(R.string.login_to_submit_post), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCommentClicked() {
        // Delegates to the menu path so the login check and the selected-post check stay in one
        // place.
        handleMenuAction(R.id.action_comment);
    }

    @Override
    public void onSortCommentsClicked() {
        // Same popup pattern as onSortClicked, with the comment sort items, which handleMenuAction
        // maps to SORT_COMMENTS values.
        final PopupMenu sortFabMenu = new FabCommentSortMenu(this, floatingButton);
        sortFabMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuAction(item.getItemId());
                return true;
            }
        });
        sortFabMenu.show();
    }

    /**
     * Affects only the FAB, and only while the FAB menu is in use. The isOrWillBe checks count an
     * animation already in progress, so a repeated request in the same direction makes no further
     * call.
     */
    @Override
    public void setHeaderVisible(boolean isVisible) {
        if (useOverflowMenu) {
            if (isVisible) {
                if (floatingButton.isOrWillBeHidden()) {
                    floatingButton.show();
                }
            } else {
                if (floatingButton.isOrWillBeShown()) {
                    floatingButton.hide();
                }
            }
        }
    }

    /**
     * Only the sign of y matters: positive shows the action bar, negative hides it, and zero
     * changes nothing. Elsewhere the activity passes 255 to force it visible. There is no effect
     * at all unless hide_actionbar is on.
     */
    @Override
    public void onScrolled(float y) {
        if (hideActionBar) {
            if (y > 0) {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            } else if (y < 0) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Records the post for the comment action and refreshes the menu. Without tablet_divider the
     * comments open in ActivityComments under request 100, whose result may carry an updated link.
     * With it, the comments pane is replaced by a CommentsFragment tagged fragment_comments, which
     * insertComment and refreshComments look up, and the action bar is forced visible.
     */
    @Override
    public void onLinkSelected(Link link, String subreddit) {
        currentLink = link;
        invalidateOptionsMenu();
        if (findViewById(R.id.tablet_divider) == null) {
            Intent intent = new Intent(this, ActivityComments.class);
            intent.putExtra("link", link);
            intent.putExtra("subreddit", subreddit);
            startActivityForResult(intent, 100);
        } else {
            Bundle args = new Bundle();
            args.putParcelable("LINK", link);
            CommentsFragment commentFragment = new CommentsFragment();
            commentFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.comments_container, commentFragment, "fragment_comments")
                    .commit();
            onScrolled(255);
        }
    }

    @Override
    public void onLinkUpdated(Link link) {
        updateLinkInFragment(link);
    }

    /**
     * Login is gated twice: AccountComponent must first return a token, then RevenueCat must
     * report an active entitlement. Only then does ActivityLogin start under request 104. An
     * unsubscribed user gets the subscribe snackbar, and a token failure gets a device attestation
     * error toast.
     */
    @Override
    public void onLoginRequested() {
        AccountComponent.getInstance().requestToken(false)
                .addOnSuccessListener(new OnSuccessListener<AccountToken>() {
            @Override
            public void onSuccess(AccountToken o) {
                Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onError(PurchasesError error) {
                        Toast.makeText(ActivityRedditNow.this,
                                getString(R.string.subscribe_error, error.getMessage()),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onReceived(CustomerInfo customerInfo) {
                        try {
                            boolean isSubscribed = !customerInfo.getEntitlements().getActive().isEmpty();
                            if (isSubscribed) {
                                startActivityForResult(
                                        new Intent(ActivityRedditNow.this, ActivityLogin.class), 104);
                            } else {
                                showSubscribeSnackbar();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(ActivityRedditNow.this,
                        getString(R.string.login_error_failed_device_attestation),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests the same token before opening the subscription screen under request 105;
     * onActivityResult resets the drawer when that screen returns RESULT_OK.
     */
    @Override
    public void onSubscribeRequested() {
        AccountComponent.getInstance().requestToken(false)
                .addOnSuccessListener(new OnSuccessListener<AccountToken>() {
            @Override
            public void onSuccess(AccountToken o) {
                Intent intent = new Intent(ActivityRedditNow.this,
                        ActivitySubscription.class);
                startActivityForResult(intent, 105);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(ActivityRedditNow.this,
                        getString(R.string.subscribe_error_failed_device_attestation),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onLearnMoreRequested() {
        // Uses the framework fragment manager from getFragmentManager rather than the support
        // manager used for the other dialogs.
        AnnouncementDialog.newInstance()
                .show(getFragmentManager(), "dialog_fragment_announcement");
    }

    /**
     * Dispatches on the request codes this activity starts with: 100 comments, 101 manage
     * subscriptions, 102 editor, 103 settings, 104 login, 105 subscription. Any other code goes to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login restarts the app so the new account loads from the start; a cancel
        // shows a failure toast, and other result codes are ignored.
        if(requestCode == 104) {
            if(resultCode == RESULT_OK) {
                restartApp();
            } else if(resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        getString(R.string.login_failed_error), Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == 100) {
            // The comments screen returns the post, possibly with changed state, in the link
            // extra; it is written back into the current tab.
            if(resultCode == RESULT_OK) {
                Bundle resultBundle = data.getExtras();
                if(resultBundle != null) {
                    Link result = resultBundle.getParcelable("link");
                    if(result != null) {
                        updateLinkInFragment(result);
                    }
                }
            }
        } else if(requestCode == 101) {
            // Subscriptions changed: the shared tab list is refilled from AccountManager2, then
            // the pager is notified, the tab strip refreshed and the drawer repopulated. Both OK
            // and cancel may carry an int subreddit extra holding a tab index to jump to; for
            // example, 3 selects the fourth tab.
            if(resultCode == RESULT_OK) {
                pagerAdapter.getSubreddits().clear();
                pagerAdapter.getSubreddits().addAll(
                        AccountManager2.getInstance().getSubscribedSubreddits());
                viewPager.getAdapter().notifyDataSetChanged();
                slidingTabs.refreshTabs();
                sidebarAdapter.populate();
                if(data != null) {
                    if (data.hasExtra("subreddit")) {
                        viewPager.setCurrentItem(data.getExtras().getInt("subreddit"), true);
                    }
                }
            } else if(resultCode == RESULT_CANCELED) {
                if (data != null) {
                    if(data.hasExtra("subreddit")) {
                        viewPager.setCurrentItem(data.getExtras().getInt("subreddit"), true);
                    }
                }
            }
        } else if(requestCode == 102) {
            // The editor result is read whatever the result code is; both the type and thing_id
            // extras must be present.
            if(data != null) {
                if(data.hasExtra("type") && data.hasExtra("thing_id")) {
                    String type = data.getStringExtra("type");
                    String thing_id = data.getStringExtra("thing_id");
                    // A new post: a toast asks the user to wait, and the tab is reloaded 2000 ms
                    // later, with its scroll reset, through a Handler on the main thread.
                    if(type.equals("t3")) {
                        Toast.makeText(this,
                                getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshPosts(true);
                            }
                        }, 2000);
                    } else if(type.equals("t1") && thing_id != null) {
                        // The new comment is passed back through the editor's static
                        // resultComment, which is cleared after insertion so a later result cannot
                        // insert the same comment again.
                        Comment result = ActivityMarkdownEditor.resultComment;
                        if(result != null) {
                            insertComment(result);
                            ActivityMarkdownEditor.resultComment = null;
                        }
                    }
                }
            }
        } else if(requestCode == 103) {
            if(resultCode == RESULT_OK) {
                // Settings returned RESULT_OK: the restart dialog, id 1, offers to apply them now.
                showAppDialog(1);
            }
        } else if(requestCode == 105) {
            if(resultCode == RESULT_OK) {
                // After a successful subscription flow the drawer is reset, provided the adapter
                // exists.
                if(sidebarAdapter != null) {
                    sidebarAdapter.reset();
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super.onBackPressed is never called: the back press either asks through the exit dialog,
     * when the prompt setting is on, or finishes at once as a user-requested exit.
     */
    @Override
    public void onBackPressed() {
        if(SettingsStore.getExitAppPrompt(this)) {
            showAppDialog(0);
        } else {
            exitRequested = true;
            finish();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Lets the drawer toggle update its indicator when the configuration changes.
        if(drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the whole screen. The theme and window flags are applied before super.onCreate; a
     * duplicate launcher start finishes immediately. After that come the account, layout, action
     * bar tabs, pager, drawer and FAB, then mail sync registration and the analytics, subscription
     * and rating checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be in place before super.onCreate and setContentView for the window and
        // the inflated views to use it.
        SettingsStore.applyTheme(this, false);
        TypedValue typedValue = new TypedValue();
        // Fallback status bar color for when the theme lacks rnSystemBarCol; the same value also
        // backs the action bar drawable below.
        int statusBarColor = 0x64000000;
        if(getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValue, true)) {
            statusBarColor = typedValue.data;
        }
        // Set before anything reads it, so the themed branches apply for the rest of onCreate and
        // afterwards.
        themeApplied = true;
        // Translucent navigation lets content draw behind the navigation bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setStatusBarColor(statusBarColor);
        super.onCreate(savedInstanceState);
        // If a launcher tap starts this activity on top of an existing task, this copy finishes
        // and returns at once, leaving the user in the running task. None of the fields below get
        // set for that copy.
        if(!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        // The stored current account is activated before the layout and adapters are built,
        // because the pager adapter reads that account's subscriptions in its constructor.
        String currentUser = SettingsStore.getCurrentAccount(this);
        AccountManager2.getInstance().setCurrentAccount(this, currentUser, true);
        setContentView(R.layout.activity_reddit_now);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        hideActionBar = preferences.getBoolean("hide_actionbar", false);
        useOverflowMenu = preferences.getBoolean("use_overflow_menu_fab", true);

        // Custom view mode shows the tab strip, home-as-up gives the drawer toggle its button, and
        // an elevation of 0 removes the bar's shadow.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setElevation(0.0f);
        }

        // Uses the system bar color, so the action bar background matches the status bar.
        actionBarDrawable = new ColorDrawable(statusBarColor);
        actionBar.setBackgroundDrawable(actionBarDrawable);
        actionBar.setDisplayShowTitleEnabled(false);

        // Init variables
        actionBarSize = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue
                    .complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
        preferences.getString("THEME", "Light");

        // Initialize view pager (posts)
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter loads the subscriptions from AccountManager2 in its constructor, so the tabs
        // exist as soon as it is attached.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(DisplayUtils.dpToPx(0));
        // An offscreen limit of 1 keeps only the neighbouring page on each side alive besides the
        // visible one.
        viewPager.setOffscreenPageLimit(1);

        // The tab strip lives in a custom action bar view and is bound to the pager, so tabs and
        // pages move together.
        View actionBarView = LayoutInflater.from(this)
                .inflate(R.layout.actionbar_slidingtabs, null);
        slidingTabs = (SlidingTabLayout) actionBarView.findViewById(R.id.sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        TypedValue accentValue = new TypedValue();
        int accentColor;
        // The tab indicator's accent color comes from the theme, falling back to the light accent
        // resource; the same value is passed on to setupFab.
        if (getTheme().resolveAttribute(R.attr.colorAccent, accentValue, true)) {
            accentColor = accentValue.data;
            slidingTabs.setSelectedIndicatorColors(accentColor);
        } else {
            accentColor = getResources().getColor(R.color.color_accent_light);
            slidingTabs.setSelectedIndicatorColors(accentColor);
        }

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView, lp);
        slidingTabs.setDistributeEvenly(true);
        slidingTabs.setViewPager(viewPager);
        // Only a tap on the already selected tab acts: it scrolls that page to the top and forces
        // the action bar visible. Taps on other tabs return here and leave the page change to the
        // pager. A NullPointerException while reaching the fragment is swallowed.
        slidingTabs.setOnTabClickListener(new SlidingTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                if (viewPager == null ||
                        viewPager.getCurrentItem() != position ||
                        pagerAdapter == null) {
                    return;
                }
                try {
                    Fragment currentFragment = (Fragment) viewPager
                            .getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                    if(currentFragment instanceof SubredditFragment) {
                        ((SubredditFragment) currentFragment).scrollToTop();
                    } else if (currentFragment instanceof MultiredditFragment) {
                        ((MultiredditFragment) currentFragment).scrollToTop();
                    }
                    onScrolled(255);
                } catch (NullPointerException e) {}
            }
        });
        slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // A hidden action bar reappears as soon as the user starts swiping between tabs.
                if(state == ViewPager.SCROLL_STATE_DRAGGING && !actionBar.isShowing()) {
                    onScrolled(255);
                }
            }

            @Override
            public void onPageSelected(int i) {
                // Switching tabs restores a hidden action bar, so a newly selected page does not
                // open with the bar hidden.
                if (!actionBar.isShowing()) {
                    onScrolled(255);
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);

        // The drawer adapter receives the pager adapter's own list object, so both refer to one
        // list of subscriptions.
        sidebarAdapter = new DrawerAdapter(this, themeApplied,
                currentUser, pagerAdapter.getSubreddits());
        drawerList.setAdapter(sidebarAdapter);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        drawerList.setOnItemClickListener(new SidebarItemClickListener());

        // While the drawer is open by any amount the action bar shows the title instead of the tab
        // strip, and the tabs come back only at a slide offset of exactly 0. Opening the drawer
        // fully also restores a hidden action bar.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (slideOffset > 0) {
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                } else {
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(true);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (!actionBar.isShowing()) {
                    onScrolled(255);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Add padding for translucent action bar
        if (themeApplied) {
            // themeApplied is already true here, so this branch is the one that runs: the list is
            // padded by action bar height plus status bar height, for example 147 + 63 = 210 px,
            // so its first row starts below both bars.
            drawerList.setPadding(0, actionBarSize + statusBarHeight, 0, 0);
        } else {
            drawerList.setPadding(0, actionBarSize, 0, 0);
        }

        if (useOverflowMenu) {
            setupFab(accentColor);
        } else {
            hideFab();
        }

        // Restore the selected page
        if (savedInstanceState != null) {
            // Restores the tab index saved by onSaveInstanceState; onRestoreInstanceState applies
            // the same key again later.
            viewPager.setCurrentItem(savedInstanceState.getInt("UI_VIEWPAGER_CURRENT_ITEM"));
        }

        // Register the mail sync account with the chosen poll interval
        try {
            // Mail notifications default to on. With a current account, the poll interval
            // preference is parsed, defaulting to DisplayUtils' interval, and a sync account is
            // created with it; any exception leaves sync unregistered without stopping startup.
            if (preferences.getBoolean("reddit_mail_notification_enabled", true)) {
                if(currentUser != null) {
                    int poll =
                            DisplayUtils.parseInterval(preferences.getString(
                                    "reddit_mail_poll_interval_paid",
                                    DisplayUtils.
                                            getDefaultPollInterval()));
                    SyncUtils.CreateSyncAccount(this, currentUser, poll);
                }
            }
        } catch (Exception e) {}

        logAppOpen();
        // Full RevenueCat check with prompting; onCreate is the only caller that allows the plain
        // offer sheet.
        checkSubscription(true, true);
        // On a new version code the code is stored and the rating prompt is skipped for that
        // launch; otherwise RatingPrompt decides whether to show.
        if(AppInfo.isVersionChanged(this)) {
            SettingsStore.setLastVersionCodeRun(this, AppInfo.getVersionCode());
        } else {
            RatingPrompt.show(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the FAB menu on, returning false means no options menu is shown. Otherwise the
        // phone or tablet menu is inflated depending on whether tablet_divider is present.
        if (!useOverflowMenu) {
            MenuInflater inflater = getMenuInflater();
            if (findViewById(R.id.tablet_divider) == null) {
                inflater.inflate(R.menu.activity_reddit_now_menu, menu);
            } else {
                inflater.inflate(R.menu.activity_reddit_now_tablet_menu, menu);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Session cleanup runs only for a user-requested exit: the last seen link is reset, sort
        // options are cleared unless restore_default_sort_values was turned off, and the current
        // user's pending store visits are popped and handed to SyncStoreVisitsTask. Finishes from
        // restartApp and from a duplicate launch skip it.
        if (exitRequested) {
            SettingsStore.resetLastLinkSeen(this);
            if (preferences.getBoolean("restore_default_sort_values", true)) {
                SettingsStore.clearSortOptions(this);
            }
            String jsonData = SettingsStore.popStoreVisits(this,
                    AccountManager2.getInstance().getUsername());
            if (jsonData != null) {
                AccountManager2.getInstance()
                        .new SyncStoreVisitsTask(jsonData).execute();
            }
        }
        // These two are cleared on every destroy, whether or not the exit was user-requested.
        ActivityPreferences.resultChanged = false;
        currentLink = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button only drives the drawer toggle; other ids go to handleMenuAction first
        // and then to the superclass.
        if(menuItem.getItemId() == android.R.id.home) {
            drawerToggle.onOptionsItemSelected(menuItem);
            return true;
        } else {
            if(handleMenuAction(menuItem.getItemId())) {
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Syncs the drawer indicator after state restore so it reflects whether the drawer is
        // open.
        if(drawerToggle != null) {
            drawerToggle.syncState();
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Applies only to the action bar menu. The overflow_menu_content set decides whether
        // refresh and sort stay on the bar; when it is missing, the fallback set contains neither,
        // so both move to the overflow. The comment item is hidden when logged out or when no post
        // is selected.
        if (!useOverflowMenu) {
            Set<String> visible_items = preferences.getStringSet("overflow_menu_content", null);
            if(visible_items == null) {
                String[] default_set = {""};
                visible_items = new HashSet<String>(Arrays.asList(default_set));
            }
            if(visible_items.contains("refresh"))
                menu.findItem(R.id.action_refresh).setShowAsAction(MenuItem
                        .SHOW_AS_ACTION_ALWAYS);
            else menu.findItem(R.id.action_refresh).setShowAsAction(MenuItem
                    .SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            if(visible_items.contains("sort"))
                menu.findItem(R.id.action_sort).setShowAsAction(MenuItem
                        .SHOW_AS_ACTION_ALWAYS);
            else menu.findItem(R.id.action_sort).setShowAsAction(MenuItem
                    .SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            if (AccountManager2.getInstance().isLoggedOut() &&
                    menu.findItem(R.id.action_comment) != null) {
                menu.findItem(R.id.action_comment).setVisible(false);
            } else if (menu.findItem(R.id.action_comment) != null &&
                    currentLink == null) {
                menu.findItem(R.id.action_comment).setVisible(false);
            }

            // Marks the stored sort as checked. The timespan is marked in both the controversial
            // and the top items whatever the sort is: with top and week stored, action_top_posts,
            // action_controversial_timespan_week and action_top_timespan_week are all checked.
            // Both getSortOption results are dereferenced, so they must be non-null.
            String postSortMenu = SettingsStore.getSortOption(this,
                    "SORT_POSTS");
            String postTimespanMenu = SettingsStore.getSortOption(this,
                    "SORT_POSTS_TIMESPAN");
            if (postSortMenu.equals("hot")) {
                menu.findItem(R.id.action_hot_posts).setChecked(true);
            }
            if (postSortMenu.equals("new")) {
                menu.findItem(R.id.action_new_posts).setChecked(true);
            }
            if (postSortMenu.equals("rising")) {
                menu.findItem(R.id.action_rising_posts).setChecked(true);
            }
            if (postSortMenu.equals("controversial")) {
                menu.findItem(R.id.action_controversial_posts).setChecked(true);
            }
            if (postTimespanMenu.equals("hour")) {
                menu.findItem(R.id.action_controversial_timespan_hour).setChecked(true);
            }
            if (postTimespanMenu.equals("day")) {
                menu.findItem(R.id.action_controversial_timespan_day).setChecked(true);
            }
            if (postTimespanMenu.equals("week")) {
                menu.findItem(R.id.action_controversial_timespan_week).setChecked(true);
            }
            if (postTimespanMenu.equals("month")) {
                menu.findItem(R.id.action_controversial_timespan_month).setChecked(true);
            }
            if (postTimespanMenu.equals("year")) {
                menu.findItem(R.id.action_controversial_timespan_year).setChecked(true);
            }
            if (postTimespanMenu.equals("all")) {
                menu.findItem(R.id.action_controversial_timespan_all).setChecked(true);
            }
            if (postSortMenu.equals("top")) {
                menu.findItem(R.id.action_top_posts).setChecked(true);
            }
            if (postTimespanMenu.equals("hour")) {
                menu.findItem(R.id.action_top_timespan_hour).setChecked(true);
            }
            if (postTimespanMenu.equals("day")) {
                menu.findItem(R.id.action_top_timespan_day).setChecked(true);
            }
            if (postTimespanMenu.equals("week")) {
                menu.findItem(R.id.action_top_timespan_week).setChecked(true);
            }
            if (postTimespanMenu.equals("month")) {
                menu.findItem(R.id.action_top_timespan_month).setChecked(true);
            }
            if (postTimespanMenu.equals("year")) {
                menu.findItem(R.id.action_top_timespan_year).setChecked(true);
            }
            if (postTimespanMenu.equals("all")) {
                menu.findItem(R.id.action_top_timespan_all).setChecked(true);
            }
            // Comment sort items are marked only on the tablet layout.
            if(findViewById(R.id.tablet_divider) != null) {
                String commentsSortMenu = SettingsStore.getSortOption(this,
                        "SORT_COMMENTS");
                if (commentsSortMenu.equals("hot")) {
                    menu.findItem(R.id.action_hot_comments).setChecked(true);
                }
                if (commentsSortMenu.equals("new")) {
                    menu.findItem(R.id.action_new_comments).setChecked(true);
                }
                if (commentsSortMenu.equals("controversial")) {
                    menu.findItem(R.id.action_controversial_comments).setChecked(true);
                }
                if (commentsSortMenu.equals("top")) {
                    menu.findItem(R.id.action_top_comments).setChecked(true);
                }
                if (commentsSortMenu.equals("confidence")) {
                    menu.findItem(R.id.action_best_comments).setChecked(true);
                }
                if (commentsSortMenu.equals("old")) {
                    menu.findItem(R.id.action_old_comments).setChecked(true);
                }
                if (commentsSortMenu.equals("qa")) {
                    menu.findItem(R.id.action_qa_comments).setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Re-applies the saved tab index after fragments are restored, using the same key as
        // onCreate.
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("UI_VIEWPAGER_CURRENT_ITEM"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Runs the cached-flag subscription check first. When updatingSubscriptions is set, it
        // shows a notice, resets the drawer, reloads the tab list from the account and refreshes
        // the strip, then clears the flag so this happens once per change.
        checkSubscription(false, false);

        if (updatingSubscriptions) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.updating_subscriptions), Snackbar.LENGTH_LONG);
            if (themeApplied) {
                snackbar.getView().setPadding(0, 0, 0, DisplayUtils.dpToPx(50));
            }
            snackbar.show();

            sidebarAdapter.reset();
            pagerAdapter.reloadSubreddits();
            slidingTabs.refreshTabs();
            updatingSubscriptions = false;
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the current tab index under UI_VIEWPAGER_CURRENT_ITEM; it is skipped when onCreate
        // returned early and never created the pager.
        if (viewPager != null) {
            savedInstanceState.putInt("UI_VIEWPAGER_CURRENT_ITEM", viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

// Custom Classes ----------------------------------------------------------------------------

    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Raw list of tab names, shared by reference with the drawer adapter and changed in place
         * through getSubreddits; names starting with m/ are multireddits. The field initializer
         * runs before the constructor body, so reloadSubreddits can fill the list from the
         * constructor.
         */
        private List subreddits = new ArrayList();

        public SectionsPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
            reloadSubreddits();
        }

        /**
         * Turns a multireddit tab name into a path under the current user; for example, user user1
         * and m/funny give /user/user1/m/funny. Returns null when there is no user name.
         */
        private String buildUserPath(String multireddit) {
            String userName = AccountManager2.getInstance().getUsername();
            if (userName == null) return null;
            return "/user/" + userName + "/" + multireddit;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return subreddits.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, which is
            // what lets clearing or reloading the list rebuild the tabs.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are the raw names, including the m/ prefix.
            return (String) subreddits.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Chooses the fragment type by the m/ prefix; every other name, including frontpage,
            // all and popular, goes to SubredditFragment as it stands.
            String subreddit = (String) subreddits.get(position);
            if (subreddit.startsWith("m/")) {
                return MultiredditFragment.newInstance(buildUserPath(subreddit));
            } else {
                return SubredditFragment.newInstance(subreddit);
            }
        }

        public List getSubreddits() {
            return subreddits;
        }

        public void reloadSubreddits() {
            // Refills the existing list instead of assigning a new one, so the list object handed
            // out by getSubreddits stays the current one.
            if(subreddits.size() > 0) {
                subreddits.clear();
            }
            subreddits.addAll(AccountManager2.getInstance().getSubscribedSubreddits());
            notifyDataSetChanged();
        }
    }

    /**
     * Routes drawer taps. Typed rows (subscribe, subreddit, account) are matched by class first;
     * the rest are matched by their exact English title, so the strings here must equal the titles
     * DrawerAdapter produces. Section headers toggle their section and repopulate without closing
     * the drawer, and every other recognised row closes it.
     */
    private class SidebarItemClickListener implements ListView.OnItemClickListener {
        /**
         * Time of the last accepted click in milliseconds since the epoch; the starting value of 0
         * lets the first click through.
         */
        long lastClickTime = 0;

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            handleItemClick(position);
        }

        private void handleItemClick(int index) {
            // Ignore clicks that follow the previous one within 250 ms
            if(System.currentTimeMillis() - lastClickTime > 250) {
                // Example: after a click accepted at 10000 ms, clicks at 10200 and at exactly
                // 10250 are dropped, while one at 10251 is handled and becomes the new reference
                // time.
                lastClickTime = System.currentTimeMillis();
                DrawerAdapter.DrawerItem item = sidebarAdapter.getItem(index);
                // The subscribe row starts the token-gated subscription flow.
                if (item instanceof DrawerAdapter.SubscribeItem) {
                    onSubscribeRequested();
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item instanceof DrawerAdapter.SubredditItem) {
                    String selectedSubreddit = ((DrawerAdapter.SubredditItem) item).getTitle();
                    if (pagerAdapter != null) {
                        // Selects the tab with the same name; indexOf matches exactly, so a name
                        // missing from the tab list gives -1 and the pager stays where it is.
                        int selectedIndex = pagerAdapter.getSubreddits().indexOf(selectedSubreddit);
                        if (selectedIndex != -1) {
                            viewPager.setCurrentItem(selectedIndex);
                        }
                    }
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item instanceof DrawerAdapter.AccountItem) {
                    String user = item.getTitle();
                    // Switching accounts moves the chosen user to the top of the stored list and
                    // restarts so everything loads for that account; a false result shows a
                    // generic error toast instead.
                    if (SettingsStore.moveAccountToTop(ActivityRedditNow.this, user)) {
                        restartApp();
                    } else {
                        Toast.makeText(ActivityRedditNow.this,
                                getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Manage")) {
                    // Manage opens subscription management under request 101, whose result
                    // rebuilds the tabs and may jump to a given tab.
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityManageSubscriptions.class);
                    startActivityForResult(intent, 101);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Browse Subreddits")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityBrowseSubreddits.class);
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Messages")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityRedditMail.class);
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("View My")) {
                    // Section toggles flip their enabled flag and repopulate the list, and the
                    // drawer stays open so the expanded rows are visible.
                    sidebarAdapter.setViewMyEnabled(!sidebarAdapter.isViewMyEnabled());
                    sidebarAdapter.populate();
                } else if (item.getTitle().equals("Profile")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityProfile.class);
                    intent.putExtra("author", AccountManager2.getInstance().getUsername());
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Comments")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityProfile.class);
                    intent.putExtra("author", AccountManager2.getInstance().getUsername());
                    intent.putExtra("page", "comments");
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Submissions")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityProfile.class);
                    intent.putExtra("author", AccountManager2.getInstance().getUsername());
                    intent.putExtra("page", "submitted");
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Saved Items")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivitySaved.class);
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Friend's Posts")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivitySubreddit.class);
                    intent.putExtra("subreddit", "friends");
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Subreddits")) {
                    sidebarAdapter.setSubredditsEnabled(!sidebarAdapter.isSubredditsEnabled());
                    sidebarAdapter.populate();
                } else if (item.getTitle().equals("Multireddits")) {
                    sidebarAdapter.setMultiredditsEnabled(!sidebarAdapter.isMultiredditsEnabled());
                    sidebarAdapter.populate();
                } else if (item.getTitle().equals("Search")) {
                    sidebarAdapter.setSearchEnabled(!sidebarAdapter.isSearchEnabled());
                    sidebarAdapter.populate();
                } else if(item.getTitle().equals("All of Reddit")) {
                    // All of Reddit opens search with an empty query and no filter.
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivitySearch.class);
                    intent.putExtra("search_query", "");
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if(item.getTitle().equals("A Subreddit")) {
                    // Searching within a subreddit pre-fills the filter with the current tab's
                    // name; for frontpage, all, popular and multireddits only the bare subreddit:
                    // prefix is given. If the name cannot be read, nothing opens, but the drawer
                    // still closes.
                    if (viewPager != null && pagerAdapter != null) {
                        String subredditName = null;
                        try {
                            subredditName = (String) pagerAdapter.getSubreddits()
                                    .get(viewPager.getCurrentItem());
                        } catch (IndexOutOfBoundsException e) {
                        }
                        if (subredditName != null) {
                            if (subredditName.equalsIgnoreCase("frontpage") ||
                                    subredditName.equals("all") ||
                                    subredditName.equals("popular") ||
                                    subredditName.startsWith("m/")) {
                                Intent i = new Intent(ActivityRedditNow.this,
                                        ActivitySearch.class);
                                i.putExtra("search_query", "");
                                i.putExtra("search_filter", "subreddit:");
                                startActivity(i);
                            } else {
                                Intent i = new Intent(ActivityRedditNow.this,
                                        ActivitySearch.class);
                                i.putExtra("search_query", "");
                                i.putExtra("search_filter", "subreddit:" + subredditName);
                                startActivity(i);
                            }
                        }
                    }
                    drawerLayout.closeDrawer(leftDrawer);
                } else if(item.getTitle().equals("A User")) {
                    // User and website searches pre-fill the author: and site: filters with an
                    // empty query.
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivitySearch.class);
                    intent.putExtra("search_query", "");
                    intent.putExtra("search_filter", "author:");
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if(item.getTitle().equals("A Website")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivitySearch.class);
                    intent.putExtra("search_query", "");
                    intent.putExtra("search_filter", "site:");
                    startActivity(intent);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Go To")) {
                    sidebarAdapter.setGoToEnabled(!sidebarAdapter.isGoToEnabled());
                    sidebarAdapter.populate();
                } else if (item.getTitle().equals("Subreddit")) {
                    // Go-to dialogs: id 2 asks for a subreddit and id 3 for a user.
                    showAppDialog(2);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("User")) {
                    showAppDialog(3);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if (item.getTitle().equals("Submit Post")) {
                    if(!AccountManager2.getInstance().isLoggedOut()) {
                        Intent intent = new Intent(ActivityRedditNow.this,
                            ActivitySubmit.class);
                        // The current tab is preset as the target only for real subreddits; here
                        // all and popular are compared ignoring case, unlike the FAB submit path.
                        // Otherwise the submit screen opens without a preset.
                        String currentSubreddit = (String) pagerAdapter.getSubreddits()
                            .get(viewPager.getCurrentItem());
                        if (!currentSubreddit.equalsIgnoreCase("frontpage") &&
                            !currentSubreddit.equalsIgnoreCase("all") &&
                            !currentSubreddit.equalsIgnoreCase("popular") &&
                            !currentSubreddit.startsWith("m/")) {

                            intent.putExtra("POST_SUBREDDIT", currentSubreddit);
                        }
                        startActivity(intent);
                    } else {
                        Toast.makeText(ActivityRedditNow.this,
                                getString(R.string.login_to_submit_post),
                                Toast.LENGTH_LONG).show();
                    }
                    drawerLayout.closeDrawer(leftDrawer);
                } else if(item.getTitle().equals("Log In") ||
                        item.getTitle().equals("Add Account")) {
                    // Log In and Add Account share the token- and entitlement-gated login flow.
                    onLoginRequested();
                    drawerLayout.closeDrawer(leftDrawer);
                } else if(item.getTitle().equals("Settings")) {
                    Intent intent = new Intent(ActivityRedditNow.this,
                            ActivityPreferences.class);
                    // Settings open under request 103; a RESULT_OK there leads to the restart
                    // dialog.
                    startActivityForResult(intent, 103);
                    drawerLayout.closeDrawer(leftDrawer);
                } else if(item.getTitle().equals("Help")) {
                    showAppDialog(4);
                    drawerLayout.closeDrawer(leftDrawer);
                }
            }
        }
    }
}
