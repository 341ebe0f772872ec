/*
 * Runs the mail screen: a navigation drawer of folders, one list fragment for the chosen folder in
 * R.id.fragment_container, and a floating button that opens the message editor. Picking a drawer
 * item swaps the fragment and records the folder in the static currentFolder, which onCreate reads
 * to restore the title. Clicking an item marks it read with a background request and then opens
 * either the message or the comment's context. The menu reloads the current list or marks
 * everything read, at most once every ten seconds per activity instance.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;
import app.ui.InboxFragment;
import app.ui.MessagesFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import app.util.DisplayUtils;

import reddit.model.Thing;

import java.util.List;

public class ActivityRedditMail extends AppCompatActivity implements MessagesFragment.Callbacks, InboxFragment.InboxCallbacks {

    private ActionBar actionBar;
    private FloatingActionButton fab;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Static, so it outlives a recreated activity and is shared by every instance. It holds the
     * drawer's own folder keys such as "comment_replies", not the folder names the fragments
     * receive.
     */
    private static String currentFolder;
    private String accountName = null;
    /**
     * Decides whether the drawer's top padding also covers the status bar.
     */
    public boolean portrait = false;
    /**
     * Time of the last mark-all request from this instance. At 0 the first request passes the
     * ten-second check.
     */
    private long lastMarkAllTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsStore.applyTheme(this, false);
        int col = 0x64000000;
        TypedValue typedValueColor = new TypedValue();
        if (this.getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValueColor, true)) {
            col = typedValueColor.data;
        }
        // Only portrait gets the translucent navigation bar and the coloured status bar; landscape
        // keeps the window defaults.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            portrait = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(col);
        }
        super.onCreate(savedInstanceState);
        // try login the stored account if we have no active account
        if(AccountManager2.getInstance().needsLogin()){
            String lastAccount = SettingsStore.getCurrentAccount(this);
            AccountManager2.getInstance().login(this,lastAccount, true);
        }
        setContentView(R.layout.activity_reddit_mail);
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(col));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        // This is a placeholder title. The folder checks further down replace it for every
        // folder.
        actionBar.setTitle(getString(R.string.activity_submit_post_title));
        actionBar.setElevation(0.0f);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        setupDrawer(navigationView);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityRedditMail.this, ActivityMarkdownEditor.class);
                // The editor opens as a new private message with no recipient, unlike the profile
                // screen, which also passes "RECIPIENT".
                i.putExtra("EDITOR_TYPE", "t4");
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
            }
        });

        TypedValue tv = new TypedValue();
        // Example: an action bar of 168 px and a status bar of 72 px give 240 px of top padding in
        // portrait and 168 px in landscape.
        if (this.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            int padding = actionBarHeight;
            if (portrait == true){
                // status bar height should be included in the action bar so readd its height
                padding = actionBarHeight + DisplayUtils.getStatusBarHeight(this);
            }
            navigationView.setPadding(0,padding,0,0);
        }

        // Runs only on a fresh start. After recreation the fragment manager restores the previous
        // fragment itself and the account prompt is not shown again, while currentFolder still
        // names the folder for the title below.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getString("account_name") != null) {
                accountName = extras.getString("account_name");
                // The prompt appears only when the intent names an account other than the active
                // one, and it stays until it is dismissed or answered.
                if (accountName != null && ! accountName.equals(AccountManager2.getInstance().getUsername())) {
                    final Snackbar snackbar = Snackbar.make(fab, getString(R.string.reddit_mail_switch_account_prompt, accountName), Snackbar.LENGTH_INDEFINITE);
                    View v = snackbar.getView();
                    v.setPadding(0,0,0,DisplayUtils.dpToPx(50));
                    snackbar.setAction(R.string.yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            // Only when moving the account to the top of the stored list succeeds
                            // is the app restarted; otherwise an error toast appears and the
                            // current account stays.
                            if(SettingsStore.moveAccountToTop(ActivityRedditMail.this, accountName) == true){
                                // restart the app so the switched account is loaded
                                restartApp();
                            } else {
                                Toast.makeText(ActivityRedditMail.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    snackbar.show();
                }
            }
            // on first activity load show the primary inbox fragment
            currentFolder = "inbox";
            // The fragment is tagged with the folder key, the same tagging the drawer swaps use.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, MessagesFragment.newInstance(currentFolder), currentFolder).commit();
        }
        // restore the title of the current folder
        if(currentFolder == null || "inbox".equals(currentFolder)) {
            actionBar.setTitle(getString(R.string.inbox));
        } else if("messages".equals(currentFolder)){
            actionBar.setTitle(getString(R.string.messages));
        } else if("sent".equals(currentFolder)){
            actionBar.setTitle(getString(R.string.sent));
        } else if("username_mentions".equals(currentFolder)){
            actionBar.setTitle(getString(R.string.username_mentions));
        } else if("comment_replies".equals(currentFolder)){
            actionBar.setTitle(getString(R.string.comment_replies));
        } else if("post_replies".equals(currentFolder)){
            actionBar.setTitle(getString(R.string.post_replies));
        } else if("moderator_mail".equals(currentFolder)){
            actionBar.setTitle(getString(R.string.moderator_mail));
        }

        actionBar.setSubtitle(AccountManager2.getInstance().getUsername());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_messages_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Only the two known fragment types can be reloaded; any other fragment in the
                // container is left alone.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if(frag != null) {
                    if (frag instanceof MessagesFragment) {
                        ((MessagesFragment) frag).reload();
                    } else if (frag instanceof InboxFragment) {
                        ((InboxFragment) frag).reload();
                    }
                }
                return(true);
            case R.id.action_mark_all_as_read:
                new MarkAllReadTask().execute(new Void[0]);
                return(true);
            case android.R.id.home:
                // The home button opens the drawer, since onCreate set its indicator to the menu
                // icon.
                drawerLayout.openDrawer(GravityCompat.START);
                return(true);
        }
        return(super.onOptionsItemSelected(item));
    }

    /**
     * Closes this screen and starts the package's launch intent again with CLEAR_TOP set.
     */
    private void restartApp(){
        finish();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        return;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void setupDrawer(NavigationView navigationView) {
        // Drawer items are matched by their visible title against the string resources, so each
        // title must equal one of these strings. Messages and moderator mail use InboxFragment and
        // the rest use MessagesFragment. An unmatched item still changes the title and closes the
        // drawer, but the current fragment stays.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        actionBar.setTitle(item.getTitle());
                        actionBar.setSubtitle(AccountManager2.getInstance().getUsername());
                        item.setChecked(true);
                        ListFragment replaceFragment = null;
                        if(item.getTitle().equals(getString(R.string.inbox))){
                            replaceFragment = MessagesFragment.newInstance("inbox");
                            currentFolder = "inbox";
                        } else if(item.getTitle().equals(getString(R.string.messages))){
                            replaceFragment = InboxFragment.newInstance("messages");
                            currentFolder = "messages";
                        } else if(item.getTitle().equals(getString(R.string.comment_replies))){
                            replaceFragment = MessagesFragment.newInstance("comments");
                            currentFolder = "comment_replies";
                        } else if(item.getTitle().equals(getString(R.string.post_replies))){
                            replaceFragment = MessagesFragment.newInstance("selfreply");
                            currentFolder = "post_replies";
                        } else if(item.getTitle().equals(getString(R.string.sent))){
                            replaceFragment = MessagesFragment.newInstance("sent");
                            currentFolder = "sent";
                        } else if(item.getTitle().equals(getString(R.string.username_mentions))){
                            replaceFragment = MessagesFragment.newInstance("mentions");
                            currentFolder = "username_mentions";
                        } else if(item.getTitle().equals(getString(R.string.moderator_mail))){
                            replaceFragment = InboxFragment.newInstance("moderator");
                            currentFolder = "moderator_mail";
                        }
                        if(replaceFragment != null){
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, replaceFragment, currentFolder).commit();
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    @Override
    public void onScrollDirection(boolean scrollDown){
        // True shows the button and false hides it; a call that finds the button already in that
        // state does nothing.
        if (scrollDown && !fab.isShown())
            fab.show();
        else if (!scrollDown && fab.isShown())
            fab.hide();
    }

    @Override
    public void onScrollDirectionChanged(boolean isScrollingUp) {
        // The flag is forwarded unchanged, so scrolling up shows the button.
        onScrollDirection(isScrollingUp);
    }

    @Override
    public void onItemSelected(Thing item) {
        onItemClick(item);
    }

    @Override
    public void onItemClick(Thing item) {
        if(item instanceof Message){
            // A message can carry several unread fullnames, which are joined and sent in one
            // request. Nothing is sent when the list is empty, but the message is still flagged as
            // read locally.
            List newFullnames = ((Message) item).getNewMessages();
            if ( newFullnames.size() > 0) {
                new MarkReadTask(DisplayUtils.join(newFullnames))
                        .execute(new Void[0]);
            }
            ((Message) item).setNew(false);
        } else if(item instanceof Comment){
            // A comment is marked only while it is still new, and the request does not hold up
            // opening it.
            if (((Comment) item).isNew()) {
                new MarkReadTask(((Comment) item).getFullname())
                        .execute(new Void[0]);
                ((Comment) item).setNew(false);
            }
        }
        // Kind "t4" opens the message screen and "t1" opens the comments screen at the comment's
        // context link; any other kind opens nothing.
        if(item.getKind() == "t4"){
            Intent i = new Intent(this, ActivityMessage.class);
            i.putExtra("message", (Message) item);
            startActivity(i);
        } else if (item.getKind() == "t1"){
            Intent i = new Intent(this, ActivityComments.class);
            String context = ((Comment) item).getContext();
            i.setData(Uri.parse(context));
            startActivity(i);
        }
    }

    /**
     * Sends one mark-read request for the given fullnames off the UI thread; its result is not
     * reported back.
     */
    private class MarkReadTask extends AsyncTask {

        private String fullnames;

        public MarkReadTask(String fullnames){
            this.fullnames = fullnames;
        }

        protected Void markAsRead(Void... params) {
            RedditApi.markMessageRead(fullnames);
            return null;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return markAsRead((Void[]) params);
        }
    }

    private class MarkAllReadTask extends AsyncTask {

        protected Void markAllAsRead(Void... params) {
            // ignore repeated requests within 10 seconds
            if(System.currentTimeMillis() - lastMarkAllTime > 10000) {
                lastMarkAllTime = System.currentTimeMillis();
                RedditApi.markAllMessagesRead();
                // This code runs on the task's background thread, so the toast is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityRedditMail.this, getString(R.string.mark_all_messages_as_read), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return markAllAsRead((Void[]) params);
        }
    }

}
