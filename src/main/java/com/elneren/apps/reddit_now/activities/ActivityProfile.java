/*
 * Shows one user's profile as a row of swipeable tabs, one page per profile section. onCreate
 * reads the user name from a profile URL or from intent extras, builds the pager whose page list
 * depends on that name, and then, once the pager is laid out, fetches the account in the
 * background. That fetch fills the first page, refreshes the menu, jumps to a requested tab and,
 * when someone is logged in, starts a second fetch for trophies. Menu actions read and change the
 * fetched account and a stored sort option, then reload whichever page is showing.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;
import app.ui.ProfileFragment;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Account;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.widget.SlidingTabLayout;

import reddit.model.Thing;

import swipe.SwipeBackHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityProfile extends AppCompatActivity implements ProfileFragment.ItemCallbacks {

    /**
     * Group 2 is the path segment after "/u/" or "/user/". For example, "/u/abc/" and
     * "/user/abc/submitted" give "abc".
     */
    private static final Pattern profileUrlPattern = Pattern.compile("/u(ser)?/([^/?#]+)");
    /**
     * Each instance of this screen keeps its own profile, so opening another profile leaves this
     * one as it is.
     */
    public Account profileAccount;
    /**
     * Starts empty, so a URL that does not match the pattern leaves it empty and trips the check
     * in onCreate; the extras path can also set it to null.
     */
    public String username = "";
    /**
     * Name of the tab to open once the account has loaded, for example "comments". Only the extras
     * path sets it, so a profile URL always opens on the first tab.
     */
    private String targetPage = null;
    private ViewPager viewPager;
    public ProfilePagerAdapter pagerAdapter;
    public boolean statusBarSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        SettingsStore.applyTheme(this, true);
        // Fallback colour for the status bar and action bar, used when the theme does not define
        // rnSystemBarCol.
        int col = 0x64000000;
        TypedValue typedValueColor = new TypedValue();
        if (this.getTheme().resolveAttribute(R.attr.rnSystemBarCol, typedValueColor, true)) {
            col = typedValueColor.data;
        }
        statusBarSet = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setStatusBarColor(col);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // A missing preference counts as on, so swipe-to-go-back is enabled unless the user turned
        // it off; the swipe closes with the same animation as the home button.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("swipe_to_go_back", true) == true){
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
                @Override
                public void onSwipeBack() {
                    finish();
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }
        // A data URI takes priority: when one is present the extras are not read at all, not even
        // "page".
        if(getIntent().getData() != null){
            Matcher matcher = profileUrlPattern.matcher(getIntent().getData().toString());
            if(matcher.find()){
                username = matcher.group(2);
            }
        } else if(getIntent().getExtras() != null) {
            username = getIntent().getExtras().getString("author");
            targetPage = getIntent().getExtras().getString("page");
        }
        // Either path can leave no usable name: no match leaves "" and a missing "author" extra
        // gives null. The screen then closes with a message before any pager or loader is created.
        if(username == null || username.equals("")){
            Toast.makeText(this, R.string.could_not_load_profile, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The adapter must be built after username is settled, because its constructor compares
        // username with the logged-in user to decide which tabs exist.
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            // A limit of 6 reaches every other page even in the largest, seven-tab layout, so
            // every page stays attached while swiping.
            viewPager.setOffscreenPageLimit(6);
            // The account is only loaded when the pager exists, because its result is bound into
            // the pager's first page. A posted action runs after the pager's first layout, which
            // adds that page.
            viewPager.post(() -> new ProfileAccountLoader().execute(new Void[0]));
        }
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setElevation(0.0f);
        actionBar.setBackgroundDrawable(new ColorDrawable(col));
        actionBar.setDisplayShowTitleEnabled(false);
        final View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_slidingtabs, null);
        SlidingTabLayout mSlidingActionBarLayout = (SlidingTabLayout) customNav.findViewById(R.id.sliding_tabs);
        mSlidingActionBarLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        TypedValue tv = new TypedValue();
        // The tab indicator uses the theme accent, falling back to the fixed light accent colour
        // when the theme lacks one.
        if (this.getTheme().resolveAttribute(R.attr.colorAccent, tv, true)) {
            mSlidingActionBarLayout.setSelectedIndicatorColors(tv.data);
        } else {
            mSlidingActionBarLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_accent_light));
        }
        actionBar.setCustomView(customNav,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mSlidingActionBarLayout.setDistributeEvenly(true);
        mSlidingActionBarLayout.setViewPager(viewPager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_profile_menu, menu);
        return true;
    }

    /**
     * The name and target page are cleared with the screen.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        username = "";
        targetPage = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                return(true);
            case R.id.action_send_message:
                // Both account actions need the background fetch to have succeeded. Until then
                // profileAccount is null and they only show an error toast.
                if(profileAccount != null) {
                    Intent i = new Intent(ActivityProfile.this, ActivityMarkdownEditor.class);
                    // "t4" is reddit's kind prefix for a private message, the same kind
                    // ActivityRedditMail opens in ActivityMessage.
                    i.putExtra("EDITOR_TYPE", "t4");
                    i.putExtra("RECIPIENT", profileAccount.getName());
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.scale_fade_out);
                } else {
                    Toast.makeText(this, getString(R.string.error_action), Toast.LENGTH_SHORT).show();
                }
                return(true);
            case R.id.action_friend:
                if(profileAccount != null) {
                    // The title and the local isFriend flag flip right away, without waiting on
                    // the AccountManager2 call, so onPrepareOptionsMenu shows the new state at
                    // once.
                    if (profileAccount.isFriend() == true) {
                        item.setTitle(getString(R.string.action_bar_friend));
                        AccountManager2.getInstance().removeFriend(profileAccount.getName(), this);
                        profileAccount.setFriend(false);
                    } else {
                        item.setTitle(getString(R.string.action_bar_unfriend));
                        AccountManager2.getInstance().addFriend(profileAccount.getName(), this);
                        profileAccount.setFriend(true);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_action), Toast.LENGTH_SHORT).show();
                }
                return(true);
            case R.id.action_refresh:
                refreshCurrentPage();
                return(true);
            // Each sort choice stores its value under "SORT_PROFILE", which onPrepareOptionsMenu
            // reads back to tick the matching item, and then reloads only the visible page.
            case R.id.action_new_posts:
                    SettingsStore.setSortOption(this, "SORT_PROFILE", "new");
                    refreshCurrentPage();
                return(true);
            case R.id.action_hot_posts:
                SettingsStore.setSortOption(this, "SORT_PROFILE", "hot");
                refreshCurrentPage();
                return(true);
            case R.id.action_top_posts:
                SettingsStore.setSortOption(this, "SORT_PROFILE", "top");
                refreshCurrentPage();
                return(true);
            case R.id.action_controversial_posts:
                SettingsStore.setSortOption(this, "SORT_PROFILE", "controversial");
                refreshCurrentPage();
                return(true);
        }
        return(super.onOptionsItemSelected(item));
    }

    /**
     * On a FragmentPagerAdapter, instantiateItem hands back the fragment already attached at that
     * position when there is one, so this reaches the visible page instead of building a new one.
     * invalidateOptionsMenu then reruns onPrepareOptionsMenu so the sort tick follows the stored
     * option.
     */
    private void refreshCurrentPage(){
        ProfileFragment frag = (ProfileFragment) viewPager.getAdapter()
                .instantiateItem(viewPager, viewPager.getCurrentItem());
        if (frag != null) {
            frag.refresh();
            invalidateOptionsMenu();
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The message and friend items are shown only to a logged-in user viewing someone else's
        // profile after the account has loaded. The name test ignores case, so "Abc" and "abc"
        // count as the same user.
        if (AccountManager2.getInstance().isLoggedIn()) {
            if (profileAccount != null && username != null && ! username.equalsIgnoreCase(AccountManager2.getInstance().getUsername())) {
                menu.findItem(R.id.action_send_message).setVisible(true);
                menu.findItem(R.id.action_friend).setVisible(true);
                if (profileAccount.isFriend() == true) {
                    menu.findItem(R.id.action_friend).setTitle(getString(R.string.action_bar_unfriend));
                } else {
                    menu.findItem(R.id.action_friend).setTitle(getString(R.string.action_bar_friend));
                }
            } else {
                // On one's own profile, or before the account loads, only the friend item is
                // hidden here; the message item keeps whatever state it already has.
                menu.findItem(R.id.action_friend).setEnabled(false);
                menu.findItem(R.id.action_friend).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_send_message).setEnabled(false);
            menu.findItem(R.id.action_send_message).setVisible(false);
            menu.findItem(R.id.action_friend).setEnabled(false);
            menu.findItem(R.id.action_friend).setVisible(false);
        }
        // The four checks are independent; a stored value other than these four ticks no item.
        String sortOption = SettingsStore.getSortOption(this, "SORT_PROFILE");
        if(sortOption.equals("hot")){
            menu.findItem(R.id.action_hot_posts).setChecked(true);
        }
        if(sortOption.equals("new")){
            menu.findItem(R.id.action_new_posts).setChecked(true);
        }
        if(sortOption.equals("controversial")){
            menu.findItem(R.id.action_controversial_posts).setChecked(true);
        }
        if(sortOption.equals("top")){
            menu.findItem(R.id.action_top_posts).setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Page order fixes each tab's index, and "overview" is always index 0, where the loaders bind
     * the account and trophies. Another user's profile has four pages (gilded at index 3); the
     * logged-in user's own profile has seven (gilded at index 6).
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {

        private ArrayList pageNames = new ArrayList();

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
            pageNames.add("overview");
            pageNames.add("comments");
            pageNames.add("submitted");
            // pages only visible on the logged in user's own profile
            if(AccountManager2.getInstance() != null && AccountManager2.getInstance().isLoggedIn() && AccountManager2.getInstance().getUsername().equalsIgnoreCase(username)){
                pageNames.add("upvoted");
                pageNames.add("downvoted");
                pageNames.add("hidden");
            }
            pageNames.add("gilded");
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int pos) {
            // Positions map straight onto pageNames, and each page gets its section name plus the
            // profiled user.
            ProfileFragment fragment = ProfileFragment.newInstance(ActivityProfile.this, (String) pageNames.get(pos), username);
            return(fragment);
        }

        @Override
        public int getCount() {
            if(pageNames == null){
                return 0;
            } else {
                return pageNames.size();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(pageNames == null){
                return "";
            } else {
                return (CharSequence) pageNames.get(position);
            }
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }
    }

    @Override
    public void onItemSelected(Thing item) {
        if (item instanceof Link) {
            Intent aIntent = new Intent(this, ActivityComments.class);
            aIntent.putExtra("link", (Link) item);
            this.startActivity(aIntent);
        }
        else {
            Intent aIntent = new Intent(this, ActivityComments.class);
            aIntent.putExtra("thread_id", ((Comment) item).getLinkId());
            //set the target id of the comment we want to jump to
            aIntent.putExtra("JUMP_TO_COMMENT_ID", ((Comment) item).getId());
            this.startActivity(aIntent);
        }
    }

    /**
     * loadAccount runs on the background thread through doInBackground, and onAccountLoaded runs
     * on the UI thread through onPostExecute; the casts in those two overrides bridge the raw
     * AsyncTask types.
     */
    private class ProfileAccountLoader extends AsyncTask {

        protected Account loadAccount(Void... params) {
            Account result = null;
            // Any exception from the network call is logged and turned into a null result, which
            // onAccountLoaded treats as no account.
            try {
                result = RedditApi.getAccount(username);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return result;

        }

        protected void onAccountLoaded(Account result) {
            // A failed load skips the binding, but the tab jump and trophy step below still run.
            if (result != null) {
                profileAccount = result;
                invalidateOptionsMenu();
                // Index 0 is the "overview" page in every page list the adapter builds.
                ProfileFragment frag = (ProfileFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
                if (frag != null){
                    frag.bindAccount(result);
                }
            }
            if(targetPage != null){
                // Example: "upvoted" on someone else's profile is not in their four-page list, so
                // indexOf gives -1 and the pager stays on the first tab.
                int pageNum = pagerAdapter.pageNames.indexOf(targetPage);
                if(pageNum != -1) {
                    viewPager.setCurrentItem(pageNum, true);
                }
            }
            // Trophies are requested only after the account request has finished, because the
            // trophy task is started from here. A logged-out viewer gets the trophy area hidden
            // instead.
            if (AccountManager2.getInstance().isLoggedIn()) {
                new ProfileContentLoader().execute(new Void[0]);
            } else {
                ProfileFragment frag = (ProfileFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
                if (frag != null){
                    frag.hideTrophies();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAccount((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAccountLoaded((Account) result);
        }


    }

    /**
     * Uses the same split as the account loader: the trophy list is fetched in the background and
     * handed to the overview page on the UI thread. A failed fetch yields null, and the page is
     * then left as it is, with trophies neither shown nor hidden.
     */
    private class ProfileContentLoader extends AsyncTask {

        protected List loadContent(Void... params) {
            List result = null;
            try {
                result = RedditApi.getUserTrophies(username);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return result;

        }

        protected void onContentLoaded(List result) {
            if (result != null) {
                ProfileFragment frag = (ProfileFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
                if (frag != null){
                    frag.showTrophies(result);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadContent((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onContentLoaded((List) result);
        }


    }

}
