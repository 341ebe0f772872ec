/*
 * Robolectric tests that drive the feed screens (subreddit, multireddit, saved list and the main
 * pager) against the local server from AppTest. Each test opens a screen, waits with waitFor for
 * the feed to load, acts on a post's card by title through card, tap and menu, and then checks
 * either the list itself or the post as the server now returns it, read through stored or reports.
 * Settings go through the default SharedPreferences and SettingsStore before the screen reads
 * them, so they must be written before the screen starts or before a refresh. Each test starts as
 * a guest; signIn or signInWithAccount make a user current, and server reads then run as that
 * user.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.IntentDispatcher;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityMultireddit;
import com.elneren.apps.reddit_now.activities.ActivitySaved;
import com.elneren.apps.reddit_now.activities.ActivityProfile;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;
import com.elneren.apps.reddit_now.activities.ActivityViewGallery;
import com.elneren.apps.reddit_now.activities.ActivityViewImage;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;
import localserver.LocalServer;

public class FeedTest extends AppTest {

    /** SettingsStore's filter lists take an activity. */
    private static Activity any() {
        // Each call builds and creates a new bare Activity, used only as the context the
        // SettingsStore filter calls take.
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    private SharedPreferences prefs() {
        // Shared with the app, so keys written here, such as link_limit or ignore_read_posts, are
        // what the screens read.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActivityController<ActivitySubreddit> start(String subreddit) {
        Intent intent = new Intent(app, ActivitySubreddit.class).putExtra("subreddit", subreddit);
        // setup() runs create, start and resume, so the screen begins loading its feed at once;
        // callers still have to wait for the result.
        return Robolectric.buildActivity(ActivitySubreddit.class, intent).setup();
    }

    /** Opens the subreddit screen and waits for the first page of the feed. */
    private ListView open(String subreddit) throws Exception {
        ListView list = start(subreddit).get().findViewById(R.id.list_view);
        // The feed loads on a background thread, so the list is empty right after setup; this
        // polls until at least one post title shows.
        waitFor(() -> !titles(list).isEmpty());
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The adapter can still be null while waitFor polls, so it is checked again on each pass;
        // items that are not a Link, such as headers, are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Link) {
                titles.add(((Link) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** The post's position in the list (headers included). */
    private static int position(ListView list, String title) {
        // Returns -1 when no post has that title; callers pass that straight on, so a wrong title
        // fails later at the card lookup.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Link && ((Link) item).getTitle().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the card of the post into view and returns it. */
    private static View card(ListView list, String title) {
        int position = position(list, title);
        // Selecting the position scrolls the card into view; the idle after it lets the list lay
        // out its children before one is read.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // ListView children are numbered from the first visible row. For example, position 7 with
        // row 5 at the top is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, String title, int viewId) {
        card(list, title).findViewById(viewId).performClick();
        // Runs whatever the click posted to the main thread, such as a toast, a dialog or a
        // started activity, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the post's menu button and then the menu item. */
    private static void menu(ListView list, String title, int item) {
        tap(list, title, R.id.post_menu_button);
        // The post menu opens as an AlertDialog; the given item index is clicked in its list, with
        // the same number used as the id and no view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The post as the server gives it to the signed-in user now. */
    private static Link stored(String subreddit, String title) throws Exception {
        // Reads the 100 newest posts of the listing as the current user; a post that is missing,
        // for example hidden or no longer in the saved listing, gives null.
        for (Link link : RedditApi.getLinks(subreddit, "new", null, null, 100)) {
            if (link.getTitle().equals(title)) {
                return link;
            }
        }
        return null;
    }

    private static Intent next(ListView list) {
        // Robolectric keeps a queue of started intents; this takes the oldest one not yet read
        // from the activity that owns the list.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    private void signInWithAccount(String user) throws Exception {
        signIn(user);
        // The account object loads asynchronously after the sign-in, so the method waits for it;
        // refreshes then apply that account's settings.
        AccountManager2.getInstance().reload();
        waitFor(() -> AccountManager2.getInstance().getAccount() != null);
    }

    // The first page, then the next pages as the list is scrolled, up to the end of the list;
    // a page the filters thin out does not end the feed
    @Test
    public void feedPagesToTheEndOfTheList() throws Exception {
        // With only 2 posts per page, the 4 posts expected below need several pages, and a page
        // emptied by the author filter must still lead to the next one.
        prefs().edit().putString("link_limit", "2").commit();
        SettingsStore.setUsernameFilter(any(), new ArrayList<>(Arrays.asList("dave")));
        ListView list = open("pics");
        View end = list.getRootView().findViewById(R.id.end_of_list_indicator);
        // Each poll scrolls to the last row again, which asks for the next page, until the end
        // marker shows with all 4 posts loaded.
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return end.isShown() && titles(list).size() == 4;
        });
        assertEquals(Arrays.asList("Sunset over the harbour", "My cat found a box", "Old bridge in the fog",
                "A year ago today"), titles(list));
        assertTrue(end.isShown());
    }

    // Subreddit, author and keyword filters, NSFW posts (setting and account), the host's refresh
    @Test
    public void feedLeavesOutFilteredPosts() throws Exception {
        SettingsStore.setSubredditFilter(any(), new ArrayList<>(Arrays.asList("java")));
        SettingsStore.setUsernameFilter(any(), new ArrayList<>(Arrays.asList("carol")));
        SettingsStore.setKeywordFilter(any(), new ArrayList<>(Arrays.asList("bridge")));
        // The "all" feed is used so that posts from several subreddits, including the filtered
        // one, would show if the filters did not act.
        ActivitySubreddit activity = start("all").get();
        ListView list = activity.findViewById(R.id.list_view);
        waitFor(() -> !titles(list).isEmpty());
        List<String> titles = titles(list);
        assertTrue(titles.contains("Sunset over the harbour"));
        // Each title is passed as the assert message so that a failure names the post that was not
        // filtered out.
        for (String hidden : Arrays.asList("Records and pattern matching in practice", "My cat found a box",
                "What is the best advice you ever got?", "Old bridge in the fog", "Over-18 test post")) {
            assertFalse(hidden, titles.contains(hidden));
        }

        prefs().edit().putBoolean("hide_nsfw_content", false).commit();
        SettingsStore.setUsernameFilter(any(), new ArrayList<>(Arrays.asList("dave")));
        // The filter changes take effect only when the feed reloads, so the refresh item of the
        // host activity is clicked each time.
        shadowOf(activity).clickMenuItem(R.id.action_refresh_subreddit);
        waitFor(() -> titles(list).contains("My cat found a box"));
        // Only the author filter changed here, so the post checked below stays hidden by the new
        // author filter alone.
        assertFalse(titles(list).contains("First photo with a new camera"));
        SettingsStore.setUsernameFilter(any(), new ArrayList<String>());
        shadowOf(activity).clickMenuItem(R.id.action_refresh_subreddit);
        waitFor(() -> titles(list).contains("Over-18 test post"));
        assertTrue(titles(list).contains("Over-18 test post"));

        // an account that does not allow over-18 content hides it whatever the setting says
        signInWithAccount("alice");
        shadowOf(activity).clickMenuItem(R.id.action_refresh_subreddit);
        // the list still shows the over-18 post until the refresh arrives
        waitFor(() -> titles(list).contains("Sunset over the harbour") && !titles(list).contains("Over-18 test post"));
        assertFalse(titles(list).contains("Over-18 test post"));
    }

    // The first visible post is remembered on leaving and shown first on coming back
    @Test
    public void feedReturnsToTheRememberedPosition() throws Exception {
        ActivityController<ActivitySubreddit> first = start("all");
        ListView list = first.get().findViewById(R.id.list_view);
        waitFor(() -> !titles(list).isEmpty());
        // Scrolls so that a post further down the list is the first visible one before the screen
        // is paused.
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        first.pause();
        // The stored value is comma-separated; its first part is compared with the posts'
        // fullnames below.
        String remembered = SettingsStore.getLastLinkSeen(any(), "all").split(",")[0];
        first.stop().destroy();

        // the list opens scrolled so that the remembered post shows near the top
        ListView again = open("all");
        waitFor(() -> again.getFirstVisiblePosition() > 0);
        int position = -1;
        for (int i = 0; i < again.getAdapter().getCount(); i++) {
            Object item = again.getAdapter().getItem(i);
            if (item instanceof Link && remembered.equals(((Link) item).getFullname())) position = i;
        }
        // A position above 1 shows that the scroll really moved past the top of the list, so it
        // was not restored by chance.
        assertTrue(position > 1);
        assertTrue(again.getFirstVisiblePosition() <= position && position <= again.getLastVisiblePosition());
        assertTrue(again.getFirstVisiblePosition() > 0);
    }

    // The subreddit's banner is loaded, and shown from the cache when the site can't be reached
    @Test
    public void subredditBannerIsShownAndCached() throws Exception {
        ActivitySubreddit activity = start("wallpapers").get();
        ImageView banner = activity.findViewById(R.id.subreddit_banner);
        waitFor(() -> banner.getDrawable() != null);
        // A width of 400 identifies the banner image the server serves for this subreddit.
        assertEquals(400, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        assertTrue(activity.findViewById(R.id.subreddit_banner_container).isShown());

        // With the server down, the second banner can only come from the cache.
        server.stop();
        ImageView again = start("wallpapers").get().findViewById(R.id.subreddit_banner);
        waitFor(() -> again.getDrawable() != null);
        assertEquals(400, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
        // A new server is started because the field is stopped again by stopServer after the test.
        server = LocalServer.start();
    }

    // Up, down and clear a vote on a card
    @Test
    public void voteOnAPost() throws Exception {
        signIn("alice");
        ListView list = open("pics");
        tap(list, "My cat found a box", R.id.upvote_button);
        // call wraps the checked exception of stored so the read fits in a BooleanSupplier;
        // Boolean.TRUE.equals also accepts a null vote.
        waitFor(() -> Boolean.TRUE.equals(call(() -> stored("pics", "My cat found a box").getLikes())));
        // The scores follow from a base of 380 with no vote: an upvote gives 381, switching to a
        // downvote gives 379, and tapping downvote again clears the vote back to 380.
        assertEquals(381, stored("pics", "My cat found a box").getScore());

        tap(list, "My cat found a box", R.id.downvote_button);
        waitFor(() -> Boolean.FALSE.equals(call(() -> stored("pics", "My cat found a box").getLikes())));
        assertEquals(379, stored("pics", "My cat found a box").getScore());

        tap(list, "My cat found a box", R.id.downvote_button);
        // The cleared vote is detected by the score, since getLikes is null both before the vote
        // and after it is cleared.
        waitFor(() -> call(() -> stored("pics", "My cat found a box").getScore()) == 380);
        assertNull(stored("pics", "My cat found a box").getLikes());
    }

    // Save and unsave a post
    @Test
    public void saveAndUnsaveAPost() throws Exception {
        signIn("alice");
        ListView list = open("pics");
        tap(list, "My cat found a box", R.id.save_button);
        // The save is seen when the post shows up in the saved listing; the flag on the pics copy
        // is then checked as well.
        waitFor(() -> call(() -> stored("saved", "My cat found a box")) != null);
        assertTrue(stored("pics", "My cat found a box").isSaved());

        tap(list, "My cat found a box", R.id.save_button);
        waitFor(() -> call(() -> stored("saved", "My cat found a box")) == null);
        assertFalse(stored("pics", "My cat found a box").isSaved());
    }

    // A guest is told to sign in, and nothing reaches the server
    @Test
    public void guestCannotVoteSaveOrHide() throws Exception {
        ListView list = open("pics");
        tap(list, "My cat found a box", R.id.upvote_button);
        // Each tap has to show its own sign-in toast; the latest toast is read right after each
        // action.
        assertEquals(app.getString(R.string.login_to_vote), ShadowToast.getTextOfLatestToast());
        tap(list, "My cat found a box", R.id.save_button);
        assertEquals(app.getString(R.string.login_to_save), ShadowToast.getTextOfLatestToast());
        // Index 3 of the post menu is the hide item, as the toast asserted here and the hide test
        // below show.
        menu(list, "My cat found a box", 3);
        assertEquals(app.getString(R.string.login_to_hide), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(list).contains("My cat found a box"));
        // The condition never holds, so this runs all 200 rounds of waitFor, giving any request
        // that went out time to reach the server before it is checked.
        waitFor(() -> false);
        // Signing in only now lets stored read the vote and the saved flag as alice would see
        // them.
        signIn("alice");
        assertNull(stored("pics", "My cat found a box").getLikes());
        assertFalse(stored("pics", "My cat found a box").isSaved());
    }

    // Hide a post and report another from the post menu
    @Test
    public void hideAndReportFromThePostMenu() throws Exception {
        signIn("alice");
        ListView list = open("pics");
        // The post leaves the list at once; the server then hides it from alice's listing, so
        // stored finds nothing.
        menu(list, "My cat found a box", 3);
        assertFalse(titles(list).contains("My cat found a box"));
        waitFor(() -> call(() -> stored("pics", "My cat found a box")) == null);
        assertNull(stored("pics", "My cat found a box"));

        menu(list, "Sunset over the harbour", 4);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RadioButton) report.findViewById(R.id.radioSpam)).setChecked(true);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> reports("Sunset over the harbour") == 1);
        assertEquals(1, reports("Sunset over the harbour"));
    }

    private long reports(String title) {
        return call(() -> {
            // Reads the raw JSON listing to get num_reports; it returns -1 when no post has that
            // title, so a wait for 1 keeps polling until the report lands.
            for (Object child : (List<?>) ((JSONObject) ((JSONObject) RedditApi.apiGet("/r/pics/new?limit=100")).get("data")).get("children")) {
                JSONObject data = (JSONObject) ((JSONObject) child).get("data");
                if (title.equals(data.get("title"))) {
                    return ((Number) data.get("num_reports")).longValue();
                }
            }
            return -1L;
        });
    }

    // Own posts can't be reported; both share forms; the author filter; the author's profile
    @Test
    public void postMenuItems() throws Exception {
        signIn("alice");
        ListView list = open("pics");
        // alice wrote this post, so the report item gives the cannot-report-yourself toast and no
        // report is sent.
        menu(list, "Old bridge in the fog", 4);
        assertEquals(app.getString(R.string.cannot_report_yourself), ShadowToast.getTextOfLatestToast());

        // The Link is read before the menu opens so its id can build the expected comments URL.
        Link cat = (Link) list.getAdapter().getItem(position(list, "My cat found a box"));
        menu(list, "My cat found a box", 2);
        // The share item opens a second dialog with two forms: index 1 shares the comments link,
        // index 0 shares the post's own url.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // The started intent holds the real share intent in EXTRA_INTENT, as a chooser does, so
        // the text is read from that inner intent.
        Intent share = next(list).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.reddit.com/comments/" + cat.getId(), share.getStringExtra(Intent.EXTRA_TEXT));
        menu(list, "My cat found a box", 2);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        share = next(list).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://i.imgur.com/catbox.jpg", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(list, "My cat found a box", 6);
        // Menu item 6 opens a list whose entry 1 adds the post's author to the author filter,
        // which then holds only carol.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("carol"), SettingsStore.getUsernameFilter(any()));

        menu(list, "My cat found a box", 5);
        // Menu item 5 opens the post's subreddit, passed as the subreddit extra.
        assertEquals("pics", next(list).getStringExtra("subreddit"));

        menu(list, "My cat found a box", 0);
        Intent profile = next(list);
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("carol", profile.getStringExtra("author"));
    }

    // A card's media opens in the app's viewer for its kind
    @Test
    public void cardMediaOpensItsViewer() throws Exception {
        ListView list = open("all");
        // Each tap is followed by next, so every assert reads the intent started by that tap
        // alone.
        tap(list, "Screen recording of the new feed", R.id.post_image_container);
        Intent video = next(list);
        assertEquals(ActivityRedditVideo.class.getName(), video.getComponent().getClassName());
        // Video posts pass the HLS playlist as url and the MP4 file as fallback_url.
        assertEquals("https://v.redd.it/feedvid16/HLSPlaylist.m3u8", video.getStringExtra("url"));
        assertEquals("https://v.redd.it/feedvid16/DASH_720.mp4", video.getStringExtra("fallback_url"));

        tap(list, "Screenshots of the dark theme", R.id.reddit_gallery);
        Intent gallery = next(list);
        assertEquals(ActivityViewGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, ((Link) gallery.getParcelableExtra("link")).getGalleries().size());

        tap(list, "Sunset over the harbour", R.id.post_image_container);
        Intent image = next(list);
        assertEquals(ActivityViewImage.class.getName(), image.getComponent().getClassName());
        assertEquals("https://i.imgur.com/sunset.jpg", image.getStringExtra("url"));

        tap(list, "New system update rolls out this week", R.id.post_image_container);
        Intent page = next(list);
        assertEquals(IntentDispatcher.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/android-update", page.getDataString());

        tap(list, "Trailer of the app", R.id.post_image_container);
        // A YouTube link is started as a plain ACTION_VIEW of the url rather than one of the app's
        // activities.
        Intent youtube = next(list);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=rnTrailer1", youtube.getDataString());

        tap(list, "Good advice thread, crossposted", R.id.post_image_container);
        Intent crosspost = next(list);
        assertEquals(IntentDispatcher.class.getName(), crosspost.getComponent().getClassName());
        assertTrue(crosspost.getDataString().startsWith("https://www.reddit.com/r/AskReddit/comments/"));

        tap(list, "Predict the next release date", R.id.post_image_container);
        // A card with no media of its own opens the comments screen with the post itself.
        Intent prediction = next(list);
        assertEquals(ActivityComments.class.getName(), prediction.getComponent().getClassName());
        assertEquals("Predict the next release date", ((Link) prediction.getParcelableExtra("link")).getTitle());
    }

    // Opening a post marks it visited; an account with visit sync sends the visit to the site
    // when the app is left, and read posts are then left out when ignore_read_posts is on
    @Test
    public void openingAPostMarksItVisited() throws Exception {
        signIn("erin");
        SettingsStore.setSubscriptions(app, "erin", Arrays.asList("pics"));
        SettingsStore.setExitAppPrompt(app, false);
        // The main screen is started from a launcher intent with the exit prompt turned off, so
        // leaving it later does not stop on that dialog.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityRedditNow.class);
        ActivityController<ActivityRedditNow> main = Robolectric.buildActivity(ActivityRedditNow.class, launcher).setup();
        ViewPager pager = main.get().findViewById(R.id.pager);
        // instantiateItem returns the fragment the pager already holds for the current page,
        // giving access to its list view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The wait also needs the account to be loaded, since visit sync depends on the signed-in
        // account.
        waitFor(() -> page.getView() != null && titles(page.getView().findViewById(R.id.list_view)).size() > 0
                && AccountManager2.getInstance().getAccount() != null);
        ListView list = page.getView().findViewById(R.id.list_view);
        int position = position(list, "My cat found a box");
        list.performItemClick(card(list, "My cat found a box"), position, position);
        // The main screen starts the comments screen for a result, so it is read from that queue
        // rather than with next.
        Intent comments = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertEquals("My cat found a box", ((Link) comments.getParcelableExtra("link")).getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A visited post's title is dimmed to an alpha of 0.3.
        assertEquals(0.3f, ((TextView) card(list, "My cat found a box").findViewById(R.id.post_title)).getAlpha(), 0.01);

        main.get().onBackPressed();
        // Leaving the app sends the queued visits; the wait below polls until the server reports
        // the post as visited.
        main.pause().stop().destroy();
        waitFor(() -> call(() -> stored("pics", "My cat found a box").isVisited()));
        assertTrue(stored("pics", "My cat found a box").isVisited());
        prefs().edit().putBoolean("ignore_read_posts", true).commit();
        // With ignore_read_posts on, the new feed leaves out the post erin has read while other
        // posts still show.
        ListView feed = open("pics");
        assertTrue(titles(feed).contains("Sunset over the harbour"));
        assertFalse(titles(feed).contains("My cat found a box"));

        // an account without visit sync queues nothing
        signInWithAccount("alice");
        ListView other = open("pics");
        int sunset = position(other, "Sunset over the harbour");
        other.performItemClick(card(other, "Sunset over the harbour"), sunset, sunset);
        // The post is still marked visited in the list; only the queued visit is missing for this
        // account.
        assertTrue(((Link) other.getAdapter().getItem(sunset)).isVisited());
        assertNull(SettingsStore.popStoreVisits(app, "alice"));
    }

    // In a multireddit: its posts load, and tapping one opens it marked visited
    @Test
    public void multiredditFeedOpensAPost() throws Exception {
        signIn("alice");
        Intent intent = new Intent(app, ActivityMultireddit.class)
                .setData(Uri.parse("https://www.reddit.com/user/alice/m/tech"));
        ListView list = Robolectric.buildActivity(ActivityMultireddit.class, intent).setup().get().findViewById(R.id.list_view);
        // The multireddit feed holds 4 posts; all four are waited for before a card is tapped.
        waitFor(() -> titles(list).size() == 4);
        assertTrue(titles(list).containsAll(Arrays.asList("New system update rolls out this week",
                "Which launcher do you use?", "Records and pattern matching in practice", "Why is my stream so slow?")));
        int position = position(list, "Which launcher do you use?");
        list.performItemClick(card(list, "Which launcher do you use?"), position, position);
        Intent comments = next(list);
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertEquals("Which launcher do you use?", ((Link) comments.getParcelableExtra("link")).getTitle());
        assertTrue(((Link) list.getAdapter().getItem(position)).isVisited());
    }

    // the multireddit's details dialog still lists its subreddits after the screen is rotated
    @Test
    public void multiredditDetailsSurviveRotation() throws Exception {
        signIn("alice");
        Intent intent = new Intent(app, ActivityMultireddit.class)
                .setData(Uri.parse("https://www.reddit.com/user/alice/m/tech"));
        ActivityController<ActivityMultireddit> controller = Robolectric.buildActivity(ActivityMultireddit.class, intent).setup();
        View details = controller.get().findViewById(R.id.btn_multireddit_details);
        waitFor(details::isShown);
        details.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate stands in for a rotation: the activity is destroyed and built again while its
        // fragments are restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The details dialog is found again by its tag, which shows that the restored fragment
        // kept its subreddit list.
        MultiredditDetailsDialog dialog = (MultiredditDetailsDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_multireddit_details");
        ListView names = dialog.getDialog().findViewById(R.id.list);
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("android", names.getAdapter().getItem(0));
    }

    // Votes and saves on the saved list's cards (ThingAdapter)
    @Test
    public void voteAndUnsaveInTheSavedList() throws Exception {
        signIn("alice");
        // The saved screen shows posts through its own adapter, so the vote and save buttons are
        // checked there as well.
        ListView list = Robolectric.buildActivity(ActivitySaved.class).setup().get().findViewById(R.id.list_view);
        waitFor(() -> titles(list).contains("What is the best advice you ever got?"));
        tap(list, "What is the best advice you ever got?", R.id.upvote_button);
        waitFor(() -> Boolean.TRUE.equals(call(() -> stored("AskReddit", "What is the best advice you ever got?").getLikes())));
        assertEquals(2202, stored("AskReddit", "What is the best advice you ever got?").getScore());

        tap(list, "What is the best advice you ever got?", R.id.save_button);
        // Tapping save on a saved post unsaves it, which takes it out of the saved listing.
        waitFor(() -> call(() -> stored("saved", "What is the best advice you ever got?")) == null);
        assertFalse(stored("AskReddit", "What is the best advice you ever got?").isSaved());
    }

    // A feed that can't be loaded shows the error view, whose button opens the status page
    @Test
    public void failedFeedOffersTheStatusPage() throws Exception {
        // A subreddit the server does not know makes the load fail, so the error view appears
        // instead of posts.
        ActivitySubreddit activity = start("nosuchsubreddit").get();
        View error = activity.findViewById(R.id.empty_error);
        waitFor(error::isShown);
        activity.findViewById(R.id.btn_reddit_status).performClick();
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntentDispatcher.class.getName(), status.getComponent().getClassName());
        assertEquals("https://www.redditstatus.com/", status.getDataString());
    }

    /**
     * Like a Supplier whose run may throw a checked exception, so server reads fit in lambdas.
     */
    interface Call<T> {
        T run() throws Exception;
    }

    private static <T> T call(Call<T> call) {
        try {
            // Checked exceptions come back wrapped in a RuntimeException, so a failed read inside
            // waitFor ends the test rather than being polled again.
            return call.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
