/*
 * Robolectric tests of the settings screen, opened one section at a time the way the drawer opens
 * it. Each call to open builds a fresh ActivityPreferences and stores its controller in the shared
 * field, so later finish and result checks always act on the section opened last. choose imitates
 * a user's pick in a list preference by consulting its change listener before setting the value.
 * The tests check each section's keys, that a card type or theme change ends with RESULT_OK, that
 * the main screen takes the new theme, and that mail notification settings add, remove or
 * reschedule the account's periodic sync.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.fragments.preference.AccessibilityPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.AppearancePreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.BehaviourPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.FiltersPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.GesturesPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.PromptsPreferenceFragment;
import com.elneren.apps.reddit_now.fragments.preference.RedditMailPreferenceFragment;
import com.elneren.apps.reddit_now.syncadapters.redditmail.SyncUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTest {

    /**
     * Replaced on every open; the previous activity is not finished or destroyed here.
     */
    private ActivityController<ActivityPreferences> controller;

    /** The settings screen as the drawer starts it, showing one of its sections. */
    private PreferenceFragment open(Class<?> section) {
        Intent intent = new Intent(app, ActivityPreferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, section.getName());
        controller = Robolectric.buildActivity(ActivityPreferences.class, intent).setup();
        // Assumes the requested section is the first fragment the activity's fragment manager
        // holds.
        return (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
    }

    private static void choose(ListPreference preference, String value) {
        // setValue on its own does not call the change listener, so the listener runs first; a
        // listener that returns false vetoes the change as it would for a user.
        if (preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    // Every section opens with the keys the app reads; a card type change asks for the
    // restart, and so does a theme change, which brings the main screen up in that theme
    @Test
    public void sectionsKeysAndThemeChangeAsksForRestart() throws Exception {
        // Each row is a section class followed by the keys it must contain.
        Object[][] sections = {
                {AccessibilityPreferenceFragment.class, "text_scale"},
                {AppearancePreferenceFragment.class, "THEME", "subreddit_style", "card_type", "image_quality",
                        "card_content", "hide_actionbar", "use_overflow_menu_fab", "overflow_menu_content"},
                {BehaviourPreferenceFragment.class, "internal_browser_choice", "remember_subreddit_position",
                        "ignore_read_posts", "use_internal_browser", "link_limit", "restore_default_sort_values"},
                {FiltersPreferenceFragment.class, "hide_nsfw_content", "hide_nsfw_cards_preview"},
                {GesturesPreferenceFragment.class, "swipe_to_go_back", "tap_to_close_images"},
                {PromptsPreferenceFragment.class, "exit_app_prompt", "allow_rate_app_prompt"},
                {RedditMailPreferenceFragment.class, "reddit_mail_notification_enabled", "reddit_mail_poll_interval_paid"},
        };
        for (Object[] section : sections) {
            PreferenceFragment fragment = open((Class<?>) section[0]);
            for (int i = 1; i < section.length; i++) {
                // The message names the section and key, so a failure shows which lookup returned
                // null.
                assertNotNull(section[0] + " " + section[i], fragment.findPreference((String) section[i]));
            }
        }

        PreferenceFragment appearance = open(AppearancePreferenceFragment.class);
        choose((ListPreference) appearance.findPreference("card_type"), "full_size_cards");
        controller.get().finish();
        // A card type change ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // as the main screen's restart leaves it
        ActivityPreferences.resultChanged = false;

        appearance = open(AppearancePreferenceFragment.class);
        choose((ListPreference) appearance.findPreference("THEME"), "Dark");
        controller.get().finish();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        // The main screen built after the change uses the dark theme resource.
        assertEquals(R.style.Theme_Dark, main.getThemeResId());
    }

    // Mail notifications off leave no background check; on, and a new interval, schedule it
    @Test
    public void mailNotificationSettingsScheduleTheCheck() throws Exception {
        signIn("alice");
        PreferenceFragment mail = open(RedditMailPreferenceFragment.class);
        TwoStatePreference enabled = (TwoStatePreference) mail.findPreference("reddit_mail_notification_enabled");
        // The first click turns notifications off, so no periodic sync must remain for the
        // account.
        enabled.performClick(mail.getPreferenceScreen());
        assertEquals(new ArrayList<Long>(), periods("alice"));
        enabled.performClick(mail.getPreferenceScreen());
        // Turned back on, exactly one sync is scheduled, with a period of 7200 seconds.
        assertEquals(List.of(7200L), periods("alice"));
        choose((ListPreference) mail.findPreference("reddit_mail_poll_interval_paid"), "43200");
        // The new interval replaces the old sync rather than adding a second one.
        assertEquals(List.of(43200L), periods("alice"));
        assertTrue(enabled.isChecked());
    }

    /**
     * PeriodicSync.period is in seconds; the syncs are read for the user's account of
     * SyncUtils.ACCOUNT_TYPE under the app's authority.
     */
    private static List<Long> periods(String user) {
        List<Long> periods = new ArrayList<>();
        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(new Account(user, SyncUtils.ACCOUNT_TYPE),
                "com.elneren.apps.reddit_now")) {
            periods.add(sync.period);
        }
        return periods;
    }
}
