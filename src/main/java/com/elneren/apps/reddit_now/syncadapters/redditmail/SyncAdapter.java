package com.elneren.apps.reddit_now.syncadapters.redditmail;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.api.RedditApi;
import app.resources.SettingsStore;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityRedditMail;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import reddit.model.Thing;

import java.util.List;

/**
 * Checks the unread mail of a sync account and posts one notification that opens the mail screen
 * for that account.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String CHANNEL_ID = "reddit_mail";
    private static final int NOTIFICATION_ID = 1;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        checkMail(getContext(), account.name);
    }

    /**
     * Runs at most once per ConditionManager wait for each account; a failed request is left for
     * the next sync.
     * The requests are made with the sync account's own stored tokens, whichever account is
     * active; an account that is not signed in (no stored token) is not checked.
     */
    public static void checkMail(Context context, String accountName) {
        if (SettingsStore.getAccessToken(accountName) == null
                || !new ConditionManager().conditionsFulfilled(SettingsStore.getLastRedditMailCheck(context, accountName))) {
            return;
        }
        List<Thing> unread;
        try {
            unread = RedditApi.getInboxMessages(context, "unread", null, accountName);
        } catch (Exception e) {
            return;
        }
        if (unread == null) {
            return;
        }
        SettingsStore.setLastRedditMailCheck(context, accountName, System.currentTimeMillis());
        if (unread.isEmpty()) {
            return;
        }
        Thing first = unread.get(0);
        String text = "";
        if (first instanceof Message) {
            text = ((Message) first).getAuthor() + ": " + ((Message) first).getSubject();
        } else if (first instanceof Comment) {
            text = ((Comment) first).getAuthor() + ": " + ((Comment) first).getBody();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reddit_mail_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, ActivityRedditMail.class);
        intent.putExtra("account_name", accountName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // one pending intent per account, so each account's notification keeps its own account_name
        PendingIntent pendingIntent = PendingIntent.getActivity(context, accountName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.reddit_mail_unread_count, unread.size(), unread.size()))
                .setContentText(text)
                .setSubText(accountName)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(accountName, NOTIFICATION_ID, builder.build());
    }
}
