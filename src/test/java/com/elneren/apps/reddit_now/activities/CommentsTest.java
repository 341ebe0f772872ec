/*
 * Tests the comments screen end to end against the local server. Each test fetches posts and
 * comments through RedditApi and opens ActivityComments with the extras or data its real starters
 * use, then waits for a given text to appear. It then taps rows, the action sheet, popup and list
 * dialogs or menu items, and checks the screen, the intents started, the result intent, or the
 * stored thing read back with serverThing. The view helpers search depth-first and count only
 * views that are shown. shows scrolls the list row by row, because only rows near the visible area
 * exist as views. Sign-in, preferences and server changes made early in a test carry over to its
 * later steps.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.api.RedditApi;

public class CommentsTest extends AppTest {

    // ---- finding and tapping what the screen shows ----

    private static View find(View view, Predicate<View> match) {
        // Pre-order depth-first search, the root included. It returns the first view the predicate
        // accepts, or null.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView text(View root, String text) {
        // The match is on contained text among shown views only, so a row hidden by a collapse, or
        // a view that is not displayed, never matches.
        return (TextView) find(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().contains(text));
    }

    /** Whether the screen shows the text, scrolling the thread through when it is not in view. */
    private static boolean shows(View root, String text) {
        // Rows are views only while they are near the visible area, so after a miss each position
        // is selected in turn. The looper is advanced 20 ms so the list lays out, and the tree is
        // searched again. This leaves the list scrolled to wherever the text was found, or to the
        // last row.
        if (text(root, text) != null) return true;
        ListView list = root.findViewById(android.R.id.list);
        for (int p = 0; list != null && p < list.getCount(); p++) {
            list.setSelection(p);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (text(root, text) != null) return true;
        }
        return false;
    }

    private static int count(View view, String text) {
        // Every shown TextView containing the text adds one. A count of 1 after an edit shows that
        // the edited row replaced the old text rather than being added beside it.
        int n = view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    private static View root(ActivityComments activity) {
        return activity.getWindow().getDecorView();
    }

    /** The comment row's author line (sibling of the body) in the list. */
    private static View authorOf(View root, String body) {
        shows(root, body);
        // After scrolling the body into view, the loop climbs from the body text to its row
        // container and then descends to that row's author view.
        View row = text(root, body);
        while (row.getId() != R.id.comment_container) row = (View) row.getParent();
        return row.findViewById(R.id.comment_author);
    }

    private static Dialog sheet() {
        // The comment sheet is the most recently shown dialog, so tapping a comment must come
        // right before this call.
        return ShadowDialog.getLatestDialog();
    }

    private static void pickItem(String title) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items match on their toString, exactly. When no item matches, an AssertionError
            // naming the title is thrown, rather than the test continuing.
            if (list.getItemAtPosition(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    /** Taps an entry of the popup menu the app shows (androidx PopupMenu). */
    private static void pickPopupItem(String title) throws Exception {
        // The popup menu opens in its own window outside the activity's decor view, so every root
        // view registered with the window manager is searched. Lists whose first item is a Comment
        // are the thread itself and are skipped.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View popupList = find(windows.getRootView(name), v -> v instanceof ListView && ((ListView) v).getCount() > 0
                    && !(((ListView) v).getItemAtPosition(0) instanceof Comment));
            if (popupList == null) continue;
            ListView list = (ListView) popupList;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).equals(title)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError(title);
    }

    /** Waits up to a minute: the machine is shared with other test runs. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most twelve calls to waitFor, stopping as soon as the condition holds, give a slow
        // machine more time than a single call would.
        for (int i = 0; i < 12 && !condition.getAsBoolean(); i++) waitFor(condition);
    }

    /** Lets the main looper run what a tap queued. */
    private static void settle() throws InterruptedException {
        // Each of the ten rounds advances the main looper by 25 ms and also sleeps 25 ms of real
        // time. Together that is about 250 ms, which lets both posted UI tasks and background
        // threads make progress.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    // ---- starting the screen as its starters do ----

    private Link post(String subreddit, String title) throws Exception {
        // The post is picked by exact title from the subreddit's "new" listing. An unknown title
        // fails the test with the title as its message.
        for (Link link : RedditApi.getLinks(subreddit, "new", null, null)) {
            if (link.getTitle().equals(title)) return link;
        }
        throw new AssertionError(title);
    }

    private Comment comment(Link link, String body) throws Exception {
        for (Comment c : RedditApi.fetchComments(app, link, null, null, null, -1, null)) {
            // Comparing as body.equals(...) keeps a comment with a null body from throwing.
            if (body.equals(c.getBody())) return c;
        }
        throw new AssertionError(body);
    }

    private ActivityComments open(Intent intent, String waitForText) throws Exception {
        ActivityComments activity = Robolectric.buildActivity(ActivityComments.class, intent).setup().get();
        await(() -> shows(root(activity), waitForText));
        // The text is the assertion message, so a timeout names the text that never appeared.
        assertTrue(waitForText, shows(root(activity), waitForText));
        return activity;
    }

    /** As the main screen and a subreddit open a post (request 100). */
    private ActivityComments openPost(Link link, String waitForText) throws Exception {
        Intent intent = new Intent(app, ActivityComments.class);
        intent.putExtra("link", link);
        intent.putExtra("subreddit", link.getSubreddit());
        return open(intent, waitForText);
    }

    private static JSONObject serverThing(String fullname) {
        JSONObject listing;
        try {
            // The stored state is read through /api/info for the fullname, with raw_json=1. The
            // method returns the data object of the first child, which is where flags such as
            // saved, likes and hidden are checked.
            listing = (JSONObject) RedditApi.apiGet("/api/info?id=" + fullname + "&raw_json=1");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        JSONObject child = (JSONObject) ((List<?>) ((JSONObject) listing.get("data")).get("children")).get(0);
        return (JSONObject) child.get("data");
    }

    /** The list position of the comment row showing the text. */
    private static int row(View root, String text) {
        ListView list = root.findViewById(android.R.id.list);
        shows(root, text);
        // The position is that of the row containing the shown TextView. shows scrolls the row
        // into view first, so the lookup finds a live view.
        return list.getPositionForView(text(root, text));
    }

    /** The body of the comment at the top of the list's content area. */
    private static String topComment(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The chosen row straddles the top edge of the content area. With a padding of 0, a
            // row spanning -10 to 40 qualifies, while one spanning 40 to 90 does not.
            if (child.getTop() <= list.getPaddingTop() && child.getBottom() > list.getPaddingTop()) {
                return ((TextView) child.findViewById(R.id.comment_body)).getText().toString();
            }
        }
        return null;
    }

    private static void tapComment(ActivityComments activity, String body) throws Exception {
        shows(root(activity), body);
        // This tap matches the body exactly, unlike text(), so "Beautiful colours!" cannot hit an
        // edited "Beautiful colours and light!" row.
        find(root(activity), v -> v.getId() == R.id.comment_body && v.isShown()
                && ((TextView) v).getText().toString().equals(body)).performClick();
        settle();
    }

    // ---- open a thread ----

    @Test
    public void opensThreadFromAUrlAndReturnsThePost() throws Exception {
        Link sunset = post("pics", "Sunset over the harbour");
        // the dispatcher hands over the original URI, still with the app's own scheme in front
        Intent intent = new Intent(app, ActivityComments.class);
        intent.setData(Uri.parse("com.elneren.apps.reddit_now://https://www.reddit.com" + sunset.getPermalink()));
        ActivityComments activity = open(intent, "Beautiful colours!");
        assertTrue(shows(root(activity), "Sunset over the harbour"));

        // the inbox hands over a comment's context path: the thread opens on that comment
        Comment reply = comment(sunset, "Which harbour is it?");
        intent = new Intent(app, ActivityComments.class);
        // A context path is the permalink followed by the comment id and "/?context=3".
        intent.setData(Uri.parse(sunset.getPermalink() + reply.getId() + "/?context=3"));
        activity = open(intent, "Which harbour is it?");
        // The thread opens on that comment, so a top-level comment outside its context is not
        // shown.
        assertFalse(shows(root(activity), "Beautiful colours!"));

        // request 100: the caller gets the post back
        Link result = shadowOf(activity).getResultIntent().getParcelableExtra("link");
        assertEquals(sunset.getFullname(), result.getFullname());

        // turned while the post is still being fetched: the new screen fetches it and shows it
        PausedExecutorService fetches = new PausedExecutorService();
        // Fetches go to a paused executor, so the first instance's fetch is still pending when
        // recreate() runs. reset() comes before runAll(), and runAll() then lets the queued
        // fetches finish, after which the recreated screen must show the comments.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        intent = new Intent(app, ActivityComments.class);
        intent.setData(Uri.parse(sunset.getPermalink()));
        ActivityComments turned = Robolectric.buildActivity(ActivityComments.class, intent).setup().recreate().get();
        ShadowPausedAsyncTask.reset();
        fetches.runAll();
        await(() -> shows(root(turned), "Beautiful colours!"));
        assertTrue(shows(root(turned), "Beautiful colours!"));
    }

    // ---- read a thread ----

    @Test
    public void readsThePostAndItsCommentsAndRefreshes() throws Exception {
        ActivityComments activity = openPost(post("AskReddit", "What is the best advice you ever got?"), "Measure twice, cut once.");
        View root = root(activity);
        assertTrue(shows(root, "Share the one piece of advice that stuck with you."));
        assertTrue(shows(root, "This one saved me more than once"));
        // This post is not over-18, so no NSFW label appears anywhere in the thread.
        assertFalse(shows(root, "NSFW"));
        // best first: "Measure twice" (880) above "Sleep on big decisions" (685)
        assertTrue(row(root, "Measure twice") < row(root, "Sleep on big decisions"));

        // someone else comments (in markdown); refreshing the thread shows it
        signIn("dave");
        // The comment is added by dave directly on the server. The screen shows it only after the
        // refresh, with the markdown bold rendered as plain text.
        RedditApi.addComment(post("AskReddit", "What is the best advice you ever got?").getFullname(), "Write **things** down.");
        shadowOf(activity).clickMenuItem(R.id.action_refresh_comments);
        await(() -> shows(root, "Write things down."));
        assertTrue(shows(root, "Write things down."));
    }

    @Test
    public void sortAndAutoCollapseFollowTheSettings() throws Exception {
        // The preference is written before the screen is created, so the thread opens with depth-1
        // replies already collapsed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("collapse_comment_threads", true).commit();
        ActivityComments activity = openPost(post("pics", "Sunset over the harbour"), "Beautiful colours!");
        View root = root(activity);
        // replies at depth 1 start collapsed: their own replies are hidden
        assertTrue(shows(root, "1 reply hidden"));
        assertFalse(shows(root, "Which harbour is it?"));

        // the sort chosen in the menu: newest first
        shadowOf(activity).clickMenuItem(R.id.action_new_comments);
        settle();
        // the list shows the thread in best order until the newest-first one arrives
        ListView list = root.findViewById(android.R.id.list);
        // The wait is on the adapter rather than on views: position 1 must hold a Comment with the
        // newest body, which only the newest-first listing puts there.
        await(() -> list.getCount() > 1 && list.getItemAtPosition(1) instanceof Comment
                && "Looks edited to me.".equals(((Comment) list.getItemAtPosition(1)).getBody()));
        assertTrue(row(root, "Looks edited to me.") < row(root, "Beautiful colours!"));
    }

    @Test
    public void aThreadThatCannotBeLoadedIsReported() throws Exception {
        // a post id the site does not know
        Intent intent = new Intent(app, ActivityComments.class);
        // "t3_zzzzz" is a post fullname the server does not know. The screen reports it with a
        // toast and finishes.
        intent.putExtra("thread_id", "t3_zzzzz");
        ActivityComments activity = Robolectric.buildActivity(ActivityComments.class, intent).setup().get();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.could_not_load_post), ShadowToast.getTextOfLatestToast());

        // the post is known but its comments fail to load (the server answers with an error)
        Link gone = post("java", "Why is my stream so slow?");
        // With the server stopped, the post is already in hand from the "link" extra, but its
        // comments cannot load, so the empty-thread text is shown.
        server.stop();
        activity = Robolectric.buildActivity(ActivityComments.class, new Intent(app, ActivityComments.class)
                .putExtra("link", gone)).setup().get();
        View root = root(activity);
        await(() -> shows(root, app.getString(R.string.no_comments_found)));
        assertTrue(shows(root, app.getString(R.string.no_comments_found)));
        // The restarted server is stored back in the inherited field, so later uses of it reach a
        // running server.
        server = localserver.LocalServer.start();
    }

    // ---- jump to a comment, full thread, continue a thread ----

    @Test
    public void jumpsToACommentThenShowsTheFullThread() throws Exception {
        Link advice = post("AskReddit", "What is the best advice you ever got?");
        Comment sleep = comment(advice, "Sleep on big decisions.");
        // as the profile and saved screens open a comment
        Intent intent = new Intent(app, ActivityComments.class);
        // Profile and saved screens pass the post's fullname as "thread_id" and the comment id as
        // "JUMP_TO_COMMENT_ID". The thread opens on that comment alone, with its action sheet
        // showing.
        intent.putExtra("thread_id", sleep.getLinkId());
        intent.putExtra("JUMP_TO_COMMENT_ID", sleep.getId());
        ActivityComments activity = open(intent, "This one saved me more than once");
        View root = root(activity);
        assertFalse(shows(root, "Measure twice, cut once."));
        // the jumped-to comment's sheet is open
        assertTrue(sheet().isShowing());
        assertEquals(app.getString(R.string.authors_comment, "alice"),
                ((TextView) sheet().findViewById(R.id.comment_author)).getText().toString());
        sheet().dismiss();

        // "view the full thread"
        activity.findViewById(R.id.single_comment_thread_container).performClick();
        await(() -> shows(root, "Measure twice, cut once."));
        assertTrue(shows(root, "Measure twice, cut once."));

        // "continue this thread" opens the thread below one comment
        intent = new Intent(app, ActivityComments.class);
        intent.putExtra("thread_id", advice.getFullname());
        // CONTINUE_PARENT_ID limits the thread to the subtree under that comment, so a comment
        // outside it stays hidden.
        intent.putExtra("CONTINUE_PARENT_ID", sleep.getId());
        intent.putExtra("JUMP_TO_COMMENT_ID", sleep.getId());
        activity = open(intent, "This one saved me more than once");
        assertFalse(shows(root(activity), "Always back up your files."));
    }

    // ---- load more replies ----

    @Test
    public void loadsMoreReplies() throws Exception {
        signIn("bob");
        Link slow = post("java", "Why is my stream so slow?");
        // Fifty-two extra top-level comments make the listing end in a load-more row instead of
        // holding them all.
        for (int i = 1; i <= 52; i++) RedditApi.addComment(slow.getFullname(), "Answer " + i + ".");
        ActivityComments activity = openPost(slow, "Sort once and keep the list.");
        View root = root(activity);
        ListView list = activity.findViewById(android.R.id.list);
        // The label is formatted with 3, the number of replies the test expects that row to stand
        // for.
        String more = app.getString(R.string.comment_load_replies, 3);
        // Selecting the second-to-last position scrolls near the end of the list, where the
        // load-more row sits.
        list.setSelection(list.getCount() - 2);
        await(() -> shows(root, more));
        View label = text(root, more);
        ((View) label.getParent()).performClick();
        // the three comments the row stood for take its place
        await(() -> shows(root, "Answer 50."));
        assertTrue(shows(root, "Answer 50."));
        assertFalse(shows(root, more));
    }

    // ---- collapse and expand ----

    @Test
    public void collapsesAndExpandsASubtree() throws Exception {
        ActivityComments activity = openPost(post("pics", "Sunset over the harbour"), "Beautiful colours!");
        View root = root(activity);
        assertTrue(shows(root, "Which harbour is it?"));
        // Tapping a top-level comment's author line collapses its subtree, so both replies vanish
        // and a hidden-replies count takes their place.
        authorOf(root, "Beautiful colours!").performClick();
        settle();
        assertFalse(shows(root, "Thanks, it was a lucky evening."));
        assertFalse(shows(root, "Which harbour is it?"));
        assertTrue(shows(root, "1 reply hidden"));

        // The author line of alice's comment is found by its text and tapped again, which expands
        // the subtree.
        find(root, v -> v.getId() == R.id.comment_author && ((TextView) v).getText().toString().equals("alice")).performClick();
        settle();
        assertTrue(shows(root, "Which harbour is it?"));
    }

    // ---- the comment action sheet ----

    @Test
    public void theSheetVotesSavesAndReplies() throws Exception {
        signIn("alice");
        Link sunset = post("pics", "Sunset over the harbour");
        ActivityComments activity = openPost(sunset, "Which harbour is it?");
        String harbour = comment(sunset, "Which harbour is it?").getFullname();
        tapComment(activity, "Which harbour is it?");
        sheet().findViewById(R.id.upvote_button).performClick();
        sheet().findViewById(R.id.save_button).performClick();
        // The wait is on the save, the second request sent. The vote is checked after it.
        await(() -> Boolean.TRUE.equals(serverThing(harbour).get("saved")));
        assertEquals(Boolean.TRUE, serverThing(harbour).get("likes"));
        assertEquals(Boolean.TRUE, serverThing(harbour).get("saved"));

        // Reply starts the markdown editor with the parent's fullname and its markdown as extras.
        sheet().findViewById(R.id.comment_reply_button).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMarkdownEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(harbour, editor.getStringExtra("PARENT_FULLNAME"));
        assertEquals("Which harbour is it?", editor.getStringExtra("PARENT_MARKDOWN"));
    }

    @Test
    public void replyIsRefusedToGuestsDeletedCommentsAndLockedPosts() throws Exception {
        Link sunset = post("pics", "Sunset over the harbour");
        ActivityComments activity = openPost(sunset, "Beautiful colours!");
        tapComment(activity, "Beautiful colours!");
        // Before signing in, reply only shows the login toast and starts nothing.
        sheet().findViewById(R.id.comment_reply_button).performClick();
        assertEquals(app.getString(R.string.login_to_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        signIn("alice");
        // The comment is deleted on the server and the thread reopened, so its row shows
        // "[deleted]". Reply is then refused with its own toast.
        RedditApi.delete(comment(sunset, "Beautiful colours!").getFullname());
        activity = openPost(sunset, "[deleted]");
        tapComment(activity, "[deleted]");
        sheet().findViewById(R.id.comment_reply_button).performClick();
        assertEquals(app.getString(R.string.cannot_reply_to_a_deleted_comment), ShadowToast.getTextOfLatestToast());

        // This post is locked. Reply opens an alert dialog with the locked message and starts no
        // editor.
        activity = openPost(post("redditnow", "Widget does not refresh"), "Same here since the update.");
        tapComment(activity, "Same here since the update.");
        sheet().findViewById(R.id.comment_reply_button).performClick();
        assertEquals(app.getString(R.string.post_locked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    // ---- the comment overflow menu ----

    @Test
    public void theOverflowMenuCopiesSharesEditsAndDeletes() throws Exception {
        signIn("alice");
        Link sunset = post("pics", "Sunset over the harbour");
        Comment own = comment(sunset, "Beautiful colours!");
        ActivityComments activity = openPost(sunset, "Beautiful colours!");
        ShadowActivity shadow = shadowOf(activity);

        tapComment(activity, "Beautiful colours!");
        sheet().findViewById(R.id.comment_overflow_button).performClick();
        pickPopupItem("Copy Text");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Beautiful colours!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapComment(activity, "Beautiful colours!");
        sheet().findViewById(R.id.comment_overflow_button).performClick();
        pickPopupItem("Share");
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.reddit.com" + sunset.getPermalink() + own.getId(), share.getStringExtra(Intent.EXTRA_TEXT));

        tapComment(activity, "Beautiful colours!");
        sheet().findViewById(R.id.comment_overflow_button).performClick();
        pickPopupItem("Edit");
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(own.getFullname(), editor.getStringExtra("COMMENT_FULLNAME"));
        assertEquals("Beautiful colours!", editor.getStringExtra("MARKDOWN_TO_EDIT"));

        tapComment(activity, "Beautiful colours!");
        sheet().findViewById(R.id.comment_overflow_button).performClick();
        pickPopupItem("Delete");
        // Delete asks for confirmation. The positive button removes the row and leaves "[deleted]"
        // as the stored body.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !shows(root(activity), "Beautiful colours!"));
        assertFalse(shows(root(activity), "Beautiful colours!"));
        assertEquals("[deleted]", serverThing(own.getFullname()).get("body"));
    }

    // ---- the post header's vote, save and menu ----

    @Test
    public void thePostHeaderVotesSavesAndHides() throws Exception {
        signIn("alice");
        Link camera = post("pics", "First photo with a new camera");
        ActivityComments activity = openPost(camera, "First photo with a new camera");
        // The vote and save buttons are looked up inside the header card, so these are the post's
        // buttons rather than a comment's.
        View header = activity.findViewById(R.id.card);
        header.findViewById(R.id.upvote_button).performClick();
        header.findViewById(R.id.save_button).performClick();
        activity.findViewById(R.id.post_menu_button).performClick();
        pickItem("Hide");
        // The wait is on the hide, the last request sent. The like and save are read from the same
        // stored thing afterwards.
        await(() -> Boolean.TRUE.equals(serverThing(camera.getFullname()).get("hidden")));
        JSONObject stored = serverThing(camera.getFullname());
        assertEquals(Boolean.TRUE, stored.get("likes"));
        assertEquals(Boolean.TRUE, stored.get("saved"));
        assertEquals(Boolean.TRUE, stored.get("hidden"));
        // request 100 returns the changed post
        Link result = shadowOf(activity).getResultIntent().getParcelableExtra("link");
        assertEquals(Boolean.TRUE, result.getLikes());
        assertTrue(result.isSaved());
    }

    // ---- the author's own post options ----

    @Test
    public void theAuthorTagsFlairsEditsAndDeletesThePost() throws Exception {
        signIn("alice");
        Link launcher = post("android", "Which launcher do you use?");
        ActivityComments activity = openPost(launcher, "Which launcher do you use?");
        View options = activity.findViewById(R.id.edit_post_container);

        // The author's options open a list dialog, and each step taps it again because picking an
        // entry dismisses it.
        options.performClick();
        pickItem("Add NSFW Tag");
        await(() -> Boolean.TRUE.equals(serverThing(launcher.getFullname()).get("over_18")));
        assertEquals(Boolean.TRUE, serverThing(launcher.getFullname()).get("over_18"));

        options.performClick();
        pickItem("Set Flair");
        // The flair dialog fills its radio group after the choices load, so the wait is for that
        // group to exist.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radioGroupLinkFlair) != null);
        AlertDialog flair = ShadowAlertDialog.getLatestAlertDialog();
        find(flair.getWindow().getDecorView(), v -> v instanceof RadioButton && ((RadioButton) v).getText().equals("News")).performClick();
        flair.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "News".equals(serverThing(launcher.getFullname()).get("link_flair_text")));
        assertEquals("News", serverThing(launcher.getFullname()).get("link_flair_text"));

        options.performClick();
        pickItem("Edit Post");
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // Edit Post opens the editor with EDITOR_TYPE "t3" and the post's fullname.
        assertEquals("t3", editor.getStringExtra("EDITOR_TYPE"));
        assertEquals(launcher.getFullname(), editor.getStringExtra("POST_FULLNAME"));

        options.performClick();
        pickItem("Delete Post");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the post finishes the screen, and the stored author becomes "[deleted]".
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("[deleted]", serverThing(launcher.getFullname()).get("author"));
    }

    @Test
    public void setFlairWithNothingChosenChangesNothing() throws Exception {
        signIn("alice");
        Link launcher = post("android", "Which launcher do you use?");
        ActivityComments activity = openPost(launcher, "Which launcher do you use?");
        activity.findViewById(R.id.edit_post_container).performClick();
        pickItem("Set Flair");
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radioGroupLinkFlair) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming without choosing a flair leaves the stored flair at "Discussion".
        assertEquals("Discussion", serverThing(launcher.getFullname()).get("link_flair_text"));
    }

    // ---- the editor's result goes into the thread ----

    private void writeInEditor(ActivityComments activity, String text) throws Exception {
        // The editor is built from the intent the screen started for a result, sends the typed
        // text and finishes. Its result code and intent are then handed back with receiveResult,
        // which drives the screen's result handling as a real return would.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityMarkdownEditor editor = Robolectric.buildActivity(ActivityMarkdownEditor.class, started.intent).setup().get();
        EditText body = editor.findViewById(R.id.edittext_markdown);
        body.setText(text);
        shadowOf(editor).clickMenuItem(R.id.action_send);
        await(editor::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }

    @Test
    public void theEditorsReplyAndEditGoIntoTheThread() throws Exception {
        signIn("alice");
        Link sunset = post("pics", "Sunset over the harbour");
        ActivityComments activity = openPost(sunset, "Thanks, it was a lucky evening.");
        View root = root(activity);

        tapComment(activity, "Thanks, it was a lucky evening.");
        sheet().findViewById(R.id.comment_reply_button).performClick();
        writeInEditor(activity, "Was it in autumn?");
        assertTrue(shows(root, "Was it in autumn?"));
        // The new reply sits directly below its parent: one position after it in the list.
        assertEquals(row(root, "Thanks, it was a lucky evening.") + 1, row(root, "Was it in autumn?"));

        tapComment(activity, "Beautiful colours!");
        sheet().findViewById(R.id.comment_overflow_button).performClick();
        pickPopupItem("Edit");
        writeInEditor(activity, "Beautiful colours and light!");
        assertTrue(shows(root, "Beautiful colours and light!"));
        // Only one shown view still contains "Beautiful colours", so the edit replaced the row's
        // text instead of adding a second row.
        assertEquals(1, count(root, "Beautiful colours"));
        assertEquals("Beautiful colours and light!", serverThing(comment(sunset, "Beautiful colours and light!").getFullname()).get("body"));
    }

    // ---- the navigation buttons ----

    @Test
    public void navigationButtonsMoveBetweenTopLevelComments() throws Exception {
        signIn("bob");
        Link habit = post("AskReddit", "Which small habit changed your life?");
        // Fifteen added top-level comments give the navigation buttons more than enough targets to
        // move through.
        for (int i = 1; i <= 15; i++) RedditApi.addComment(habit.getFullname(), "Habit " + i + ".");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_comment_navigation_buttons", true).commit();
        ActivityComments activity = openPost(habit, "Habit 1.");
        ListView list = activity.findViewById(android.R.id.list);
        View next = activity.findViewById(R.id.fab_up);
        View previous = activity.findViewById(R.id.fab_down);
        next.performClick();
        settle();
        next.performClick();
        settle();
        next.performClick();
        settle();
        // The expected tops show that each tap moves by one top-level comment: three taps forward
        // reach "Habit 3.", and one tap back returns to "Habit 2.".
        assertEquals("Habit 3.", topComment(list));
        previous.performClick();
        settle();
        assertEquals("Habit 2.", topComment(list));
    }
}
