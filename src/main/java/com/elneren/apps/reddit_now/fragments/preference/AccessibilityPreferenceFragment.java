/*
 * Shows the accessibility preference screen and keeps the text scale list's summary in step with
 * its stored value, setting ActivityPreferences.resultChanged on each change.
 */
package com.elneren.apps.reddit_now.fragments.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityPreferences;

public class AccessibilityPreferenceFragment extends PreferenceFragment{

    /**
     * Maps the stored scale to a label; any value other than the four listed, such as "1.5", shows
     * as "Huge".
     */
    private String textScaleLabel(String value) {
        if (value.equals("0.8")) return "Tiny";
        if (value.equals("0.9")) return "Small";
        if (value.equals("1.0")) return "Default";
        if (value.equals("1.2")) return "Large";
        return "Huge";
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_accessibility);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final ListPreference textScale = (ListPreference) findPreference("text_scale");
        // With nothing stored, the default "1.0" gives the summary "Default".
        textScale.setSummary(textScaleLabel(sharedPref.getString("text_scale", "1.0")));
        textScale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                textScale.setSummary(textScaleLabel(String.valueOf(newValue)));
                ActivityPreferences.resultChanged = true;
                // Returning true lets the preference save the new value.
                return true;
            }
        });
    }
}
