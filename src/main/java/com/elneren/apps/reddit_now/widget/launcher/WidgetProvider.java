package com.elneren.apps.reddit_now.widget.launcher;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityWidgetConfiguration;

/**
 * Home-screen grid widget. Each instance gets a grid filled by WidgetService, plus a refresh
 * button that broadcasts back to this provider.
 */
public class WidgetProvider extends AppWidgetProvider {

	protected PendingIntent createActionPendingIntent(Context context, String action)
	{
		Intent intent = new Intent(context, this.getClass());
		intent.setAction(action);
		// The data URI is set to the intent's own URI form so that intents differing only in
		// action stay distinct when PendingIntents are matched. The request code is always 0, so
		// only this keeps them apart.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// From API 31 a PendingIntent must state its mutability or creation fails. Older versions
		// do not have FLAG_MUTABLE.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
				: PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// Rebuild the widget with its new options
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// An options change, such as a resize, rebuilds only this widget through the normal update
		// path.
		onUpdate(context, appWidgetManager, new int [] { appWidgetId });
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Refresh does not rebuild the RemoteViews. It marks every instance's grid data as
		// changed, so each factory runs onDataSetChanged again.
		if( "refreshButtonClick".equals(intent.getAction()) )
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// refresh all your widgets
			ComponentName comp = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(comp), R.id.grid_view);
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
		{
			// super.onReceive already dispatches this to onUpdate
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Each widget id gets its own adapter intent carrying that id, so its factory reads that
		// widget's subreddit and sort.
		for( int i = 0; i < appWidgetIds.length; i++ )
		{
			// Here we setup the intent which points to the WidgetService which will
			// provide the views for this collection.
			Intent intent = new Intent(context, WidgetService.class);
			// Add the app widget ID to the intent extras.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

			// Embed the extras in the data so each widget's intent is distinct
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			// Instantiate the RemoteViews object for the app widget layout.
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_gridview);

			// Attach the service that supplies the grid's views.
			rv.setRemoteAdapter(appWidgetIds[i], R.id.grid_view, intent);

			// The empty view is displayed when the collection has no items.
			rv.setEmptyView(R.id.grid_view, R.id.widget_empty_view);

			// Set widget titles
			rv.setTextViewText(R.id.subreddit_label, ActivityWidgetConfiguration.getWidgetSubreddit(context, appWidgetIds[i], "SUBREDDIT"));
			rv.setTextViewText(R.id.sort_label, ActivityWidgetConfiguration.getWidgetSortOrder(context, appWidgetIds[i], "SUBREDDIT_SORT"));

			//----- Set up click intents ----
			rv.setOnClickPendingIntent(R.id.action_refresh, createActionPendingIntent(context, "refreshButtonClick"));

			// this is the template intent for filing on the onClicks
			Intent clickIntentTemplate = new Intent(context, ActivityComments.class);
			clickIntentTemplate.setAction("link");
			// Embed the extras in the data so the intent is distinct
			clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
			// One template serves all grid items, and each item's fill-in intent adds its "link"
			// extra. On API 31+ the template must be mutable for that merge to happen.
			PendingIntent clickPendingIntentTemplate;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			else
				clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.grid_view, clickPendingIntentTemplate);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
