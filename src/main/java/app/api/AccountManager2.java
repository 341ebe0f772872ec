package app.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.elneren.apps.reddit_now.RedditNow;
import com.elneren.apps.reddit_now.apis.reddit.things.Account;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.errors.RedditException;
import app.resources.SettingsStore;
import app.util.DisplayUtils;
import reddit.model.Thing;

/**
 * The reddit session: which stored account is active, its account details, and the live list of
 * subscribed subreddits (a default list for guests). Votes, friends and visited posts go to the
 * site through RedditApi in background tasks.
 */
public class AccountManager2 {

    /**
     * The subscriptions a guest starts with, and the list a stored account falls back to when it
     * has none saved.
     */
    public static final List<String> DEFAULT_SUBREDDITS = Arrays.asList(("frontpage,popular,all,aww,askreddit,"
            + "askscience,announcements,blog,books,creepy,dataisbeautiful,diy,earthporn,explainlikeimfive,fitness,"
            + "food,funny,futurology,gadgets,gaming,getmotivated,gifs,history,iama,internetisbeautiful,jokes,"
            + "lifeprotips,listentothis,mildlyinteresting,movies,music,news,nosleep,nottheonion,oldschoolcool,"
            + "personalfinance,philosophy,photoshopbattles,pics,redditnow,science,showerthoughts,space,sports,"
            + "television,tifu,todayilearned,twoxchromosomes,upliftingnews,videos,worldnews,writingprompts").split(","));

    private static AccountManager2 instance;

    private Context context;

    // null while no account is logged in (a guest)
    private String username;

    // the account details from /api/v1/me, null until they have been fetched
    private Account account;

    private final ArrayList<String> subreddits = new ArrayList<>();

    public static synchronized AccountManager2 getInstance() {
        if (instance == null) {
            instance = new AccountManager2();
            // starts with the stored current account, whichever screen the app was entered by
            Context context = RedditNow.getAppContext();
            if (context != null) {
                instance.setCurrentAccount(context, SettingsStore.getCurrentAccount(context), false);
            }
        }
        return instance;
    }

    private Context getContext() {
        return context != null ? context : RedditNow.getAppContext();
    }

    /**
     * Makes the stored account with this name the active one and loads its subscriptions. A null
     * name, or one with no stored token, leaves a guest session with the guest's list. When
     * fetchAccount is set, the account details are fetched in the background.
     */
    public void setCurrentAccount(Context context, String username, boolean fetchAccount) {
        this.context = context.getApplicationContext();
        this.account = null;
        if (username != null && SettingsStore.getAccessToken(username) != null) {
            this.username = username;
        } else {
            this.username = null;
        }
        List stored = SettingsStore.getSubscriptions(context, this.username);
        subreddits.clear();
        if (stored != null && stored.size() > 0) {
            for (Object name : stored) {
                subreddits.add((String) name);
            }
        } else {
            subreddits.addAll(DEFAULT_SUBREDDITS);
        }
        if (fetchAccount && this.username != null) {
            new AccountInfoTask(this.username).execute();
        }
    }

    /**
     * Restores the session of a stored account, as setCurrentAccount does.
     */
    public void login(Context context, String username, boolean fetchAccount) {
        setCurrentAccount(context, username, fetchAccount);
    }

    /**
     * Forgets the active account; the session becomes a guest's until the next login or reload.
     */
    public void clearSession() {
        username = null;
        account = null;
        subreddits.clear();
        subreddits.addAll(DEFAULT_SUBREDDITS);
    }

    /**
     * Loads the session of the account that is current in the store (after one was added or
     * removed).
     */
    public void reload() {
        Context c = getContext();
        setCurrentAccount(c, SettingsStore.getCurrentAccount(c), true);
    }

    public boolean isLoggedIn() {
        return username != null;
    }

    public boolean isLoggedOut() {
        return !isLoggedIn();
    }

    /**
     * True while no account session is active, so a stored account has to be logged in first.
     */
    public boolean needsLogin() {
        return !isLoggedIn();
    }

    /**
     * True when the session belongs to an account, which only the paid login gives.
     */
    public boolean isSubscribed() {
        return isLoggedIn();
    }

    public String getUsername() {
        return username;
    }

    /**
     * The active account's details, or null for guests and until they have been fetched.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * True when the account does not allow over-18 content, so NSFW posts are hidden whatever
     * the app's setting says.
     */
    public boolean isNsfwHidden() {
        return isLoggedIn() && account != null && account.getData() != null
                && !Boolean.parseBoolean(String.valueOf(account.getData().get("over_18")));
    }

    /**
     * True when the account fixes the hide-NSFW setting, so it cannot be changed in the app.
     */
    public boolean isNsfwLocked() {
        return isNsfwHidden();
    }

    // ---- subscriptions

    /**
     * A copy of the subscribed names (including m/ multireddits).
     */
    public ArrayList<String> getSubscribedSubreddits() {
        return new ArrayList<>(subreddits);
    }

    /**
     * The live list; changes show in the session at once and are stored by save.
     */
    public List<String> getSubreddits() {
        return subreddits;
    }

    public void setSubreddits(List<String> names) {
        // the argument may be a copy of the live list, so it is copied before clearing
        List<String> copy = new ArrayList<>(names);
        subreddits.clear();
        subreddits.addAll(copy);
    }

    public void insertSubreddit(int position, String name) {
        subreddits.add(position, name);
    }

    /**
     * Returns false when the name was already in the list.
     */
    public boolean addSubscription(String name) {
        if (subreddits.contains(name)) {
            return false;
        }
        return subreddits.add(name);
    }

    public boolean removeSubscription(String name) {
        return subreddits.remove(name);
    }

    public boolean isSubscribed(String subreddit) {
        return subreddit != null && subreddits.contains(subreddit.toLowerCase());
    }

    /**
     * Stores the list for the active account (or the guest).
     */
    public boolean save(Context context) {
        return SettingsStore.setSubscriptions(context, username, subreddits);
    }

    // ---- actions

    public void upvote(Thing thing) {
        new VoteTask(thing.getFullname(), 1).execute();
    }

    public void downvote(Thing thing) {
        new VoteTask(thing.getFullname(), -1).execute();
    }

    public void unvote(Thing thing) {
        new VoteTask(thing.getFullname(), 0).execute();
    }

    public void addFriend(String name, Context context) {
        new FriendTask(name, true).execute();
    }

    public void removeFriend(String name, Context context) {
        new FriendTask(name, false).execute();
    }

    /**
     * Records the post as visited for the active account; the visits are sent to the site
     * together by SyncStoreVisitsTask.
     */
    public void markVisited(Activity activity, Link link) {
        SettingsStore.addStoreVisit(activity, username, link.getFullname());
    }

    /**
     * Fetches the account details (/api/v1/me) of the given account.
     */
    private class AccountInfoTask extends AsyncTask<Void, Void, Account> {

        private final String name;

        AccountInfoTask(String name) {
            this.name = name;
        }

        @Override
        protected Account doInBackground(Void... params) {
            try {
                Object result = RedditApi.apiGet("/api/v1/me");
                if (result instanceof JSONObject) {
                    return new Account((JSONObject) result);
                }
            } catch (RedditException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Account result) {
            // a different account may have become active in the meantime
            if (result != null && name.equals(username)) {
                account = result;
            }
        }
    }

    /**
     * dir is 1 (up), -1 (down) or 0 (clear) for the thing with this fullname.
     */
    private static class VoteTask extends AsyncTask<Void, Void, Void> {

        private final String fullname;
        private final int dir;

        VoteTask(String fullname, int dir) {
            this.fullname = fullname;
            this.dir = dir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Map<String, String> form = new HashMap<>();
            form.put("id", fullname);
            form.put("dir", String.valueOf(dir));
            try {
                RedditApi.apiPost("/api/vote", form);
            } catch (RedditException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private static class FriendTask extends AsyncTask<Void, Void, Void> {

        private final String name;
        private final boolean add;

        FriendTask(String name, boolean add) {
            this.name = name;
            this.add = add;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (add) {
                    Map<String, String> form = new HashMap<>();
                    form.put("name", name);
                    RedditApi.apiRequest("PUT", "/api/v1/me/friends/" + name, form);
                } else {
                    RedditApi.apiRequest("DELETE", "/api/v1/me/friends/" + name, null);
                }
            } catch (RedditException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends the visited posts that SettingsStore.popStoreVisits returned (a stored list of
     * fullnames) to the site.
     */
    public class SyncStoreVisitsTask extends AsyncTask<Void, Void, Void> {

        private final String json;

        public SyncStoreVisitsTask(String json) {
            this.json = json;
        }

        @Override
        protected Void doInBackground(Void... params) {
            List visits = DisplayUtils.listFromString(json);
            if (visits == null || visits.isEmpty() || isLoggedOut()) {
                return null;
            }
            Map<String, String> form = new HashMap<>();
            form.put("links", DisplayUtils.join(visits));
            try {
                RedditApi.apiPost("/api/store_visits", form);
            } catch (RedditException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
