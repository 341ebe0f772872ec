/*
 * Tests how IntentDispatcher routes links that arrive from outside the app. Each case builds the
 * dispatcher with a VIEW intent, waits until it has started something, and reduces the started
 * intent to a class name or an "action data" string for comparison. Reddit paths go to the
 * comments, multireddit, profile, subreddit or video screens, and share links are followed to
 * their post. Other links go to a Custom Tabs browser, the in-app browser or a plain VIEW,
 * depending on the browsers installBrowser registered and on two preferences. Preferences written
 * inside one test stay in force for its later dispatches, so the order of steps in
 * otherLinksOpenInTheChosenBrowser matters.
 */
package com.elneren.apps.reddit_now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityMultireddit;
import com.elneren.apps.reddit_now.activities.ActivityProfile;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class IntentDispatcherTest extends AppTest {

    /** A link from outside the app, as Android delivers it; returns what the dispatcher started. */
    private Intent dispatch(String url) throws Exception {
        // setup() runs create, start and resume. The start may come later from background work, so
        // the loop polls with peekNextStartedActivity, which leaves the intent queued.
        // getNextStartedActivity then takes it off the queue.
        IntentDispatcher dispatcher = Robolectric.buildActivity(IntentDispatcher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        waitFor(() -> shadowOf(dispatcher).peekNextStartedActivity() != null);
        return shadowOf(dispatcher).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    /** Installs a browser; with a Custom Tabs service when customTabs is set. */
    private void installBrowser(String pkg, boolean customTabs) {
        // The fake browser activity gets a VIEW filter with the BROWSABLE and DEFAULT categories
        // on http and https. This is the shape a query for web browsers resolves against.
        ComponentName activity = new ComponentName(pkg, pkg + ".Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        // Only browsers given a service under the Custom Tabs service action count as Custom Tabs
        // browsers, as findsOnlyBrowsersWithCustomTabs checks with one browser of each kind.
        if (customTabs) {
            ComponentName service = new ComponentName(pkg, pkg + ".TabService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test
    public void commentsLinkOpensTheComments() throws Exception {
        Intent started = dispatch("https://www.reddit.com/r/pics/comments/abc12/sunset/");
        assertEquals(ActivityComments.class.getName(), target(started));
        // The dispatcher passes the link on unchanged as the data of the comments intent.
        assertEquals("https://www.reddit.com/r/pics/comments/abc12/sunset/", started.getDataString());
    }

    @Test
    public void redditPathsGoToTheirScreens() throws Exception {
        assertEquals(ActivityMultireddit.class.getName(), target(dispatch("https://www.reddit.com/user/alice/m/tech")));
        assertEquals(ActivityProfile.class.getName(), target(dispatch("https://www.reddit.com/u/alice")));
        // a subreddit whose name holds "u/" is no profile; the app's scheme prefix is stripped
        assertEquals(ActivitySubreddit.class.getName(), target(dispatch("https://www.reddit.com/r/menu/")));
        // Here the reddit URL follows the app's own scheme and "://", and it still resolves to the
        // subreddit screen.
        assertEquals(ActivitySubreddit.class.getName(), target(dispatch("com.elneren.apps.reddit_now://www.reddit.com/r/pics")));
        // A redd.it short link names a post, so it opens the comments screen.
        assertEquals(ActivityComments.class.getName(), target(dispatch("https://redd.it/abc12")));
        Intent video = dispatch("https://v.redd.it/vid9abc");
        assertEquals(ActivityRedditVideo.class.getName(), target(video));
        // The video screen receives the link as the "vreddit_url" string extra.
        assertEquals("https://v.redd.it/vid9abc", video.getStringExtra("vreddit_url"));
    }

    @Test
    public void shareLinkIsFollowedToItsPost() throws Exception {
        // A "/s/" share link is resolved before anything starts. The result is a VIEW whose data
        // is the post's comments URL, with an id of word characters followed by any slug.
        Intent started = dispatch("https://www.reddit.com/r/pics/s/SunsetShare1");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(true, started.getDataString().matches("https://www\\.reddit\\.com/r/pics/comments/\\w+/.*"));
    }

    @Test
    public void otherLinksOpenInTheChosenBrowser() throws Exception {
        // default: a Custom Tab; with no such browser, the app's own browser
        assertEquals(Intent.ACTION_VIEW + " com.elneren.apps.reddit_now.internal_browser://https://example.com/a",
                target(dispatch("https://example.com/a")));
        // Once a browser offers Custom Tabs, even a reddit path with no screen of its own, such as
        // a wiki page, opens in it, with the intent's package set to that browser.
        installBrowser("com.android.chrome", true);
        Intent tab = dispatch("https://www.reddit.com/r/pics/wiki/index");
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://www.reddit.com/r/pics/wiki/index", tab.getDataString());

        // Choosing "internal" sends links to the in-app browser even though a Custom Tabs browser
        // is installed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("internal_browser_choice", "internal").commit();
        assertEquals(Intent.ACTION_VIEW + " com.elneren.apps.reddit_now.internal_browser://https://example.com/b",
                target(dispatch("https://example.com/b")));

        // without the in-app browser: a plain VIEW, one in five seconds
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_internal_browser", false).commit();
        // With the in-app browser off, the result is a plain VIEW of the link with no component.
        assertEquals(Intent.ACTION_VIEW + " https://example.com/c", target(dispatch("https://example.com/c")));
        // This activity is built directly rather than through dispatch, because dispatch would
        // keep waiting for a start that never comes.
        IntentDispatcher again = Robolectric.buildActivity(IntentDispatcher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/d"))).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void findsOnlyBrowsersWithCustomTabs() {
        installBrowser("org.plain.browser", false);
        installBrowser("org.tab.browser", true);
        // Two browsers are installed but only one has the Custom Tabs service, so exactly one
        // ResolveInfo comes back.
        List<?> found = IntentDispatcher.findCustomTabsBrowsers(app);
        assertEquals(1, found.size());
        assertEquals("org.tab.browser", ((ResolveInfo) found.get(0)).activityInfo.packageName);
    }
}
