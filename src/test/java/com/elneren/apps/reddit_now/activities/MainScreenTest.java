package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {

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
    public void guestSeesFrontPagePosts() throws Exception {
        ActivityRedditNow activity = Robolectric.buildActivity(ActivityRedditNow.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shows(root, "What book would you read again"));
        assertTrue(shows(root, "What book would you read again"));
    }
}
