package com.elneren.apps.reddit_now.redditapi.mail;

import android.content.Context;
import android.os.AsyncTask;

import app.resources.SettingsStore;

import com.elneren.apps.reddit_now.syncadapters.redditmail.SyncAdapter;

/**
 * One mail check for the current account off the main thread (the same check the sync adapter
 * runs); the service stops when it is done.
 */
public class MailCheckTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final RedditMailService service;

    public MailCheckTask(Context context, RedditMailService service) {
        this.context = context;
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String accountName = SettingsStore.getCurrentAccount(context);
        if (accountName != null) {
            SyncAdapter.checkMail(context, accountName);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        service.stopSelf();
    }
}
