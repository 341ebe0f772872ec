/*
 * Covers reddit mail checks through Android's sync framework. The main screen registers a sync
 * account with a two-hour periodic sync. SyncAdapter posts one notification per account with
 * unread mail and skips re-checks within its wait. A system-started sync for an account other than
 * the active one offers to switch to it. The mail preferences remove, restore or change the
 * periodic sync. Each case reads the outcome back through ContentResolver, the account manager or
 * the notification shadow.
 */
package com.elneren.apps.reddit_now.syncadapters.redditmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.activities.ActivityPreferences;
import com.elneren.apps.reddit_now.activities.ActivityRedditMail;
import com.elneren.apps.reddit_now.activities.ActivityRedditNow;
import com.elneren.apps.reddit_now.fragments.preference.RedditMailPreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

import app.api.AccountManager2;

public class MailSyncTest extends AppTest {

    /**
     * Must match the authority the app registers its sync under, or the lookups below find
     * nothing.
     */
    private static final String AUTHORITY = "com.elneren.apps.reddit_now";
    /**
     * Accounts compare by name and type, so this instance stands for the account the app adds for
     * alice.
     */
    private final Account alice = new Account("alice", SyncUtils.ACCOUNT_TYPE);

    private List<PeriodicSync> periodicSyncs() {
        return ContentResolver.getPeriodicSyncs(alice, AUTHORITY);
    }

    @Test
    public void mainScreenRegistersTheSyncAccount() throws Exception {
        signIn("alice");
        Robolectric.buildActivity(ActivityRedditNow.class).setup();
        // Signing in and opening the main screen registers exactly one account of the sync type.
        assertEquals(1, android.accounts.AccountManager.get(app).getAccountsByType(SyncUtils.ACCOUNT_TYPE).length);
        assertEquals(1, ContentResolver.getIsSyncable(alice, AUTHORITY));
        // Periods are in seconds: 7200 is two hours.
        assertEquals(7200, periodicSyncs().get(0).period);
    }

    @Test
    public void syncNotifiesUnreadMailForItsAccountOncePerWait() throws Exception {
        signIn("alice");
        SyncAdapter adapter = new SyncAdapter(app, true);
        // onPerformSync is called directly on the test thread with no provider client, and its
        // notification is checked as soon as it returns.
        adapter.onPerformSync(alice, new Bundle(), AUTHORITY, null, new SyncResult());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityRedditMail.class.getName(), opens.getComponent().getClassName());
        assertEquals("alice", opens.getStringExtra("account_name"));

        // within the wait after a check, the next sync neither fetches nor notifies
        notifications.cancelAll();
        adapter.onPerformSync(alice, new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // another signed-in account keeps its own wait: its sync right after still notifies
        signIn("bob");
        // bob's sync comes right after alice's, so one wait shared by both accounts would post
        // nothing here.
        adapter.onPerformSync(new Account("bob", SyncUtils.ACCOUNT_TYPE), new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void syncOfAnotherAccountNotifiesItsMailAndOffersTheSwitch() throws Exception {
        signIn("alice");
        signIn("bob");
        // the system binds the sync service and starts alice's sync while bob is active
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Binding with the sync adapter action yields the binder the system would call; the
        // notification is then awaited rather than checked at once.
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"))).startSync(null, AUTHORITY, alice, new Bundle());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("carol: Launcher question", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        ActivityRedditMail mail = Robolectric.buildActivity(ActivityRedditMail.class, opens).setup().visible().get();
        TextView offer = mail.findViewById(com.google.android.material.R.id.snackbar_text);
        // bob is active, so the offer names alice, the account the mail belongs to.
        assertTrue(offer.getText().toString().contains("alice"));
        mail.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The switch takes effect through the main screen started by the action, built here from
        // that intent.
        Robolectric.buildActivity(ActivityRedditNow.class, shadowOf(mail).getNextStartedActivity()).setup();
        assertEquals("alice", AccountManager2.getInstance().getUsername());
    }

    @Test
    public void notificationSettingsScheduleTheCheck() throws Exception {
        signIn("alice");
        Intent intent = new Intent(app, ActivityPreferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, RedditMailPreferenceFragment.class.getName());
        ActivityPreferences activity = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().visible().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        // Row 0 is the on/off switch and row 1 the interval, as the clicks below use them.
        ListView list = fragment.getView().findViewById(android.R.id.list);

        // off: the sync account is registered without a (negative) period
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(periodicSyncs().isEmpty());
        // on again: checks every 2 hours (the default)
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(7200, periodicSyncs().get(0).period);
        // another interval
        list.performItemClick(list.getChildAt(1), 1, 1);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The choice at index 2 gives 86400 seconds, one day.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        // the preference closes its dialog through a post on the dialog's window
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Idling the main looper runs the work posted on dismiss before the syncs are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A single entry: the new interval replaces the old period rather than adding a second
        // one.
        assertEquals(1, periodicSyncs().size());
        assertEquals(86400, periodicSyncs().get(0).period);
    }
}
