package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubredditScreenTest extends AppTest {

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

    @Test
    public void showsSubredditFromExtra() throws Exception {
        Intent intent = new Intent(app, ActivitySubreddit.class).putExtra("subreddit", "java");
        ActivitySubreddit activity = Robolectric.buildActivity(ActivitySubreddit.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shows(root, "Records and pattern matching"));
        assertTrue(shows(root, "Records and pattern matching"));
        assertEquals("r/java", activity.getSupportActionBar().getTitle().toString());
    }
}
