/*
 * Robolectric tests of the profile screen, reached from the drawer, from profile links and from
 * extras naming an author and page. Each profile goes through open, which builds it visible and
 * waits until its account is loaded and its first page has rows; the helpers then read tab titles,
 * header text and the site's about data to compare against. A second test drives the menu on
 * another user's profile: friendship, messaging and sorting by score before a row opens its
 * comments.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.RedditApi;
import reddit.model.Thing;

public class ProfileTest extends AppTest {

    /**
     * FragmentPagerAdapter tags each page's fragment as "android:switcher:<pager id>:<position>",
     * so position 0 finds the first page's fragment, whose list view holds both the header fields
     * and the items.
     */
    private static ListView overview(ActivityProfile profile) {
        return profile.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
                .getView().findViewById(R.id.list_view);
    }

    /**
     * A profile counts as open only when profileAccount is set and the first page's adapter has
     * more than two rows. Without this wait, the header and tab checks would race the load.
     */
    private ActivityController<ActivityProfile> open(Intent intent) throws Exception {
        ActivityController<ActivityProfile> controller = Robolectric.buildActivity(ActivityProfile.class, intent).setup().visible();
        ActivityProfile profile = controller.get();
        waitFor(() -> profile.profileAccount != null && overview(profile).getAdapter().getCount() > 2);
        return controller;
    }

    /**
     * Reads every title the pager adapter reports, in page order, so the index of a title matches
     * the pager's current item.
     */
    private static List<CharSequence> tabs(ActivityProfile profile) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < profile.pagerAdapter.getCount(); i++) titles.add(profile.pagerAdapter.getPageTitle(i));
        return titles;
    }

    /**
     * Header values such as username and karma are looked up inside the overview list, not the
     * activity root.
     */
    private static String text(ActivityProfile profile, int id) {
        return ((TextView) overview(profile).findViewById(id)).getText().toString();
    }

    /**
     * Asks the site directly for /user/<name>/about and returns one field of its "data" object, so
     * assertions compare the screen with the site's own value.
     */
    private static Object about(String user, String field) throws Exception {
        return ((JSONObject) ((JSONObject) RedditApi.apiGet("/user/" + user + "/about")).get("data")).get(field);
    }

    @Test
    public void profileFromDrawerAndLinks() throws Exception {
        signIn("alice");
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        LoginTest.tapDrawer(main, "View My");
        LoginTest.tapDrawer(main, "Profile");
        ActivityProfile own = open(shadowOf(main).getNextStartedActivity()).get();
        // Seven tabs for the signed-in user's own profile; another user's profile shows four.
        assertEquals(Arrays.asList("overview", "comments", "submitted", "upvoted", "downvoted", "hidden", "gilded"), tabs(own));
        assertEquals("alice", text(own, R.id.username));
        // Karma is shown with grouping separators, so the site's Long is formatted the same way
        // with "%,d" before comparing.
        assertEquals(String.format("%,d", (Long) about("alice", "link_karma")), text(own, R.id.link_karma));
        assertTrue(text(own, R.id.redditor_for_label).startsWith("Redditor for 3 years"));
        // The trophy row arrives after the header, so it is awaited before the assertion.
        waitFor(() -> LoginTest.shows(overview(own), "Three-Year Club"));
        assertTrue(LoginTest.shows(overview(own), "Three-Year Club"));

        // links to a profile: /u/name and /user/name/page
        ActivityProfile bob = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/user/bob/submitted"),
                app, ActivityProfile.class)).get();
        assertEquals("bob", text(bob, R.id.username));
        assertEquals(Arrays.asList("overview", "comments", "submitted", "gilded"), tabs(bob));
        ActivityProfile carol = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/u/carol"),
                app, ActivityProfile.class)).get();
        assertEquals("carol", text(carol, R.id.username));
        // the drawer's "Comments" opens that tab
        ActivityProfile comments = open(new Intent(app, ActivityProfile.class).putExtra("author", "carol").putExtra("page", "comments")).get();
        // Index 1 matches "comments" in the tab order asserted above.
        assertEquals(1, ((ViewPager) comments.findViewById(R.id.pager)).getCurrentItem());

        // no name: nothing to load
        ActivityProfile none = Robolectric.buildActivity(ActivityProfile.class, new Intent(app, ActivityProfile.class)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.could_not_load_profile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actOnAnotherUser() throws Exception {
        signIn("alice");
        ActivityProfile bob = open(new Intent(app, ActivityProfile.class).putExtra("author", "bob")).get();
        // alice and bob are friends: the menu ends that
        shadowOf(bob).clickMenuItem(R.id.action_friend);
        // The condition is never true, so no state can end this wait early; it only gives the
        // friend request time to run before the site is checked.
        waitFor(() -> false);
        assertFalse((Boolean) about("bob", "is_friend"));

        // a profile opened from this one and closed again leaves this one's user in place
        open(new Intent(app, ActivityProfile.class).putExtra("author", "carol")).pause().stop().destroy();
        shadowOf(bob).clickMenuItem(R.id.action_send_message);
        Intent editor = shadowOf(bob).getNextStartedActivity();
        assertEquals("t4", editor.getStringExtra("EDITOR_TYPE"));
        assertEquals("bob", editor.getStringExtra("RECIPIENT"));

        // sorted by score, then the first item opens
        shadowOf(bob).clickMenuItem(R.id.action_top_posts);
        ListView list = overview(bob);
        // Both conditions matter: the list must have rows, and row 1 must be the top post, so a
        // half-finished re-sort is not clicked.
        waitFor(() -> list.getAdapter().getCount() > 2
                && "A year ago today".equals(((Thing) list.getItemAtPosition(1)).getData().get("title")));
        list.performItemClick(null, 1, 1);
        Intent comments = shadowOf(bob).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertEquals("A year ago today", ((Link) comments.getParcelableExtra("link")).getTitle());
    }
}
