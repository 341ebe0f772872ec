/*
 * Shows one message thread in a MessageThreadFragment and offers reply and profile actions.
 * onCreate applies the theme and bar colours, reads the Message parcelable from the intent extras,
 * and on first creation puts the fragment in content_frame or finishes if there is no message. The
 * message field drives the menu: onPrepareOptionsMenu hides actions when it is null or the user is
 * logged out, and onOptionsItemSelected builds intents from it. Back, swipe-back and home each
 * clear the field before leaving.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import app.api.AccountManager2;
import app.resources.SettingsStore;
import swipe.SwipeBackHelper;
import app.ui.MessageThreadFragment;

public class ActivityMessage extends AppCompatActivity 
{
    private MessageThreadFragment messageFragment;
    private Message message;
    private ActionBar actionBar;

    /**
     * Passes the message to the fragment under the "message" key. replace swaps out whatever
     * fragment content_frame already holds.
     */
    private void showMessageFragment(Message message)
    {
        Bundle messageBundle = new Bundle();
        messageBundle.putParcelable("message", message);

        messageFragment = new MessageThreadFragment();
        messageFragment.setArguments(messageBundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, messageFragment).commit();
    }

    /**
     * Returns null when the parent is null, has no reply list, or that list is empty. Otherwise it
     * returns the final reply.
     */
    private Message getLastChild(Message parentMessage)
    {
        if (parentMessage != null && parentMessage.getReplies() != null &&
                parentMessage.getReplies().size() > 0)
        {
            // returns last child to reply to
            return (Message)parentMessage.getReplies().getLast();
        }

        return null;
    }

    @Override
    public void onBackPressed()
    {
        message = null;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int actionBarStatusBarColour = 0;
        TypedValue value;

        // apply themes
        SettingsStore.applyTheme(this, true);

        // the theme's system bar colour is used for the status bar and the action bar

        // get theme system bar color
        if (getTheme().resolveAttribute(R.attr.rnSystemBarCol, (value = new TypedValue()), true))
            actionBarStatusBarColour = value.data;
        else
            actionBarStatusBarColour = 1677721600;

        // The translucent navigation and status bar colour are applied only in portrait; landscape
        // keeps the window defaults.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // translucent navigation bar, status bar drawn in the system bar colour
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(actionBarStatusBarColour);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("swipe_to_go_back", true))
        {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    message = null;
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }

        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(actionBarStatusBarColour));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getString(R.string.activity_message));
        actionBar.setElevation(0.0f);

        // a recreated activity reads the message from the intent again for the menu actions
        if (savedInstanceState != null && getIntent().getExtras() != null)
            message = (Message) getIntent().getExtras().getParcelable("message");

        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // built only on first creation.
        if (savedInstanceState == null)
        {
            // on initial creation open the fragment
            // with the message passed in the intent extras
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null)
            {
                message = (Message) bundle.getParcelable("message");
            }

            if (message != null)
            {
                showMessageFragment(message);
            }
            else
            {
                // Without a message there is nothing to show, so the activity closes immediately.
                finish();
            }
            
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_message_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        Message lastChild;

        switch (item.getItemId())
        {
            // Both actions dereference message. onPrepareOptionsMenu hides them while it is null.
            case R.id.action_profile:
                intent = new Intent(ActivityMessage.this, ActivityProfile.class);
                intent.putExtra("author", message.getAuthor());
                startActivity(intent);

                return true;
            case R.id.action_reply:
                intent = new Intent(ActivityMessage.this, ActivityMarkdownEditor.class);
                intent.putExtra("EDITOR_TYPE", "t4");
                // PARENT_FULLNAME always names the top message, while author and markdown come
                // from the latest reply. For example, with replies A then B, B's author and body
                // are sent with the top message's fullname.
                intent.putExtra("PARENT_FULLNAME", message.getFullname());

                // its possible for message to have replies
                // if there are then we pass author and comment markdown of
                // last reply

                lastChild = getLastChild(message);

                if (lastChild != null)
                {
                    intent.putExtra("PARENT_AUTHOR", lastChild.getAuthor());
                    intent.putExtra("PARENT_MARKDOWN", lastChild.getBody());
                }
                else
                {
                    // pass author and markdown of parent Message
                    intent.putExtra("PARENT_AUTHOR", message.getAuthor());
                    intent.putExtra("PARENT_MARKDOWN", message.getBody());
                }

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);

                return true;
            // Clears the message and leaves with the same animation as swipe-back.
            case android.R.id.home:
                message = null;
                finish();
                overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When a message is loaded, only reply depends on login. Without a message, both reply and
     * profile are hidden, so their handlers never run with a null message.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check if message is loaded
        if (message != null)
        {
            if (AccountManager2.getInstance().isLoggedOut())
                menu.findItem(R.id.action_reply).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.action_reply).setVisible(false);
            menu.findItem(R.id.action_profile).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
