package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubmitTest extends AppTest {

    private ActivitySubmit open(Intent intent) {
        return Robolectric.buildActivity(ActivitySubmit.class, intent).setup().get();
    }

    @Test
    public void submitsTextPostAndOpensIt() throws Exception {
        signIn("alice");
        ActivitySubmit activity = open(new Intent(app, ActivitySubmit.class).putExtra("POST_SUBREDDIT", "pics"));
        ((EditText) activity.findViewById(R.id.title)).setText("Fresh harbour view");
        ((EditText) activity.findViewById(R.id.post_text)).setText("Taken this morning.");
        ((ToggleButton) activity.findViewById(R.id.nsfw_tag_button)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_send);
        waitFor(activity::isFinishing);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getDataString(), opened.getDataString().contains("/r/pics/comments/"));
    }
}
