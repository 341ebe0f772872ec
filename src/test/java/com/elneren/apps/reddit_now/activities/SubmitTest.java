/*
 * Exercises the post-submission screen under Robolectric for each post kind: text, shared link,
 * uploaded image, image inside the body text, and flaired posts. It also covers the rules sheet
 * and the error paths. Most tests fill the form fields, then hand over to send, which taps the
 * send action and waits for the activity to finish. send then finds the new post by title in the
 * subreddit's "new" listing through RedditApi and checks that the comments screen was opened on
 * that post. Image tests feed the chooser result in by hand, from a content URI whose bytes are
 * registered with the shadow content resolver.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import app.api.RedditApi;

public class SubmitTest extends AppTest {

    /**
     * Depth-first search for visible text. A TextView whose text contains the string answers with
     * its own isShown(), so a hidden match yields false for that branch while the parent loop goes
     * on to the siblings. Views that are neither TextViews nor ViewGroups count as not found.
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

    /**
     * setup() takes the activity through create, start and resume, so the form and menu exist
     * before the test touches them.
     */
    private ActivitySubmit open(String subreddit) {
        return Robolectric.buildActivity(ActivitySubmit.class,
                new Intent(app, ActivitySubmit.class).putExtra("POST_SUBREDDIT", subreddit)).setup().get();
    }

    /**
     * The id must name an EditText, or the cast throws ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Sends the post and returns the opened post as the server lists it. */
    private Link send(ActivitySubmit activity, String subreddit, String title) throws Exception {
        // Send is a menu action, not a button, so it is clicked through the shadow activity.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // The started intent is read only after the activity finishes, so the check below sees the
        // comments screen that submitting opened.
        waitFor(activity::isFinishing);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), opened.getComponent().getClassName());
        // The first post in "new" whose title matches exactly is taken. Titles must therefore be
        // unique among a subreddit's posts, or an older post could be picked and fail the id
        // check.
        for (Link link : RedditApi.getLinks(subreddit, "new", null, null)) {
            if (link.getTitle().equals(title)) {
                // The opened URL must name this post. For a link with id "abc" it has to contain
                // "/comments/abc/".
                assertTrue(opened.getDataString(), opened.getDataString().contains("/comments/" + link.getId() + "/"));
                return link;
            }
        }
        // No listed post had the title, so the submission did not reach the server; the title
        // becomes the failure message.
        throw new AssertionError(title);
    }

    @Test
    public void submitsTextPostAndOpensIt() throws Exception {
        signIn("alice");
        ActivitySubmit activity = open("pics");
        type(activity, R.id.title, "Fresh harbour view");
        type(activity, R.id.post_text, "Taken this morning.");
        ((ToggleButton) activity.findViewById(R.id.nsfw_tag_button)).setChecked(true);
        ((ToggleButton) activity.findViewById(R.id.spoiler_tag_button)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.send_replies_to_inbox)).setChecked(false);
        Link link = send(activity, "pics", "Fresh harbour view");
        assertEquals("Taken this morning.", link.getSelftext());
        assertTrue(link.isOver18() && link.isSpoiler());
        // send_replies is read from the raw JSON returned by /by_id/<fullname>, at
        // data.children[0].data.send_replies. It should be false because the inbox box was
        // unchecked above.
        JSONObject listing = (JSONObject) RedditApi.apiGet("/by_id/" + link.getFullname());
        JSONObject post = (JSONObject) ((JSONArray) ((JSONObject) listing.get("data")).get("children")).get(0);
        assertEquals(false, ((JSONObject) post.get("data")).get("send_replies"));
    }

    @Test
    public void sharedTextBecomesLinkPost() throws Exception {
        signIn("alice");
        // A plain-text share intent, as another app would send it. The shared text is a URL, so
        // the screen should open on the link tab with that URL filled in.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, ActivitySubmit.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/launchers");
        ActivitySubmit activity = Robolectric.buildActivity(ActivitySubmit.class, share).setup().get();
        assertEquals("link", ((TabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag());
        type(activity, R.id.subreddit_name, "android");
        type(activity, R.id.title, "A list of launchers");
        assertEquals("https://example.com/launchers", send(activity, "android", "A list of launchers").getUrl());
    }

    @Test
    public void uploadsImageAndSubmitsItsLink() throws Exception {
        signIn("alice");
        ActivitySubmit activity = open("pics");
        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("image");
        Uri image = Uri.parse("content://media/external/images/1");
        // The supplier is called each time the URI is opened, so every read gets a fresh stream
        // over the same short byte array.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(image,
                () -> new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}));
        activity.findViewById(R.id.choose_image_button).performClick();
        // Choosing an image starts a picker for a result. No picker runs under Robolectric, so the
        // test answers the recorded request itself with RESULT_OK and the registered URI.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        EditText url = activity.findViewById(R.id.post_image_url);
        // The upload finishes later; the image URL field stays empty until the returned address is
        // written into it.
        waitFor(() -> url.getText().length() > 0);
        assertTrue(url.getText().toString(), url.getText().toString().startsWith("https://i.imgur.com/"));
        type(activity, R.id.title, "Uploaded view");
        String link = send(activity, "pics", "Uploaded view").getUrl();
        // The post's URL only has to start with the uploaded address, not equal it.
        assertTrue(link, link.startsWith(url.getText().toString()));
    }

    @Test
    public void imageInBodyLeavesTypedImageUrl() throws Exception {
        signIn("alice");
        ActivitySubmit activity = open("pics");
        Uri image = Uri.parse("content://media/external/images/2");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(image,
                () -> new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}));
        // The body's photo button follows the same pick-and-upload path, but the address lands in
        // the post text instead of the image URL field.
        activity.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        EditText body = activity.findViewById(R.id.post_text);
        waitFor(() -> body.getText().toString().contains("https://i.imgur.com/"));
        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("image");
        // The URL typed into the image tab must win over the address the body upload produced, as
        // the final assert checks.
        type(activity, R.id.post_image_url, "https://example.com/typed.png");
        type(activity, R.id.title, "Typed image");
        assertEquals("https://example.com/typed.png", send(activity, "pics", "Typed image").getUrl());
    }

    @Test
    public void picksLinkFlair() throws Exception {
        signIn("alice");
        ActivitySubmit activity = open("pics");
        activity.findViewById(R.id.flair_button).performClick();
        // a progress dialog shows while the flairs load; then the flair dialog
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radioGroupLinkFlair) != null);
        // The latest dialog is now the flair picker; the wait above skipped the progress dialog
        // that has no radio group.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = dialog.findViewById(R.id.radioGroupLinkFlair);
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flair label on the form is checked only after the dialog has closed.
        waitFor(() -> !dialog.isShowing());
        assertEquals("Flair: Repost", ((TextView) activity.findViewById(R.id.flair_text)).getText().toString());
        type(activity, R.id.title, "Flaired post");
        assertEquals("Repost", send(activity, "pics", "Flaired post").getLinkFlairText());
    }

    @Test
    public void showsSubredditRules() throws Exception {
        signIn("alice");
        ActivitySubmit activity = open("pics");
        activity.findViewById(R.id.rules_button).performClick();
        // Runs pending main-thread work so the rules fragment's transaction is committed before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("subreddit_rules_fragment");
        View root = sheet.getDialog().getWindow().getDecorView();
        // The rules load after the sheet appears, so the test waits for the rule text rather than
        // checking it at once.
        waitFor(() -> shows(root, "No screenshots"));
        assertTrue(shows(root, "No screenshots"));
    }

    @Test
    public void reportsMistakesAndServerErrors() throws Exception {
        // No one is signed in yet, so the screen must close at once and show the login toast.
        ActivitySubmit guest = open("pics");
        assertTrue(guest.isFinishing());
        assertEquals(app.getString(R.string.login_to_submit_post), ShadowToast.getTextOfLatestToast());

        signIn("dave");
        ActivitySubmit activity = open("nosuchplace");
        View root = activity.getWindow().getDecorView();
        // The title is empty, so sending is refused before any request with the "title required"
        // toast.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertEquals(app.getString(R.string.post_title_required), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.title, "Lost post");
        shadowOf(activity).clickMenuItem(R.id.action_send);
        // "nosuchplace" is not a subreddit on the server; the error is shown inside the window,
        // not as a toast.
        waitFor(() -> shows(root, app.getString(R.string.submit_post_error)));
        assertTrue(shows(root, app.getString(R.string.submit_post_error)));
        // After a failed submit the activity stays open, so the user can correct the form.
        assertFalse(activity.isFinishing());

        // a young account may post once every ten minutes
        ActivitySubmit first = open("java");
        type(first, R.id.title, "First try");
        // This first post succeeds, which starts the rate limit that blocks the next send.
        send(first, "java", "First try");
        ActivitySubmit second = open("java");
        type(second, R.id.title, "Second try");
        shadowOf(second).clickMenuItem(R.id.action_send);
        View secondRoot = second.getWindow().getDecorView();
        // The server's rate-limit message is shown as it arrives; only its opening words are
        // matched because the wait time at the end varies.
        waitFor(() -> shows(secondRoot, "You are doing that too much. Try again in"));
        assertTrue(shows(secondRoot, "You are doing that too much. Try again in"));
    }
}
