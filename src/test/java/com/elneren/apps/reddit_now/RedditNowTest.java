/*
 * Boots the real application class under Robolectric and checks the state it sets up:
 * unsubscribed, an anonymous purchases id, a user agent carrying the package name, and an account
 * token that a second request returns again. The second test marks the "premium" entitlement
 * active and checks that the app then counts as subscribed. idle drains the main looper before
 * each read, so queued startup work has run first.
 */
package com.elneren.apps.reddit_now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import account.AccountComponent;
import account.AccountToken;
import app.resources.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class RedditNowTest {

    private static void idle() {
        // This runs every task already queued on the main looper, including work the Application
        // posted while it started.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applicationStartsUnpaidWithAttestation() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RedditNow);
        idle();
        assertFalse(AppInfo.isSubscribed());
        assertTrue(AppInfo.getRcId().startsWith("$RCAnonymousID:"));
        assertTrue(AppInfo.getUserAgent().contains("com.elneren.apps.reddit_now"));

        Task<AccountToken> token = AccountComponent.getInstance().requestToken(false);
        assertTrue(token.isSuccessful());
        assertNotNull(token.getResult().getToken());
        // A second request yields an equal token, so repeated requests do not produce a different
        // token.
        assertEquals(token.getResult(), AccountComponent.getInstance().requestToken(false).getResult());
    }

    @Test
    public void activeEntitlementMakesPremium() {
        idle();
        // The first idle lets startup finish before the entitlement is set. The second idle
        // delivers the change before isSubscribed is read.
        Purchases.getSharedInstance().setActiveEntitlementForTest("premium");
        idle();
        assertTrue(AppInfo.isSubscribed());
    }
}
