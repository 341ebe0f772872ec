/*
 * Robolectric tests of the inbox for a user signed in on the test server. Rows are read by asking
 * the list adapter for a fresh view and collecting the text of its visible TextViews, so a row can
 * be read whether or not it is laid out. Folder changes go through the navigation menu and then
 * flush fragment transactions, so later reads see the new list. Unread state is checked on the
 * server through an API call that counts unread items, not on the screen. Other tests follow a
 * message into the thread screen, reply editor and profile, switch to the account named in the
 * intent, and exercise the older tabbed inbox.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.google.android.material.navigation.NavigationView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;

public class MailTest extends AppTest {

    /**
     * Appends each visible TextView's text, one per line, depth first. A view that is not VISIBLE
     * cuts off its whole subtree, because only the view's own flag is checked and the recursion
     * never enters it.
     */
    private static void texts(View view, StringBuilder into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) into.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** The text of each row of the folder shown (as it reads when scrolled into view). */
    private static String row(ListView list, int position) {
        StringBuilder b = new StringBuilder();
        // Passes no recycled view, so the adapter builds a new row each time. Calling this
        // repeatedly inside waitFor is fine.
        texts(list.getAdapter().getView(position, null, list), b);
        return b.toString();
    }

    private static boolean shows(android.app.Activity activity, String text) {
        ListView list = activity.findViewById(android.R.id.list);
        // With no list in the activity yet, the loop guard ends the search at once with false, so
        // waitFor can poll before the folder fragment has created its list.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(text)) return true;
        }
        return false;
    }

    /** Taps the row that shows the text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(text)) {
                // Hands the freshly built row to the click, so listeners that read the clicked
                // view get one. Only the first row containing the text is tapped.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Counts the children of the server's unread listing. Any failure is rethrown as an
     * AssertionError, so the method declares no checked exception and can be used inside waitFor
     * conditions.
     */
    private static int unreadOnSite() {
        try {
            JSONObject listing = (JSONObject) RedditApi.apiGet("/message/unread");
            return ((java.util.List<?>) ((JSONObject) listing.get("data")).get("children")).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the mail screen as the drawer's "Messages" entry does. */
    private ActivityRedditMail openMail(Intent intent) throws Exception {
        ActivityRedditMail activity = Robolectric.buildActivity(ActivityRedditMail.class, intent).setup().visible().get();
        // Every test starts with the inbox loaded, marked by a known message subject.
        waitFor(() -> shows(activity, "Launcher question"));
        return activity;
    }

    private static void folder(ActivityRedditMail activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // the new folder's list replaces the old one before anything is read from the screen
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void browseFolders() throws Exception {
        signIn("alice");
        ActivityRedditMail activity = openMail(new Intent(app, ActivityRedditMail.class));
        // Unread rows carry the NEW marker, then two spaces and a type prefix, ahead of the
        // subject.
        assertTrue(shows(activity, "NEW  Message: Launcher question"));
        assertTrue(shows(activity, "Thanks, it was a lucky evening."));

        folder(activity, R.id.nav_comment_replies);
        waitFor(() -> shows(activity, "This one saved me more than once"));
        assertTrue(shows(activity, "This one saved me more than once"));
        // Each folder holds only its own kind of item: the post reply listed later does not show
        // under comment replies.
        assertFalse(shows(activity, "Great mood in this one."));

        folder(activity, R.id.nav_post_replies);
        waitFor(() -> shows(activity, "Great mood in this one."));
        assertTrue(shows(activity, "NEW  Post Reply: Old bridge in the fog"));
        // The action bar title follows the selected folder.
        assertEquals(activity.getString(R.string.post_replies), activity.getSupportActionBar().getTitle().toString());

        folder(activity, R.id.nav_sent);
        waitFor(() -> shows(activity, "re: Meetup on Saturday"));
        assertTrue(shows(activity, "re: Meetup on Saturday"));

        folder(activity, R.id.nav_username_mentions);
        waitFor(() -> shows(activity, "This one saved me more than once"));
        // The comment reply seen in the first inbox view is not a mention, so it is absent here.
        assertFalse(shows(activity, "Thanks, it was a lucky evening."));

        folder(activity, R.id.nav_messages);
        waitFor(() -> shows(activity, "Meetup on Saturday"));
        assertTrue(shows(activity, "Launcher question"));
    }

    @Test
    public void composeFromFab() throws Exception {
        signIn("alice");
        ActivityRedditMail activity = openMail(new Intent(app, ActivityRedditMail.class));
        activity.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMarkdownEditor.class.getName(), started.getComponent().getClassName());
        // Composing from the FAB asks the editor for type t4, the same type that replying in a
        // thread uses below.
        assertEquals("t4", started.getStringExtra("EDITOR_TYPE"));
    }

    @Test
    public void markAllReadThenRefresh() throws Exception {
        signIn("alice");
        ActivityRedditMail activity = openMail(new Intent(app, ActivityRedditMail.class));
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        // Mark-all-read finishes after the menu click returns, so the server's unread count is
        // polled before the confirmation toast is awaited.
        waitFor(() -> unreadOnSite() == 0);
        assertEquals(0, unreadOnSite());
        waitFor(() -> activity.getString(R.string.mark_all_messages_as_read).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The subject check makes sure the list has reloaded and is not just empty, and the NEW
        // check makes sure no row is still unread.
        waitFor(() -> shows(activity, "Message: Launcher question") && !shows(activity, "NEW"));
        assertFalse(shows(activity, "NEW"));
    }

    @Test
    public void openItemsMarksThemRead() throws Exception {
        signIn("alice");
        ActivityRedditMail activity = openMail(new Intent(app, ActivityRedditMail.class));
        // Taken after the inbox has loaded. Each opened item must lower the count by exactly one.
        int unread = unreadOnSite();
        ListView list = activity.findViewById(android.R.id.list);
        tapRow(list, "Launcher question");
        // A private message opens the thread screen and hands it the message as an extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMessage.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("message"));
        waitFor(() -> unreadOnSite() == unread - 1);
        assertEquals(unread - 1, unreadOnSite());

        tapRow(list, "Thanks, it was a lucky evening.");
        started = shadowOf(activity).getNextStartedActivity();
        // A comment reply opens the comments screen at a path containing /comments/ instead, and
        // still counts as read on the server.
        assertEquals(ActivityComments.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getData().getPath().contains("/comments/"));
        waitFor(() -> unreadOnSite() == unread - 2);
        assertEquals(unread - 2, unreadOnSite());
    }

    @Test
    public void readThreadReplyAndSendersProfile() throws Exception {
        signIn("alice");
        ActivityRedditMail mail = openMail(new Intent(app, ActivityRedditMail.class));
        folder(mail, R.id.nav_messages);
        // Waits for the messages fragment's tag as well as the row, so the tap hits the new
        // folder's list and not the one it replaced.
        waitFor(() -> mail.getSupportFragmentManager().findFragmentByTag("messages") != null
                && shows(mail, "Meetup on Saturday"));
        tapRow(mail.findViewById(android.R.id.list), "Meetup on Saturday");
        Intent intent = shadowOf(mail).getNextStartedActivity();

        // The thread screen is built from the exact intent the mail list started.
        ActivityMessage activity = Robolectric.buildActivity(ActivityMessage.class, intent).setup().visible().get();
        waitFor(() -> shows(activity, "Yes, see you there."));
        assertTrue(shows(activity, "Are you coming to the photo walk?"));
        shadowOf(activity).clickMenuItem(R.id.action_reply);
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMarkdownEditor.class.getName(), reply.getComponent().getClassName());
        assertEquals("t4", reply.getStringExtra("EDITOR_TYPE"));
        // The parent is the newest message in the thread: a t4 fullname, written by the signed-in
        // user, with the text of the last reply.
        assertTrue(reply.getStringExtra("PARENT_FULLNAME").startsWith("t4_"));
        assertEquals("alice", reply.getStringExtra("PARENT_AUTHOR"));
        assertEquals("Yes, see you there.", reply.getStringExtra("PARENT_MARKDOWN"));
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        // The profile action opens the other participant's profile.
        assertEquals("bob", shadowOf(activity).getNextStartedActivity().getStringExtra("author"));
        assertTrue(activity.findViewById(R.id.action_reply).isShown());

        // a guest may read the thread but not reply
        AccountManager2.getInstance().setCurrentAccount(app, null, false);
        ActivityMessage guest = Robolectric.buildActivity(ActivityMessage.class, intent).setup().visible().get();
        waitFor(() -> shows(guest, "Yes, see you there."));
        // For a guest the reply item is not in the menu at all, so the lookup returns null rather
        // than a hidden view.
        assertEquals(null, guest.findViewById(R.id.action_reply));
    }

    @Test
    public void switchToTheNotifiedAccount() throws Exception {
        signIn("bob");
        signIn("alice");
        // The extra names an account that is signed in but not current. The mail screen then
        // offers a switch through a snackbar.
        Intent intent = new Intent(app, ActivityRedditMail.class).putExtra("account_name", "bob");
        ActivityRedditMail activity = openMail(intent);
        // The snackbar action makes the named account current, finishes the mail screen and starts
        // the main screen.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("bob", SettingsStore.getCurrentAccount(app));
        assertTrue(activity.isFinishing());
        assertEquals(ActivityRedditNow.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The older inbox screen (nothing starts it) shows the folders and opens a message
    @Test
    public void olderInboxScreenShowsFoldersAndOpensMessages() throws Exception {
        signIn("alice");
        ActivityMessages activity = Robolectric.buildActivity(ActivityMessages.class,
                new Intent(app, ActivityMessages.class)).setup().visible().get();
        waitFor(() -> shows(activity, "NEW  Message: Launcher question"));
        assertTrue(shows(activity, "NEW  Comment Reply: Sunset over the harbour"));

        // Index 1 of the action-bar navigation is the folder whose fragment is tagged messages, as
        // the wait that follows checks.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("messages") != null
                && shows(activity, "Meetup on Saturday"));
        tapRow(activity.findViewById(android.R.id.list), "Meetup on Saturday");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMessage.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("message"));
    }
}
