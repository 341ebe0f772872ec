/*
 * Robolectric tests that drive the markdown editor screen through its intent extras and check its
 * results. The extras are EDITOR_TYPE "t1", "t3" or "t4", plus parent, post or recipient extras.
 * The tests cover replies, self-post edits, messages, image upload, preview, toolbar formatting,
 * quoting, draft discard and error toasts. Each test first signs in as alice, opens the editor
 * through open(), and usually types and sends through send(). Asynchronous outcomes are polled
 * with the inherited waitFor, and then checked through the view tree, toasts, the activity result
 * or a fresh fetch from RedditApi.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import app.api.RedditApi;
import reddit.model.Thing;

public class EditorTest extends AppTest {

    /**
     * Depth-first walk of the view tree. A TextView whose text contains the substring answers with
     * its own isShown(), which is false if it or any ancestor is not visible. Any other ViewGroup
     * is true as soon as one child subtree matches, so a hidden match does not stop the search
     * among its siblings.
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
     * Looks only at the "new" listing of the subreddit and returns the first link whose title
     * matches exactly. If none matches, it throws AssertionError with the title as its message, so
     * the test fails naming the missing post.
     */
    private Link post(String subreddit, String title) throws Exception {
        for (Link link : RedditApi.getLinks(subreddit, "new", null, null)) {
            if (link.getTitle().equals(title)) return link;
        }
        throw new AssertionError(title);
    }

    private ActivityMarkdownEditor open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the test touches them.
        return Robolectric.buildActivity(ActivityMarkdownEditor.class, intent).setup().get();
    }

    /**
     * Only the markdown body is filled here, so a test that needs a message subject must set it
     * before calling this.
     */
    private static void send(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.edittext_markdown)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.action_send);
    }

    @Test
    public void replyToPostShowsOnCommentsScreen() throws Exception {
        signIn("alice");
        Intent start = new Intent(app, ActivityComments.class);
        start.putExtra("link", post("AskReddit", "What is the best advice you ever got?"));
        start.putExtra("subreddit", "AskReddit");
        ActivityComments comments = Robolectric.buildActivity(ActivityComments.class, start).setup().get();
        View root = comments.getWindow().getDecorView();
        // Waits for an existing comment so the thread has loaded before the comment menu item is
        // used.
        waitFor(() -> shows(root, "Measure twice"));
        shadowOf(comments).clickMenuItem(R.id.action_comment);
        // The editor is built from the intent the comments screen actually started, so it carries
        // whatever extras that screen put in it.
        Intent editorIntent = shadowOf(comments).getNextStartedActivity();
        ActivityMarkdownEditor editor = open(editorIntent);
        send(editor, "Listen more than you talk.");
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Separately built activities do not pass results to each other here, so the editor's
        // result intent is handed back by hand, as if startActivityForResult had returned.
        shadowOf(comments).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitFor(() -> shows(root, "Listen more than you talk."));
        assertTrue(shows(root, "Listen more than you talk."));
    }

    @Test
    public void editsOwnSelfPost() throws Exception {
        signIn("alice");
        Link link = post("AskReddit", "What book would you read again for the first time?");
        Intent intent = new Intent(app, ActivityMarkdownEditor.class);
        // "t3" together with POST_FULLNAME and MARKDOWN_TO_EDIT opens the editor on an existing
        // self post, with the body prefilled from the selftext.
        intent.putExtra("EDITOR_TYPE", "t3");
        intent.putExtra("POST_FULLNAME", link.getFullname());
        intent.putExtra("MARKDOWN_TO_EDIT", link.getSelftext());
        ActivityMarkdownEditor editor = open(intent);
        assertEquals("Mine is an old favourite.", ((EditText) editor.findViewById(R.id.edittext_markdown)).getText().toString());
        send(editor, "Mine is an old favourite, read twice.");
        waitFor(editor::isFinishing);
        assertEquals("t3", shadowOf(editor).getResultIntent().getStringExtra("type"));
        // The post is fetched again, so the check covers the stored selftext and not just the
        // result intent.
        assertEquals("Mine is an old favourite, read twice.", post("AskReddit", link.getTitle()).getSelftext());
    }

    @Test
    public void sendsNewMessageAndReply() throws Exception {
        signIn("alice");
        // A new message needs RECIPIENT and a subject. The reply further down uses PARENT_FULLNAME
        // and PARENT_AUTHOR instead.
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class)
                .putExtra("EDITOR_TYPE", "t4").putExtra("RECIPIENT", "bob"));
        ((EditText) editor.findViewById(R.id.edittext_message_subject)).setText("Photo walk");
        send(editor, "Bring a tripod.");
        waitFor(editor::isFinishing);
        assertEquals(app.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());

        Message launcher = null;
        // Non-Message things are skipped. If several messages share the subject, the last one in
        // the listing wins.
        for (Thing t : RedditApi.getInboxMessages(app, "inbox", null)) {
            if (t instanceof Message && "Launcher question".equals(((Message) t).getSubject())) launcher = (Message) t;
        }
        assertNotNull(launcher);
        editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t4")
                .putExtra("PARENT_FULLNAME", launcher.getFullname()).putExtra("PARENT_AUTHOR", "carol"));
        send(editor, "The stock one.");
        waitFor(editor::isFinishing);
        boolean found = false, reply = false;
        // Both bodies must appear among the sent messages. The |= operator keeps each flag true
        // once any message has matched it.
        for (Thing t : RedditApi.getInboxMessages(app, "sent", null)) {
            found |= "Bring a tripod.".equals(((Message) t).getBody());
            reply |= "The stock one.".equals(((Message) t).getBody());
        }
        assertTrue(found && reply);
    }

    @Test
    public void uploadsImageFromToolbar() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class)
                .putExtra("EDITOR_TYPE", "t1").putExtra("PARENT_FULLNAME", "t3_x"));
        Uri image = Uri.parse("content://media/external/images/2");
        // Gives the content URI a fake four-byte stream, so the editor has something to read when
        // the picked image comes back.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        editor.findViewById(R.id.btn_photo).performClick();
        // The photo button starts an activity for result. Answering that exact intent with the
        // image URI stands in for the user picking a file.
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        EditText body = editor.findViewById(R.id.edittext_markdown);
        waitFor(() -> body.getText().length() > 0);
        // The body must become exactly one markdown image link, with the literal "caption" text
        // and an imgur .jpg URL. The \w+ part accepts any id.
        assertTrue(body.getText().toString(), body.getText().toString().matches("\\[caption]\\(https://i\\.imgur\\.com/\\w+\\.jpg\\)"));
    }

    @Test
    public void previewsMarkdown() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t4"));
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // An empty body gives a toast and no preview dialog. The toast is read without waiting, so
        // this happens synchronously on the click.
        assertEquals(app.getString(R.string.preview_markdown_required), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.edittext_markdown)).setText("Some **bold** words");
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // Idling the main looper lets the pending fragment transaction commit, so the dialog
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PREVIEW_MARKDOWN");
        TextView shown = preview.getDialog().findViewById(R.id.markdown_body);
        // The preview shows rendered text with the markup removed: "Some **bold** words" becomes
        // "Some bold words".
        assertEquals("Some bold words", shown.getText().toString());
    }

    @Test
    public void previewKeepsLinkWithSubredditInItsText() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t4"));
        ((EditText) editor.findViewById(R.id.edittext_markdown)).setText("[news from r/android](https://example.com/news)");
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PREVIEW_MARKDOWN");
        // The expected preview is the link text unchanged, including the "r/android" inside it.
        assertEquals("news from r/android", ((TextView) preview.getDialog().findViewById(R.id.markdown_body)).getText().toString());
    }

    @Test
    public void formatsTextFromToolbar() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t4"));
        EditText body = editor.findViewById(R.id.edittext_markdown);
        // Each button inserts its markup at the cursor, so later buttons nest inside earlier ones.
        // The order of this array therefore fixes the expected string.
        int[] buttons = {R.id.btn_bold, R.id.btn_italic, R.id.btn_strikethrough, R.id.btn_code, R.id.btn_link,
                R.id.btn_quote, R.id.btn_text_size, R.id.btn_superscript, R.id.btn_subreddit, R.id.btn_user,
                R.id.btn_bulletlist, R.id.btn_numberedlist};
        for (int id : buttons) {
            editor.findViewById(id).performClick();
        }
        assertEquals("***~~`[text>#^ /r/ /u/\n* Item\n* Item\n1. Item\n2. Item](http://www.)`~~***", body.getText().toString());
    }

    @Test
    public void quotesTheParent() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t1")
                .putExtra("PARENT_FULLNAME", "t1_x").putExtra("PARENT_AUTHOR", "bob")
                .putExtra("PARENT_MARKDOWN", "Measure *twice*, cut once."));
        View root = editor.getWindow().getDecorView();
        // The parent's author and its rendered markdown, with the emphasis markers gone, are shown
        // on the editor screen.
        assertTrue(shows(root, "Replying to bob"));
        assertTrue(shows(root, "Measure twice, cut once."));
        editor.findViewById(R.id.btn_quote).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the quote choice dialog inserts the parent's raw markdown with ">" in
        // front, so "*twice*" keeps its asterisks.
        shadowOf(choice).clickOnItem(0);
        assertEquals(">Measure *twice*, cut once.", ((EditText) editor.findViewById(R.id.edittext_markdown)).getText().toString());
    }

    @Test
    public void quotesEveryLineOfTheParent() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t1")
                .putExtra("PARENT_FULLNAME", "t1_x").putExtra("PARENT_AUTHOR", "bob")
                .putExtra("PARENT_MARKDOWN", "Measure twice.\n\nCut once."));
        editor.findViewById(R.id.btn_quote).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Every line gets ">", including the empty one between paragraphs, so "a\n\nb" becomes
        // ">a\n>\n>b".
        assertEquals(">Measure twice.\n>\n>Cut once.", ((EditText) editor.findViewById(R.id.edittext_markdown)).getText().toString());
    }

    @Test
    public void asksBeforeDiscardingDraft() throws Exception {
        signIn("alice");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t4"));
        ((EditText) editor.findViewById(R.id.edittext_markdown)).setText("Half a thought");
        // With unsent text, back must not finish the activity but ask first. Confirming with the
        // positive button finishes with RESULT_CANCELED.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(editor::isFinishing);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void reportsMistakesAndServerErrors() throws Exception {
        signIn("alice");
        // A reply to this post is expected to be refused by the server as a locked thread.
        Link locked = post("redditnow", "Widget does not refresh");
        ActivityMarkdownEditor editor = open(new Intent(app, ActivityMarkdownEditor.class).putExtra("EDITOR_TYPE", "t1")
                .putExtra("PARENT_FULLNAME", locked.getFullname()));
        // Whitespace-only text counts as empty. The required-comment toast is checked without
        // waiting, so it is raised at once on send.
        send(editor, "   ");
        assertEquals(app.getString(R.string.send_comment_required), ShadowToast.getTextOfLatestToast());
        send(editor, "Same here.");
        // The server refusal arrives asynchronously, hence the wait. Afterwards the editor must
        // still be open with the draft.
        waitFor(() -> app.getString(R.string.thread_locked_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.thread_locked_message), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // An unknown recipient must produce the not-sent toast and leave the message editor open.
        ActivityMarkdownEditor message = open(new Intent(app, ActivityMarkdownEditor.class)
                .putExtra("EDITOR_TYPE", "t4").putExtra("RECIPIENT", "nobody_here"));
        ((EditText) message.findViewById(R.id.edittext_message_subject)).setText("Hello");
        send(message, "Anyone?");
        waitFor(() -> app.getString(R.string.message_not_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.message_not_sent), ShadowToast.getTextOfLatestToast());
        assertFalse(message.isFinishing());
    }
}
