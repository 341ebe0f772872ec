/*
 * Shows the filter preferences and moves filter data between the app and a JSON document. Clicking
 * the three filter entries opens their editing activities, while backup and restore start a
 * document picker with request codes 2 and 1. onActivityResult then writes the stored subreddit,
 * username and keyword filter strings into a JSON object, or reads such an object back into the
 * settings. The hide-NSFW option is disabled when the account manager reports NSFW as locked, and
 * switching it on also checks the hide-card-preview option.
 */
package com.elneren.apps.reddit_now.fragments.preference;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import org.json.simple.JSONObject;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityFilterKeywords;
import com.elneren.apps.reddit_now.activities.ActivityFilterSubreddits;
import com.elneren.apps.reddit_now.activities.ActivityFilterUsers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import app.api.AccountManager2;

import app.resources.SettingsStore;

public class FiltersPreferenceFragment extends PreferenceFragment{

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_filters);

        boolean nsfwLocked = AccountManager2.getInstance().isNsfwLocked();

        CheckBoxPreference hideNsfw = (CheckBoxPreference) findPreference("hide_nsfw_content");

        // Only the enabled state changes here; the listener below is attached either way.
        if(nsfwLocked)
            hideNsfw.setEnabled(false);

        final CheckBoxPreference hideNsfwCardPreview = (CheckBoxPreference) findPreference("hide_nsfw_cards_preview");
        hideNsfw.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean. Turning hiding on forces the preview option on, while
                // turning it off leaves the preview option as it was.
                if(newValue.toString().equals("true"))
                    hideNsfwCardPreview.setChecked(true);
                return true;
            }
        });

        Preference subredditFilter = findPreference("subreddit_filter");
        subredditFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ActivityFilterSubreddits.class));
                // Returning false does not mark the click as handled.
                return false;
            }
        });

        Preference userFilter = findPreference("user_filter");
        userFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ActivityFilterUsers.class));
                return false;
            }
        });

        Preference keywordFilter = findPreference("keyword_filter");
        keywordFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ActivityFilterKeywords.class));
                return false;
            }
        });

        Preference backupFilters = findPreference("backup_filters");
        backupFilters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The picker asks where to create a JSON file and suggests the given name; request
                // code 2 routes its result to the backup branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/json");
                intent.putExtra(Intent.EXTRA_TITLE, "NfR-filters.json");
                startActivityForResult(intent, 2);
                return false;
            }
        });

        Preference restoreFilters = findPreference("restore_filters");
        restoreFilters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The user picks an existing JSON document; request code 1 routes it to the
                // restore branch.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("application/json");
                startActivityForResult(intent, 1);
                return false;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // request 2: write the filters to the chosen document
        if(requestCode==2 && resultCode==Activity.RESULT_OK){

            Uri uri = data.getData();

            if (uri != null) {


                String subredditFilters = SettingsStore.getSubredditFilterString(getActivity());
                String userFilters = SettingsStore.getUsernameFilterString(getActivity());
                String keywordFilters = SettingsStore.getKeywordFilterString(getActivity());

                // Only non-empty filter strings become keys, so a user with only keyword filters
                // gets an object holding just "keyword".
                JSONObject backupFilters = new JSONObject();
                boolean hasFilters = false;

                if(subredditFilters!=null && subredditFilters.length()>0) {
                    backupFilters.put("subreddit", subredditFilters);
                    hasFilters = true;
                }
                if(userFilters!=null && userFilters.length()>0) {
                    backupFilters.put("username", userFilters);
                    hasFilters = true;
                }
                if(keywordFilters!=null && keywordFilters.length()>0){
                    backupFilters.put("keyword", keywordFilters);
                    hasFilters = true;
                }

                // With all three strings empty or null, nothing is written and an error toast is
                // shown.
                if(hasFilters){

                    OutputStream outputStream = null;

                    try {

                        // Mode "wt" truncates the document first, so a shorter backup leaves no
                        // trailing bytes of an older one.
                        outputStream = getActivity().getContentResolver().
                                openOutputStream(uri, "wt");
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
                        bw.write(backupFilters.toJSONString());
                        // The writer itself is never closed, only the underlying stream in
                        // finally, so this flush is what pushes the buffered JSON out; without it
                        // the file could stay empty.
                        bw.flush();
                        Toast.makeText(getActivity(),R.string.backup_restore_backup_success,Toast.LENGTH_SHORT).show();
                    }
                    catch (IOException e) {
                        Toast.makeText(getActivity(),R.string.backup_restore_open_document_error,Toast.LENGTH_SHORT).show();
                    }
                    finally {
                        // A failure while closing is ignored; the toast above has already reported
                        // the outcome.
                        if(outputStream!=null){
                            try {
                                outputStream.close();
                            } catch (IOException e) {

                            }
                        }
                    }
                }
                else{
                    Toast.makeText(getActivity(),R.string.backup_restore_no_filters_error,Toast.LENGTH_SHORT).show();
                }
            }
        }

        // request 1: read the filters back from the chosen document
        if(requestCode==1 && resultCode==Activity.RESULT_OK){

            Uri uri = data.getData();

            if (uri != null) {

                StringBuilder stringBuilder = new StringBuilder();

                InputStream inputStream = null;

                try {
                    inputStream = getActivity().getContentResolver().openInputStream(uri);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // readLine drops line breaks, so lines are joined directly; JSON treats line
                    // breaks between tokens as whitespace, so the parse is unaffected.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    String json = stringBuilder.toString();

                    JSONObject filtersObject;

                    JSONParser jsonParser = new JSONParser();
                    // A top-level value that is not an object, such as an array, fails this cast
                    // with ClassCastException, as does a non-string value in the casts below; both
                    // reach the parse-error toast.
                    filtersObject = (JSONObject)jsonParser.parse(json);

                    String subreddits = null;
                    String users = null;
                    String keywords = null;

                    if(filtersObject.containsKey("subreddit"))
                        subreddits = (String)filtersObject.get("subreddit");
                    if(filtersObject.containsKey("username"))
                        users = (String)filtersObject.get("username");
                    if(filtersObject.containsKey("keyword"))
                        keywords = (String)filtersObject.get("keyword");

                    boolean restoreSuccess = false;

                    // A category is overwritten only when the document holds a non-empty string
                    // for it. A backup with only "username" replaces the user filters and leaves
                    // the subreddit and keyword filters as they were.
                    if(subreddits!=null && subreddits.length()>0){
                        SettingsStore.setSubredditFilterString(getActivity(), subreddits);
                        restoreSuccess = true;
                    }
                    if(users!=null && users.length()>0){
                        SettingsStore.setUsernameFilterString(getActivity(), users);
                        restoreSuccess = true;
                    }
                    if(keywords!=null && keywords.length()>0){
                        SettingsStore.setKeywordFilterString(getActivity(), keywords);
                        restoreSuccess = true;
                    }

                    // Failure here means no category had a non-empty value, e.g. a document
                    // containing just {}.
                    if(restoreSuccess){
                        Toast.makeText(getActivity(),R.string.backup_restore_restore_success,Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(getActivity(),R.string.backup_restore_restore_failed,Toast.LENGTH_SHORT).show();
                    }

                }
                catch (IOException e) {
                    Toast.makeText(getActivity(),R.string.backup_restore_open_document_error,Toast.LENGTH_SHORT).show();
                }
                catch (ParseException | ClassCastException e){
                    Toast.makeText(getActivity(),R.string.backup_restore_parse_document_error,Toast.LENGTH_SHORT).show();
                }
                finally {
                    if(inputStream!=null){
                        try {
                            inputStream.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
            else{
                // A null URI reports an open error here, whereas the backup branch does nothing
                // for a null URI.
                Toast.makeText(getActivity(),R.string.backup_restore_open_document_error,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
