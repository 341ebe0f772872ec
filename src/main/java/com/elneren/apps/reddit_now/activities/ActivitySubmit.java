/*
 * Lets a logged-in user write a post for a subreddit as text, image or link, with the kind chosen
 * by three tabs. The form fields and the current tab tag feed submitPost, which checks the input
 * and starts SubmitPostTask; that task calls RedditApi.submit in the background, then opens the
 * new post or shows an error. Images come from a system picker. For the image tab, UploadImageTask
 * uploads the picture and fills imgurUrl. For the text body, InsertImageTask uploads it and
 * inserts markdown at the cursor. FetchFlairsTask loads link flairs into a dialog, and the chosen
 * flair is remembered together with the subreddit it was picked for. The tab, the upload URL and
 * status, and the image URI are kept across recreation through the saved-instance bundle.
 */
package com.elneren.apps.reddit_now.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import app.images.ImageUtils;
import app.reddit.SubredditNames;
import app.reddit.TimeFormatter;
import app.resources.SettingsStore;
import app.ui.MarkdownPreviewDialog;
import app.ui.SubredditRulesSheet;
import app.utils.IntentUtils;
import upload.BaseUploadTask;
import swipe.SwipeBackHelper;
import app.api.AccountManager2;
import app.api.RedditApi;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Nested tasks and listeners are inner classes that read and write these fields directly, so all
 * of them share one set of form state.
 */
public class ActivitySubmit extends AppCompatActivity {

    /**
     * Tag of the current tab: "text", "image" or "link". The tab-change listener keeps it in sync,
     * and submitPost treats any value other than text or image as a link post.
     */
    private String selectedTab = "text";
    /**
     * Chosen flair as a two-element array of flair text and template id, as built in
     * onFlairsFetched. It stays null until the flair dialog sets it.
     */
    private String[] selectedFlair = null;
    /**
     * The subreddit name the chosen flair was picked for, or null.
     */
    private String selectedFlairSubreddit;

    /**
     * Markdown toolbar buttons. All of them share one FormatButtonListener, which tells them apart
     * by view id.
     */
    private ImageButton btnBold, btnItalic, btnLink, btnQuote, btnTextSize, btnPhoto, btnBulletList,
            btnNumberedList, btnStrikethrough, btnSuperscript, btnCode, btnSubreddit, btnUser;

    private EditText titleEditText;
    private EditText urlEditText, textEditText, imageUrlEditText;
    /**
     * Suggestions come from the merged subreddit list built in onCreate.
     */
    private AutoCompleteTextView subredditEditText;

    /**
     * Wraps the image preview. It is shown when an image is picked and hidden when an upload
     * fails.
     */
    private View chosenImageContainer;

    /**
     * Button displays flairs of current subreddit
     */
    private Button flairButton;
    private Button previewButton;

    private Button rulesButton;

    /**
     * Mark post as NSFW.
     */
    private ToggleButton nsfwToggle;

    /**
     * Mark post as spoiler
     */
    private ToggleButton spoilerToggle;

    private Button chooseImageButton;

    private ImageView chosenImagePreview;
    private ProgressBar progressBar;

    /**
     * Downsampled preview bitmap. It is recycled before being replaced, so only one decoded
     * preview is held at a time.
     */
    private Bitmap chosenImageBitmap;
    /**
     * Picked image URI. It is saved in onSaveInstanceState so the preview can be rebuilt after
     * recreation.
     */
    private Uri chosenImageUri;

    /**
     * URL from the last successful image-tab upload. It is null while an upload runs or after a
     * failure.
     */
    private String imgurUrl;
    /**
     * URL from the last successful body image insert, or null.
     */
    private String insertedImageUrl;
    /**
     * The insert task now running. Its onPreExecute sets it and its finish clears it, so a new
     * insert can find and cancel an earlier one.
     */
    private InsertImageTask insertImageTask;
    /**
     * The image-tab upload now running. It is set and cleared the same way, so only one upload is
     * tracked.
     */
    private UploadImageTask uploadImageTask;

    /**
     * String resource id shown on the choose-image button, or 0 for none. It is saved and restored
     * with the instance state.
     */
    private int uploadStatus;

    /**
     * Post replies should be sent to inbox.
     */
    private CheckBox sendRepliesCheckBox;

    private TextView flairTextView;

    /**
     * Whether post replies are sent to inbox.
     */
    private boolean sendReplies = true;

    /**
     * One listener instance serves every formatting button.
     */
    private FormatButtonListener formatButtonListener;
    private ActionBar actionBar;

    /**
     * Checks the title, then the subreddit, then whatever content the current tab needs, and stops
     * at the first empty one with a toast. The text tab sends kind self and allows an empty body;
     * the image and link tabs send kind link with a URL. The toggles and sendReplies are read at
     * this moment and copied into the task, so later changes do not affect a request already
     * started.
     */
    private void submitPost() {
        String title = titleEditText.getText().toString().trim();

        if (title.length() == 0) {
            Toast.makeText(this, getString(R.string.post_title_required),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String subreddit = subredditEditText.getText().toString().trim();
        if (subreddit.length() == 0) {
            Toast.makeText(this, getString(R.string.post_subreddit_required),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedTab.equals("text")) {
            String text = textEditText.getText().toString().trim();
            new SubmitPostTask(this, "self", title, subreddit, text, nsfwToggle
                    .isChecked(), spoilerToggle.isChecked(), sendReplies).execute();

        } else if (selectedTab.equals("image")) {
            // A finished upload's URL takes priority. The typed URL is used only while imgurUrl is
            // null, which includes the whole time an upload is running.
            if (imgurUrl == null) {
                String imageUrl = imageUrlEditText.getText().toString().trim();
                if (imageUrl.length() == 0) {
                    Toast.makeText(this,
                            getString(R.string.post_image_url_required),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                new SubmitPostTask(this, "link", title, subreddit, imageUrl, nsfwToggle
                        .isChecked(), spoilerToggle.isChecked(), sendReplies).execute();
            } else {
                new SubmitPostTask(this, "link", title, subreddit, imgurUrl, nsfwToggle
                        .isChecked(), spoilerToggle.isChecked(), sendReplies).execute();
            }
        } else {
            String url = urlEditText.getText().toString().trim();
            if (url.length() == 0) {
                Toast.makeText(this, getString(R.string.post_url_required),
                        Toast.LENGTH_LONG).show();
                return;
            }
            new SubmitPostTask(this, "link", title, subreddit, url, nsfwToggle
                    .isChecked(), spoilerToggle.isChecked(), sendReplies).execute();
        }
    }

    /**
     * Builds the discard-or-keep prompt. fromRight is true when reached by swipe-back; it selects
     * the slide-out-right exit animation and, on cancel, moves the swiped window back. The dialog
     * is not cancelable, so the user must press one of the two buttons.
     */
    private Dialog createExitDialog(final boolean fromRight) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.exit_editor_prompt_title));
        builder.setMessage(getString(R.string.exit_editor_prompt_message));

        builder.setPositiveButton(getString(R.string.discard),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();

                        // overridePendingTransition follows finish so that this exit uses the
                        // chosen pair of animations instead of the default.
                        if (fromRight) {
                            overridePendingTransition(
                                    R.anim.scale_fade_in,
                                    R.anim.slide_out_right);
                        } else {
                            overridePendingTransition(
                                    R.anim.scale_fade_in,
                                    R.anim.slide_out_bottom);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (fromRight) {
                            try {
                                // A swipe shifts the decor view sideways, and setting translationX
                                // back to 0 restores it when the user keeps editing. Any failure
                                // here is ignored.
                                getWindow().getDecorView().setTranslationX(0);
                            } catch (Exception ex) {
                            }
                        }
                        dialog.cancel();
                    }
                });

        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Replaces the current selection in the body, or inserts at the cursor when nothing is
     * selected. Selection offsets can be -1 when there is none, so both are clamped to 0. min and
     * max handle a selection made backwards: a selection from 8 back to 3 replaces characters 3 to
     * 8.
     */
    private void insertText(String text) {
        int start = Math.max(textEditText.getSelectionStart(), 0);
        int end = Math.max(textEditText.getSelectionEnd(), 0);
        textEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                text, 0, text.length());
    }

    /**
     * Formats text with the flair_text resource and bolds the first seven characters of the result
     * before showing it in the flair label.
     */
    private void setFlairText(String text) {
        // Format text
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(
                R.string.flair_text, text));
        ssb.setSpan(bss, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        flairTextView.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Stores a string resource id as the upload status. Only positive ids are shown, as the
     * choose-image button's text, so 0 just clears the stored value and leaves the button alone.
     */
    private void setUploadStatus(int status) {
        uploadStatus = status;
        if (status > 0) {
            chooseImageButton.setText(status);
        }
    }

    /**
     * Builds a radio list from flairs, each a String[] of display text and template id, with one
     * button per entry in list order. The positive button maps the checked button back to its
     * entry by comparing text. The loop does not stop at a match, so if two flairs share the same
     * text the later one wins. It returns the builder, and the caller creates and shows the
     * dialog.
     */
    private AlertDialog.Builder createFlairDialog(final List flairs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.link_flair_dialog_title);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View dialogView = layoutInflater.inflate(
                R.layout.dialog_link_flair, null);
        builder.setView(dialogView);
        final RadioGroup radioGroup = (RadioGroup) dialogView
                .findViewById(R.id.radioGroupLinkFlair);

        String[] flairs_array = null;
        RadioButton radioButton = null;
        for (Object obj : flairs) {
            flairs_array = (String[]) obj;

            radioButton = new RadioButton(this);
            radioButton.setText(flairs_array[0]);
            radioGroup.addView(radioButton);
        }

        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.set),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String[] flairs_array = null;
                        int id_selected = radioGroup
                                .getCheckedRadioButtonId();
                        Log.i("FLAIR", "Selected id: " + id_selected);
                        // getCheckedRadioButtonId returns -1 when nothing is checked; pressing Set
                        // then leaves any earlier flair choice unchanged.
                        if (id_selected > -1) {
                            RadioButton rb = (RadioButton) dialogView
                                    .findViewById(id_selected);
                            if (rb != null) {
                                // Find selected flair by name
                                String selected_flair = (String) rb.getText();
                                for (Object obj : flairs) {
                                    flairs_array = (String[]) obj;
                                    if (flairs_array[0].equals(selected_flair)) {
                                        selectedFlair = flairs_array;
                                        // Records the subreddit typed at the moment of choosing.
                                        // SubmitPostTask sends the flair only if the post's
                                        // subreddit still matches it, ignoring case: a flair
                                        // picked for pics is dropped if the post goes to aww, but
                                        // kept for PICS.
                                        selectedFlairSubreddit = subredditEditText.getText()
                                                .toString().trim();
                                        setFlairText(flairs_array[0]);
                                        Log.i("FLAIR", "Flair: "
                                                + flairs_array[0] + " - "
                                                + flairs_array[1]);
                                    }
                                }
                            }
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder;
    }

    /**
     * Shows the preview container, recycles any previous bitmap, then decodes a downsampled bitmap
     * with 400 by 400 passed as the target size. It runs after picking and again when restoring
     * state, where only the URI survives.
     */
    public void setChosenImage(Uri imageUri) {
        chosenImageContainer.setVisibility(View.VISIBLE);
        if (chosenImageBitmap != null) {
            chosenImageBitmap.recycle();
        }
        chosenImageUri = imageUri;
        chosenImageBitmap = ImageUtils.decodeSampledBitmapFromUri(this, imageUri, 400,
                400);
        chosenImagePreview.setImageBitmap(chosenImageBitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: // Insert image into body text
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    new InsertImageTask(imageUri).execute();
                }
                break;
            case 1: // Set image for link post
                if (resultCode == RESULT_OK && data != null) {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        setChosenImage(imageUri);
                        new UploadImageTask(imageUri).execute();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (titleEditText.getText().length() > 0 || subredditEditText.getText().length() > 0
                || textEditText.getText().length() > 0 || imageUrlEditText.getText().length() > 0
                || urlEditText.getText().length() > 0) {
            Dialog dialog = createExitDialog(false);
            dialog.show();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_bottom);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsStore.applyTheme(this, true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submit);

        // finish only takes effect after onCreate returns, so the setup below still runs for a
        // logged-out user.
        if (AccountManager2.getInstance().isLoggedOut()) {
            Toast.makeText(this, getString(R.string.login_to_submit_post),
                    Toast.LENGTH_LONG).show();
            finish();
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Swipe-to-go-back is on unless the preference is explicitly false.
        if (prefs.getBoolean("swipe_to_go_back", true)) {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {

                @Override
                public void onSwipeBack() {
                    if (titleEditText.getText().length() > 0
                            || subredditEditText.getText().length() > 0
                            || textEditText.getText().length() > 0
                            || imageUrlEditText.getText().length() > 0
                            || urlEditText.getText().length() > 0) {
                        Dialog dialog = createExitDialog(true);
                        dialog.show();
                    } else {
                        finish();
                        overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                    }
                }
            });
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getString(R.string.activity_submit_post_title));
        actionBar.setElevation(0);

        titleEditText = (EditText) findViewById(R.id.title);

        // Titles are capped at 300 characters as they are typed.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(300);

        // The built-in names are the fallback: if reading or merging subscriptions throws, the
        // suggestions stay as this array.
        String[] subreddits = SubredditNames.subreddits;
        try {
            List<String> usersubreddits = AccountManager2.getInstance()
                    .getSubscribedSubreddits();

            // Remove multireddits
            Iterator<String> iter = usersubreddits.iterator();
            while (iter.hasNext()) {
                if (iter.next().startsWith("m/")) {
                    iter.remove();
                }
            }

            // The HashSet drops exact duplicates between subscribed names and built-in names,
            // which are lowercased first. The resulting order is whatever the set yields.
            HashSet<String> hashset = new HashSet<String>(usersubreddits);
            for (String name : SubredditNames.subreddits) {
                hashset.add(name.toLowerCase());
            }

            subreddits = new String[hashset.size()];
            hashset.toArray(subreddits);
        } catch (Exception ex) {
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, subreddits);

        subredditEditText = (AutoCompleteTextView) findViewById(R.id.subreddit_name);
        subredditEditText.setAdapter(adapter);

        titleEditText.setFilters(filters);
        titleEditText.requestFocus();

        nsfwToggle = (ToggleButton) findViewById(R.id.nsfw_tag_button);
        spoilerToggle = (ToggleButton) findViewById(R.id.spoiler_tag_button);
        flairButton = (Button) findViewById(R.id.flair_button);
        flairButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String subreddit = subredditEditText.getText().toString().trim();
                if (subreddit.length() == 0) {
                    Toast.makeText(ActivitySubmit.this,
                            getString(R.string.post_subreddit_required),
                            Toast.LENGTH_LONG).show();
                } else {
                    FetchFlairsTask run = new FetchFlairsTask(subreddit);
                    run.execute();
                }
            }
        });
        flairTextView = (TextView) findViewById(R.id.flair_text);
        setFlairText(getString(R.string.flair_text_default));

        rulesButton = (Button) findViewById(R.id.rules_button);
        rulesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String subredditName = subredditEditText.getText().toString().trim();
                if (subredditName.length() == 0) {
                    Toast.makeText(ActivitySubmit.this,
                            getString(R.string.post_subreddit_required),
                            Toast.LENGTH_LONG).show();
                } else {
                    SubredditRulesSheet sheet = SubredditRulesSheet
                            .newInstance(subredditName);
                    sheet.show(getSupportFragmentManager(), "subreddit_rules_fragment");
                }
            }
        });

        urlEditText = (EditText) findViewById(R.id.post_url);

        Intent intent = getIntent();
        if (intent != null) {
            // A POST_SUBREDDIT extra fills in the subreddit; otherwise the text of an ACTION_SEND
            // share goes into the URL field. Only one of the two is applied.
            if (intent.hasExtra("POST_SUBREDDIT")) {
                Bundle extras = intent.getExtras();
                subredditEditText.setText(extras.getString("POST_SUBREDDIT"));
            } else if (Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())) {
                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    String intentExtraText = intent
                            .getStringExtra(Intent.EXTRA_TEXT);
                    urlEditText.setText(intentExtraText);
                }
            }
        }

        textEditText = (EditText) findViewById(R.id.post_text);
        previewButton = (Button) findViewById(R.id.preview_button);
        previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String markdown = textEditText.getText().toString().trim();
                if (markdown.length() == 0) {
                    Toast.makeText(ActivitySubmit.this,
                            getString(R.string.preview_markdown_required),
                            Toast.LENGTH_LONG).show();
                } else {
                    MarkdownPreviewDialog dialog = MarkdownPreviewDialog
                            .newInstance(markdown);
                    dialog.show(getSupportFragmentManager(),
                            "FRAGMENT_PREVIEW_MARKDOWN");
                }
            }
        });

        chosenImageContainer = findViewById(R.id.chosen_image_container);

        imageUrlEditText = (EditText) findViewById(R.id.post_image_url);
        chooseImageButton = (Button) findViewById(R.id.choose_image_button);
        chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 sends the picked image to the image-tab upload in
                // onActivityResult.
                startActivityForResult(
                        Intent.createChooser(intent,
                                getString(R.string.upload_image)), 1);
            }
        });

        chosenImagePreview = (ImageView) findViewById(R.id.choosen_image_preview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();

        // Tab tags double as the selectedTab values that submitPost compares against, so renaming
        // a tag changes which post kind is sent.
        TabHost.TabSpec spec = tabHost.newTabSpec("text");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getResources().getString(R.string.submit_text));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("image");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getResources().getString(R.string.submit_image));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("link");
        spec.setContent(R.id.tab3);
        spec.setIndicator(getResources().getString(R.string.submit_link));
        tabHost.addTab(spec);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // This fires on every tab switch, including the programmatic ones below, which keeps
            // selectedTab matching the visible tab.
            public void onTabChanged(String tabId) {
                selectedTab = tabId;
            }
        });

        // Shared text lands in the URL field, so the screen opens on the link tab, where that text
        // becomes the submission target.
        if (urlEditText.getText().length() > 0) {
            tabHost.setCurrentTabByTag("link");
        }

        sendRepliesCheckBox = (CheckBox) findViewById(R.id.send_replies_to_inbox);
        sendRepliesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The copy is read by submitPost at send time.
                sendReplies = isChecked;
            }
        });

        formatButtonListener = new FormatButtonListener();

        btnBold = (ImageButton) findViewById(R.id.btn_bold);
        btnBold.setOnClickListener(formatButtonListener);
        btnItalic = (ImageButton) findViewById(R.id.btn_italic);
        btnItalic.setOnClickListener(formatButtonListener);
        btnLink = (ImageButton) findViewById(R.id.btn_link);
        btnLink.setOnClickListener(formatButtonListener);
        btnQuote = (ImageButton) findViewById(R.id.btn_quote);
        btnQuote.setOnClickListener(formatButtonListener);
        btnTextSize = (ImageButton) findViewById(R.id.btn_text_size);
        btnTextSize.setOnClickListener(formatButtonListener);
        btnPhoto = (ImageButton) findViewById(R.id.btn_photo);
        btnPhoto.setOnClickListener(formatButtonListener);
        btnBulletList = (ImageButton) findViewById(R.id.btn_bulletlist);
        btnBulletList.setOnClickListener(formatButtonListener);
        btnNumberedList = (ImageButton) findViewById(R.id.btn_numberedlist);
        btnNumberedList.setOnClickListener(formatButtonListener);
        btnStrikethrough = (ImageButton) findViewById(R.id.btn_strikethrough);
        btnStrikethrough.setOnClickListener(formatButtonListener);
        btnSuperscript = (ImageButton) findViewById(R.id.btn_superscript);
        btnSuperscript.setOnClickListener(formatButtonListener);
        btnCode = (ImageButton) findViewById(R.id.btn_code);
        btnCode.setOnClickListener(formatButtonListener);
        btnSubreddit = (ImageButton) findViewById(R.id.btn_subreddit);
        btnSubreddit.setOnClickListener(formatButtonListener);
        btnUser = (ImageButton) findViewById(R.id.btn_user);
        btnUser.setOnClickListener(formatButtonListener);

        // Restore saved instance state
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState.
            selectedTab = savedInstanceState.getString("tabSelected");
            if (selectedTab != null) {
                tabHost.setCurrentTabByTag(selectedTab);
            }

            // Restores a finished upload URL so the image tab can submit without uploading again.
            // An upload that was still running is not restarted.
            imgurUrl = savedInstanceState.getString("imgurUrl");
            uploadStatus = savedInstanceState.getInt("imgurUploadStatus");
            chosenImageUri = savedInstanceState.getParcelable("imageUri");
            if (chosenImageUri != null) {
                setChosenImage(chosenImageUri);
            }
        }

        // Re-applies the saved status text because the button is a freshly inflated view.
        if (uploadStatus != 0) {
            setUploadStatus(uploadStatus);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_submit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_send:
                submitPost();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("tabSelected", selectedTab);
        outState.putString("imgurUrl", imgurUrl);
        outState.putInt("imgurUploadStatus", uploadStatus);
        outState.putParcelable("imageUri", chosenImageUri);
    }

    /**
     * Sends one post in the background using values captured at construction, with a progress
     * dialog showing meanwhile. On the main thread it then opens the new post and closes this
     * screen, or shows a snackbar. errorMessage carries a specific reason from the background step
     * to onSubmitFinished.
     */
    private class SubmitPostTask extends AsyncTask<Void, Void, String> {
        private Context context;
        String title;
        String subreddit;
        String text;
        String kind;
        boolean nsfw;
        boolean spoiler;
        /**
         * Shadows the activity field of the same name; this captured copy is the one sent.
         */
        boolean sendReplies;
        private ProgressDialog progressDialog;
        private String errorMessage;

        SubmitPostTask(Context context, String kind, String title,
                       String subreddit, String text, boolean nsfw, boolean spoiler,
                       boolean sendReplies) {
            this.context = context;
            this.progressDialog = new ProgressDialog(
                    ActivitySubmit.this);
            this.title = title;
            this.subreddit = subreddit;
            this.text = text;
            this.kind = kind;
            this.nsfw = nsfw;
            this.spoiler = spoiler;
            this.sendReplies = sendReplies;
        }

        /**
         * Returns the new post's URL, or null for any failure: logged out, null response, rate
         * limit, non-empty errors, missing data or url, or an exception. Only the rate limit and
         * QUOTA_FILLED errors set a specific errorMessage; the rest fall back to the generic
         * message. It reads selectedFlair and selectedFlairSubreddit when it runs, so the flair
         * sent is whichever is set at request time.
         */
        public String doSubmit(Void... nothing) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }

            try {
                AbstractMap resp = RedditApi.submit(kind, title, subreddit, text,
                        subreddit.equalsIgnoreCase(selectedFlairSubreddit) ? selectedFlair : null,
                        nsfw, spoiler, sendReplies);
                if (resp != null) {
                    JSONObject json = (JSONObject) resp.get("json");

                    // check if rate limit has been exceeded
                    if (json.get("ratelimit") != null) {
                        // A ratelimit value means the request was refused; the number is formatted
                        // by TimeFormatter into the message.
                        double time = (Double) json.get("ratelimit");
                        errorMessage = getString(
                                R.string.rate_limit_message,
                                TimeFormatter.format(time));
                        return null;
                    }

                    JSONArray errors = (JSONArray) json.get("errors");
                    if (errors.isEmpty()) {
                        JSONObject data = (JSONObject) json.get("data");
                        if (data != null) {
                            String url = (String) data.get("url");
                            if (url != null) {
                                return url;
                            }
                        }
                    } else {
                        // Handle errors, such as quota filled
                        if (errors.toString().contains("QUOTA_FILLED")) {
                            errorMessage = getString(R.string.quota_filled);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Dismisses the progress dialog first. A non-null url opens the post and finishes the
         * activity. Otherwise a snackbar on the content root shows errorMessage or the generic
         * submit error.
         */
        public void onSubmitFinished(String url) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (url != null) {
                IntentUtils.openPost(context, url);
                finish();
            } else {
                View rootView = findViewById(android.R.id.content);
                Snackbar.make(rootView, errorMessage != null ? errorMessage
                                : getString(R.string.submit_post_error),
                        Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... nothing) {
            return doSubmit();
        }

        @Override
        protected void onPostExecute(String url) {
            onSubmitFinished(url);
        }

        @Override
        protected void onPreExecute() {
            // A task cancelled here delivers to onCancelled instead of onPostExecute, so no
            // progress dialog or snackbar appears.
            if (AccountManager2.getInstance().isLoggedOut()) {
                cancel(true);
                return;
            }

            progressDialog.setMessage(context
                    .getString(R.string.submitting_post));
            progressDialog.show();
        }
    }

    /**
     * Loads link flairs for the subreddit captured when the button was pressed. The flair button
     * is disabled in onPreExecute and re-enabled in onFlairsFetched, so the button cannot start a
     * second fetch while one is running.
     */
    private class FetchFlairsTask extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog progressDialog;
        private String subreddit;

        public FetchFlairsTask(String subreddit) {
            this.progressDialog = new ProgressDialog(
                    ActivitySubmit.this);
            this.subreddit = subreddit;
        }

        /**
         * Returns null when logged out or on any exception; onFlairsFetched reports that as flair
         * not supported.
         */
        protected JSONObject fetchFlairs(Void... nothing) {
            if (AccountManager2.getInstance().isLoggedOut()) {
                return null;
            }
            try {
                return RedditApi.getLinkFlairs(subreddit);
            } catch (Exception ex) {
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        protected void onFlairsFetched(JSONObject resp) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            flairButton.setEnabled(true);
            if (resp != null) {
                try {
                    JSONArray flairs = (JSONArray) resp.get("choices");
                    if (flairs != null) {
                        List valid_flairs = new ArrayList();
                        JSONObject o = null;
                        String text = null, id = null;
                        for (int i = 0; i < flairs.size(); i++) {
                            o = (JSONObject) flairs.get(i);
                            text = (String) o.get("flair_text");
                            id = (String) o.get("flair_template_id");
                            // Entries missing either value are skipped: of three choices where one
                            // has no template id, the dialog lists two.
                            if (text != null && id != null) {
                                valid_flairs.add(new String[]{text, id});
                            }
                        }

                        if (valid_flairs.size() > 0) {
                            AlertDialog dialog = createFlairDialog(
                                    valid_flairs).create();
                            dialog.show();
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (Exception ex) {
                    Toast.makeText(ActivitySubmit.this,
                            getString(R.string.error), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }

            Toast.makeText(ActivitySubmit.this,
                    getString(R.string.setting_flair_not_supported),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            return fetchFlairs();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            onFlairsFetched(result);
        }

        @Override
        protected void onPreExecute() {
            flairButton.setEnabled(false);
            progressDialog.setMessage(getString(R.string.loading_flairs));
            progressDialog.show();
        }

    }

    /**
     * Uploads the image-tab picture through BaseUploadTask, with the preview dimmed and the
     * progress bar shown while it runs. On success the URL is stored in imgurUrl and copied into
     * the image URL field. On failure imgurUrl is cleared, the button shows retry text and the
     * preview is hidden.
     */
    private class UploadImageTask extends BaseUploadTask {

        public UploadImageTask(Uri imageUri) {
            super(imageUri, ActivitySubmit.this);
        }

        protected void onUploadFinished(String url) {
            super.onPostExecute(url);
            uploadImageTask = null;
            if (url != null) {
                imgurUrl = url;
                imageUrlEditText.setText(imgurUrl);
            } else {
                imgurUrl = null;
                setUploadStatus(R.string.upload_failed_retry);
                chosenImageContainer.setVisibility(View.GONE);
                Toast.makeText(ActivitySubmit.this, "Error", Toast.LENGTH_LONG)
                        .show();
            }
            // Restores full opacity from the 64 set in onPreExecute, for both outcomes.
            chosenImagePreview.setImageAlpha(255);
            progressBar.setVisibility(View.GONE);
            chooseImageButton.setEnabled(true);
        }

        protected void onPostExecute(String url) {
            onUploadFinished(url);
        }

        /**
         * Asks any earlier tracked upload to cancel without interrupting; if that call returns
         * false, this new task cancels itself. imgurUrl is cleared so a submit made during the
         * upload uses the typed URL.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (uploadImageTask != null) {
                if (!uploadImageTask.cancel(false)) {
                    cancel(true);
                }
            }
            uploadImageTask = this;
            imgurUrl = null;
            chooseImageButton.setEnabled(false);
            setUploadStatus(R.string.upload_image);
            progressBar.setVisibility(View.VISIBLE);
            chosenImagePreview.setImageAlpha(64);
        }
    }

    /**
     * Uploads an image picked from the toolbar and inserts a markdown image link at the body
     * cursor, with a progress dialog while it runs.
     */
    private class InsertImageTask extends BaseUploadTask {
        private ProgressDialog progressDialog;

        public InsertImageTask(Uri imageUri) {
            super(imageUri, ActivitySubmit.this);
            progressDialog = new ProgressDialog(ActivitySubmit.this);
        }

        protected void onInsertImageFinished(String url) {
            super.onPostExecute(url);
            insertImageTask = null;
            if (url != null) {
                insertedImageUrl = url;
                // Appends .jpg to the returned URL: for a returned URL U the body gets
                // [caption](U.jpg), replacing any selected text.
                insertText("[caption](" + insertedImageUrl + ".jpg)");
            } else {
                insertedImageUrl = null;
                Toast.makeText(ActivitySubmit.this,
                        getString(R.string.upload_failed), Toast.LENGTH_LONG)
                        .show();
            }

            // Errors while dismissing are swallowed, and the dialog reference is dropped in every
            // case, so a later call finds it null.
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
        }

        protected void onPostExecute(String url) {
            onInsertImageFinished(url);
        }

        /**
         * Mirrors UploadImageTask: one body-image insert is tracked at a time, and
         * insertedImageUrl is cleared until it finishes.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.uploading_image));
            progressDialog.show();
            if (insertImageTask != null) {
                // If the earlier insert cannot be cancelled, this task cancels itself and
                // dismisses the dialog it has just shown.
                if (!insertImageTask.cancel(false)) {
                    cancel(true);
                    progressDialog.dismiss();
                }
            }
            insertImageTask = this;
            insertedImageUrl = null;
        }
    }

    /**
     * Inserts markdown syntax through insertText. For paired markers it then steps the cursor back
     * inside the pair; each step-back count is taken from the cursor position right after the
     * inserted text.
     */
    class FormatButtonListener implements View.OnClickListener {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_bold:
                    // bold
                    insertText("****");
                    // With the cursor at 10, inserting four asterisks leaves it at 14; stepping
                    // back 2 puts it at 12, between the two pairs.
                    textEditText.setSelection(textEditText.getSelectionStart() - 2);
                    break;
                case R.id.btn_italic:
                    // italic
                    insertText("**");
                    // Stepping back 1 puts the cursor between the two asterisks.
                    textEditText.setSelection(textEditText.getSelectionStart() - 1);
                    break;
                case R.id.btn_quote:
                    // quote
                    insertText(">");
                    break;
                case R.id.btn_text_size:
                    // text size
                    insertText("#");
                    break;
                case R.id.btn_bulletlist:
                    // bullet list
                    insertText("\n* Item\n* Item");
                    break;
                case R.id.btn_numberedlist:
                    // numbered list
                    insertText("\n1. Item\n2. Item");
                    break;
                case R.id.btn_code:
                    // code
                    insertText("\n    ");
                    break;
                case R.id.btn_link:
                    // hyper link
                    insertText("[text](http://www.)");
                    // The link template is 19 characters long. Stepping back 14 from its end lands
                    // at offset 5 into it, right after the word text and before the closing
                    // bracket.
                    textEditText.setSelection(textEditText.getSelectionStart() - 14);
                    break;
                case R.id.btn_subreddit:
                    // subreddit
                    insertText(" /r/");
                    break;
                case R.id.btn_user:
                    // user
                    insertText(" /u/");
                    break;
                case R.id.btn_photo:
                    // photo
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 0 sends the picked image to InsertImageTask in
                    // onActivityResult.
                    startActivityForResult(
                            Intent.createChooser(intent,
                                    getString(R.string.upload_image)), 0);
                    break;
                case R.id.btn_strikethrough:
                    // strike through
                    insertText("~~~~");
                    // Same step-back as bold: the cursor lands between the two pairs of tildes.
                    textEditText.setSelection(textEditText.getSelectionStart() - 2);
                    break;
                case R.id.btn_superscript:
                    // superscript
                    insertText("^");
                    break;
                default:
                    break;
            }
        }
    }
}
