/*
 * UI tests under Robolectric for the subreddit screen, the subreddit sidebar (as a drawer and as a
 * dialog) and the multireddit screen, run against the test server with fixed sample posts. Small
 * static helpers read the visible view tree: find and list search depth-first for shown views,
 * titles and bodies read the post and comment rows, and tap scrolls a list to a row and clicks it.
 * The dialog helper returns null until a dialog fragment is showing, and find and list accept that
 * null, so waits can poll them directly. Server state is changed or checked with call, which sends
 * the user's stored access token. Tests either open screens with crafted intents, or go through
 * IntentDispatcher and build the activity it started.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.IntentDispatcher;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.AccountManager2;
import app.resources.SettingsStore;

/** The subreddit screen, its sidebar (drawer and dialog) and the multireddit screens. */
public class SubredditScreenTest extends AppTest {

    /**
     * Returns the first shown TextView, in depth-first order, whose text contains the string, or
     * null. A hidden match is skipped and the search goes on. A null view also gives null, because
     * instanceof is false for null; this lets callers pass dialog(...) before the dialog exists.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * First shown AbsListView in depth-first order, or null. Hidden lists, such as another tab's
     * page, are skipped.
     */
    private static AbsListView list(View view) {
        if (view instanceof AbsListView && view.isShown()) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The titles of the posts in the screen's list, in order. */
    private static List<String> titles(Activity activity) {
        // Rows that are not Link items, such as headers or footers, are skipped. If no list is
        // showing yet, the result is empty, which waits treat as "not loaded".
        List<String> titles = new ArrayList<>();
        AbsListView list = list(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Link) {
                titles.add(((Link) list.getItemAtPosition(i)).getTitle());
            }
        }
        return titles;
    }

    /** The comments shown in the tablet's comments pane, in order. */
    private static List<String> bodies(Activity activity) {
        List<String> bodies = new ArrayList<>();
        // The search starts at the comments pane, so on a tablet the post list beside it is not
        // read.
        AbsListView list = list(activity.findViewById(R.id.comments_container));
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Comment) {
                bodies.add(((Comment) list.getItemAtPosition(i)).getBody());
            }
        }
        return bodies;
    }

    /** Scrolls the list to the row (of a post with this title, or showing this text) and taps it. */
    private static void tap(View root, String text) {
        AbsListView list = list(root);
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof Link && ((Link) list.getItemAtPosition(position)).getTitle().equals(text))
                && !text.equals(String.valueOf(list.getItemAtPosition(position)))) {
            position++;
        }
        // The row is scrolled into view first, because only visible rows have child views.
        list.setSelection(position);
        // Lets layout settle after the scroll so getFirstVisiblePosition and the child views
        // reflect the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Children are indexed from the first visible row. For example, with the target at
        // position 12 and row 10 first on screen, the row view is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static View dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has this tag yet or its dialog has not been created, so callers
        // can poll until it appears.
        return f == null || f.getDialog() == null ? null : f.getDialog().getWindow().getDecorView();
    }

    private static List<String> tabs(ActivityRedditNow activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        // Each page title is turned into a String, so a null title shows up as "null" rather than
        // failing.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    private static Menu menu(Activity activity) {
        // Reads the menu from the toolbar that serves as the action bar, so item visibility
        // reflects what the screen has set on it.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private ActivitySubreddit open(String subreddit) {
        Intent intent = new Intent(app, ActivitySubreddit.class).putExtra("subreddit", subreddit);
        // The subreddit name travels in the "subreddit" extra.
        return Robolectric.buildActivity(ActivitySubreddit.class, intent).setup().get();
    }

    /** Calls the site as the signed-in user (form is null for a GET). */
    private String call(String user, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestProperty("Authorization", "bearer " + SettingsStore.getAccessToken(user));
        if (form != null) {
            // HttpURLConnection turns a GET into a POST once the output stream is used, so a
            // non-null form makes this a POST with the form as its body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The whole response is read as UTF-8; a non-2xx status makes getInputStream throw an
        // IOException, failing the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A plain substring test on the subscriptions JSON. The checked exception is wrapped in an
     * AssertionError so the method can serve as a wait condition and as a method reference.
     */
    private boolean subscribedToPics() {
        try {
            return call("alice", "/subreddits/mine/subscriber", null).contains("\"display_name\":\"pics\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsSubredditFromLink() throws Exception {
        // The link carries a tracking query string; IntentDispatcher must still route it to the
        // android subreddit.
        Activity dispatcher = Robolectric.buildActivity(IntentDispatcher.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.reddit.com/r/android/?utm_source=share"))).setup().get();
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        // The dispatcher only starts the next screen, so the test builds the started activity
        // itself.
        ActivitySubreddit activity = Robolectric.buildActivity(ActivitySubreddit.class, started).setup().get();
        waitFor(() -> !titles(activity).isEmpty());
        assertEquals(Arrays.asList("New system update rolls out this week", "Which launcher do you use?"), titles(activity));
        assertEquals("r/android", activity.getSupportActionBar().getTitle().toString());
    }

    // On a phone
    @Test
    public void opensPost() throws Exception {
        ActivitySubreddit activity = open("pics");
        waitFor(() -> titles(activity).contains("My cat found a box"));
        tap(activity.getWindow().getDecorView(), "My cat found a box");
        // On a phone, tapping a post starts the comments screen for a result instead of showing
        // comments beside the list.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityComments.class.getName(), started.getComponent().getClassName());
        // The tapped post is handed over whole, as a parcelable under "link".
        assertEquals("My cat found a box", ((Link) started.getParcelableExtra("link")).getTitle());
    }

    // On a tablet: the post's comments beside the list, and a comment on it
    @Test
    @Config(qualifiers = "large")
    public void commentsOnSelectedPostOnTablet() throws Exception {
        signIn("alice");
        ActivitySubreddit activity = open("pics");
        waitFor(() -> titles(activity).contains("Sunset over the harbour"));
        tap(activity.getWindow().getDecorView(), "Sunset over the harbour");
        // Waits for the first comment under the default sort before switching to newest first.
        waitFor(() -> bodies(activity).indexOf("Beautiful colours!") == 0);
        shadowOf(activity).clickMenuItem(R.id.action_new_comments);
        waitFor(() -> bodies(activity).indexOf("Looks edited to me.") == 0);
        assertEquals(0, bodies(activity).indexOf("Looks edited to me."));
        shadowOf(activity).clickMenuItem(R.id.action_comment);
        // The editor is opened for a result; the test builds it from the recorded intent and
        // drives it itself.
        Intent editorIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityMarkdownEditor editor = Robolectric.buildActivity(ActivityMarkdownEditor.class, editorIntent).setup().get();
        ((TextView) editor.findViewById(R.id.edittext_markdown)).setText("Where was this taken?");
        shadowOf(editor).clickMenuItem(R.id.action_send);
        waitFor(editor::isFinishing);
        // Forwards the editor's own result code and data to the subreddit screen, which should put
        // the new comment at the top of the pane.
        shadowOf(activity).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(0, bodies(activity).indexOf("Where was this taken?"));
    }

    // Sort the posts, refresh to see a new one
    @Test
    public void sortsAndRefreshes() throws Exception {
        signIn("alice");
        ActivitySubreddit activity = open("pics");
        waitFor(() -> !titles(activity).isEmpty());
        assertEquals("Sunset over the harbour", titles(activity).get(0));
        // Sorting by top of all time puts a different post first, which the wait below detects.
        shadowOf(activity).clickMenuItem(R.id.action_top_timespan_all);
        waitFor(() -> titles(activity).indexOf("A year ago today") == 0);
        assertEquals("A year ago today", titles(activity).get(0));
        shadowOf(activity).clickMenuItem(R.id.action_new_posts);
        // Sorting by newest must already be active before the refresh, so the post created next
        // appears at index 0.
        waitFor(() -> titles(activity).indexOf("First photo with a new camera") == 0);
        // Creates a text post straight through the site API, outside the app, so only a refresh
        // can reveal it.
        call("alice", "/api/submit", "kind=self&sr=pics&title=Morning+light&text=");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> titles(activity).indexOf("Morning light") == 0);
        assertEquals("Morning light", titles(activity).get(0));
    }

    @Test
    public void searchesThisSubreddit() throws Exception {
        ActivitySubreddit activity = open("java");
        shadowOf(activity).clickMenuItem(R.id.action_search_subreddit);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The search screen is built from the intent the menu item started and should list only
        // java posts.
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, started).setup().get();
        waitFor(() -> !titles(search).isEmpty());
        assertEquals(Arrays.asList("Records and pattern matching in practice", "Why is my stream so slow?"), titles(search));
    }

    @Test
    public void sidebarInDrawer() throws Exception {
        ActivitySubreddit activity = open("pics");
        shadowOf(activity).clickMenuItem(R.id.action_view_sidebar);
        // A fixed 320 by 470 bitmap gives the drawer a surface to draw on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // the drawer slides in as it is drawn
        waitFor(() -> {
            // Drawing each poll moves the drawer's slide-in along until its contents count as
            // shown.
            activity.getWindow().getDecorView().draw(canvas);
            return find(activity.getWindow().getDecorView(), "No screenshots.") != null;
        });
        assertNotNull(find(activity.getWindow().getDecorView(), "A place for pictures."));
        // No text contains "**", so the sidebar's markdown was rendered rather than shown raw.
        assertNull(find(activity.getWindow().getDecorView(), "**"));
        // No user is signed in here, so the drawer hides the subscribe button.
        assertFalse(activity.findViewById(R.id.subscribe_button).isShown());
    }

    // From the main screen's pics tab
    @Test
    public void sidebarDialogUnsubscribes() throws Exception {
        signIn("alice");
        // The controller is kept so the screen can be paused and resumed at the end.
        ActivityController<ActivityRedditNow> controller = Robolectric.buildActivity(ActivityRedditNow.class).setup();
        ActivityRedditNow activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tabs(activity).indexOf("pics"));
        shadowOf(activity).clickMenuItem(R.id.action_view_sidebar);
        waitFor(() -> find(dialog(activity, "fragment_sidebar"), "A place for pictures.") != null);
        View dialog = dialog(activity, "fragment_sidebar");
        // Each click flips the subscription on the server; three clicks take it from subscribed to
        // unsubscribed, to subscribed, and back to unsubscribed, with the label following.
        assertTrue(subscribedToPics());
        TextView subscribe = dialog.findViewById(R.id.subscribe_button);
        assertEquals("Unsubscribe", subscribe.getText().toString());
        subscribe.performClick();
        waitFor(() -> !subscribedToPics());
        assertFalse(subscribedToPics());
        subscribe.performClick();
        waitFor(this::subscribedToPics);
        assertTrue(subscribedToPics());
        subscribe.performClick();
        waitFor(() -> !subscribedToPics());
        assertEquals("Subscribe", subscribe.getText().toString());
        find(dialog, "Submit").performClick();
        // The sidebar's Submit entry opens the submit screen with the subreddit preset in
        // POST_SUBREDDIT.
        Intent submit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySubmit.class.getName(), submit.getComponent().getClassName());
        assertEquals("pics", submit.getStringExtra("POST_SUBREDDIT"));
        // Pausing and resuming makes the main screen rebuild its tabs, and pics is gone after the
        // unsubscribe.
        controller.pause().resume();
        assertFalse(tabs(activity).contains("pics"));
    }

    @Test
    public void multiredditTab() throws Exception {
        signIn("alice");
        // The saved subreddit list is what the main screen reads when it starts, so saving first
        // makes m/tech its only tab.
        AccountManager2.getInstance().setSubreddits(Arrays.asList("m/tech"));
        AccountManager2.getInstance().save(app);
        ActivityRedditNow activity = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        // The tab shows the posts of the multireddit's two subreddits, android and java, in the
        // order asserted below.
        waitFor(() -> titles(activity).size() == 4);
        assertEquals(Arrays.asList("New system update rolls out this week", "Which launcher do you use?",
                "Why is my stream so slow?", "Records and pattern matching in practice"), titles(activity));
    }

    @Test
    public void multiredditDetailsOpenSubreddit() throws Exception {
        // setClass sends the VIEW intent straight to the multireddit screen without going through
        // IntentDispatcher.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/user/alice/m/tech"))
                .setClass(app, ActivityMultireddit.class);
        ActivityMultireddit activity = Robolectric.buildActivity(ActivityMultireddit.class, intent).setup().get();
        // The details link shows the number of subreddits in the multireddit, two here.
        waitFor(() -> find(activity.getWindow().getDecorView(), "View 2 subreddits") != null);
        find(activity.getWindow().getDecorView(), "View 2 subreddits").performClick();
        waitFor(() -> find(dialog(activity, "fragment_multireddit_details"), "java") != null);
        // The subreddit rows are plain items, so tap matches them through their String.valueOf
        // text.
        tap(dialog(activity, "fragment_multireddit_details"), "java");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySubreddit.class.getName(), started.getComponent().getClassName());
        assertEquals("java", started.getStringExtra("subreddit"));
    }

    // A multireddit opened from a link, and its refresh
    @Test
    public void multiredditFromLink() throws Exception {
        signIn("alice");
        Activity dispatcher = Robolectric.buildActivity(IntentDispatcher.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.reddit.com/user/alice/m/tech"))).setup().get();
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        ActivityMultireddit activity = Robolectric.buildActivity(ActivityMultireddit.class, started).setup().get();
        waitFor(() -> titles(activity).size() == 4);
        assertEquals("m/tech", activity.getSupportActionBar().getTitle().toString());
        // A post from pics must not appear, since pics is not part of this multireddit.
        assertFalse(titles(activity).contains("Sunset over the harbour"));
        tap(activity.getWindow().getDecorView(), "Which launcher do you use?");
        Intent comments = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Which launcher do you use?", ((Link) comments.getParcelableExtra("link")).getTitle());
        // A new java post is created on the server; the refresh must fetch it into the multireddit
        // list.
        call("alice", "/api/submit", "kind=self&sr=java&title=Virtual+threads+at+last&text=");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> titles(activity).contains("Virtual threads at last"));
        assertTrue(titles(activity).contains("Virtual threads at last"));
    }

    // the special listings' titles, and the search action hidden where it has no subreddit
    @Test
    public void friendsListing() throws Exception {
        signIn("alice");
        // "friends" is a special listing, not a subreddit, so it gets its own title and holds only
        // posts by the user's friends.
        ActivitySubreddit activity = open("friends");
        waitFor(() -> !titles(activity).isEmpty());
        assertEquals("Friend's Posts", activity.getSupportActionBar().getTitle().toString());
        assertTrue(titles(activity).contains("Sunset over the harbour"));
        assertFalse(titles(activity).contains("My cat found a box"));
        // The search action is hidden for friends but shown for an ordinary subreddit, as the next
        // line checks.
        assertFalse(menu(activity).findItem(R.id.action_search_subreddit).isVisible());
        assertTrue(menu(open("pics")).findItem(R.id.action_search_subreddit).isVisible());
    }

    // a guest can't comment on the selected post; a subreddit the server doesn't know
    @Test
    @Config(qualifiers = "large")
    public void guestAndUnknownSubreddit() throws Exception {
        ActivitySubreddit guest = open("pics");
        waitFor(() -> titles(guest).contains("Sunset over the harbour"));
        // On a tablet, tapping the post loads its comments beside the list even for a guest.
        tap(guest.getWindow().getDecorView(), "Sunset over the harbour");
        waitFor(() -> find(guest.getWindow().getDecorView(), "Beautiful colours!") != null);
        // With no user signed in, the comment action stays hidden while comments are shown.
        assertFalse(menu(guest).findItem(R.id.action_comment).isVisible());

        ActivitySubreddit activity = open("nosuchplace");
        // The unknown subreddit yields an empty list with a message instead of an error screen.
        waitFor(() -> find(activity.getWindow().getDecorView(), "No posts found") != null);
        assertNotNull(find(activity.getWindow().getDecorView(), "No posts found"));
        shadowOf(activity).clickMenuItem(R.id.action_view_sidebar);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // As in the drawer test, drawing advances the drawer until its failure message is shown.
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return find(activity.getWindow().getDecorView(), "Could not load the sidebar") != null;
        });
        assertNotNull(find(activity.getWindow().getDecorView(), "Could not load the sidebar"));
    }

    // a multireddit link without a name; a multireddit tab of a user with no name
    @Test
    public void multiredditMistakes() throws Exception {
        Activity dispatcher = Robolectric.buildActivity(IntentDispatcher.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.reddit.com/user/alice/m/"))).setup().get();
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        ActivityMultireddit multireddit = Robolectric.buildActivity(ActivityMultireddit.class, started).setup().get();
        // A multireddit link with an empty name closes the screen at once and shows an error
        // toast.
        assertTrue(multireddit.isFinishing());
        assertEquals("Error loading the multireddit", ShadowToast.getTextOfLatestToast());

        AccountManager2.getInstance().setSubreddits(Arrays.asList("m/tech"));
        AccountManager2.getInstance().save(app);
        ActivityRedditNow activity = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        waitFor(() -> !titles(activity).isEmpty());
        // The first listed title is used whatever it is, since the test only checks that tapping
        // it opens that post.
        String first = titles(activity).get(0);
        tap(activity.getWindow().getDecorView(), first);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(first, ((Link) comments.getParcelableExtra("link")).getTitle());
    }
}
