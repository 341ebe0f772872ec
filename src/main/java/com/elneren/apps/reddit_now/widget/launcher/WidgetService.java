/*
 * Supplies the cards of one home-screen widget's grid: for that widget's ID it fetches links from
 * the reddit API, filters out NSFW links unless the setting allows them, and turns each link into
 * a card with a thumbnail, a title and a styled score and comment line. The host passes in the
 * intent built for each widget, and its extra gives the widget ID under which the subreddit and
 * sort order are looked up. The factory's onCreate must run before onDataSetChanged, because
 * loading reads the preferences field that onCreate fills. After a load, getCount and getViewAt
 * both read the list that load produced.
 */
package com.elneren.apps.reddit_now.widget.launcher;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivityWidgetConfiguration;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import java.util.ArrayList;
import java.util.List;

import app.resources.SettingsStore;

import app.api.AccountManager2;

import app.api.RedditApi;

import app.api.errors.RedditException;

import com.squareup.picasso.Picasso;

public class WidgetService extends RemoteViewsService {

	/**
	 * Default shared preferences, used by the factory. The field stays null until the factory's
	 * onCreate runs.
	 */
	private SharedPreferences prefs;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A new factory is built for each intent, so each widget keeps its own list and ID.
		return new LinkGridFactory(this.getApplicationContext(), intent);
	}

	private class LinkGridFactory implements RemoteViewsFactory {

		private List<Link> links = new ArrayList<>();
		private Context context;
		private int appWidgetId;

		public LinkGridFactory(Context context, Intent intent) {
			this.context = context;
			// A missing extra gives INVALID_APPWIDGET_ID, and the configuration lookups then run
			// under that ID.
			this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		/**
		 * Rebuilds links in place. The list is cleared first and then refilled, so if the request
		 * throws RedditException or returns null the grid shows its empty view. Runs through
		 * onDataSetChanged each time the host refreshes the grid.
		 */
		private void loadLinks()
		{
			// While an account session is active, logs in again as the account stored in settings
			// before the fetch.
			if(AccountManager2.getInstance().isLoggedIn())
			{
				String user = SettingsStore.getCurrentAccount(context);
				AccountManager2.getInstance().login(context, user, false);
			}

			links.clear();

			String subreddit = ActivityWidgetConfiguration.getWidgetSubreddit(context,appWidgetId,
					"SUBREDDIT");
			String sort = ActivityWidgetConfiguration.getWidgetSortOrder(context,appWidgetId,
					"SUBREDDIT_SORT");
			String params = null;
			String query = "";
			List<Link> fetchedLinks = null;

			try {
				// The link_limit preference is stored as a string, so it is parsed here, and with
				// no stored value 25 links are requested. Only RedditException is caught here.
				fetchedLinks = RedditApi.getLinks(subreddit, sort, query, params, Integer.parseInt(prefs.getString("link_limit", "25")));
			}
			catch(RedditException ex)
			{
				// leave the list empty when the request fails
			}

			if(fetchedLinks != null)
			{
				// NSFW links are dropped unless the preference is stored as false. With no stored
				// value they are hidden.
				if(prefs.getBoolean("hide_nsfw_content", true))
				{
					for (Link link : fetchedLinks) {
						if(link.isOver18()){
							continue;
						}

						links.add(link);
					}
				}
				else
				{
					for (Link link : fetchedLinks) {
						links.add(link);
					}
				}

			}
		}

		@Override
		public int getCount() {
			return links.size();
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(context.getPackageName(), R.layout.widget_gridview_card_loading);
		}

		@Override
		public RemoteViews getViewAt(int position) {

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_gridview_card);

			// A position past the current list size gets the bare card layout. So does a null
			// entry, or a list that shrank between this check and the get.
			if (position < getCount()) {
				Link link = null;

				try {
					link = links.get(position);
					if(link == null){
						return rv;
					}
				}
				catch(IndexOutOfBoundsException ioobe){
					return rv;
				}

				// Only a non-empty thumbnail that is none of the words self, default, nsfw or
				// image is loaded as a URL. Any of those words shows the subreddit label and the
				// stock image instead.
				if (link.getThumbnail().length() > 0 && !link.getThumbnail().equalsIgnoreCase("self")
				 && !link.getThumbnail().equalsIgnoreCase("default") && !link.getThumbnail().equalsIgnoreCase("nsfw")
				 && !link.getThumbnail().equalsIgnoreCase("image") ) {
					try {
						// Hides the subreddit label before the load. The catch shows it again if
						// the load fails.
						rv.setViewVisibility(R.id.post_subreddit_container, View.GONE);
						// get() blocks until the image loads. If loading fails, the subreddit
						// name and a stock image are shown instead.
						Bitmap b = Picasso.with(context).load(link .getThumbnail()).get();
						rv.setImageViewBitmap(R.id.post_thumbnail, b);
					} catch (Exception ex) {
						ex.printStackTrace();
						rv.setViewVisibility(R.id.post_subreddit_container, View.VISIBLE);
						rv.setTextViewText(R.id.post_subreddit, link.getSubreddit());
						rv.setImageViewResource(R.id.post_thumbnail, R.drawable.image_ph);
					}
				}
				else
				{
					rv.setViewVisibility(R.id.post_subreddit_container, View.VISIBLE);
					rv.setTextViewText(R.id.post_subreddit, link.getSubreddit());
					rv.setImageViewResource(R.id.post_thumbnail, R.drawable.image_ph);
				}

				rv.setTextViewText(R.id.post_title, link.getStyledTitle());

				String postInfo = "";
				StringBuilder sb = new StringBuilder();
				sb.append(link.getScore()).append((link.getScore() == 1 ? " pt " : " pts ")).append(link.getNumComments()).append(" comments");
				postInfo = sb.toString();
				sb = null;

				int begin = 0;
				// The spans follow the text built above. For score 12 and 5 comments the text is
				// "12 pts 5 comments": the score covers 0–2, " pts " covers 2–7, "5" covers 7–8
				// and " comments" covers 8–17. A score of 1 uses the 4-character " pt " instead.
				int end = String.valueOf(link.getScore()).length();

				Spannable span = new SpannableString(postInfo);
				span.setSpan(new TextAppearanceSpan(context, R.style.postScore), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				begin = end;
				end += link.getScore() == 1 ? " pt ".length() : " pts ".length(); // pt / pts
				span.setSpan(new TextAppearanceSpan(context, R.style.postDetailsLabel), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				begin = end;
				end += String.valueOf(link.getNumComments()).length(); // comment count
				span.setSpan(new TextAppearanceSpan(context, R.style.postInfo), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				begin = end;
				end += " comments".length(); // comments
				span.setSpan(new TextAppearanceSpan(context, R.style.postInfoLabel), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				rv.setTextViewText(R.id.post_info, span);

				// Next, we set a fillintent for each list item
				Intent fillIntent = new Intent();
				// Each card's fill-in intent carries its Link under "link". The host merges it
				// into the grid's click template when the card is tapped.
				fillIntent.putExtra("link", link);

				rv.setOnClickFillInIntent(R.id.widget_item_view, fillIntent);
			}
			return rv;
		}

		@Override
		public void onCreate() {
			// Sets the outer service's prefs field, which loadLinks reads.
			prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		}

		@Override
		public void onDataSetChanged() {
			loadLinks();
		}

		@Override
		public void onDestroy() {
			// Drops the loaded links when the host tears the factory down.
			links.clear();
		}

		@Override
		public long getItemId(int position) {
			// Item IDs are the positions in the current list.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
