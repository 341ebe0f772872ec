/*
 * Builds the appearance preference screen and wires the options that depend on each other. The XML
 * file is chosen by screen size. Each list then gets a readable summary from its stored value, and
 * the initial enabled states are set from stored values because the listeners run only on later
 * changes. A Black theme disables the subreddit header choice, and any card type other than
 * full-size cards disables image quality. Every listener sets ActivityPreferences.resultChanged
 * before accepting the change.
 */
package com.elneren.apps.reddit_now.fragments.preference;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityPreferences;

public class AppearancePreferenceFragment extends PreferenceFragment{

    /**
     * Only "1" gives the single-column label; any other value reads as two columns.
     */
    private String columnsLabel(String value) {
        return value.equals("1") ? "Display cards in a single column" : "Display cards in 2 columns";
    }

    /**
     * Any value other than the two named types shows as "Tiny Cards".
     */
    private String cardTypeLabel(String value) {
        if (value.equals("full_size_cards"))
            return "Full Size Cards";
        else if (value.equals("compact_cards"))
            return "Compact Cards";
        return "Tiny Cards";
    }

    private String headerLabel(String value) {
        return value.equals("show_header") ? "Show subreddit header" : "Hide subreddit header";
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Masking keeps only the size bits, so only an exactly large screen picks the large-layout
        // file; small, normal and extra-large screens load the default one.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_LARGE ){
            addPreferencesFromResource(R.xml.preference_appearance_screenlayoutsizelarge);
        }
        else{
            addPreferencesFromResource(R.xml.preference_appearance);
        }


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With nothing stored, the default "show_header" makes the summary read as showing the
        // header.
        final ListPreference subredditStyle = (ListPreference) findPreference("subreddit_style");
        subredditStyle.setSummary(headerLabel(sharedPref.getString("subreddit_style", "show_header")));

        // Set at startup so the header option already matches a stored Black theme before any
        // change is made.
        if(sharedPref.getString("THEME","Light").equals("Black"))
            subredditStyle.setEnabled(false);

        subredditStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                subredditStyle.setSummary(headerLabel(String.valueOf(newValue)));
                ActivityPreferences.resultChanged = true;
                return true;
            }
        });

        final ListPreference theme = (ListPreference) findPreference("THEME");
        theme.setSummary(sharedPref.getString("THEME","Light")  + " Theme");
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The raw value becomes the summary, e.g. "Black" gives "Black Theme".
                theme.setSummary(newValue +" Theme");

                // Both branches are needed: switching away from Black must enable the header
                // choice again.
                if(String.valueOf(newValue).equals("Black")){
                    subredditStyle.setEnabled(false);
                }
                else {
                    subredditStyle.setEnabled(true);
                }

                ActivityPreferences.resultChanged = true;
                return true;
            }
        });

        final ListPreference imageQuality = (ListPreference) findPreference("image_quality");
        final ListPreference cardType = (ListPreference) findPreference("card_type");

        // Nothing stored means compact cards, so image quality starts disabled below.
        String setCardType = sharedPref.getString("card_type","compact_cards");
        cardType.setSummary(cardTypeLabel(setCardType));
        cardType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String selectedCardType = String.valueOf(newValue);
                cardType.setSummary(cardTypeLabel(selectedCardType));
                // Both branches reset the summary, so its text always matches the enabled state.
                if(selectedCardType.equals("full_size_cards")){
                    imageQuality.setEnabled(true);
                    imageQuality.setSummary(getString(R.string.preference_image_quality_summary));
                }
                else{
                    imageQuality.setEnabled(false);
                    imageQuality.setSummary(getString(R.string.preference_image_quality_summary_disabled));
                }

                ActivityPreferences.resultChanged = true;
                return true;
            }
        });

        // Only the disabled case is set here; for full-size cards the XML's enabled state and
        // summary stay as they are.
        if(!setCardType.equals("full_size_cards")){
            imageQuality.setEnabled(false);
            imageQuality.setSummary(getString(R.string.preference_image_quality_summary_disabled));
        }

        // The remaining options have no summary logic; their listeners only flag the change and
        // accept it.
        MultiSelectListPreference cardContent = (MultiSelectListPreference) findPreference("card_content");

        cardContent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ActivityPreferences.resultChanged = true;
                return true;
            }
        });

        CheckBoxPreference hideActionbar = (CheckBoxPreference) findPreference("hide_actionbar");

        hideActionbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ActivityPreferences.resultChanged = true;
                return true;
            }
        });

            CheckBoxPreference hideFab = (CheckBoxPreference) findPreference("use_overflow_menu_fab");

            hideFab.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ActivityPreferences.resultChanged = true;
                    return true;
                }
            });

        MultiSelectListPreference overflowMenuContent = (MultiSelectListPreference) findPreference("overflow_menu_content");

        overflowMenuContent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ActivityPreferences.resultChanged = true;

                return true;
            }
        });

        final ListPreference columnsPref = (ListPreference) findPreference("card_layout_columns");
        // findPreference returns null when the loaded XML lacks this key, so the columns option is
        // wired only when the chosen file defines it.
        if(columnsPref!=null) {
            columnsPref.setSummary(columnsLabel(sharedPref.getString("card_layout_columns", "2")));
            columnsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    columnsPref.setSummary(columnsLabel(String.valueOf(newValue)));
                    ActivityPreferences.resultChanged = true;
                    return true;
                }
            });
        }
    }

}
