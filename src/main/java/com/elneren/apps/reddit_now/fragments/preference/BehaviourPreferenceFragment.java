/*
 * Shows the behaviour preference screen. It labels the browser choice, resets the remembered link
 * position when that option is turned off, and enables the read-post hiding option only for
 * qualifying accounts.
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

import app.resources.SettingsStore;

import app.api.AccountManager2;

public class BehaviourPreferenceFragment extends PreferenceFragment{

    /**
     * Only "legacy" gives the legacy label; any other value, including the "chrome" default, shows
     * as the Chrome browser.
     */
    private String browserLabel(String value) {
        return value.equals("legacy") ? "Legacy Browser" : "Chrome Browser";
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_behaviour);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final ListPreference internalBrowser = (ListPreference) findPreference("internal_browser_choice");
        internalBrowser.setSummary(browserLabel(sharedPref.getString("internal_browser_choice","chrome")));
        internalBrowser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                internalBrowser.setSummary(browserLabel(String.valueOf(newValue)));
                // Returning true lets the new choice be stored.
                return true;
            }
        });

        CheckBoxPreference rememberSubredditPosition = (CheckBoxPreference) findPreference("remember_subreddit_position");
        rememberSubredditPosition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The checkbox passes a Boolean whose text is "false" when the option is being
                // turned off; only then is the last seen link reset, and turning it on does
                // nothing extra.
                if(newValue.toString().equals("false")){
                    SettingsStore.resetLastLinkSeen(getActivity());
                }
                return true;
            }
        });

        CheckBoxPreference ignoreReadPosts = (CheckBoxPreference) findPreference("ignore_read_posts");
        // Enabled only for a logged-in account that can hide read posts (a gold account). The
        // account null check comes before isGold is called on it. Otherwise the option stays
        // disabled with its XML summary.
        if(AccountManager2.getInstance().isLoggedIn()
                && AccountManager2.getInstance().getAccount()!=null
                && AccountManager2.getInstance().getAccount().isGold()) {
            ignoreReadPosts.setEnabled(true);
            // The summary is replaced only when enabling; the disabled branch keeps the XML text.
            ignoreReadPosts.setSummary(R.string.preference_hide_read_posts_summary);
        }
        else {
            ignoreReadPosts.setEnabled(false);
        }
    }
}
