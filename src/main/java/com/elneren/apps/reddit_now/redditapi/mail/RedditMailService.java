/*
 * Starts one mail check each time the service is created, passing this service to the task both as
 * itself and as its context. Binding returns a binder that wraps the service. scheduleAlarm sets
 * or clears a repeating alarm that starts the service.
 */
package com.elneren.apps.reddit_now.redditapi.mail;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class RedditMailService extends Service {
    NotificationManager notificationManager;
    private final IBinder binder = new MailBinder(this);

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        new MailCheckTask(RedditMailService.this, this).execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void scheduleAlarm(Context context, long interval) {
        Intent intent = new Intent(context, RedditMailService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each call builds an equal PendingIntent, so cancel removes any earlier schedule before a
        // new one is set. An interval of 0 only cancels the alarm.
        alarmManager.cancel(pendingIntent);

        // The first start happens at once, at the current elapsed time, and the alarm wakes the
        // device.
        if (interval != 0)
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    interval,
                    pendingIntent);
    }


}
