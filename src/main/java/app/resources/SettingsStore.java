/*
 * Keeps the app's settings in the default SharedPreferences, one key per setting, behind static
 * getters and setters that any caller reaches through a Context or the application context. Single
 * values are stored directly, and each getter supplies a fixed default. Lists are joined and split
 * by DisplayUtils.listToString and listFromString. The per-subreddit last-link map is a JSON
 * object string that is parsed, changed and written back whole on each call. Account data is
 * spread over keys built from the username plus a suffix, and the account list is kept in an order
 * whose first entry is the current account. Writes go through commit(), which is synchronous, and
 * most setters return its result.
 */
package app.resources;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.RedditNow;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import app.util.DisplayUtils;

/**
 * Declared abstract and holding only static members, so it is used without creating instances.
 */
public abstract class SettingsStore {
    /**
     * Limit on how many visits addStoreVisit keeps for each store; entries past this index are
     * dropped after the newest is inserted at the front.
     */
    private static final int MAX_LIST_SIZE = 100;

    /**
     * When SERVER_OVERRIDE holds a base URL (scheme://host[:port]), every outside URL the app
     * builds is sent there instead: its scheme and host are replaced, path and query kept. Unset,
     * URLs stay as they are.
     */
    public static String applyServerOverride(String url) {
        Context context = RedditNow.getAppContext();
        // A null context or url skips the preference lookup, leaves base null and returns url
        // unchanged, so a null url comes back as null.
        String base = context == null || url == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString("SERVER_OVERRIDE", null);
        if (base == null || base.isEmpty()) {
            return url;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*").matcher(url);
        return m.find() ? base + url.substring(m.end()) : url;
    }

    /**
     * Storing null removes the key, and applyServerOverride treats a missing or empty value as
     * unset, so either one turns the override off.
     */
    public static boolean setServerOverride(Context context, String baseUrl) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("SERVER_OVERRIDE", baseUrl);
        return editor.commit();
    }

    /**
     * Paired with getLastVersionCodeRun, which reads the same key with a default of 0, so before
     * the first write the stored version is reported as 0.
     */
    public static boolean setLastVersionCodeRun(Context context, int versionCode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("LAST_VERSION_CODE_RUN", versionCode);
        return editor.commit();
    }

    public static int getLastVersionCodeRun(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("LAST_VERSION_CODE_RUN", 0);
    }

    public static boolean setShowAnnouncement(Context context, boolean show) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("SHOW_ANNOUNCEMENT", show);
        return editor.commit();
    }

    /**
     * The parameter is named show but holds the mute flag: true means videos start muted.
     */
    public static boolean setShouldMuteVideos(Context context, boolean show) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("should_mute_videos", show);
        return editor.commit();
    }

    public static boolean getShouldMuteVideos(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("should_mute_videos", true);//default value is true. Mute
    }

    public static boolean setAutoplay(Context context, boolean autoplay) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("reddit_tv_autoplay", autoplay);
        return editor.commit();
    }

    /**
     * Defaults to true, so autoplay is on until setAutoplay(false) has been committed.
     */
    public static boolean isAutoplay(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("reddit_tv_autoplay", true);
    }

    public static boolean setExitAppPrompt(Context context, boolean exit) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("exit_app_prompt", exit);
        return editor.commit();
    }

    public static boolean getExitAppPrompt(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("exit_app_prompt", true);//default value is true. Prompt
    }

    public static boolean setAllowRateAppPrompt(Context context, boolean allow) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("allow_rate_app_prompt", allow);
        return editor.commit();
    }

    public static boolean getAllowRateAppPrompt(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("allow_rate_app_prompt", true);//default value is true. Allow
    }

    /**
     * Milliseconds under rate_app_prompt; getRateAppPromptTime reads 0 until this has been
     * written.
     */
    public static boolean setRateAppPromptTime(Context context, long timeInMillis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("rate_app_prompt", timeInMillis);
        return editor.commit();
    }

    public static long getRateAppPromptTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("rate_app_prompt", 0);
    }

    public static boolean setTimeOfLastIntentDispatched(Context context, long timeInMillis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("TIME_OF_LAST_INTENT_DISPATCHED", timeInMillis);
        return editor.commit();
    }

    /**
     * Returns 0 when no dispatch time has been stored.
     */
    public static long getTimeOfLastIntentDispatched(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("TIME_OF_LAST_INTENT_DISPATCHED", 0);
    }

    /**
     * This method and the other token and account-token methods take preferences from
     * RedditNow.getAppContext() instead of a parameter, so they depend on that context being
     * available when they are called.
     */
    public static boolean setRedgifsAccessToken(String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RedditNow.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("redgifs_access_token", token);
        return editor.commit();
    }

    public static String getRedgifsAccessToken() {
        return PreferenceManager.getDefaultSharedPreferences(RedditNow.getAppContext()).getString("redgifs_access_token", null);
    }

    public static boolean setGfycatAccessToken(String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RedditNow.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gfycat_access_token", token);
        return editor.commit();
    }

    /**
     * Uses the same username + "_accesstoken" key that addAccount writes, so it replaces an
     * account's token without touching the account list. A null username throws
     * NullPointerException from concat.
     */
    public static boolean setAccessToken(String username, String accessToken) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RedditNow.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(username.concat("_accesstoken"), accessToken);
        return editor.commit();
    }

    /**
     * The token addAccount or setAccessToken stored for this user, or null.
     */
    public static String getAccessToken(String username) {
        return PreferenceManager.getDefaultSharedPreferences(RedditNow.getAppContext()).getString(username.concat("_accesstoken"), null);
    }

    /**
     * The subscription list addAccount or setSubscriptions stored for this user (null: the guest's
     * list), or null when none is stored.
     */
    public static List getSubscriptions(Context context, String username) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Signed-in users get username + "_subscriptions" (user "bob" reads "bob_subscriptions"),
        // and the guest shares the fixed GUEST_SUBSCRIPTIONS key.
        return DisplayUtils.listFromString(sp.getString(username != null ? username.concat("_subscriptions") : "GUEST_SUBSCRIPTIONS", null));
    }

    /**
     * Lowercased like addAccount's copy.
     */
    public static boolean setSubscriptions(Context context, String username, List subscriptions) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The whole joined string is lowercased, so "AskScience" is stored and later read back as
        // "askscience".
        editor.putString(username != null ? username.concat("_subscriptions") : "GUEST_SUBSCRIPTIONS",
                DisplayUtils.listToString(subscriptions).toLowerCase());
        return editor.commit();
    }

    public static boolean setLastRedditMailCheck(Context context, String accountName, long timeInMillis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // One timestamp per account, keyed by the account name; a null accountName is turned into
        // the text "null" by string concatenation and gives the key LAST_REDDIT_MAIL_CHECK_null.
        editor.putLong("LAST_REDDIT_MAIL_CHECK_" + accountName, timeInMillis);
        return editor.commit();
    }

    /**
     * Returns -1 when this account has never been checked, boxed into a Long.
     */
    public static Long getLastRedditMailCheck(Context context, String accountName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("LAST_REDDIT_MAIL_CHECK_" + accountName, -1);
    }

    public static boolean setLastLinkSeen(Activity activity, String subreddit, String lastLinkSeen) {
        // A null subreddit is rejected before any read, so nothing is written and false is
        // returned.
        if (subreddit == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // When the key is absent, the default comes from toJSONString() on a new JSONObject, so the parse below
        // always runs on the same kind of string that is stored.
        String encodedJSON = sp.getString("SUBREDDIT_LAST_LINK_SEEN", new JSONObject().toJSONString());
        JSONParser parser = new JSONParser();
        try {
            JSONObject mapping = (JSONObject) parser.parse(encodedJSON);
            // The stored value is the link, a comma and the current time in milliseconds, for
            // example "abc,<millis>", so getLastLinkSeen returns this combined string and not the
            // bare link.
            mapping.put(subreddit, lastLinkSeen + "," + System.currentTimeMillis());
            SharedPreferences.Editor editor = sp.edit();
            // The entire map is written back as one string, so every subreddit entry is stored
            // again on each call.
            editor.putString("SUBREDDIT_LAST_LINK_SEEN", mapping.toJSONString());
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean removeLastLinkSeen(Activity activity, String subreddit) {
        if (subreddit == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String encodedJSON = sp.getString("SUBREDDIT_LAST_LINK_SEEN", new JSONObject().toJSONString());
        JSONParser parser = new JSONParser();
        try {
            JSONObject mapping = (JSONObject) parser.parse(encodedJSON);
            // Removing a subreddit that is absent leaves the map unchanged, but the map is still
            // rewritten and committed.
            mapping.remove(subreddit);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("SUBREDDIT_LAST_LINK_SEEN", mapping.toJSONString());
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the "link,millis" string saved by setLastLinkSeen, or null when the subreddit has no
     * entry, when the stored text can't be parsed, or when subreddit is null, since JSONObject is
     * a HashMap and get(null) finds nothing.
     */
    public static String getLastLinkSeen(Activity activity, String subreddit) {
        String lastLinkSeen = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String defaultEncodedJson = new JSONObject().toJSONString();
        String encodedJSON = sp.getString("SUBREDDIT_LAST_LINK_SEEN", defaultEncodedJson);
        JSONParser parser = new JSONParser();
        try {
            JSONObject mapping = (JSONObject) parser.parse(encodedJSON);
            lastLinkSeen = (String) mapping.get(subreddit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastLinkSeen;
    }

    public static boolean resetLastLinkSeen(Activity activity) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // Writes an empty JSON object instead of removing the key; the readers default to the
            // same empty-object string, so both forms behave alike.
            editor.putString("SUBREDDIT_LAST_LINK_SEEN", new JSONObject().toJSONString());
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean setKeywordFilter(Activity activity, List keywordFilter) {
        // Like the other filter setters, a null argument returns false and leaves the stored value
        // as it is.
        if (keywordFilter == null) {
            return false;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("KEYWORD_FILTER", DisplayUtils.listToString(keywordFilter));
        return editor.commit();
    }

    /**
     * This getter and getKeywordFilterString read the same key, so text given to
     * setKeywordFilterString must use the format listToString produces if getKeywordFilter is to
     * split it into entries.
     */
    public static List getKeywordFilter(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return DisplayUtils.listFromString(sp.getString("KEYWORD_FILTER", null));
    }

    public static String getKeywordFilterString(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("KEYWORD_FILTER", null);
    }

    /**
     * Stores the text exactly as given, with no conversion, under the key that setKeywordFilter
     * also writes.
     */
    public static boolean setKeywordFilterString(Activity activity, String keywords) {
        if (keywords == null) {
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("KEYWORD_FILTER", keywords);
        return editor.commit();
    }

    public static boolean setSubredditFilter(Activity activity, List subredditFilter) {
        if (subredditFilter == null) {
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("SUBREDDIT_FILTER", DisplayUtils.listToString(subredditFilter));
        return editor.commit();
    }

    /**
     * Shares SUBREDDIT_FILTER with setSubredditFilter, so a raw string written here is what
     * getSubredditFilter later splits with listFromString.
     */
    public static boolean setSubredditFilterString(Activity activity, String subredditFilter) {
        if (subredditFilter == null) {
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("SUBREDDIT_FILTER", subredditFilter);
        return editor.commit();
    }

    public static List getSubredditFilter(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return DisplayUtils.listFromString(sp.getString("SUBREDDIT_FILTER", null));
    }

    public static String getSubredditFilterString(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("SUBREDDIT_FILTER", null);
    }

    public static boolean setUsernameFilter(Activity activity, List usernameFilter) {
        if (usernameFilter == null) {
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("USERNAME_FILTER", DisplayUtils.listToString(usernameFilter));
        return editor.commit();
    }

    /**
     * Shares USERNAME_FILTER with setUsernameFilter, so the raw string written here must be in
     * listToString's format to be read back as a list.
     */
    public static boolean setUsernameFilterString(Activity activity, String usernameFilter) {
        if (usernameFilter == null) {
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("USERNAME_FILTER", usernameFilter);
        return editor.commit();
    }

    public static List getUsernameFilter(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return DisplayUtils.listFromString(sp.getString("USERNAME_FILTER", null));
    }

    public static String getUsernameFilterString(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString("USERNAME_FILTER", null);
    }

    public static List getHeaderImageIgnore(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return DisplayUtils.listFromString(sp.getString("HEADER_IMAGE_IGNORE", null));
    }

    /**
     * A null list returns false and keeps the stored value; otherwise the whole list replaces the
     * previous one.
     */
    public static boolean setHeaderImageIgnore(Context context, List headerImageIgnore) {
        if (headerImageIgnore == null) {
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("HEADER_IMAGE_IGNORE", DisplayUtils.listToString(headerImageIgnore));
        return editor.commit();
    }

    public static String getTheme(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to "Light" when no theme has been stored.
        return sp.getString("THEME", "Light");
    }

    /**
     * Chooses one of six styles from the stored name and the transparency flag, for example "Dark"
     * with true gives Theme_DarkWithTransparentBackground. Any other stored name matches no
     * branch, so setTheme is not called and the activity keeps its current theme. Android applies
     * setTheme only to views inflated after it, so callers should run this before setContentView.
     */
    public static void applyTheme(Activity activity, boolean transparentBackground) {
        String currentTheme = getTheme(activity);

        if (currentTheme.equals("Light")) {
            if (transparentBackground) {
                activity.setTheme(R.style.Theme_LightWithTransparentBackground);
            } else {
                activity.setTheme(R.style.Theme_Light);
            }
        } else if (currentTheme.equals("Dark")) {
            if (transparentBackground) {
                activity.setTheme(R.style.Theme_DarkWithTransparentBackground);
            } else {
                activity.setTheme(R.style.Theme_Dark);
            }
        } else if (currentTheme.equals("Black")) {
            if (transparentBackground) {
                activity.setTheme(R.style.Theme_BlackWithTransparentBackground);
            } else {
                activity.setTheme(R.style.Theme_Black);
            }
        }
    }

    public static List getOauthAccounts(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return DisplayUtils.listFromString(sp.getString("OAUTH_ACCOUNTS_LIST", null));
    }

    /**
     * The current account is whichever entry is first in the list that addAccount and
     * moveAccountToTop keep ordered; an absent or empty list gives null.
     */
    public static String getCurrentAccount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List accounts = DisplayUtils.listFromString(sp.getString("OAUTH_ACCOUNTS_LIST", null));
        if (accounts != null && accounts.size() > 0) {
            return (String) accounts.get(0);
        }
        return null;
    }

    /**
     * Writes the reordered list, both tokens and the lowercased subscriptions in one commit, so
     * all of these keys change together or none do.
     */
    public static boolean addAccount(Context context, String username, String accessToken, String refreshToken, List subscriptions) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        List currentOauthAccounts = DisplayUtils.listFromString(sp.getString("OAUTH_ACCOUNTS_LIST", null));
        List newOauthAccounts = new ArrayList();
        if (currentOauthAccounts != null) {
            if (currentOauthAccounts.contains(username)) {
                currentOauthAccounts.remove(username);
            }
            newOauthAccounts.addAll(currentOauthAccounts);
        }
        // Any earlier copy of the name has already been removed, so re-adding moves the account to
        // the front without a duplicate: [a, b] plus b gives [b, a].
        newOauthAccounts.add(0, username);
        editor.putString("OAUTH_ACCOUNTS_LIST", DisplayUtils.listToString(newOauthAccounts));
        editor.putString(username.concat("_accesstoken"), accessToken);
        editor.putString(username.concat("_refreshtoken"), refreshToken);
        String subredditsString = DisplayUtils.listToString(subscriptions).toLowerCase();
        editor.putString(username.concat("_subscriptions"), subredditsString);
        return editor.commit();
    }

    /**
     * When no account list is stored, nothing is removed and the per-user keys stay. An unknown
     * username still has its three per-user keys cleared. If the removed name was first, the next
     * name becomes the current account.
     */
    public static boolean removeAccount(Context context, String username) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        List currentOauthAccounts = DisplayUtils.listFromString(sp.getString("OAUTH_ACCOUNTS_LIST", null));
        if (currentOauthAccounts != null) {
            currentOauthAccounts.remove(username);
            editor.putString("OAUTH_ACCOUNTS_LIST", DisplayUtils.listToString(currentOauthAccounts));
            editor.remove(username.concat("_accesstoken"));
            editor.remove(username.concat("_refreshtoken"));
            editor.remove(username.concat("_subscriptions"));
            return editor.commit();
        }
        return false;
    }

    public static boolean moveAccountToTop(Context context, String username) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The default here is the empty string rather than null, so the outcome for a missing list
        // depends on what listFromString returns for ""; if it returns null, the method returns
        // false.
        List currentOauthAccounts = DisplayUtils.listFromString(sp.getString("OAUTH_ACCOUNTS_LIST", ""));
        if (currentOauthAccounts != null) {
            if (currentOauthAccounts.contains(username)) {
                currentOauthAccounts.remove(username);
            }
            // The name is inserted even if it was not already in the list, which adds a name with
            // no stored tokens.
            currentOauthAccounts.add(0, username);
            editor.putString("OAUTH_ACCOUNTS_LIST", DisplayUtils.listToString(currentOauthAccounts));
            return editor.commit();
        }
        return false;
    }

    public static boolean setSortOption(Context context, String type, String option) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // A type that matches no branch writes nothing, but commit still runs and the method can
        // return true. A null type throws NullPointerException from equals.
        if (type.equals("SORT_POSTS")) {
            editor.putString("SORT_POSTS", option);
        } else if (type.equals("SORT_POSTS_TIMESPAN")) {
            editor.putString("SORT_POSTS_TIMESPAN", option);
        } else if (type.equals("SORT_COMMENTS")) {
            editor.putString("SORT_COMMENTS", option);
        } else if (type.equals("SORT_SEARCH_RESULTS")) {
            editor.putString("SORT_SEARCH_RESULTS", option);
        } else if (type.equals("SORT_SEARCH_TIMESPAN")) {
            editor.putString("SORT_SEARCH_TIMESPAN", option);
        } else if (type.equals("SORT_PROFILE")) {
            editor.putString("SORT_PROFILE", option);
        }
        return editor.commit();
    }

    /**
     * Each known type has its own default, for example no stored SORT_COMMENTS gives "confidence";
     * a type that matches no branch returns "".
     */
    public static String getSortOption(Context context, String type) {
        String result = "";
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (type.equals("SORT_POSTS")) {
                result = sp.getString("SORT_POSTS", "hot");
            } else if (type.equals("SORT_POSTS_TIMESPAN")) {
                result = sp.getString("SORT_POSTS_TIMESPAN", "day");
            } else if (type.equals("SORT_COMMENTS")) {
                result = sp.getString("SORT_COMMENTS", "confidence");
            } else if (type.equals("SORT_SEARCH_RESULTS")) {
                result = sp.getString("SORT_SEARCH_RESULTS", "relevance");
            } else if (type.equals("SORT_SEARCH_TIMESPAN")) {
                result = sp.getString("SORT_SEARCH_TIMESPAN", "all");
            } else if (type.equals("SORT_PROFILE")) {
                result = sp.getString("SORT_PROFILE", "new");
            }
        } catch (NullPointerException e) {
            if (type.equals("SORT_POSTS")) {
                result = "hot";
            } else if (type.equals("SORT_POSTS_TIMESPAN")) {
                result = "day";
            } else if (type.equals("SORT_COMMENTS")) {
                result = "confidence";
            } else if (type.equals("SORT_SEARCH_RESULTS")) {
                result = "relevance";
            } else if (type.equals("SORT_SEARCH_TIMESPAN")) {
                result = "all";
            } else if (type.equals("SORT_PROFILE")) {
                result = "new";
            }
        }
        return result;
    }

    /**
     * Removes all six sort keys in one commit, so getSortOption then falls back to its built-in
     * defaults.
     */
    public static boolean clearSortOptions(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("SORT_POSTS");
        editor.remove("SORT_POSTS_TIMESPAN");
        editor.remove("SORT_COMMENTS");
        editor.remove("SORT_SEARCH_RESULTS");
        editor.remove("SORT_SEARCH_TIMESPAN");
        editor.remove("SORT_PROFILE");
        return editor.commit();
    }

    /**
     * Needed because the list is a raw List from listFromString.
     */
    @SuppressWarnings("unchecked")
    public static boolean addStoreVisit(Context context, String store, String storeVisit) {
        if (store == null || storeVisit == null) {
            return false;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Each store has its own key, so store "X" uses "X_STORE_VISITS".
        List currentStoreVisits = DisplayUtils.listFromString(sp.getString(store + "_STORE_VISITS", null));
        if (currentStoreVisits != null) {
            // Removing and then inserting at index 0 keeps each visit once, newest first: [a, b,
            // c] plus b gives [b, a, c].
            currentStoreVisits.remove(storeVisit);
            currentStoreVisits.add(0, storeVisit);

            int size = currentStoreVisits.size();
            // Trims from the back: with 101 entries, subList(100, 101) is cleared and the first
            // 100 remain.
            if (size > MAX_LIST_SIZE) {
                currentStoreVisits.subList(MAX_LIST_SIZE, size).clear();
            }
        } else {
            // With no stored list, a new one is started that holds only this visit.
            currentStoreVisits = new ArrayList();
            currentStoreVisits.add(storeVisit);
        }

        editor.putString(store + "_STORE_VISITS", DisplayUtils.listToString(currentStoreVisits));
        return editor.commit();
    }

    /**
     * Will pop the entire List for a Store. Will set the list in SharedPreferences to null after returning the list.
     */
    public static String popStoreVisits(Context context, String store) {
        if (store == null) {
            return null;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the stored encoded string as it is, not a split List; it is null when nothing is
        // stored.
        String result = sp.getString(store + "_STORE_VISITS", null);
        SharedPreferences.Editor editor = sp.edit();
        // Putting null removes the key, so the next addStoreVisit starts a new list.
        editor.putString(store + "_STORE_VISITS", null);
        // The commit result is ignored, so the stored string is returned even if clearing failed
        // and the visits remain.
        editor.commit();
        return result;
    }
}
