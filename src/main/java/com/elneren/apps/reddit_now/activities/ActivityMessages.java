package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.elneren.apps.reddit_now.AppUtils;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.fragments.BackPressListener;
import com.elneren.apps.reddit_now.fragments.InboxFragment;
import com.elneren.apps.reddit_now.fragments.MessageFragment;
import com.elneren.apps.reddit_now.fragments.MessagesFragment;
import com.elneren.apps.reddit_now.fragments.ThingSelectListener;
import com.elneren.apps.reddit_now.redditapi.SessionManager;
import com.elneren.apps.reddit_now.redditapi.things.Comment;
import com.elneren.apps.reddit_now.redditapi.things.Message;
import com.elneren.apps.reddit_now.redditapi.things.Thing;
import com.elneren.apps.reddit_now.widget.NavigationDrawer;
import com.elneren.apps.reddit_now.widget.NavigationListener;

public class ActivityMessages extends android.support.v7.app.g implements android.support.v7.app.d,
        BackPressListener, ThingSelectListener, NavigationListener {

    private android.support.v7.app.a_2 actionBar;
    private static Message selectedMessage = null;
    private static MessageFragment messageFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so whatever it applies is in place before any view is
        // created.
        AppUtils.applyTheme(this,true);
        super.onCreate(savedInstanceState);

        //restore the saved session when not logged in
        SessionManager sessionManager = SessionManager.getInstance();
        // A restored process can arrive without a session, so the saved active account is logged
        // back in here.
        if(sessionManager.needsLogin()){
            String account = AppUtils.getActiveAccount(ActivityMessages.this);
            SessionManager.getInstance().login(ActivityMessages.this, account, true);
        }


        setContentView(R.layout.activity_messages);

        //set up navigation drawer
        new NavigationDrawer(this, this);
        actionBar = this.g();
        actionBar.c(false);
        actionBar.d(false);
        actionBar.b(false);
        actionBar.a(R.drawable.spacer);





        //list navigation between the inbox views
        actionBar.a(true);
        actionBar.d(1);
        actionBar.d(false);
        // Entry order must match the switch in a(): 0 combined inbox, 1 messages, 2 sent, 3
        // mentions.
        ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(
                actionBar.e(),
                R.layout.support_simple_spinner_dropdown_item,
                android.R.id.text1,
                new String[] {
                        getResources().getString(R.string.combined_inbox),
                        getResources().getString(R.string.messages),
                        getResources().getString(R.string.sent),
                        getResources().getString(R.string.username_mentions)});

        mSpinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        actionBar.a(mSpinnerAdapter, this);
        // The key must match the one written in onSaveInstanceState.
        if(savedInstanceState != null && savedInstanceState.containsKey("navigation_current_item"))
        {
            actionBar.b(savedInstanceState.getInt("navigation_current_item"));
        }else
        {
            actionBar.b(0);
        }

    }

    /**
     * Shows the inbox view for a position of the list built in onCreate. If that view is already
     * in the container it is not replaced, so reselecting it keeps its state.
     */
    @Override
    public boolean a(int position, long id) {

        //retreive the fragment currently displayed (if any)

        android.support.v4.app.Fragment fragment = f().a(R.id.messages_container);
        boolean change_fragment = true;
        //check to avoid creating fragments if its already open
        if(fragment != null){
            // These strings must stay equal to the fragmentTag values set in the switch below.
            // Otherwise the check never matches and the view is rebuilt on every selection.
            if(!(fragment.g().equals("combined_inbox") && position == 0) &&
                    !(fragment.g().equals("messages") && position == 1) &&
                    !(fragment.g().equals("sent") && position == 2) &&
                    !(fragment.g().equals("mentions") && position == 3))
            {
                //no matches so we should change the fragment
                change_fragment = true;
            }else{
                change_fragment = false;
            }
        }

        if(change_fragment) {

            android.support.v4.app.Fragment newFragment = null;
            String fragmentTag = "";
            switch (position) {
                //combined inbox view
                case 0:

                    // The combined, sent and mentions views all use InboxFragment, and only the
                    // argument tells them apart.
                    newFragment = InboxFragment.newInstance("inbox");
                    fragmentTag = "combined_inbox";
                    break;

                //messages view
                case 1:

                    newFragment = MessagesFragment.newInstance("messages");
                    fragmentTag = "messages";
                    break;

                //sent messages view
                case 2:

                    newFragment = InboxFragment.newInstance("sent");
                    fragmentTag = "sent";
                    break;

                //user mentions view
                case 3:

                    newFragment = InboxFragment.newInstance("mentions");
                    fragmentTag = "mentions";
                    break;
            }
            f().a().b(R.id.messages_container, newFragment, fragmentTag).c();

        }
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("navigation_current_item", actionBar.a());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

        // The presence of tablet_divider selects the tablet menu. The same check in
        // onThingSelected decides whether a message opens beside the list or in its own activity.
        if(findViewById(R.id.tablet_divider) == null){
            menuInflater.inflate(R.menu.activity_messages_menu, menu);
        }else{
            menuInflater.inflate(R.menu.activity_messages_tablet_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // Reply shows only with a session and a selected message. findItem is null-checked because
        // the inflated menu may lack the item.
        if(SessionManager.getInstance().needsLogin() && menu.findItem(R.id.action_reply) != null)
            menu.findItem(R.id.action_reply).setVisible(false);
        else if(menu.findItem(R.id.action_reply) != null){
            if(selectedMessage != null){
                menu.findItem(R.id.action_reply).setVisible(true);
            }else{
                menu.findItem(R.id.action_reply).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case android.R.id.home:

                // Leaves with the same transition as the back key.
                ActivityMessages.this.finish();
                overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                result = true;
                break;
            case R.id.action_refresh:
                android.support.v4.app.Fragment fragment = f().a(R.id.messages_container);
                if(fragment != null){
                    if(fragment instanceof InboxFragment){
                        ((InboxFragment) fragment).refresh();
                    }else if(fragment instanceof MessagesFragment){
                        ((MessagesFragment) fragment).refresh();
                    }
                }

                result = true;
                break;
            case R.id.action_reply:
                if(selectedMessage != null){
                    Intent intent = new Intent(this, ActivityMarkdownEditor.class);
                    // The parent extras make the editor a reply; compose sends the same type
                    // without them.
                    intent.putExtra("EDITOR_TYPE", "t4");
                    intent.putExtra("PARENT_FULLNAME", selectedMessage.getFullname());
                    intent.putExtra("PARENT_AUTHOR", selectedMessage.getAuthor());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
                }
                else{
                    Toast.makeText(this, getString(R.string.no_message_selected), Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;
            case R.id.action_compose_message:
                Intent intent = new Intent(this, ActivityMarkdownEditor.class);

                intent.putExtra("EDITOR_TYPE", "t4");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public void onThingSelected(Thing thing) {
        if(thing.getKind() == "t4"){
            selectedMessage = (Message) thing;
            // Makes onPrepareOptionsMenu run again, so the reply item follows the new selection.
            invalidateOptionsMenu();
            // In the two-pane layout the message replaces the detail pane; otherwise it opens in
            // its own activity.
            if(findViewById(R.id.tablet_divider) != null){
                Bundle args = new Bundle();
                args.putParcelable("message",(Message)thing);
                messageFragment = new MessageFragment();
                messageFragment.g(args);
                f().a().b(R.id.message_container, messageFragment, "fragment_message").c();
            }else {
                Intent intent = new Intent(this, ActivityMessage.class);
                intent.putExtra("message", (Message) thing);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_fade_out);
            }
        }else if(thing.getKind() == "t1"){
            Intent intent = new Intent(this,ActivityComments.class);
            // A comment opens in ActivityComments through its permalink.
            intent.setData(Uri.parse(((Comment)thing).getPermalink()));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_fade_out);

        }
    }



    @Override
    public void onBackPressed(){

        // Called after super.onBackPressed so it applies to the transition that call starts.
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressRequested() {
        // Back requests from fragments come here so they get the same transition.
        this.onBackPressed();
    }
}
