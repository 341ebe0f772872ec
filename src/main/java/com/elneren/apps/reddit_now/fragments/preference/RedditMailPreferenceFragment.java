/*
 * Shows the reddit mail settings screen and re-registers sync for every OAuth account whenever the
 * notification toggle or the poll interval changes. Turning notifications off registers each
 * account with an interval of -1. Turning them on uses the stored poll interval, or the default
 * from DisplayUtils if none is stored. The poll interval summary is set from the stored value on
 * creation and refreshed on each change. Both listeners return true, so the new value is saved.
 */
package com.elneren.apps.reddit_now.fragments.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.syncadapters.redditmail.SyncUtils;

import java.util.List;

import app.resources.SettingsStore;
import app.util.DisplayUtils;

public class RedditMailPreferenceFragment extends PreferenceFragment {

    /**
     * Maps a stored interval string to its summary label. Only the default and "43200" get their
     * own labels; any other value falls through to "Every 24 hours". val must be non-null because
     * equals is called on it.
     */
    private String describePollInterval(String val) {
        if (val.equals(DisplayUtils.getDefaultPollInterval()))
            return "Every 2 hours";
        else if (val.equals("43200"))
            return "Every 12 hours";
        else
            return "Every 24 hours";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_reddit_mail);

        // Final so the anonymous listeners below can read the stored interval.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Get the notification preference
        CheckBoxPreference notificationPreference = (CheckBoxPreference) findPreference("reddit_mail_notification_enabled");
        notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox's new value is compared through its string form.
                if (newValue.toString().equals("false")) {
                    // notifications turned off: pass -1 as the interval
                    List<String> stores = SettingsStore.getOauthAccounts(getActivity());
                    // A null account list means there is nothing to re-register.
                    if (stores != null) {
                        for (String storeName : stores) {
                            SyncUtils.CreateSyncAccount(getActivity(), storeName, -1L);
                        }
                    }
                } else {
                    // notifications turned on: use the stored poll interval
                    List<String> stores = SettingsStore.getOauthAccounts(getActivity());
                    if (stores != null) {
                        for (String storeName : stores) {
                            // Reads the saved interval rather than newValue, because newValue here
                            // is the toggle state.
                            SyncUtils.CreateSyncAccount(getActivity(), storeName, DisplayUtils.parseInterval(prefs.getString("reddit_mail_poll_interval_paid", DisplayUtils.getDefaultPollInterval())));
                        }
                    }
                }
                return true;
            }
        });

        // Get the poll interval preference
        final ListPreference pollIntervalPreference = (ListPreference) findPreference("reddit_mail_poll_interval_paid");
        // Uses the default interval when nothing has been saved yet.
        pollIntervalPreference.setSummary(describePollInterval(prefs.getString("reddit_mail_poll_interval_paid", DisplayUtils.getDefaultPollInterval())));
        pollIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the selected entry and is not saved yet, so it is used directly
                // instead of prefs.
                pollIntervalPreference.setSummary(describePollInterval(String.valueOf(newValue)));

                List<String> stores = SettingsStore.getOauthAccounts(getActivity());
                if (stores != null) {
                    for (String storeName : stores) {
                        // Re-registers with the new interval without checking whether
                        // notifications are enabled.
                        SyncUtils.CreateSyncAccount(getActivity(), storeName, DisplayUtils.parseInterval(String.valueOf(newValue)));
                    }
                }

                return true;
            }
        });
    }

}
