package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.api.RedditApi;

public class CommentsTest extends AppTest {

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

    private Link post(String subreddit, String title) throws Exception {
        for (Link link : RedditApi.getLinks(subreddit, "new", null, null)) {
            if (link.getTitle().equals(title)) return link;
        }
        throw new AssertionError(title);
    }

    private ActivityComments open(Intent intent) throws Exception {
        ActivityComments activity = Robolectric.buildActivity(ActivityComments.class, intent).setup().get();
        return activity;
    }

    @Test
    public void opensThreadFromLink() throws Exception {
        Intent intent = new Intent(app, ActivityComments.class);
        intent.putExtra("link", post("pics", "Sunset over the harbour"));
        intent.putExtra("subreddit", "pics");
        ActivityComments activity = open(intent);
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shows(root, "Beautiful colours!"));
        assertTrue(shows(root, "Sunset over the harbour"));
        assertTrue(shows(root, "Beautiful colours!"));
        assertTrue(shows(root, "Thanks, it was a lucky evening."));
    }
}
