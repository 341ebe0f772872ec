package com.elneren.apps.reddit_now.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.reddit.SubredditNames;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.widget.launcher.WidgetProvider;

/**
 * This activity, when launched via an Intent from Android, should give the user the ability to configure an app widget.
 */
public class ActivityWidgetConfiguration extends AppCompatActivity {

	// Widget id - passed in from calling activity/extras for build widget object
	int appWidgetId;

	// Other activity widgets
	private ActionBar actionBar;
	AutoCompleteTextView subredditOtherInput;
	RadioGroup subredditRadioGroup;
	View otherContainer;
	Spinner sortSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		// Set the view layout resource to use.
		setContentView(R.layout.activity_widget_configuration);

		// Find the widget id from the intent. 
		appWidgetId = 0;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// AppWidgetManager.INVALID_APPWIDGET_ID is 0, so a missing extras bundle is treated the
		// same as a missing id.
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();

		// Setup action bar
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.configure_widget));
		actionBar.setIcon(null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

		// Setup autocomplete textview
		subredditOtherInput = (AutoCompleteTextView)findViewById(R.id.widget_subreddit_other_chosen);
		// Suggestions come from SubredditNames.subreddits. The field still accepts any typed text.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, SubredditNames.subreddits);
		subredditOtherInput.setAdapter(adapter);

		// Setup other container
		otherContainer = findViewById(R.id.widget_subreddit_other_container);

		// Setup radio group
		subredditRadioGroup = (RadioGroup)findViewById(R.id.widget_subreddit_radiogroup);
		subredditRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Frontpage and all need no typed name, so the text container is hidden for them.
				// Any other id, including -1 when the group is cleared, shows it.
				if(checkedId == R.id.widget_subreddit_frontpage)
					otherContainer.setVisibility(View.GONE);
				else if(checkedId == R.id.widget_subreddit_all)
					otherContainer.setVisibility(View.GONE);
				else
					otherContainer.setVisibility(View.VISIBLE);					
			}

		});

		// Setup sort spinner
		sortSpinner = (Spinner)findViewById(R.id.widget_subreddit_sort);
		// The first spinner entry is the default sort.
		sortSpinner.setSelection(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_widget_configuration_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_widget) {
			saveConfiguration();
			return true;
		} else {
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves user preferences for setting up the widget
	 */
	private void saveConfiguration(){

		// Save subreddit
		String subredditName;
		// With no button checked the id is -1, which falls into the custom branch.
		int selectedId = subredditRadioGroup.getCheckedRadioButtonId();
		if(selectedId == R.id.widget_subreddit_frontpage)
			subredditName = "frontpage";
		else if(selectedId == R.id.widget_subreddit_all)
			subredditName = "all";
		else { //Custom
			// Input containing only whitespace counts as empty. The early return leaves the
			// activity open with its result still RESULT_CANCELED.
			subredditName = subredditOtherInput.getText().toString().trim();
			if (subredditName.length() == 0) {
				Toast.makeText(this, R.string.enter_a_subreddit, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Save selected sort policy
		String sortMethod = String.valueOf(sortSpinner.getSelectedItem()).toLowerCase();

		// Save subreddit and sort policy
		saveWidgetSubreddit(ActivityWidgetConfiguration.this, appWidgetId, "SUBREDDIT", subredditName);
		// Keys take the form "widget_<id>_<option>". For example, widget 42 uses
		// "widget_42_SUBREDDIT" and "widget_42_SUBREDDIT_SORT". The getters must be passed the
		// same option strings. The sort value is the spinner label in lower case.
		saveWidgetSort(ActivityWidgetConfiguration.this, appWidgetId, "SUBREDDIT_SORT", sortMethod);

		// The host sends no first update to a widget that has a configure activity, so it is
		// pushed here; otherwise the new widget stays empty until the next periodic update.
		Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetProvider.class);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		sendBroadcast(updateIntent);

		// Return the widget id with an OK result
		Intent resultValue = new Intent();
		// The widget host takes the id from this RESULT_OK intent. Without it, the placement stays
		// cancelled.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		// Finish activity
		finish();
		return;
	}

	/**
	 * Saves a widget subreddit preference
	 * 
	 * @param context	The context
	 * @param widgetId	The widget id
	 * @param option	The specific option (e.g. subreddit, sort)...
	 * @param text		The value
	 */
	private static void saveWidgetSubreddit(Context context, int widgetId, String option, String text) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("widget_"+widgetId+"_"+option, text);
		// commit writes synchronously, so the value is stored before the OK result is returned.
		prefsEditor.commit();
	}
	
	/**
	 * Saves a widget subreddit sort preference
	 * 
	 * @param context	The context
	 * @param widgetId	The widget id
	 * @param option	The specific option (e.g. subreddit, sort)...
	 * @param sortMethod		The sort method
	 */
	private static void saveWidgetSort(Context context, int widgetId, String option, String sortMethod) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("widget_"+widgetId+"_"+option, sortMethod);
		prefsEditor.commit();
	}

	/**
	 * Get the widget's subreddit name option
	 */
	public static String getWidgetSubreddit(Context context, int widgetId, String option) {
		String data = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unconfigured widget falls back to "frontpage", the same value the frontpage radio
		// button stores.
		data = prefs.getString("widget_"+widgetId+"_"+option, "frontpage");
		return data;
	}
	
	/**
	 * Get the widget's sort order option
	 */
	public static String getWidgetSortOrder(Context context, int widgetId, String option) {
		String data = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unconfigured widget falls back to "hot".
		data = prefs.getString("widget_"+widgetId+"_"+option, "hot");
		return data;
	}
}
