/*
 * Robolectric tests of signing in from the main screen. Each test starts the main activity, takes
 * the login activity it launches for a result, and sends the login web view a redirect that
 * carries a state and a code issued by the test server. The test then checks the result code and
 * the stored account. openLogin, stateOf and redirect run in that order: the first accepts the
 * opening dialog, the second reads the state the page was loaded with, and the third sends it
 * back. Premium entitlement on the shared purchases instance decides whether a login screen opens
 * at all.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.DrawerAdapter;
import app.api.AccountManager2;
import app.resources.SettingsStore;

public class LoginTest extends AppTest {

    /**
     * Searches the tree depth first. A matching TextView counts only if isShown is true for it,
     * which needs it and its ancestors visible. A hidden match returns false, and the parent's
     * loop goes on with the remaining children.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Lists the drawer adapter's titles in adapter order, so an index into the result is the row
     * position that a click needs. Every item is cast to DrawerItem.
     */
    static List<String> drawerRows(ActivityRedditNow main) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(((DrawerAdapter.DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        return rows;
    }

    static void tapDrawer(ActivityRedditNow main, String title) throws InterruptedException {
        // the drawer ignores a tap that follows the last one within 250 ms
        Thread.sleep(300);
        // A missing title gives -1, and the assertion below fails with that title in its message
        // instead of clicking a row that does not exist.
        int row = drawerRows(main).indexOf(title);
        assertTrue("no drawer row " + title, row >= 0);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, row, row);
    }

    /** The login screen as the main screen starts it; agrees to the policy. */
    private ActivityLogin openLogin(ActivityRedditNow main) throws Exception {
        // Taking the intent removes it from the shadow's queue, so each openLogin call uses up one
        // launch. Building the login activity from that same intent gives it whatever extras the
        // main screen put there.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), started.getComponent().getClassName());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, started).setup().get();
        // Uses the most recent dialog, so no other dialog may open between setup and this click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return login;
    }

    /** The site's login page sends the browser back to the redirect URL with these values. */
    private static void redirect(ActivityLogin login, String state, String code) {
        // Calls the client's URL override directly, as the browser would on navigating. State and
        // code are joined into the query unencoded, so they must not contain & or =.
        WebView web = login.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://app.example/oauth?state=" + state + "&code=" + code);
    }

    private static String stateOf(ActivityLogin login) {
        WebView web = login.findViewById(R.id.webview);
        // Reads the state from the URL the login screen last loaded, so a redirect built with it
        // matches what the screen expects.
        return Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
    }

    @Test
    public void signInFromStatusSheet() throws Exception {
        // Set before the main activity is built. Without it, a login attempt gets the subscription
        // prompt instead, as the next test shows.
        Purchases.getSharedInstance().setActiveEntitlementForTest("premium");
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        // The status fragment appears only after setup, so its tag is polled before its action
        // button is clicked.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus") != null);
        main.getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus").getView()
                .findViewById(R.id.btn_action).performClick();
        waitFor(() -> false);
        ActivityLogin login = openLogin(main);
        redirect(login, stateOf(login), server.issueCode("alice"));
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A successful exchange makes the user current and stores that user's subscriptions,
        // including the multireddit entry.
        assertEquals("alice", SettingsStore.getCurrentAccount(app));
        assertTrue(SettingsStore.getSubscriptions(app, "alice").containsAll(Arrays.asList("pics", "android", "m/tech")));

        // The main activity's handling of the login result is driven by hand. An OK result
        // finishes it, and the restarted main activity is built from the intent it started to
        // check that the account manager now holds the user.
        shadowOf(main).receiveResult(new Intent(main, ActivityLogin.class), Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        Robolectric.buildActivity(ActivityRedditNow.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("alice", AccountManager2.getInstance().getUsername());
    }

    @Test
    public void loginIsRefusedOrGated() throws Exception {
        // no entitlement: the drawer's log-in asks for a subscription instead
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        waitFor(() -> false);
        tapDrawer(main, "Log In");
        waitFor(() -> shows(main.getWindow().getDecorView(), main.getString(R.string.subscribe_required)));
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.subscribe_required)));
        // Nothing was started, so the prompt took the place of the login launch.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        Purchases.getSharedInstance().setActiveEntitlementForTest("premium");
        waitFor(() -> false);
        // a redirect whose state is not this screen's: the code is not exchanged
        tapDrawer(main, "Log In");
        waitFor(() -> false);
        ActivityLogin login = openLogin(main);
        // A state other than the screen's own is rejected before the code is exchanged. The
        // state-error toast shows and the result stays canceled.
        redirect(login, "forged", server.issueCode("alice"));
        assertEquals(login.getString(R.string.login_failed_error_state), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());

        // a code the token service refuses
        tapDrawer(main, "Log In");
        waitFor(() -> false);
        ActivityLogin second = openLogin(main);
        // The state is valid but the token service refuses the code. The screen finishes canceled,
        // and no account becomes current.
        redirect(second, stateOf(second), "not-a-code");
        waitFor(second::isFinishing);
        assertEquals(second.getString(R.string.login_failed_error_code, 3), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertEquals(null, SettingsStore.getCurrentAccount(app));
    }

    @Test
    public void expiredAccessTokenIsRenewed() throws Exception {
        signIn("alice");
        // Replacing the stored token makes the saved screen's requests depend on renewal. More
        // than one row loading, plus a changed stored token, shows that a new token was fetched
        // and saved.
        SettingsStore.setAccessToken("alice", "expired");
        ActivitySaved saved = Robolectric.buildActivity(ActivitySaved.class).setup().visible().get();
        ListView list = saved.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() > 1);
        assertTrue(list.getAdapter().getCount() > 1);
        assertTrue(!"expired".equals(SettingsStore.getAccessToken("alice")));
    }
}
