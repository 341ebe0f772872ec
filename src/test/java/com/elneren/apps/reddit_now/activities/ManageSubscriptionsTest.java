/*
 * Robolectric tests that drive the subscription-management screen and check both its list and what
 * the site reports through RedditApi. Each test signs in, opens the screen with open(), and acts
 * through menu items, row taps and dialogs. chooseOnRow, drag and rowOf do the row work;
 * siteSubscribes and multiOnSite read the site's side. The controller field is shared between
 * open() and the @After teardown, so a test that opens the screen leaves the teardown to pause,
 * stop and destroy it. Network work finishes asynchronously, so tests poll with waitFor before
 * asserting.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;

public class ManageSubscriptionsTest extends AppTest {

    /**
     * Set only by open(); it stays null when a test never opens the screen, which is why
     * closeScreen checks it.
     */
    private ActivityController<ActivityManageSubscriptions> controller;

    private ActivityManageSubscriptions open() {
        // setup() runs create, start and resume, and visible() attaches the window so the list
        // lays out child views; drag() and performItemClick need those children to exist.
        controller = Robolectric.buildActivity(ActivityManageSubscriptions.class,
                new Intent(app, ActivityManageSubscriptions.class)).setup().visible();
        // lets an earlier screen's snackbar slide out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns the live activity the controller drives, so later assertions see its current
        // state.
        return controller.get();
    }

    @After
    public void closeScreen() {
        // Runs the remaining lifecycle in order, so the next test starts without this activity
        // still resumed.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without advancing the fake clock, so
        // work posted by click handlers takes effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_subscriptions);
    }

    /**
     * A linear scan with a case-sensitive equals against adapter items, so "m/games" must match
     * exactly. It returns -1 when the name is absent, and the removal tests assert that value.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    /** Taps a row and picks an entry of its options dialog. */
    private static void chooseOnRow(ListView list, String name, int option) throws Exception {
        // The option index is a position in the row's options dialog. These tests use 0 to view, 1
        // to remove and 2 to delete a multireddit.
        int row = rowOf(list, name);
        // No row view is passed; the position doubles as the id.
        list.performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // Lets work posted by the dialog's item handler run before the caller inspects the next
        // dialog or the list.
        idle();
    }

    /** Whether the site lists the subreddit among the signed-in user's subscriptions. */
    private static boolean siteSubscribes(String name) {
        // Any network or parse failure becomes an AssertionError, so a broken request fails the
        // test rather than reading as "not subscribed".
        try {
            // Only one page of up to 100 subscriptions is read.
            JSONObject listing = (JSONObject) RedditApi.apiGet("/subreddits/mine/subscriber?limit=100");
            for (Object child : (JSONArray) ((JSONObject) listing.get("data")).get("children")) {
                // The comparison ignores case because display_name may be capitalised while the
                // tests pass lowercase names.
                if (name.equalsIgnoreCase((String) ((JSONObject) ((JSONObject) child).get("data")).get("display_name"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Simulates dragging a row by its handle. The handle's centre and the target row's centre are
     * computed in the list's own coordinates from window locations. Example: list at y=100, handle
     * at y=340 and 40 high gives y0=260; target row at y=180 with a 60-high first child gives
     * y1=110. Children are indexed from the first visible position, so both rows must be on
     * screen.
     */
    private static void drag(ListView list, int from, int to) {
        View handle = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.drag_handle);
        // Each array receives an x, y window location.
        int[] l = new int[2], h = new int[2], t = new int[2];
        list.getLocationInWindow(l);
        handle.getLocationInWindow(h);
        list.getChildAt(to - list.getFirstVisiblePosition()).getLocationInWindow(t);
        float x = h[0] - l[0] + handle.getWidth() / 2f;
        float y0 = h[1] - l[1] + handle.getHeight() / 2f;
        // The first child's height stands in as the height of every row.
        float y1 = t[1] - l[1] + list.getChildAt(0).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // All three events share one down time. The single MOVE jumps straight to the target, and
        // the UP 50 ms later drops the row there.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y1, 0));
    }

    @Test
    public void dragAndSortReorderTheStoredList() throws Exception {
        signIn("alice");
        ActivityManageSubscriptions activity = open();
        ListView list = list(activity);
        // The seeded order has "aww" at index 3; after the drag it must sit at index 1 in both the
        // adapter and the stored list.
        assertEquals("aww", list.getAdapter().getItem(3));
        drag(list, 3, 1);
        assertEquals("aww", list.getAdapter().getItem(1));
        assertEquals("aww", SettingsStore.getSubscriptions(app, "alice").get(1));

        shadowOf(activity).clickMenuItem(R.id.action_sort_descending);
        List<?> stored = SettingsStore.getSubscriptions(app, "alice");
        // After a descending sort, the first stored name must compare greater than the last.
        assertTrue(((String) stored.get(0)).compareTo((String) stored.get(stored.size() - 1)) > 0);
    }

    @Test
    public void viewedRowBecomesTheMainScreensTab() throws Exception {
        signIn("alice");
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        // as the drawer's "Manage" entry starts it
        main.startActivityForResult(new Intent(main, ActivityManageSubscriptions.class), 101);
        ActivityManageSubscriptions manage = open();
        // Option 0 on a row should close the manage screen with a result naming that subreddit.
        chooseOnRow(list(manage), "askreddit", 0);
        assertTrue(manage.isFinishing());

        shadowOf(main).receiveResult(new Intent(main, ActivityManageSubscriptions.class),
                shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        ViewPager pager = main.findViewById(R.id.pager);
        // The tab title is lowercased because its case may differ from the stored name.
        assertEquals("askreddit", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString().toLowerCase());
    }

    @Test
    public void addAndRemoveSubscriptionReachTheSite() throws Exception {
        signIn("alice");
        ActivityManageSubscriptions activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_add_subreddit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.subreddit_name)).setText(" Java ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the site lists the subreddit, since the request runs asynchronously.
        waitFor(() -> siteSubscribes("java"));
        assertEquals("java", list(activity).getAdapter().getItem(0));
        assertTrue(siteSubscribes("java"));

        chooseOnRow(list(activity), "pics", 1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the removal dialog is the "also unsubscribe on the site" box; ticking it
        // before the positive button makes the removal reach the site.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !siteSubscribes("pics"));
        assertEquals(-1, rowOf(list(activity), "pics"));
        assertFalse(siteSubscribes("pics"));
    }

    @Test
    public void removalWithoutTheBoxKeepsTheSiteSubscription() throws Exception {
        signIn("alice");
        ActivityManageSubscriptions activity = open();
        // ticks "unsubscribe" for android, then answers no
        chooseOnRow(list(activity), "android", 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // removes askreddit from the list only, then pics from the site too
        chooseOnRow(list(activity), "askreddit", 1);
        // No box is ticked here, so askreddit should leave only the local list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseOnRow(list(activity), "pics", 1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The later pics removal is waited on, so the askreddit check runs after the screen has
        // had time to contact the site.
        waitFor(() -> !siteSubscribes("pics"));
        assertEquals(-1, rowOf(list(activity), "askreddit"));
        // Askreddit is gone locally but still subscribed on the site.
        assertTrue(siteSubscribes("askreddit"));
    }

    @Test
    public void refreshTakesTheSitesListAndKeepsMultireddits() throws Exception {
        signIn("alice");
        ActivityManageSubscriptions activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Waits for the multireddit row, which must survive a refresh that replaces the subreddit
        // list.
        waitFor(() -> rowOf(list(activity), "m/tech") >= 0);
        List<String> names = AccountManager2.getInstance().getSubreddits();
        // Eight names: the seven checked below plus one more, with m/tech kept alongside them.
        assertEquals(8, names.size());
        assertTrue(names.containsAll(java.util.Arrays.asList("frontpage", "popular", "all", "askreddit", "pics", "android", "redditnow")));
    }

    /** The subreddits of alice's multireddit on the site, or null when it does not exist. */
    private static String multiOnSite(String name) {
        try {
            // Returns the subreddits array as JSON text, such as [] for an empty multireddit. Any
            // failure, including a missing multireddit, yields null.
            return String.valueOf(((JSONObject) ((JSONObject) RedditApi.apiGet("/api/multi/user/alice/m/" + name)).get("data")).get("subreddits"));
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void createEditAndDeleteMultireddit() throws Exception {
        signIn("alice");
        ActivityManageSubscriptions activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_add_multireddit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.multireddit_name)).setText("Games");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The editor fragment appears only after the multireddit is created; its tag is how the
        // test reaches its dialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_create_multireddit") != null);
        // "Games" is listed as "m/games", lowercased with the m/ prefix.
        assertEquals("m/games", list(activity).getAdapter().getItem(0));
        assertEquals("[]", multiOnSite("games"));

        Dialog editor = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_create_multireddit")).getDialog();
        ((EditText) editor.findViewById(R.id.subreddit_name)).setText("pics");
        editor.findViewById(R.id.button_add_subreddit).performClick();
        ListView subs = editor.findViewById(R.id.list);
        // Waits for the editor's list to show the added subreddit, then checks the site's copy.
        waitFor(() -> subs.getAdapter().getCount() == 1);
        assertTrue(multiOnSite("games").contains("\"pics\""));

        // "No" on the remove confirmation keeps the editor and the subreddit
        subs.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isShowing());
        subs.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> subs.getAdapter().getCount() == 0);
        assertEquals("[]", multiOnSite("games"));
        ((AlertDialog) editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Option 2 deletes the multireddit.
        chooseOnRow(list(activity), "m/games", 2);
        // The latest dialog may still be the options dialog, so the wait also checks that its
        // title is the delete confirmation's.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && activity.getString(R.string.delete_multireddit_title).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> multiOnSite("games") == null);
        assertEquals(null, multiOnSite("games"));
        assertEquals(-1, rowOf(list(activity), "m/games"));
    }

    @Test
    public void snackbarSubscribesToTheAppsSubreddit() throws Exception {
        signIn("bob");
        // the list the login stores from bob's subscriptions on the site
        SettingsStore.setSubscriptions(app, "bob", java.util.Arrays.asList("frontpage", "pics", "java"));
        AccountManager2.getInstance().setCurrentAccount(app, "bob", false);
        ActivityManageSubscriptions activity = open();
        View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        waitFor(() -> siteSubscribes("redditnow"));
        assertTrue(siteSubscribes("redditnow"));
        // The subscription must show both on the site and in the account manager's state.
        assertTrue(AccountManager2.getInstance().isSubscribed("redditnow"));
    }

    @Test
    public void harmlessMistakesAndServerErrorsAreReported() throws Exception {
        signIn("alice");
        ActivityManageSubscriptions activity = open();
        int rows = list(activity).getAdapter().getCount();
        shadowOf(activity).clickMenuItem(R.id.action_add_subreddit);
        // Pressing OK with an empty name should only toast a prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.type_a_subreddit_prompt), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_add_multireddit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.multireddit_name)).setText("my games");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.multireddit_name_no_spaces_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(rows, list(activity).getAdapter().getCount());

        // With the server stopped, a refresh must fail with a toast and keep the existing rows.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> activity.getString(R.string.refreshing_subreddits_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.refreshing_subreddits_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(rows, list(activity).getAdapter().getCount());
    }
}
