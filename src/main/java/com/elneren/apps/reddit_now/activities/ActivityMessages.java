/*
 * Runs the inbox screen. onCreate restores a login if one is needed, builds the action-bar list of
 * four folders, and selects either the saved entry or the first one. That selection fires
 * onNavigationItemSelected, which swaps a fragment into messages_container under a tag that names
 * the folder. Row callbacks from the hosted fragments all lead to onThingSelected, which stores
 * the chosen message, rebuilds the menu so Reply can appear, and then shows the message in the
 * side pane or starts another screen. Whether the tablet_divider view is present decides both
 * which menu is inflated and where a message opens.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import app.resources.SettingsStore;
import com.elneren.apps.reddit_now.R;
import app.ui.InboxFragment;
import app.ui.MessageThreadFragment;
import app.ui.MessagesFragment;
import app.api.AccountManager2;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;
import reddit.model.Thing;

/**
 * The older inbox screen: the folders are picked from the action bar's list, a message opens
 * beside the list on tablets (layout-large) or in ActivityMessage. It hosts the current mail
 * fragments, whose row taps come to onThingSelected.
 */
public class ActivityMessages extends AppCompatActivity implements ActionBar.OnNavigationListener,
        MessagesFragment.Callbacks, InboxFragment.InboxCallbacks {

    private ActionBar actionBar;
    /**
     * Static, so every instance of this activity shares it; onPrepareOptionsMenu and the Reply
     * action both read it, and onThingSelected is the only place that sets it.
     */
    private static Message selectedMessage = null;
    /**
     * Thread fragment most recently placed in the side pane by onThingSelected.
     */
    private static MessageThreadFragment messageFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        SettingsStore.applyTheme(this,true);
        super.onCreate(savedInstanceState);

        //restore the saved session when not logged in
        AccountManager2 sessionManager = AccountManager2.getInstance();
        if(sessionManager.needsLogin()){
            String account = SettingsStore.getCurrentAccount(ActivityMessages.this);
            AccountManager2.getInstance().login(ActivityMessages.this, account, true);
        }


        setContentView(R.layout.activity_messages);

        //the old navigation drawer has no current counterpart: the screen is reached from the mail screen's place
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        // Home, title and logo are all hidden and a spacer takes the icon's place, so the folder
        // list is what shows in the bar.
        actionBar.setIcon(R.drawable.spacer);





        //list navigation between the inbox views
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        // Entry order must match the switch in onNavigationItemSelected(): 0 combined inbox, 1 messages, 2 sent, 3
        // mentions.
        ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(
                actionBar.getThemedContext(),
                R.layout.support_simple_spinner_dropdown_item,
                android.R.id.text1,
                new String[] {
                        getResources().getString(R.string.combined_inbox),
                        getResources().getString(R.string.messages),
                        getResources().getString(R.string.sent),
                        getResources().getString(R.string.username_mentions)});

        mSpinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
        // Selecting an entry fires onNavigationItemSelected, so this both restores the folder
        // saved by onSaveInstanceState and loads the first fragment on a fresh start.
        if(savedInstanceState != null && savedInstanceState.containsKey("navigation_current_item"))
        {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("navigation_current_item"));
        }else
        {
            actionBar.setSelectedNavigationItem(0);
        }

    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {

        //retreive the fragment currently displayed (if any)

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.messages_container);
        boolean change_fragment = true;
        //check to avoid creating fragments if its already open
        if(fragment != null){
            // The current fragment is kept only when its tag matches the chosen position: tag
            // "sent" with position 2 keeps it, while tag "messages" with position 0 replaces it.
            // This stops the list from being rebuilt when the same entry is selected again, for
            // example when a restored fragment already matches the restored selection.
            if(!(fragment.getTag().equals("combined_inbox") && position == 0) &&
                    !(fragment.getTag().equals("messages") && position == 1) &&
                    !(fragment.getTag().equals("sent") && position == 2) &&
                    !(fragment.getTag().equals("mentions") && position == 3))
            {
                //no matches so we should change the fragment
                change_fragment = true;
            }else{
                change_fragment = false;
            }
        }

        if(change_fragment) {

            Fragment newFragment = null;
            String fragmentTag = "";
            // Each position maps to one adapter entry, and the tag set here is the value the check
            // above compares against.
            switch (position) {
                //combined inbox view
                case 0:

                    // The combined, sent and mentions views all use MessagesFragment, and only the
                    // argument tells them apart.
                    newFragment = MessagesFragment.newInstance("inbox");
                    fragmentTag = "combined_inbox";
                    break;

                //messages view
                case 1:

                    // The messages folder is the only one that uses InboxFragment.
                    newFragment = InboxFragment.newInstance("messages");
                    fragmentTag = "messages";
                    break;

                //sent messages view
                case 2:

                    newFragment = MessagesFragment.newInstance("sent");
                    fragmentTag = "sent";
                    break;

                //user mentions view
                case 3:

                    newFragment = MessagesFragment.newInstance("mentions");
                    fragmentTag = "mentions";
                    break;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.messages_container, newFragment, fragmentTag).commit();

        }
        // Returning true reports the selection as handled.
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreate can reselect the same folder when the activity is recreated.
        outState.putInt("navigation_current_item", actionBar.getSelectedNavigationIndex());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

        // The divider view exists only in the tablet layout, so its absence selects the phone
        // menu.
        if(findViewById(R.id.tablet_divider) == null){
            menuInflater.inflate(R.menu.activity_messages_menu, menu);
        }else{
            menuInflater.inflate(R.menu.activity_messages_tablet_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // Reply is hidden while no session is active, and otherwise shown only once a message is
        // selected; the null checks cover a menu that lacks the item.
        if(AccountManager2.getInstance().needsLogin() && menu.findItem(R.id.action_reply) != null)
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

                // Up closes this screen instead of navigating to a parent, and uses the same exit
                // animation as Back.
                ActivityMessages.this.finish();
                overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                result = true;
                break;
            case R.id.action_refresh:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.messages_container);
                if(fragment != null){
                    // The two fragment types each have their own reload, so the instanceof check
                    // decides which cast applies.
                    if(fragment instanceof InboxFragment){
                        ((InboxFragment) fragment).reload();
                    }else if(fragment instanceof MessagesFragment){
                        ((MessagesFragment) fragment).reload();
                    }
                }

                result = true;
                break;
            case R.id.action_reply:
                if(selectedMessage != null){
                    Intent intent = new Intent(this, ActivityMarkdownEditor.class);
                    // "t4" is the same kind value that onThingSelected tests for messages; passing
                    // the selected message's fullname and author makes the editor reply to it,
                    // whereas the compose action passes neither.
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

    /**
     * Click and selection both go to the same handler.
     */
    @Override
    public void onItemClick(Thing item) {
        onThingSelected(item);
    }

    @Override
    public void onItemSelected(Thing item) {
        onThingSelected(item);
    }

    /**
     * Both scroll callbacks are required by the interfaces, but this screen ignores them.
     */
    @Override
    public void onScrollDirection(boolean topVisible) {
    }

    @Override
    public void onScrollDirectionChanged(boolean isScrollingUp) {
    }

    public void onThingSelected(Thing thing) {
        // Kind "t4" is handled as a Message and "t1" as a Comment; any other kind falls through
        // and nothing happens.
        if(thing.getKind() == "t4"){
            selectedMessage = (Message) thing;
            // Rebuilds the menu so onPrepareOptionsMenu runs again and can show Reply now that a
            // message is held.
            invalidateOptionsMenu();
            if(findViewById(R.id.tablet_divider) != null){
                Bundle args = new Bundle();
                args.putParcelable("message",(Message)thing);
                messageFragment = new MessageThreadFragment();
                messageFragment.setArguments(args);
                // Replacing the content of message_container leaves one thread fragment in the
                // pane; each tap builds a new fragment from the parcelled message.
                getSupportFragmentManager().beginTransaction().replace(R.id.message_container, messageFragment, "fragment_message").commit();
            }else {
                Intent intent = new Intent(this, ActivityMessage.class);
                intent.putExtra("message", (Message) thing);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_fade_out);
            }
        }else if(thing.getKind() == "t1"){
            Intent intent = new Intent(this,ActivityComments.class);
            // A comment opens in ActivityComments through its context link.
            intent.setData(Uri.parse(((Comment)thing).getContext()));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_fade_out);

        }
    }



    @Override
    public void onBackPressed(){

        super.onBackPressed();
        // The exit animation is applied after the default back handling, the same one the Up
        // action uses.
        overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
    }

    /**
     * Gives code that holds this activity a way to trigger the same back behaviour, animation
     * included.
     */
    public void onBackPressRequested() {
        this.onBackPressed();
    }
}
