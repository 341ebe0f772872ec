/*
 * Exercises the home-screen widget as a launcher would. A widget is created through Robolectric's
 * AppWidgetManager shadow, set up by ActivityWidgetConfiguration, and read back through the views
 * last rendered for it. The grid's cards come from WidgetService's factory. A card's fill-in
 * intent is merged into the provider's pending intent template to open ActivityComments, so the
 * two sides must agree on the "link" extra.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.widget.launcher.WidgetProvider;
import com.elneren.apps.reddit_now.widget.launcher.WidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The launcher's configure step for a new widget: pick a subreddit and a sort, tap "add". */
    private ActivityWidgetConfiguration configure(int widgetId, String subreddit, int sortPosition) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityWidgetConfiguration activity = Robolectric.buildActivity(ActivityWidgetConfiguration.class, intent).setup().get();
        ((RadioGroup) activity.findViewById(R.id.widget_subreddit_radiogroup)).check(R.id.widget_subreddit_other);
        ((TextView) activity.findViewById(R.id.widget_subreddit_other_chosen)).setText(subreddit);
        ((Spinner) activity.findViewById(R.id.widget_subreddit_sort)).setSelection(sortPosition);
        // The add item is where the choice is checked and saved; the tests read its outcome from
        // the result code and whether the activity is finishing.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_widget));
        return activity;
    }

    @Test
    public void configuredWidgetShowsItsSubredditAtOnce() throws Exception {
        int id = widgets().createWidget(WidgetProvider.class, R.layout.widget_gridview);
        // Sort position 1 is expected to show as "new" on the widget's sort label.
        ActivityWidgetConfiguration activity = configure(id, "android", 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result must echo the widget id, the way a configure activity tells the launcher to
        // keep the new widget.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        View widget = widgets().getViewFor(id);
        // The label may not be filled in yet when configure returns, so it is awaited.
        waitFor(() -> "android".equals(((TextView) widget.findViewById(R.id.subreddit_label)).getText().toString()));
        assertEquals("android", ((TextView) widget.findViewById(R.id.subreddit_label)).getText().toString());
        assertEquals("new", ((TextView) widget.findViewById(R.id.sort_label)).getText().toString());
    }

    @Test
    public void emptySubredditNameIsRefused() {
        // A name of only spaces is refused: the activity stays open, and RESULT_CANCELED is what
        // an activity reports until a result is set.
        ActivityWidgetConfiguration activity = configure(7, "  ", 0);
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void widgetListsThePostsAndATapOpensTheComments() throws Exception {
        int id = widgets().createWidget(WidgetProvider.class, R.layout.widget_gridview);
        configure(id, "android", 1);
        // the launcher asks the widget's service for the grid's views
        Intent adapter = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(adapter);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        RemoteViews card = factory.getViewAt(0);
        // Applying the card as a collection child makes its click store a fill-in response as a
        // view tag rather than a click listener, which the tap below reads.
        card.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View view = card.apply(app, new FrameLayout(app));
        assertEquals("Which launcher do you use?", ((TextView) view.findViewById(R.id.post_title)).getText().toString());

        // a tap fills the card's "link" into the provider's template for ActivityComments
        View item = view.findViewById(R.id.widget_item_view);
        // The fill-in response sits under the platform's internal "fillInIntent" id, found by name
        // since it is not public.
        Intent fillIn = ((RemoteViews.RemoteResponse) item.getTag(Resources.getSystem()
                .getIdentifier("fillInIntent", "id", "android"))).getLaunchOptions(item).first;
        // The grid view's tag holds the provider's pending intent template.
        Intent template = shadowOf((PendingIntent) widgets().getViewFor(id).findViewById(R.id.grid_view).getTag()).getSavedIntent();
        // With flags 0 the template's component is kept while the card's extras are merged, so the
        // target comes from the provider and the link from the card.
        template.fillIn(fillIn, 0);
        assertEquals(ActivityComments.class.getName(), template.getComponent().getClassName());
        assertEquals("Which launcher do you use?", ((Link) template.getParcelableExtra("link")).getTitle());
        ActivityComments comments = Robolectric.buildActivity(ActivityComments.class, template).setup().get();
        waitFor(() -> shows(comments.getWindow().getDecorView(), "Does it let you hide apps?"));
        assertTrue(shows(comments.getWindow().getDecorView(), "Does it let you hide apps?"));
    }

    /**
     * Depth-first search for a TextView whose text contains the string. A match answers with its
     * own isShown, so a hidden match makes that branch false and the search goes on to its
     * siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
