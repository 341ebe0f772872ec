package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedTest extends AppTest {

    @Test
    public void explore() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("link_limit", "2").commit();
        Intent intent = new Intent(app, ActivitySubreddit.class).putExtra("subreddit", "pics");
        ActivitySubreddit activity = Robolectric.buildActivity(ActivitySubreddit.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        System.out.println("EXPLORE count=" + list.getAdapter().getCount() + " children=" + list.getChildCount() + " h=" + list.getHeight());
        for (int i = 0; i < 10; i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> false);
            System.out.println("EXPLORE count=" + list.getAdapter().getCount() + " children=" + list.getChildCount());
        }
    }
}
