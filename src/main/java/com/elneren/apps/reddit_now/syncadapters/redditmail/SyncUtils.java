package com.elneren.apps.reddit_now.syncadapters.redditmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elneren.apps.reddit_now.activities.ActivityPreferences;

public class SyncUtils {

    public static final String ACCOUNT_TYPE = "com.elneren.apps.reddit_now.account";
    private static final String CONTENT_AUTHORITY = "com.elneren.apps.reddit_now";

    /**
     * Method to be called when we need to register a new account or update a currently registered one
     *
     * @param context       Activity/service context
     * @param accountName   Name of the account
     * @param pollFrequency Time between two sync requests
     */
    public static void CreateSyncAccount(Context context, String accountName, long pollFrequency) {
        boolean newAccount = false;
        boolean alreadyCreated = false;
        // The flag key is per account name: account "foo" uses "foo_sync_account_created", so each
        // account gets its own first-sync marker.
        String prefName = accountName + "_sync_account_created";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Check if account is created or not. Save created state in shared preferences
        alreadyCreated = preferences.getBoolean(prefName, false);

        Account account = GenericAccountService.GetAccount(ACCOUNT_TYPE, accountName);

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // This returns true only when the account was newly added. Only then is it made syncable,
        // set to auto-sync, and given a periodic sync every pollFrequency seconds (none for -1).
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            // -1 (notifications off) schedules no periodic sync
            if (pollFrequency != -1) {
                ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), pollFrequency);
            }
            newAccount = true;
        } else if(account != null) {
            // If the account already exists and the call comes from the preferences screen, reschedule the periodic sync
            if (context.getClass().equals(ActivityPreferences.class)) {
                try {
                    ContentResolver.removePeriodicSync(account, CONTENT_AUTHORITY, new Bundle());
                    // A pollFrequency of -1 removes the periodic sync and schedules none in its
                    // place.
                    if (pollFrequency != -1) {
                        ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), pollFrequency);
                        newAccount = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        // A refresh runs on the first call for an account name, or whenever a schedule was
        // (re)added. The flag is then stored so later unchanged calls skip it.
        if (newAccount || !alreadyCreated) {
            TriggerRefresh(accountName);

            preferences.edit().putBoolean(prefName, true).commit();
        }
    }

    /**
     * Method to delete an existing account from the device
     *
     * @param context     Activity/service context
     * @param accountName name of the account to be deleted.
     */
    public static void RemoveSyncAccount(Context context, String accountName) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account account = new Account(accountName, ACCOUNT_TYPE);
        accountManager.removeAccount(account, null, null);
    }

    public static void TriggerRefresh(String accountName) {
        // The manual and expedited extras request an immediate one-off sync, outside the periodic
        // schedule.
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(ACCOUNT_TYPE, accountName),
                CONTENT_AUTHORITY,
                b
        );
    }

}
