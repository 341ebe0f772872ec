/*
 * Shows the prompts preference screen straight from its XML resource, with no summaries, listeners
 * or cross-checks added in code.
 */
package com.elneren.apps.reddit_now.fragments.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.elneren.apps.reddit_now.R;

public class PromptsPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_prompts);

    }
}
