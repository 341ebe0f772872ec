/*
 * Robolectric tests of the main screen: post lists in a view pager with one tab per subscription,
 * the navigation drawer, the floating button's sheet, account switching and removal, the exit
 * prompt, and the tablet comments pane. Users, posts and comments live on the test server. Helpers
 * sign a user in and store their subscriptions, launch the activity as the launcher would, and
 * poll until posts arrive. Lookup helpers search the decor view for shown text or reach the
 * current page's list or grid. Started activities are taken from the shadow's queue one at a time,
 * so each tap's intent is read before the next tap. Two helpers call the server's API directly,
 * one to submit a post and one to read a thing's visited flag.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.syncadapters.redditmail.SyncUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.adapter.DrawerAdapter;
import app.api.AccountManager2;
import app.resources.AppInfo;
import app.resources.SettingsStore;
import app.adapter.CommentAdapter;
import app.ui.CommentsFragment;
import app.ui.MultiredditFragment;
import app.ui.SidebarDialog;

public class MainScreenTest extends AppTest {

    /**
     * Returns the first shown TextView whose text contains the string, depth first. Hidden matches
     * are skipped and the search continues, so the returned view can be clicked, as the tab tests
     * do.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Uses the launcher's MAIN intent and makes the activity visible, so isShown checks and layout
     * behave as on a device. Launching twice in one test builds two separate activities.
     */
    private ActivityRedditNow launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ActivityRedditNow.class);
        return Robolectric.buildActivity(ActivityRedditNow.class, intent).setup().visible().get();
    }

    /** Taps the drawer row with this label. */
    private static void tapDrawer(ActivityRedditNow activity, String label) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only an exact title counts. Rows inside a group such as View My, Search or Go To
            // exist only after the group's row is tapped.
            if (adapter.getItem(i).getTitle().equals(label)) {
                // the drawer ignores a tap that follows the previous one within 250 ms
                try {
                    Thread.sleep(260);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                drawer.performItemClick(null, i, i);
                // Idling the main looper runs the work the tap posted, so a started activity or
                // dialog can be checked right after this returns.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the click's posted work before the caller reads toasts, dialogs or started
        // activities.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity activity) {
        // Removes the next started intent from the queue. A second call returns the one after it,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AbsListView currentList(ActivityRedditNow activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Asks the pager's adapter for the page at the current index. A page whose view is not
        // created yet yields null, which callers treat as no list.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        if (page.getView() == null) {
            return null;
        }
        View list = page.getView().findViewById(R.id.list_view);
        // A page has either a list or a grid depending on its layout, and the list id is tried
        // first.
        return (AbsListView) (list != null ? list : page.getView().findViewById(R.id.grid_view));
    }

    private static String firstTitle(ActivityRedditNow activity) {
        AbsListView list = currentList(activity);
        // Returns an empty string when there is no list, no rows, or a first row that is not a
        // post, so callers can poll on length() > 0.
        return list == null || list.getAdapter().getCount() == 0 || !(list.getAdapter().getItem(0) instanceof Link) ? ""
                : ((Link) list.getAdapter().getItem(0)).getTitle();
    }

    /** Taps the card of the post with this title in the current tab. */
    private static Link tapCard(ActivityRedditNow activity, String title) throws Exception {
        AbsListView list = currentList(activity);
        // Waits until the post is listed, so this works right after launch. The Link returned is
        // the item at the tapped position.
        waitFor(() -> positionOf(list, title) >= 0);
        int position = positionOf(list, title);
        list.performItemClick(null, position, position);
        return (Link) list.getAdapter().getItem(position);
    }

    private static int positionOf(AbsListView list, String title) {
        // A null list fails the loop guard at once and gives -1, so this can be polled before the
        // page exists.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Link && ((Link) item).getTitle().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** The comments in the tablet's comments pane, in their order. */
    private static java.util.List<String> bodies(ActivityRedditNow activity) {
        java.util.List<String> bodies = new java.util.ArrayList<>();
        // Gives an empty list while the pane or its adapter is missing. allComments is read
        // directly, and every element is cast to Comment.
        CommentsFragment pane = (CommentsFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_comments");
        if (pane != null && pane.getListAdapter() != null) {
            for (Object comment : ((CommentAdapter) pane.getListAdapter()).allComments) {
                bodies.add(((Comment) comment).getBody());
            }
        }
        return bodies;
    }

    private void signInWith(String user, String... subscriptions) throws Exception {
        signIn(user);
        // Stored after signIn, and the order given becomes the tab order: the third entry is pager
        // index 2 in the drawer test.
        SettingsStore.setSubscriptions(app, user, Arrays.asList(subscriptions));
    }

    private static void clickFabSheet(ActivityRedditNow activity, int id) {
        activity.findViewById(R.id.fab).performClick();
        // The sheet fragment exists only once the FAB click has been idled, so the lookup by tag
        // has to come after this step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("fragment_fab_overflow_menu");
        sheet.getView().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void guestSeesFrontPagePosts() throws Exception {
        ActivityRedditNow activity = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        String title = "What book would you read again for the first time?";
        // A guest with nothing set up is shown the default front page.
        waitFor(() -> positionOf(currentList(activity), title) >= 0);
        assertTrue(positionOf(currentList(activity), title) >= 0);
    }

    // A signed-in user's subscriptions are the tabs; an m/ entry is a multireddit tab
    @Test
    public void signedInUserGetsSubscriptionTabs() throws Exception {
        signInWith("alice", "pics", "m/tech");
        ActivityRedditNow activity = launch();
        waitFor(() -> shows(activity, "Sunset over the harbour"));
        assertTrue(shows(activity, "pics") && shows(activity, "m/tech"));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Index 1 is the second subscription, the m/ entry, whose page is a multireddit fragment.
        pager.setCurrentItem(1);
        waitFor(() -> shows(activity, "Records and pattern matching"));
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MultiredditFragment);
        assertTrue(shows(activity, "New system update rolls out"));
    }

    // Mail sync account registered at start for a signed-in user with notifications on
    @Test
    public void registersMailSyncAccountForSignedInUser() throws Exception {
        launch();
        // No sync account exists while nobody is signed in. After sign-in, the next launch
        // registers one named after the user.
        assertEquals(0, AccountManager.get(app).getAccountsByType(SyncUtils.ACCOUNT_TYPE).length);
        signIn("alice");
        launch();
        assertEquals("alice", AccountManager.get(app).getAccountsByType(SyncUtils.ACCOUNT_TYPE)[0].name);
    }

    // App_open logged; the first run records the version, a later one starts the rating clock
    @Test
    public void logsAppOpenRecordsVersionThenRatingPrompt() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // Counting events first makes the check below look at the first event this launch logs.
        int before = analytics.getLoggedEvents().size();
        launch();
        assertEquals("app_open", analytics.getLoggedEvents().get(before));
        assertEquals(AppInfo.getVersionCode(), SettingsStore.getLastVersionCodeRun(app));
        // The first run records the version and leaves the prompt time at zero. Only the second
        // launch sets it.
        assertEquals(0, SettingsStore.getRateAppPromptTime(app));
        launch();
        assertTrue(SettingsStore.getRateAppPromptTime(app) > 0);
    }

    // Tapping a tab shows its page; re-tapping it scrolls the page back to the top
    @Test
    public void tabsSwitchPagesAndRetapScrollsToTop() throws Exception {
        signInWith("alice", "AskReddit", "pics");
        ActivityRedditNow activity = launch();
        waitFor(() -> shows(activity, "What is the best advice"));
        // find returns the tab's own TextView, labelled with the subscription name, so the tab can
        // be clicked.
        find(activity.getWindow().getDecorView(), "pics").performClick();
        waitFor(() -> firstTitle(activity).length() > 0 && shows(activity, "Sunset over the harbour"));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        AbsListView list = currentList(activity);
        // Moving to row 3 takes the list off the top, so the re-tap has something to undo.
        list.setSelection(3);
        // the list is at the top until the selection is laid out
        waitFor(() -> list.getFirstVisiblePosition() > 0);
        find(activity.getWindow().getDecorView(), "pics").performClick();
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    // Sorting from the options menu stores the sort and reloads the page in that order
    @Test
    public void sortFromMenuReloadsInThatOrder() throws Exception {
        // Committed before the activity is built, so the setting is in place when the screen
        // starts and sets up its menus.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_overflow_menu_fab", false).commit();
        signInWith("alice", "pics");
        ActivityRedditNow activity = launch();
        waitFor(() -> firstTitle(activity).length() > 0);
        shadowOf(activity).clickMenuItem(R.id.action_new_posts);
        // The menu action stores new under SORT_POSTS and reloads, so the newest post on the
        // server comes first.
        waitFor(() -> firstTitle(activity).equals("First photo with a new camera"));
        assertEquals("new", SettingsStore.getSortOption(app, "SORT_POSTS"));
        assertEquals("First photo with a new camera", firstTitle(activity));
    }

    // The FAB sheet's Refresh reloads the page, showing what was posted since
    @Test
    public void fabRefreshShowsNewPosts() throws Exception {
        signInWith("alice", "java");
        ActivityRedditNow activity = launch();
        waitFor(() -> shows(activity, "Records and pattern matching"));
        // Submitted to the server after the page has loaded, so the post can only appear through a
        // reload.
        post("alice", "java", "Fresh from the refresh");
        clickFabSheet(activity, R.id.fab_sheet_item_refresh);
        waitFor(() -> shows(activity, "Fresh from the refresh"));
        assertTrue(shows(activity, "Fresh from the refresh"));
    }

    // Scrolling down hides the action bar when hide_actionbar is on; scrolling up shows it
    @Test
    public void scrollingHidesAndShowsActionBar() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hide_actionbar", true).commit();
        signInWith("alice", "pics");
        ActivityRedditNow activity = launch();
        waitFor(() -> firstTitle(activity).length() > 0);
        AbsListView list = currentList(activity);
        // outside touch mode the list keeps its selected footer in view, opening at its end: start at the top
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0 && !list.isLayoutRequested());
        // The hidden bar is asserted right after the two downward scrolls with no wait, while
        // showing it again after scrolling up is awaited.
        list.scrollListBy(20);
        list.scrollListBy(20);
        assertFalse(activity.getSupportActionBar().isShowing());
        list.scrollListBy(-20);
        waitFor(() -> activity.getSupportActionBar().isShowing());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    // Tapping a card opens the comments screen with the post; its result updates the card
    @Test
    public void tappingCardOpensCommentsAndResultUpdatesCard() throws Exception {
        signInWith("alice", "java");
        ActivityRedditNow activity = launch();
        waitFor(() -> firstTitle(activity).length() > 0);
        AbsListView list = currentList(activity);
        list.performItemClick(null, 0, 0);
        // The comments screen is started for a result, with the post as a parcelable extra and the
        // tab's subreddit.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityComments.class.getName(), intent.getComponent().getClassName());
        Link link = intent.getParcelableExtra("link");
        assertEquals(firstTitle(activity), link.getTitle());
        assertEquals("java", intent.getStringExtra("subreddit"));
        link.setHidden(true);
        // The result's link replaces the card's item, which the hidden flag set on the returned
        // copy shows.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("link", link));
        assertTrue(((Link) list.getAdapter().getItem(0)).isHidden());
    }

    // On a tablet: the post's comments open in the side pane, which sorts, refreshes and
    // takes the user's new comment at the top
    @Test
    @Config(qualifiers = "large-land")
    public void tabletCommentsPane() throws Exception {
        // The large-land qualifier gives the tablet layout, where comments open in a pane of the
        // main screen rather than a new activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_overflow_menu_fab", false).commit();
        signInWith("alice", "pics");
        ActivityRedditNow activity = launch();
        Link sunset = tapCard(activity, "Sunset over the harbour");
        // The pane loads asynchronously. The post has four comments on the server, under both
        // sorts.
        waitFor(() -> bodies(activity).size() == 4);
        assertEquals("Beautiful colours!", bodies(activity).get(0));
        shadowOf(activity).clickMenuItem(R.id.action_new_comments);
        // The comment sort is stored under its own key, apart from the post sort.
        assertEquals("new", SettingsStore.getSortOption(app, "SORT_COMMENTS"));
        waitFor(() -> bodies(activity).size() == 4 && bodies(activity).get(0).equals("Looks edited to me."));
        assertEquals("Looks edited to me.", bodies(activity).get(0));
        shadowOf(activity).clickMenuItem(R.id.action_comment);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("t1", editor.getStringExtra("EDITOR_TYPE"));
        assertEquals(sunset.getFullname(), editor.getStringExtra("PARENT_FULLNAME"));
        CommentsFragment pane = (CommentsFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_comments");
        CommentAdapter comments = (CommentAdapter) pane.getListAdapter();
        // The pane's last comment is placed in the editor's static resultComment field. Delivering
        // an OK t1 result must then move that comment to the top of the pane.
        Comment mine = (Comment) comments.allComments.get(comments.allComments.size() - 1);
        ActivityMarkdownEditor.resultComment = mine;
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("type", "t1").putExtra("thing_id", "t1_new"));
        assertEquals(mine, comments.allComments.get(0));
    }

    // The sidebar of a subreddit opens from the FAB sheet; the front page has none
    @Test
    public void sidebarForSubredditToastForFrontPage() throws Exception {
        signInWith("alice", "frontpage", "pics");
        ActivityRedditNow activity = launch();
        clickFabSheet(activity, R.id.fab_sheet_item_view_sidebar);
        // The first tab is the front page, which has no sidebar and gets a toast instead.
        assertEquals(activity.getString(R.string.subreddit_has_no_sidebar), ShadowToast.getTextOfLatestToast());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Tab 1 is a subreddit, so the sheet's sidebar item opens a dialog fragment tagged
        // fragment_sidebar.
        clickFabSheet(activity, R.id.fab_sheet_item_view_sidebar);
        SidebarDialog sidebar = (SidebarDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_sidebar");
        assertNotNull(sidebar);
        // The sidebar text arrives after the dialog opens, so the wait searches the dialog
        // window's own decor view.
        waitFor(() -> shows(sidebar.getDialog().getWindow().getDecorView(), "No screenshots"));
        assertTrue(shows(sidebar.getDialog().getWindow().getDecorView(), "No screenshots"));
    }

    // A subreddit row of the drawer jumps to its tab
    @Test
    public void drawerSubredditRowJumpsToTab() throws Exception {
        signInWith("alice", "pics", "java", "android");
        ActivityRedditNow activity = launch();
        // Subreddits only reveals the subscription rows. The third subscription's row then moves
        // the pager to index 2.
        tapDrawer(activity, "Subreddits");
        tapDrawer(activity, "android");
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    // The drawer's entries open their screens with the extras those screens read
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        signInWith("alice", "pics");
        ActivityRedditNow activity = launch();
        tapDrawer(activity, "Manage");
        assertEquals(ActivityManageSubscriptions.class.getName(), started(activity).getComponent().getClassName());
        tapDrawer(activity, "Browse Subreddits");
        assertEquals(ActivityBrowseSubreddits.class.getName(), started(activity).getComponent().getClassName());
        tapDrawer(activity, "Messages");
        assertEquals(ActivityRedditMail.class.getName(), started(activity).getComponent().getClassName());
        // View My opens its sub-rows without starting anything, and the tap after it chooses one.
        tapDrawer(activity, "View My");
        tapDrawer(activity, "Profile");
        assertEquals("alice", started(activity).getStringExtra("author"));
        tapDrawer(activity, "Submissions");
        // Submissions opens the user's own profile on its submitted page.
        Intent profile = started(activity);
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("author"));
        assertEquals("submitted", profile.getStringExtra("page"));
        tapDrawer(activity, "Saved Items");
        assertEquals(ActivitySaved.class.getName(), started(activity).getComponent().getClassName());
        tapDrawer(activity, "Friend's Posts");
        // Friend's Posts opens the friends pseudo-subreddit.
        assertEquals("friends", started(activity).getStringExtra("subreddit"));
        tapDrawer(activity, "Search");
        tapDrawer(activity, "A Subreddit");
        Intent search = started(activity);
        assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
        // Subreddit search is filtered to the current tab's subreddit, while website search gets
        // an empty site: filter.
        assertEquals("subreddit:pics", search.getStringExtra("search_filter"));
        tapDrawer(activity, "A Website");
        assertEquals("site:", started(activity).getStringExtra("search_filter"));
        tapDrawer(activity, "Add Account");
        // Add Account starts the login screen later than the tap's idle, so the queue is peeked
        // until the intent is there.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivityLogin.class.getName(), started(activity).getComponent().getClassName());
        tapDrawer(activity, "Settings");
        assertEquals(ActivityPreferences.class.getName(), started(activity).getComponent().getClassName());
        tapDrawer(activity, "Submit Post");
        // Submit Post names the current tab's subreddit.
        assertEquals("pics", started(activity).getStringExtra("POST_SUBREDDIT"));
    }

    // The go-to dialogs open the named subreddit or user; an empty name is refused
    @Test
    public void goToDialogsOpenSubredditAndUser() throws Exception {
        ActivityRedditNow activity = launch();
        tapDrawer(activity, "Go To");
        tapDrawer(activity, "Subreddit");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // An empty name only brings up a toast. The same dialog is then filled in and confirmed
        // again.
        assertEquals(activity.getString(R.string.go_to_subreddit_required), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.subreddit_name)).setText(" java ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent subreddit = started(activity);
        assertEquals(ActivitySubreddit.class.getName(), subreddit.getComponent().getClassName());
        // The spaces typed around the name are trimmed before it is passed on.
        assertEquals("java", subreddit.getStringExtra("subreddit"));
        tapDrawer(activity, "User");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_user)).setText("bob");
        // The user dialog opens the profile of the named user.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent user = started(activity);
        assertEquals(ActivityProfile.class.getName(), user.getComponent().getClassName());
        assertEquals("bob", user.getStringExtra("author"));
    }

    // Tapping another account's row makes it current and restarts the app
    @Test
    public void switchingAccountRestarts() throws Exception {
        signIn("bob");
        signIn("alice");
        ActivityRedditNow activity = launch();
        // Tapping a row for an account that is not current makes it current, finishes this
        // activity and starts a new main screen.
        tapDrawer(activity, "bob");
        assertEquals("bob", SettingsStore.getCurrentAccount(app));
        assertTrue(activity.isFinishing());
        Intent restart = started(activity);
        assertEquals(ActivityRedditNow.class.getName(), restart.getComponent().getClassName());
    }

    // The current account's delete button removes it after confirmation, then restarts
    @Test
    public void removingCurrentAccount() throws Exception {
        signIn("bob");
        signIn("alice");
        ActivityRedditNow activity = launch();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        // Each drawer row is built through the adapter. The delete button is clicked on the
        // account row whose title is the current user.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DrawerAdapter.AccountItem && adapter.getItem(i).getTitle().equals("alice")) {
                adapter.getView(i, null, drawer).findViewById(R.id.button_delete_account).performClick();
            }
        }
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the account, and the remaining account becomes current.
        assertFalse(SettingsStore.getOauthAccounts(app).contains("alice"));
        assertEquals("bob", SettingsStore.getCurrentAccount(app));
        // Advances the main looper through six seconds of simulated time. Only after that does the
        // activity count as finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(activity.isFinishing());
    }

    // Help offers mail to the developer and a post to the app's subreddit (guests are told to log in)
    @Test
    public void helpMailsOrPostsToAppSubreddit() throws Exception {
        ActivityRedditNow activity = launch();
        tapDrawer(activity, "Help");
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 starts a chooser that wraps a mailto intent, read from its EXTRA_INTENT.
        shadowOf(help).clickOnItem(0);
        Intent chooser = started(activity);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@app.example", mail.getData().getSchemeSpecificPart());
        tapDrawer(activity, "Help");
        // Item 1 is the post to the app's subreddit. A guest gets a toast asking them to log in.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(activity.getString(R.string.login_to_submit_post), ShadowToast.getTextOfLatestToast());
    }

    // Back asks first (with an opt-out); exiting sends the visited posts to the site
    @Test
    public void exitConfirmationSendsVisits() throws Exception {
        signInWith("erin", "pics");
        org.robolectric.android.controller.ActivityController<ActivityRedditNow> controller =
                Robolectric.buildActivity(ActivityRedditNow.class).setup().visible();
        ActivityRedditNow activity = controller.get();
        // Waits for the account manager to hold an account as well as for posts, before a post is
        // opened and so marked visited.
        waitFor(() -> AccountManager2.getInstance().getAccount() != null && firstTitle(activity).length() > 0);
        AbsListView list = currentList(activity);
        Link link = (Link) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the exit dialog's list is the opt-out. It is stored as soon as it is clicked,
        // before the dialog is confirmed.
        exit.getListView().performItemClick(null, 0, 0);
        assertFalse(SettingsStore.getExitAppPrompt(app));
        press(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Visits reach the server only after the activity is taken through pause, stop and
        // destroy, so the flag is polled afterwards.
        controller.pause().stop().destroy();
        waitFor(() -> info("erin", link.getFullname()).contains("\"visited\":true"));
        assertTrue(info("erin", link.getFullname()).contains("\"visited\":true"));
    }

    // After settings that ask for it, the restart dialog relaunches the app
    @Test
    public void restartAfterSettings() throws Exception {
        ActivityRedditNow activity = launch();
        tapDrawer(activity, "Settings");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK result from settings brings up the restart dialog. Its positive button finishes
        // this activity and starts a new main screen.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent());
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(ActivityRedditNow.class.getName(), started(activity).getComponent().getClassName());
    }

    /** The site's view of a thing for this user (its "visited" flag, for one). */
    private String info(String user, String fullname) {
        try {
            // Queries /api/info for the fullname with the user's stored token as a bearer header.
            // Spaces are removed so callers can match "visited":true, and any failure gives an
            // empty string, so a polling caller simply tries again.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/info?id=" + fullname).openConnection();
            c.setRequestProperty("Authorization", "bearer " + SettingsStore.getAccessToken(user));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(" ", "");
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** Submits a post as this user straight to the site. */
    private void post(String user, String subreddit, String title) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/submit").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "bearer " + SettingsStore.getAccessToken(user));
        // Only the title is URL-encoded; the subreddit goes into the form body as is. Any response
        // other than 200 fails the calling test.
        c.getOutputStream().write(("api_type=json&kind=self&sr=" + subreddit + "&title="
                + java.net.URLEncoder.encode(title, "UTF-8") + "&text=x").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
