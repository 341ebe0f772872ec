/*
 * Drives the subscription screens under Robolectric: the status sheet ActivityRedditNow shows for
 * each mix of subscription and login, and the ActivitySubscription paywall with its buy, restore,
 * manage and thanks steps. State is shared through the Purchases shared instance and the signed-in
 * account. Each case therefore changes that state first and then builds a fresh activity to read
 * it. The paywall is built from the intent the main screen started, and that same intent is later
 * handed back as a result to check the drawer.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SubscriptionTest extends AppTest {

    /**
     * Blocks in waitFor until the status sheet has been added under its tag, then looks it up
     * again, since the condition lambda can only answer yes or no.
     */
    private static Fragment sheet(ActivityRedditNow main) throws Exception {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus") != null);
        return main.getSupportFragmentManager().findFragmentByTag("FragmentRevenueCatStatus");
    }

    /**
     * Reads the sheet's title text; the sheet must already have its view, as getView gives null
     * before one is created.
     */
    private static String title(Fragment sheet) {
        return ((TextView) sheet.getView().findViewById(R.id.textview_title)).getText().toString();
    }

    @Test
    public void statusSheetAtStart() throws Exception {
        // neither subscribed nor logged in: the pitch, with "learn more"
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        Fragment pitch = sheet(main);
        assertEquals(main.getString(R.string.revenuecat_unsubscribed_logged_out_title), title(pitch));
        pitch.getView().findViewById(R.id.btn_info).performClick();
        // The condition never holds, so this call is used only for its wait before the check
        // below.
        waitFor(() -> false);
        // The announcement dialog is looked up in the platform fragment manager, not the support
        // one that holds the status sheet.
        assertNotNull(main.getFragmentManager().findFragmentByTag("dialog_fragment_announcement"));

        // subscribed, not logged in: the log-in prompt
        Purchases.getSharedInstance().setActiveEntitlementForTest("premium");
        // A new activity is built for each state rather than reusing main, which the test expects
        // to pick its sheet from the state at setup.
        ActivityRedditNow second = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        assertEquals(main.getString(R.string.revenuecat_subscribed_logged_out_title), title(sheet(second)));

        // logged in, but the store no longer reports the subscription: a sheet that can't be
        // dismissed, whose button opens the paywall
        signIn("alice");
        // Configuring Purchases again is what the test relies on to drop the entitlement set above
        // while the user is signed in.
        Purchases.configure(new PurchasesConfiguration.Builder(app, "key").build());
        ActivityRedditNow third = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        Fragment lapsed = sheet(third);
        assertEquals(main.getString(R.string.revenuecat_unsubscribed_logged_in_title), title(lapsed));
        assertFalse(((DialogFragment) lapsed).isCancelable());
        lapsed.getView().findViewById(R.id.btn_action).performClick();
        waitFor(() -> false);
        assertEquals(ActivitySubscription.class.getName(),
                shadowOf(third).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void paywallBuyRestoreManage() throws Exception {
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        LoginTest.tapDrawer(main, "Subscribe");
        waitFor(() -> false);
        // This intent builds the paywall and, at the end, identifies the result handed back to
        // main.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivitySubscription paywall = Robolectric.buildActivity(ActivitySubscription.class, started).setup().get();
        waitFor(() -> false);
        // the store can't be reached: no offerings, so nothing can be bought
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no store is available"));
        paywall.findViewById(R.id.btn_subscribe).performClick();
        // No wait is used here: with no offerings the refusal toast is expected as part of the
        // click itself.
        assertEquals(paywall.getString(R.string.subscribe_error_product_not_available), ShadowToast.getTextOfLatestToast());
        paywall.findViewById(R.id.btn_restore).performClick();
        waitFor(() -> false);
        assertEquals(paywall.getString(R.string.subscribe_error_cannot_find_entitlement), ShadowToast.getTextOfLatestToast());
        paywall.findViewById(R.id.btn_manage).performClick();
        assertTrue(shadowOf(paywall).getNextStartedActivity().getDataString().contains("p=cancelsubsawf"));

        // restoring a subscription the store reports: the thanks sheet, whose close ends the paywall
        Purchases.getSharedInstance().setActiveEntitlementForTest("premium");
        paywall.findViewById(R.id.btn_restore).performClick();
        // The thanks sheet appears only once restore finds the entitlement, so it is awaited by
        // its tag.
        waitFor(() -> paywall.getSupportFragmentManager().findFragmentByTag("ThanksForSubscribingFragment") != null);
        paywall.getSupportFragmentManager().findFragmentByTag("ThanksForSubscribingFragment").getView()
                .findViewById(R.id.btn_close).performClick();
        assertTrue(paywall.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).getResultCode());
        // the sheet's other button asks for a review (no store here to show one)
        ActivitySubscription again = Robolectric.buildActivity(ActivitySubscription.class, started).setup().get();
        again.findViewById(R.id.btn_restore).performClick();
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("ThanksForSubscribingFragment") != null);
        again.getSupportFragmentManager().findFragmentByTag("ThanksForSubscribingFragment").getView()
                .findViewById(R.id.btn_review).performClick();
        // Even with no store to show a review, the sheet is expected to dismiss itself.
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("ThanksForSubscribingFragment") == null);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("ThanksForSubscribingFragment"));
        // Hands main the paywall's OK result for the original intent; the drawer then no longer
        // lists its Subscribe row.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertFalse(LoginTest.drawerRows(main).contains("Subscribe"));
    }
}
