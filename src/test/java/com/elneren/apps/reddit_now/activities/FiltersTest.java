/*
 * Robolectric tests for the filter settings. They open the preferences screen directly on
 * FiltersPreferenceFragment and tap its preferences to launch the keyword, subreddit and user list
 * screens, then add entries through each screen's Add dialog. The feeds are then checked to hide
 * matching posts. Backup and restore are driven by calling the fragment's onActivityResult with a
 * fake content URI. The URI is backed by an in-memory stream, and the outcome is read from the
 * latest toast.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.fragments.preference.FiltersPreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources.SettingsStore;

public class FiltersTest extends AppTest {

    /**
     * Runs every task queued on the main looper, so dialog clicks and posted list updates take
     * effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings, "Filters": the screen the filter lists and the backup are reached from. */
    private PreferenceFragment openFilterSettings() {
        // EXTRA_SHOW_FRAGMENT opens the settings straight on the filters fragment. Taking fragment
        // 0 assumes that it is the only one attached.
        Intent intent = new Intent(app, ActivityPreferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FiltersPreferenceFragment.class.getName());
        ActivityPreferences settings = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference; returns what it starts. */
    private static Intent tapIntent(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the click listener directly instead of clicking a list row. Robolectric still
        // records any activity that the listener starts.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    /** Taps the preference, and builds the screen it starts. */
    private Activity tap(PreferenceFragment fragment, String key) {
        Intent next = tapIntent(fragment, key);
        try {
            // The started screen's class is loaded by name from the intent's component. It is made
            // visible so that its list lays out rows, which the keyword test reads with
            // getChildAt.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list screen's menu "Add", the name typed, then the dialog's "Add". */
    private static void add(Activity screen, int field, String text) {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        // getLatestDialog relies on the Add menu item having just opened this AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> shown(Activity screen) {
        ListView list = screen.findViewById(R.id.list_filter);
        List<String> items = new ArrayList<>();
        // Reads adapter items rather than row views, so rows that are not laid out still count.
        // Each item is cast to String.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static List<String> titles(Activity feed) {
        AbsListView list = feed.findViewById(R.id.list_view);
        List<String> titles = new ArrayList<>();
        // A missing list view gives an empty result instead of throwing, so waitFor can keep
        // polling until the feed is built.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Link) {
                titles.add(((Link) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    // Keywords are added lower-cased, sorted and removed; the feed then hides matching posts
    @Test
    public void keywordFilterAddSortRemoveAndFeedHides() throws Exception {
        Activity screen = tap(openFilterSettings(), "keyword_filter");
        // A blank entry is refused with the prompt toast and nothing is stored.
        add(screen, R.id.keyword, "   ");
        assertEquals(screen.getString(R.string.type_a_keyword_prompt), ShadowToast.getTextOfLatestToast());
        // " Update " is expected to be stored trimmed and lower-cased, as "update".
        add(screen, R.id.keyword, " Update ");
        add(screen, R.id.keyword, "bridge");
        shadowOf(screen).clickMenuItem(R.id.action_sort_ascending);
        // After sorting ascending, "bridge" comes before "update".
        assertEquals(Arrays.asList("bridge", "update"), shown(screen));
        // Advancing the looper by 100 ms lets the list draw its rows, so getChildAt(0) is not
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the list redraws
        ListView list = screen.findViewById(R.id.list_filter);
        assertEquals("bridge", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.item)).getText().toString());
        // The clear button on the first row removes "bridge", leaving just "update" in the stored
        // keyword filter.
        list.getChildAt(0).findViewById(R.id.btn_clear).performClick();
        assertEquals(Arrays.asList("update"), SettingsStore.getKeywordFilter(screen));

        Activity feed = Robolectric.buildActivity(ActivitySubreddit.class,
                new Intent(app, ActivitySubreddit.class).putExtra("subreddit", "android")).setup().get();
        waitFor(() -> titles(feed).contains("Which launcher do you use?"));
        assertTrue(titles(feed).contains("Which launcher do you use?"));
        // The post whose title contains "update" is hidden, while the launcher post is still
        // shown.
        assertFalse(titles(feed).contains("New system update rolls out this week"));
    }

    // The subreddit and user lists hide whole subreddits and authors from the front page
    @Test
    public void subredditAndUserFiltersHideFromFrontPage() throws Exception {
        PreferenceFragment settings = openFilterSettings();
        Activity subreddits = tap(settings, "subreddit_filter");
        // Entries typed in upper or mixed case ("PICS", "Carol") are shown lower-cased.
        add(subreddits, R.id.subreddit_name, "PICS");
        Activity users = tap(settings, "user_filter");
        add(users, R.id.username, "Carol");
        assertEquals(Arrays.asList("pics"), shown(subreddits));
        assertEquals(Arrays.asList("carol"), shown(users));

        ActivityRedditNow main = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
        // Instantiates the first pager page, the front page feed, whose fragment is then polled
        // until it has a view and has loaded posts.
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 0);
        waitFor(() -> page.getView() != null && titlesOf(page).contains("Records and pattern matching in practice"));
        List<String> titles = titlesOf(page);
        assertTrue(titles.contains("Records and pattern matching in practice"));
        // These two titles are expected to be dropped by the pics subreddit filter and the carol
        // user filter.
        assertFalse(titles.contains("Sunset over the harbour"));
        assertFalse(titles.contains("What is the best advice you ever got?"));
    }

    /**
     * Unlike titles(), there is no null check here, so callers must first make sure the page has a
     * view, as the waitFor above does.
     */
    private static List<String> titlesOf(androidx.fragment.app.Fragment page) {
        AbsListView list = page.getView().findViewById(R.id.list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Link) {
                titles.add(((Link) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    // The filters are backed up to the chosen file and restored from it; a file that is no
    // filter backup is refused with a message
    @Test
    public void backUpAndRestoreFilters() throws Exception {
        PreferenceFragment settings = openFilterSettings();
        Activity activity = settings.getActivity();
        // Tapping backup asks for a document to create, and tapping restore asks for one to open.
        // Each helper call consumes the next started activity.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, tapIntent(settings, "backup_filters").getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, tapIntent(settings, "restore_filters").getAction());
        FiltersPreferenceFragment filters = (FiltersPreferenceFragment) settings;
        // With every filter list empty, the backup is refused with the no-filters error toast.
        assertEquals(activity.getString(R.string.backup_restore_no_filters_error), backUp(filters, new ByteArrayOutputStream()));

        SettingsStore.setKeywordFilter(activity, Arrays.asList("launcher", "update"));
        SettingsStore.setUsernameFilter(activity, Arrays.asList("carol"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        assertEquals(activity.getString(R.string.backup_restore_backup_success), backUp(filters, file));

        SettingsStore.setKeywordFilter(activity, new ArrayList<String>());
        SettingsStore.setUsernameFilter(activity, new ArrayList<String>());
        // Restoring after both lists were cleared brings back the keyword and username lists
        // exactly as saved.
        assertEquals(activity.getString(R.string.backup_restore_restore_success), restore(filters, file.toString("UTF-8")));
        assertEquals(Arrays.asList("launcher", "update"), SettingsStore.getKeywordFilter(activity));
        assertEquals(Arrays.asList("carol"), SettingsStore.getUsernameFilter(activity));

        String refused = activity.getString(R.string.backup_restore_parse_document_error);
        // Valid JSON that is only an array, and text that is not JSON at all, are both refused
        // with the parse error.
        assertEquals(refused, restore(filters, "[\"launcher\"]"));
        assertEquals(refused, restore(filters, "not a backup"));
    }

    private String backUp(FiltersPreferenceFragment filters, ByteArrayOutputStream file) {
        // The URI includes the stream's hash code, so each backup registers its own output stream.
        // Request code 2 is passed as the picker's result for a backup.
        Uri uri = Uri.parse("content://documents/filters-" + file.hashCode() + ".json");
        shadowOf(app.getContentResolver()).registerOutputStream(uri, file);
        filters.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
        // String.valueOf turns a missing toast into "null", so a failed check reports a readable
        // value.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private String restore(FiltersPreferenceFragment filters, String content) {
        // The URI is keyed on the content's hash so each registered input stream stays separate.
        // Request code 1 is passed as the picker's result for a restore.
        Uri uri = Uri.parse("content://documents/restore-" + content.hashCode() + ".json");
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        filters.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
