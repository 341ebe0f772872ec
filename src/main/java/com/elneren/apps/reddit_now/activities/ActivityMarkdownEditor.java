/*
 * Runs a markdown editor for writing or editing a comment or post body and for composing or
 * replying to a message, with the case picked by the EDITOR_TYPE extra (t1, t3 or t4). onCreate
 * reads the intent extras, sets hints and which fields show, and renders the parent text with
 * Markwon when one is given. Toolbar buttons and the quote dialog go through insertText, which
 * replaces the current selection with a markdown snippet. The send action checks the fields and
 * starts one of four AsyncTasks that call RedditApi in the background, then on the UI thread
 * dismiss their progress dialog and either finish with a result or show a toast. The image button
 * opens a chooser whose result starts ImageUploadTask, which inserts the uploaded URL as a
 * markdown link; the tasks read the activity's fields rather than copies, and a new comment is
 * handed back through the static resultComment.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.markwon.plugins.links.ClickSelfSpan;

import java.util.AbstractMap;

import app.api.AccountManager2;
import app.api.RedditApi;
import com.elneren.apps.reddit_now.markwon.plugins.BlockquotePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.ListPlugin;
import com.elneren.apps.reddit_now.markwon.plugins.CodePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownCodePlugin;
import app.ui.MarkdownPreviewDialog;
import com.elneren.apps.reddit_now.markwon.plugins.EmphasisPlugin;
import app.reddit.TimeFormatter;
import util.LinkHelper;
import com.elneren.apps.reddit_now.markwon.plugins.GlideImageLoader;
import com.elneren.apps.reddit_now.markwon.plugins.ImagePlugin;
import com.elneren.apps.reddit_now.markwon.plugins.MarkdownQuotePlugin;
import app.resources.SettingsStore;
import upload.BaseUploadTask;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ActivityMarkdownEditor extends AppCompatActivity {

    /**
     * Holds "t1", "t3" or "t4" from the EDITOR_TYPE extra; onCreate finishes at once if the extra
     * is missing, and it picks both the hints and the send branch in onOptionsItemSelected.
     */
    private String editorType;
    /**
     * Fullname to reply to: the parent of a new comment, or the message being answered for t4. For
     * t4 a null value means a new message with recipient and subject fields.
     */
    private String parentFullname;
    /**
     * When set together with markdownToEdit, the edit targets this fullname instead of
     * commentFullname and the post-text hint is used.
     */
    private String postFullname;
    /**
     * Target of a comment edit, used only when postFullname is null.
     */
    private String commentFullname;
    /**
     * Non-null means edit mode: the text is unescaped into the body and sending runs
     * EditCommentTask instead of AddCommentTask.
     */
    private String markdownToEdit;
    private String parentAuthor;
    private String recipient;
    /**
     * Parent body shown above the editor and used by the quote dialog; the preview and the quote
     * choice both need it non-empty and parentAuthor non-null.
     */
    private String parentMarkdown;
    /**
     * Non-null means a captcha answer is required before sending a new message. It is read on the
     * background thread of SendMessageTask, and volatile makes a value written on another thread
     * visible there.
     */
    private volatile String captchaId = null;
    /**
     * URL of the last successful upload; cleared when an upload starts and when one fails.
     */
    private String uploadedImageUrl;

    // Comment built after a successful add or edit, read by the caller together with the result Intent
    public static Comment resultComment;

    /**
     * The upload in progress, if any; set in ImageUploadTask.onPreExecute and cleared in
     * handleUploadResult so a later upload can tell whether one is still running.
     */
    private ImageUploadTask imageUploadTask;
    private ActionBar actionBar;
    /**
     * One listener shared by all thirteen toolbar buttons, which switches on the clicked view's
     * id.
     */
    private MarkdownToolbarListener toolbarListener;

    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton linkButton;
    private ImageButton quoteButton;
    private ImageButton textSizeButton;
    private ImageButton photoButton;
    private ImageButton bulletListButton;
    private ImageButton numberedListButton;
    private ImageButton strikethroughButton;
    private ImageButton superscriptButton;
    private ImageButton codeButton;
    private ImageButton subredditButton;
    private ImageButton userButton;

    private View contentScrollView;
    private FrameLayout previewContainer;
    private TextView markdownBody;
    private TextView parentDetails;
    private TextView replyingAccountView;
    private EditText recipientEdit;
    private EditText subjectEdit;
    private EditText bodyEdit;
    private EditText captchaEdit;
    private View recipientContainer;
    private View subjectContainer;
    private View editorContainer;
    private View captchaContainer;
    private ImageView captchaImage;
    private ImageButton refreshCaptchaButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        SettingsStore.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown_editor);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getString(R.string.activity_text_editor_title));
        actionBar.setElevation(0.0F);

        // Created before the buttons are looked up because every button below is handed this same
        // instance.
        toolbarListener = new MarkdownToolbarListener();

        boldButton = (ImageButton) findViewById(R.id.btn_bold);
        boldButton.setOnClickListener(toolbarListener);
        italicButton = (ImageButton) findViewById(R.id.btn_italic);
        italicButton.setOnClickListener(toolbarListener);
        linkButton = (ImageButton) findViewById(R.id.btn_link);
        linkButton.setOnClickListener(toolbarListener);
        quoteButton = (ImageButton) findViewById(R.id.btn_quote);
        quoteButton.setOnClickListener(toolbarListener);
        textSizeButton = (ImageButton) findViewById(R.id.btn_text_size);
        textSizeButton.setOnClickListener(toolbarListener);
        photoButton = (ImageButton) findViewById(R.id.btn_photo);
        photoButton.setOnClickListener(toolbarListener);
        bulletListButton = (ImageButton) findViewById(R.id.btn_bulletlist);
        bulletListButton.setOnClickListener(toolbarListener);
        numberedListButton = (ImageButton) findViewById(R.id.btn_numberedlist);
        numberedListButton.setOnClickListener(toolbarListener);
        strikethroughButton = (ImageButton) findViewById(R.id.btn_strikethrough);
        strikethroughButton.setOnClickListener(toolbarListener);
        superscriptButton = (ImageButton) findViewById(R.id.btn_superscript);
        superscriptButton.setOnClickListener(toolbarListener);
        codeButton = (ImageButton) findViewById(R.id.btn_code);
        codeButton.setOnClickListener(toolbarListener);
        subredditButton = (ImageButton) findViewById(R.id.btn_subreddit);
        subredditButton.setOnClickListener(toolbarListener);
        userButton = (ImageButton) findViewById(R.id.btn_user);
        userButton.setOnClickListener(toolbarListener);


        contentScrollView = findViewById(R.id.content_parent_scrollview);
        previewContainer = (FrameLayout) findViewById(R.id.content_parent_markdown_container);
        markdownBody = (TextView) findViewById(R.id.markdown_body);
        parentDetails = (TextView) findViewById(R.id.content_parent_details);
        replyingAccountView = (TextView) findViewById(R.id.replying_with_account);
        // The account name is shown only when a user name is available; otherwise the view keeps
        // the visibility given in the layout.
        String replyingAccount = AccountManager2.getInstance().getUsername();
        if (replyingAccount != null) {
            replyingAccountView.setText(replyingAccount);
            replyingAccountView.setVisibility(View.VISIBLE);
        }
        recipientContainer = findViewById(R.id.recipient_container);
        subjectContainer = findViewById(R.id.subject_container);
        editorContainer = findViewById(R.id.markdown_container);
        recipientEdit = (EditText) findViewById(R.id.edittext_message_recipient);
        subjectEdit = (EditText) findViewById(R.id.edittext_message_subject);
        bodyEdit = (EditText) findViewById(R.id.edittext_markdown);
        captchaContainer =  findViewById(R.id.captcha_container);
        captchaImage = (ImageView) findViewById(R.id.captcha_image);
        captchaEdit = (EditText) findViewById(R.id.captcha_text);

        refreshCaptchaButton = (ImageButton) findViewById(R.id.btn_refresh_captcha);
        // Clears the shown captcha image and disables the button. SendMessageTask triggers the
        // same action through performClick after an incorrect-captcha error.
        refreshCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaImage.setImageDrawable(null);
                refreshCaptchaButton.setEnabled(false);
            }
        });

        // Without extras editorType stays null and none of the setup below runs.
        if (getIntent().getExtras() != null) {
            editorType = getIntent().getExtras().getString("EDITOR_TYPE");
            parentFullname = getIntent().getExtras().getString("PARENT_FULLNAME");
            postFullname = getIntent().getExtras().getString("POST_FULLNAME");
            commentFullname = getIntent().getExtras().getString("COMMENT_FULLNAME");
            markdownToEdit = getIntent().getExtras().getString("MARKDOWN_TO_EDIT");
            parentAuthor = getIntent().getExtras().getString("PARENT_AUTHOR");
            recipient = getIntent().getExtras().getString("RECIPIENT");
            parentMarkdown = getIntent().getExtras().getString("PARENT_MARKDOWN");
            // A missing editor type leaves nothing to send, so the activity closes; the return
            // stops the rest of setup from running on a finishing activity.
            if (editorType == null) {
                finish();
                return;
            }

            // For t1 and t3 the hint depends on the mode: new text gets the comment hint, while an
            // edit gets the post hint when postFullname is set and the reply hint otherwise.
            if (editorType.equals("t1") || editorType.equals("t3")) {
                if (markdownToEdit == null)
                    bodyEdit.setHint(getString(R.string.type_comment_hint));
                else {
                    if (postFullname != null)
                        bodyEdit.setHint(getString(R.string.type_post_text_hint));
                    else
                        bodyEdit.setHint(getString(R.string.type_comment_reply_hint));
                    // The text being edited is unescaped before it is placed in the editor, so the
                    // user edits the plain markdown.
                    bodyEdit.setText(LinkHelper.unescape(markdownToEdit));
                }
            } else if (editorType.equals("t4")) {
                // A t4 editor without a parent is a new message, so the recipient and subject
                // fields are shown and the recipient is prefilled when one was passed; with a
                // parent those fields stay hidden.
                if (parentFullname == null) {
                    if (recipient != null)
                        recipientEdit.setText(recipient);
                    bodyEdit.setHint(getString(R.string.type_message_hint));
                    recipientContainer.setVisibility(View.VISIBLE);
                    subjectContainer.setVisibility(View.VISIBLE);
                }
                else
                    bodyEdit.setHint(getString(R.string.type_message_reply_hint));
            }
            // The parent preview is built only when there is an author and a non-empty body; in
            // every other case the scroll view is hidden.
            if (parentAuthor != null && parentMarkdown != null && parentMarkdown.length() > 0) {
                if (editorType.equals("t1")) {
                    SpannableString title = new SpannableString(getString(R.string.replying_to_message, parentAuthor));
                    title.setSpan(
                            new TextAppearanceSpan(this, R.style.contentParentDetails),
                            0, title.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Bolds parentAuthor.length() characters starting at offset 12 of the
                    // formatted title; for an author of 3 characters that is offsets 12 to 15.
                    title.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            12, parentAuthor.length() + 12,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    parentDetails.setText(title);
                } else if (editorType.equals("t4")) {
                    SpannableString title = new SpannableString(getString(R.string.replying_to_message_thread, parentAuthor));
                    title.setSpan(
                            new TextAppearanceSpan(this, R.style.contentParentDetails),
                            0, title.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Same as the t1 title but starting at offset 16; an author of 5 characters
                    // gets bold on offsets 16 to 21.
                    title.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            16, parentAuthor.length() + 16,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    parentDetails.setText(title);
                }
                if (parentMarkdown != null) {
                    // An HtmlPlugin with a ListPlugin handler added; it goes into the builder
                    // below like the other plugins.
                    HtmlPlugin imageLoaderChain = HtmlPlugin.create();
                    imageLoaderChain.addHandler(new ListPlugin());

                    // Builds a Markwon instance just for this preview and renders the unescaped
                    // parent markdown straight into markdownBody; the TableAwareMovementMethod
                    // plugin makes links and tables in the text respond to taps.
                    Markwon.builder(this)
                            .usePlugin(TablePlugin.create(this))
                            .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                            .usePlugin(SoftBreakAddsNewLinePlugin.create())
                            .usePlugin(imageLoaderChain)
                            .usePlugin(new StrikethroughPlugin())
                            .usePlugin(new BlockquotePlugin())
                            .usePlugin(new EmphasisPlugin())
                            .usePlugin(new CodePlugin())
                            .usePlugin(new MarkdownQuotePlugin())
                            .usePlugin(new MarkdownCodePlugin())
                            .usePlugin(LinkifyPlugin.create(1))
                            .usePlugin(new ImagePlugin(this))
                            .usePlugin(GlideImagesPlugin.create(new GlideImageLoader(Glide.with(this))))
                            // accent-coloured links, rendered as ClickSelfSpan
                            .usePlugin(new AbstractMarkwonPlugin() {
                                // Uses the light accent color for blockquote bars as well as for
                                // links.
                                @Override
                                public void configureTheme(MarkwonTheme.Builder builder) {
                                    builder.blockQuoteColor(getResources().getColor(R.color.color_accent_light));
                                    builder.linkColor(getResources().getColor(R.color.color_accent_light));
                                }

                                @Override
                                public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                                    // Replaces the span made for every markdown Link node, so each
                                    // link in the preview becomes a ClickSelfSpan.
                                    builder.setFactory(org.commonmark.node.Link.class, (configuration, props) -> {
                                        return createClickSpan(configuration, props);
                                    });
                                }

                                // Builds the span from the theme, the link destination stored in
                                // the render props, and the configuration's link resolver, which
                                // handles the tap.
                                private Object createClickSpan(MarkwonConfiguration configuration, RenderProps props) {
                                    return new ClickSelfSpan(configuration.theme(), CoreProps.LINK_DESTINATION.get(props), configuration.linkResolver());
                                }
                            })
                            .build()
                            .setMarkdown(markdownBody, LinkHelper.unescape(parentMarkdown));

                    // The scroll view is shown only after rendering succeeds.
                    contentScrollView.setVisibility(View.VISIBLE);
                } else {
                    contentScrollView.setVisibility(View.GONE);
                }
            } else {
                // Without an author or a non-empty parent body there is nothing to preview, so the
                // scroll view is hidden.
                contentScrollView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Asks the user to confirm before leaving when the body has text; onBackPressed shows it.
     */
    private Dialog createDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit_editor_prompt_title));
        builder.setMessage(getString(R.string.exit_editor_prompt_message));
        builder.setPositiveButton(getString(R.string.discard), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding returns RESULT_CANCELED with an empty intent, so the caller
                        // gets no thing_id and no comment.
                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_CANCELED, resultIntent);
                        finish();
                        // The transition override comes right after finish so the closing
                        // animation replaces the default one.
                        overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_bottom);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; the editor and its text stay as they
                        // were.
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Offered only when a parent body exists; the choice decides whether the whole parent or an
     * empty quote marker is inserted.
     */
    private Dialog createQuoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.markdown_editor_quote_items, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                //Quote from comment
                                insertText(">" + LinkHelper.unescape(parentMarkdown).replace("\n", "\n>"));
                                break;
                            case 1:
                                insertText(">");
                                break;
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Replaces the current selection of the body with text; with no selection it inserts at the
     * caret. Afterwards the caret sits at the end of the inserted text, which the toolbar offsets
     * rely on.
     */
    private void insertText(String text) {

        // A selection index can be -1 when the field has no selection, so both ends are clamped to
        // 0 to insert at the start instead of failing.
        int selectionStart = Math.max(bodyEdit.getSelectionStart(), 0);
        int selectionEnd = Math.max(bodyEdit.getSelectionEnd(), 0);

        // min and max order the ends because the selection can run backwards; a selection from 7
        // to 3 replaces characters 3 to 7.
        bodyEdit.getText().replace(Math.min(selectionStart, selectionEnd),
                Math.max(selectionStart, selectionEnd), text, 0,
                text.length());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one the photo button passes to startActivityForResult, and the
        // picked image URI is read only on RESULT_OK.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = intent.getData();
                ImageUploadTask task = new ImageUploadTask(selectedImageUri);
                task.execute();
            }
        }
    }

    /**
     * Inserts a markdown snippet for the tapped button; paired markers then move the caret back so
     * the user types between them.
     */
    class MarkdownToolbarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_bold:
                    // With the caret at 5 the four asterisks fill 5 to 9 and the caret ends at 9;
                    // stepping back 2 puts it at 7, between the two pairs.
                    insertText("****");
                    bodyEdit.setSelection(bodyEdit.getSelectionStart() - 2);
                    break;
                case R.id.btn_italic:
                    // Stepping back 1 puts the caret between the two asterisks.
                    insertText("**");
                    bodyEdit.setSelection(bodyEdit.getSelectionStart() - 1);
                    break;
                case R.id.btn_link:
                    // The snippet is 19 characters; stepping back 14 from its end leaves the caret
                    // 5 characters in, right after "text", so the link label can be typed at once.
                    insertText("[text](http://www.)");
                    bodyEdit.setSelection(bodyEdit.getSelectionStart() - 14);
                    break;
                case R.id.btn_quote:
                    // The quote choice dialog needs the same conditions as the parent preview;
                    // without a parent body a bare ">" is inserted.
                    if (parentAuthor != null && parentMarkdown != null && parentMarkdown.length() > 0)
                        createQuoteDialog().show();
                    else
                        insertText(">");
                    break;
                case R.id.btn_text_size:
                    insertText("#");
                    break;
                case R.id.btn_photo:
                    // Lets the user pick any image type through a chooser; the result comes back
                    // in onActivityResult with request code 1.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_image)), 1);
                    break;
                case R.id.btn_bulletlist:
                    // Both list snippets begin with a newline so the list starts on its own line.
                    insertText("\n* Item\n* Item");
                    break;
                case R.id.btn_numberedlist:
                    insertText("\n1. Item\n2. Item");
                    break;
                case R.id.btn_strikethrough:
                    insertText("~~~~");
                    // Same caret rule as bold: back 2 lands between "~~" and "~~".
                    bodyEdit.setSelection(bodyEdit.getSelectionStart() - 2);
                    break;
                case R.id.btn_superscript:
                    insertText("^");
                    break;
                case R.id.btn_code:
                    insertText("``");
                    // Back 1 lands between the backticks.
                    bodyEdit.setSelection(bodyEdit.getSelectionStart() - 1);
                    break;
                case R.id.btn_subreddit:
                    // The leading space keeps the prefix from joining a word typed before it.
                    insertText(" /r/");
                    break;
                case R.id.btn_user:
                    insertText(" /u/");
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the body is checked; with an empty body the editor closes at once with
        // RESULT_CANCELED, otherwise the discard dialog asks first.
        if (bodyEdit.getText().length() > 0)
            createDiscardDialog().show();
        else {
            Intent result = new Intent();
            setResult(Activity.RESULT_CANCELED, result);
            finish();
            overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_bottom);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_markdown_editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back, so the discard check applies to it too.
                onBackPressed();
                return true;
            case R.id.action_preview:
                // The text is trimmed, so a body of only whitespace counts as empty and shows the
                // toast instead of the preview.
                String markdown = bodyEdit.getText().toString().trim();
                if (markdown.length() == 0)
                    Toast.makeText(this, getString(R.string.preview_markdown_required), Toast.LENGTH_LONG).show();
                else {
                    MarkdownPreviewDialog dialog = MarkdownPreviewDialog.newInstance(markdown);
                    dialog.show(getSupportFragmentManager(), "FRAGMENT_PREVIEW_MARKDOWN");
                }
                return true;
            case R.id.action_send:
                // For t1 and t3 a trimmed empty body is refused; otherwise a null markdownToEdit
                // adds a new comment under parentFullname and a non-null one edits existing text.
                if (editorType.equals("t1") || editorType.equals("t3")) {
                    String commentBody = bodyEdit.getText().toString().trim();
                    if (commentBody.length() == 0)
                        Toast.makeText(this, getString(R.string.send_comment_required), Toast.LENGTH_LONG).show();
                    else {
                        if (markdownToEdit == null) {
                            if (parentFullname == null) {
                                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
                            } else
                                new AddCommentTask(parentFullname, commentBody).execute();
                        } else {
                            // postFullname takes precedence over commentFullname; with neither set
                            // there is nothing to edit, so a generic error is shown.
                            if (postFullname != null)
                                new EditCommentTask(postFullname, commentBody).execute();
                            else if (commentFullname != null)
                                new EditCommentTask(commentFullname, commentBody).execute();
                            else
                                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (editorType.equals("t4")) {
                    String messageBody = bodyEdit.getText().toString().trim();
                    // A null parent means a new message, which needs a body, a captcha answer when
                    // captchaId is set, and both recipient and subject.
                    if (parentFullname == null) {
                        if (messageBody.length() == 0)
                            Toast.makeText(this, getString(R.string.send_message_required), Toast.LENGTH_LONG).show();
                        else {
                            String captcha = captchaEdit.getText().toString().trim();
                            //show toast message and return if captcha required but no answer is given
                            if (captchaId != null && captcha.length() == 0) {
                                Toast.makeText(this, getString(R.string.post_captcha_required), Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String messageTo = recipientEdit.getText().toString().trim();
                            String messageSubject = subjectEdit.getText().toString().trim();
                            // Recipient and subject are trimmed first, so whitespace alone fails
                            // this check.
                            if (messageTo.length() == 0 || messageSubject.length() == 0)
                                Toast.makeText(this, getString(R.string.recipient_and_subject_required), Toast.LENGTH_LONG).show();
                            else {
                                SendMessageTask sendMessageTask = new SendMessageTask(messageTo, messageSubject, messageBody, captcha);
                                sendMessageTask.execute();
                            }
                        }
                    } else {
                        // A reply to an existing message needs only a non-empty body; recipient
                        // and subject are not used.
                        if (messageBody.length() == 0)
                            Toast.makeText(this, getString(R.string.send_message_required), Toast.LENGTH_LONG).show();
                        else {
                            if (parentFullname == null)
                                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
                            else {
                                ReplyMessageTask replyMessageTask = new ReplyMessageTask(parentFullname, messageBody);
                                replyMessageTask.execute();
                            }
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uploads the picked image and writes a markdown link to it into the body; BaseUploadTask does
     * the upload and yields the URL or null.
     */
    private class ImageUploadTask extends BaseUploadTask {

        /**
         * Each task owns its own progress dialog, built with the activity as its context.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ActivityMarkdownEditor.this);

        public ImageUploadTask(Uri imageUri) {
            super(imageUri, ActivityMarkdownEditor.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.uploading_image));
            progressDialog.show();
            // If an earlier upload is still tracked and cannot be cancelled, this new task cancels
            // itself; either way it then becomes the tracked upload.
            if (imageUploadTask != null && !imageUploadTask.cancel(false))
                cancel(true);
            imageUploadTask = this;
            // Clearing the last URL here means a failure later cannot leave an older upload's URL
            // in place.
            uploadedImageUrl = null;
        }

        @Override
        protected void onPostExecute(String imageUrl) {
            // The result is the URL string, or null on failure.
            handleUploadResult(imageUrl);
        }

        /**
         * Runs on the UI thread after the upload. The tracked task is cleared first, then a link
         * is inserted or a failure toast shown, and last the dialog is closed.
         */
        protected void handleUploadResult(String imageUrl) {
            super.onPostExecute(imageUrl);
            imageUploadTask = null;
            if (imageUrl != null) {
                uploadedImageUrl = imageUrl;
                // ".jpg" is appended to the returned URL, so a URL U becomes "[caption](U.jpg)" at
                // the caret.
                insertText("[caption](" + uploadedImageUrl + ".jpg)");
            } else {
                uploadedImageUrl = null;
                Toast.makeText(ActivityMarkdownEditor.this, getString(R.string.upload_failed), Toast.LENGTH_LONG).show();
            }
            // Any exception from dismissing is swallowed, and the dialog reference is dropped in
            // the finally block either way, so it is not reused.
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                progressDialog = null;
            }
        }
    }

    /**
     * Posts a new comment under parentFullname and, on success, returns it to the caller as
     * resultComment with RESULT_OK.
     */
    private class AddCommentTask extends AsyncTask<Void, Integer, String> {

        private ProgressDialog progressDialog = new ProgressDialog(ActivityMarkdownEditor.this);
        private String parentFullname;
        private String text;
        private String errorMessage;

        public AddCommentTask(String parentFullname, String text) {
            this.parentFullname = parentFullname;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.adding_comment));
            progressDialog.show();
        }

        /**
         * Returns the new comment's id or null. On a rate limit or a locked thread it also sets
         * errorMessage for the toast shown in onCommentAdded.
         */
        protected String addComment(Void... voidParams) {
            // A logged-out user gets null with no errorMessage, so the generic not-added toast
            // appears.
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }
            // Any exception, including a failed cast or a null step in the nested
            // data.things[0].data.id lookup, falls to the catch and gives null.
            try {
                AbstractMap response = RedditApi.addComment(parentFullname, text);
                if (response != null) {
                    JSONObject jsonResult = (JSONObject) response.get("json");

                    JSONArray errors = null;
                    // Reading errors is wrapped separately, so a bad errors value leaves it null
                    // and the response is still checked for a rate limit and an id.
                    try {
                        errors = (JSONArray) jsonResult.get("errors");
                    } catch (Exception ignored) {
                    }
                    // The rate limit is checked before the errors array, so its message wins when
                    // both are present; the value is formatted with TimeFormatter into the
                    // message.
                    if (jsonResult.get("ratelimit") != null) {
                        Double rateLimitedTime = (Double) jsonResult.get("ratelimit");
                        errorMessage = getString(R.string.rate_limit_message,
                                TimeFormatter.format(rateLimitedTime));
                        return null;
                    }
                    // Any non-empty errors array means failure; only a THREAD_LOCKED error gets
                    // its own message, and other errors fall back to the default toast.
                    if (errors != null && errors.size() > 0) {
                        if (errors.toString().contains("THREAD_LOCKED"))
                            errorMessage = getString(R.string.thread_locked_message);
                        return null;
                    }
                    //noinspection ConstantConditions
                    return (String) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) jsonResult.get("data")).get("things")).get(0)).get("data")).get("id");
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return addComment(voids);
        }

        @Override
        protected void onPostExecute(String thingId) {
            onCommentAdded(thingId);
        }

        /**
         * Runs on the UI thread. A non-null id means success: a local Comment is built and the
         * activity finishes with RESULT_OK; null leaves the editor open with a toast.
         */
        protected void onCommentAdded(String newCommentThingId) {
            // Dismissing can throw IllegalArgumentException when the dialog's window is already
            // gone; it is caught so the result is still handled.
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {

            }
            if (newCommentThingId != null) {
                Comment newComment = new Comment();
                newComment.setId(newCommentThingId);
                // The fullname is the id with a "t1_" prefix; id "abc" gives "t1_abc".
                newComment.setFullname("t1_" + newCommentThingId);
                newComment.setKind("t1");
                newComment.setLikes("true");
                // Falls back to "You" when no user name is available.
                String author = AccountManager2.getInstance().getUsername() != null ? AccountManager2.getInstance().getUsername() : "You";
                newComment.setAuthor(author);
                newComment.setParentId(parentFullname);
                newComment.setScore(1);
                // currentTimeMillis is in milliseconds, so dividing by 1000 gives seconds; 5000 ms
                // becomes 5.
                newComment.setCreatedUtc(System.currentTimeMillis() / 1000L);
                newComment.setBody(text);
                newComment.setBodyPreview(LinkHelper.unescape(text));

                Intent result = new Intent();
                result.putExtra("type", editorType);
                result.putExtra("thing_id", newCommentThingId);

                // resultComment is set before setResult and finish, so the caller finds it in
                // place when the result arrives.
                resultComment = newComment;
                setResult(Activity.RESULT_OK, result);
                finish();
            } else {
                // errorMessage holds a rate-limit or locked-thread message when addComment set
                // one; otherwise the generic not-added text is shown.
                Toast.makeText(ActivityMarkdownEditor.this, errorMessage != null ? errorMessage : getString(R.string.comment_not_added),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends new text for an existing thing through RedditApi.editText and returns its id. It is
     * started only from the edit branch, where markdownToEdit is non-null.
     */
    private class EditCommentTask extends AsyncTask<Void, Integer, String> {

        private ProgressDialog progressDialog = new ProgressDialog(ActivityMarkdownEditor.this);
        private String thingId;
        private String text;
        private String errorMessage;

        public EditCommentTask(String thingId, String text) {
            this.thingId = thingId;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.editing));
            progressDialog.show();
        }

        /**
         * Unlike addComment this checks only the rate limit, not an errors array; a missing
         * response, a logged-out user or any exception in the nested lookup gives null.
         */
        protected String editComment(Void... voids) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }
            try {
                AbstractMap response = RedditApi.editText(thingId, text);
                if (response != null) {
                    JSONObject jsonResult = (JSONObject) response.get("json");
                    // A rate limit sets errorMessage to the formatted wait time and returns null,
                    // so onEditDone shows that message.
                    if (jsonResult.get("ratelimit") != null) {
                        Double rateLimitedTime = (Double) jsonResult.get("ratelimit");
                        errorMessage = getString(R.string.rate_limit_message,
                                TimeFormatter.format(rateLimitedTime));
                        return null;
                    }
                    //noinspection ConstantConditions
                    return (String) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) jsonResult.get("data")).get("things")).get(0)).get("data")).get("id");
                } else
                    return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return editComment(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onEditDone(result);
        }

        /**
         * Runs on the UI thread. On success the thingId prefix decides whether a Comment object
         * goes back with the result; failure keeps the editor open and shows a toast.
         */
        protected void onEditDone(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {
                // A thingId starting with "t1" gets a rebuilt Comment in resultComment; any other
                // thingId returns only type and thing_id.
                if (thingId.startsWith("t1")) {

                    Comment newComment = new Comment();
                    newComment.setId(result);
                    newComment.setFullname("t1_" + result);
                    newComment.setKind("t1");
                    newComment.setLikes("true");
                    String author = AccountManager2.getInstance().getUsername() != null ? AccountManager2.getInstance().getUsername() : "You";
                    newComment.setAuthor(author);
                    // The parent id comes from the activity's parentFullname field, not from this
                    // task's thingId.
                    newComment.setParentId(parentFullname);
                    newComment.setScore(1);
                    newComment.setCreatedUtc(System.currentTimeMillis() / 1000L);
                    newComment.setBody(text);
                    newComment.setBodyPreview(LinkHelper.unescape(text));
                    // The task only runs when markdownToEdit is non-null, so the edited time is
                    // set here, in seconds like createdUtc.
                    if (markdownToEdit != null)
                        newComment.setEdited(System.currentTimeMillis() / 1000L);

                    Intent intent = new Intent();
                    intent.putExtra("type", editorType);
                    intent.putExtra("thing_id", result);

                    resultComment = newComment;

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // For a non-t1 thingId resultComment is left untouched and the caller gets
                    // only the intent extras.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("type", editorType);
                    returnIntent.putExtra("thing_id", result);

                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            } else
                Toast.makeText(ActivityMarkdownEditor.this, errorMessage != null ? errorMessage : getString(R.string.not_edited),
                        Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends a new message with recipient, subject, body and captcha answer; the Boolean outcome
     * decides between finishing and a toast.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = new ProgressDialog(ActivityMarkdownEditor.this);
        private String recipient;
        private String subject;
        private String text;
        private String captcha;
        private String errorMessage;

        public SendMessageTask(String recipient, String subject, String text, String captcha) {
            this.recipient = recipient;
            this.subject = subject;
            this.text = text;
            this.captcha = captcha;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.sending_message));
            progressDialog.show();
        }


        /**
         * Returns true only when the response has no rate limit and an empty errors array. A
         * logged-out user or a rate limit gives null; no response, errors or any exception give
         * false.
         */
        protected Boolean sendMessage(Void... voids) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }
            try {
                // captchaId is read from the activity field at send time; the answer typed by the
                // user travels in this task.
                AbstractMap response = RedditApi.composeMessage(recipient, subject, text, captchaId, captcha);
                if (response != null) {
                    JSONObject jsonResult = (JSONObject) response.get("json");
                    if (jsonResult.get("ratelimit") != null) {
                        Double rateLimitedTime = (Double) jsonResult.get("ratelimit");
                        errorMessage = getString(R.string.rate_limit_message,
                                TimeFormatter.format(rateLimitedTime));
                        return null;
                    }
                    // A missing errors array makes isEmpty throw, which the catch turns into
                    // false.
                    JSONArray errors = (JSONArray) jsonResult.get("errors");
                    if (!errors.isEmpty()) {
                        // Only a BAD_CAPTCHA error gets its own message; other errors leave
                        // errorMessage null and the generic not-sent text is used.
                        if (errors.toJSONString().contains("BAD_CAPTCHA")) {
                            errorMessage = getString(R.string.incorrect_captcha);
                        }
                        return false;
                    }
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return sendMessage(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onMessageSent(result);
        }

        /**
         * null and false are both failures, so the null from a logged-out user or a rate limit
         * ends up in the same branch as an error.
         */
        protected void onMessageSent(Boolean messageSent) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (messageSent != null && messageSent) {
                Toast.makeText(ActivityMarkdownEditor.this, getString(R.string.message_sent), Toast.LENGTH_LONG).show();
                // Finishing without setResult leaves the activity's result at the default
                // RESULT_CANCELED.
                finish();
            } else {
                // The captcha error is recognised by comparing errorMessage with the same string
                // resource sendMessage stored, which triggers the refresh button's handler.
                if (errorMessage != null && errorMessage.equals(getString(R.string.incorrect_captcha))) {
                    //force captcha refresh if the last given answer was incorrect
                    refreshCaptchaButton.performClick();
                }
                Toast.makeText(ActivityMarkdownEditor.this,
                        errorMessage != null ? errorMessage : getString(R.string.message_not_sent),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Replies to the message at parentFullname; a non-null id from the response counts as success.
     */
    private class ReplyMessageTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(ActivityMarkdownEditor.this);
        private String parentFullname;
        private String text;
        private String errorMessage;

        public ReplyMessageTask(String parentFullname, String text) {
            this.parentFullname = parentFullname;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.sending_message));
            progressDialog.show();
        }

        /**
         * Returns the reply's id or null. A rate limit also sets errorMessage, and a missing
         * response, a logged-out user or any exception in the nested lookup give null with no
         * message.
         */
        protected String replyToMessage(Void... voids) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }
            try {
                AbstractMap response = RedditApi.replyToMessage(parentFullname, text);
                if (response != null) {
                    JSONObject jsonResult = (JSONObject) response.get("json");
                    if (jsonResult.get("ratelimit") != null) {
                        Double rateLimitedTime = (Double) jsonResult.get("ratelimit");
                        errorMessage = getString(R.string.rate_limit_message,
                                TimeFormatter.format(rateLimitedTime));
                        return null;
                    }
                    //noinspection ConstantConditions
                    return (String) ((JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) jsonResult.get("data")).get("things")).get(0)).get("data")).get("id");
                } else
                    return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return replyToMessage(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onReplySent(result);
        }

        /**
         * Runs on the UI thread: success shows a sent toast and finishes without setting a result;
         * failure keeps the editor open with the rate-limit or generic message.
         */
        protected void onReplySent(String repliedMessageThingId) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (repliedMessageThingId != null) {

                Toast.makeText(ActivityMarkdownEditor.this, getString(R.string.message_sent), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(ActivityMarkdownEditor.this,
                        errorMessage != null ? errorMessage : getString(R.string.message_not_sent),
                        Toast.LENGTH_LONG).show();
            }
        }

    }


}
