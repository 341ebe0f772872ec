package com.elneren.apps.reddit_now.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.fragments.preference.AccessibilityPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.AppearancePreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.BehaviourPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.FiltersPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.GesturesPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.PromptsPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.RedditMailPreferenceFragment;

import java.util.List;

import app.resources.SettingsStore;

/**
 * The settings screen: a list of headers, each opening one of the preference fragments. A
 * fragment sets resultChanged when it changes a setting that needs a restart, and this screen
 * then finishes with RESULT_OK so the main screen can offer the restart.
 */
public class ActivityPreferences extends PreferenceActivity {

    public static boolean resultChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsStore.applyTheme(this, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return AccessibilityPreferenceFragment.class.getName().equals(fragmentName)
                || AppearancePreferenceFragment.class.getName().equals(fragmentName)
                || BehaviourPreferenceFragment.class.getName().equals(fragmentName)
                || FiltersPreferenceFragment.class.getName().equals(fragmentName)
                || GesturesPreferenceFragment.class.getName().equals(fragmentName)
                || PromptsPreferenceFragment.class.getName().equals(fragmentName)
                || RedditMailPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void finish() {
        if (resultChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
