/*
 * Starts RedditMailService whenever this receiver gets a broadcast, unless the mail notification
 * preference is off; a preference that was never set counts as on.
 */
package com.elneren.apps.reddit_now.redditapi.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootAlarmSetter extends BroadcastReceiver {
    private SharedPreferences preferences;
    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences.getBoolean("reddit_mail_notification_enabled", true))
            context.startService(new Intent(context, RedditMailService.class));
    }
}
