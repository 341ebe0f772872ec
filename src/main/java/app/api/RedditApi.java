/*
 * Wraps reddit's OAuth HTTP API. Authorized calls go through apiRequest, which takes the bearer
 * token of the current stored account or a cached app-only token, sends the request with send, and
 * on a 401 renews the token once before throwing TokenException. parseResponse maps status codes
 * to RedditException subclasses and parses the JSON body. The listing, comment, subreddit, posting
 * and mail helpers build paths with query and form, and turn Listing children into Link, Comment
 * and Message objects. The guest token, its expiry and the device id are static state shared by
 * every caller; the two synchronized token methods are the only code that sets them.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.RedditNow;
import com.elneren.apps.reddit_now.apis.reddit.things.Account;
import com.elneren.apps.reddit_now.apis.reddit.things.Comment;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.elneren.apps.reddit_now.apis.reddit.things.Message;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.api.errors.BadRequestException;
import app.api.errors.RateLimitException;
import app.api.errors.RedditException;
import app.api.errors.TokenException;
import app.resources.AppInfo;
import app.resources.SettingsStore;
import json.JsonResult;
import reddit.model.AccountModel;
import reddit.model.MultiredditModel;
import reddit.model.Thing;
import reddit.model.TrophyModel;

/**
 * The reddit HTTP API. Calls go to oauth.reddit.com with the bearer token of the stored account,
 * or, without an account, with an app-only token. A call answered with 401 refreshes the token
 * once and is repeated. Every URL passes through SettingsStore.applyServerOverride before it is
 * opened.
 */
public class RedditApi {

    private static final String TAG = "RedditApi";

    /**
     * Sent as the user name of the Basic credentials, with an empty password, whenever a token is
     * requested.
     */
    private static final String CLIENT_ID = "rn-android-client";

    private static final String OAUTH_BASE = "https://oauth.reddit.com";

    private static final String TOKEN_URL = "https://www.reddit.com/api/v1/access_token";

    /**
     * Grant type of the app-only token, used when there is no account token.
     */
    private static final String GUEST_GRANT = "https://oauth.reddit.com/grants/installed_client";

    /**
     * Connect and read timeout, in milliseconds, of every connection this class opens.
     */
    private static final int TIMEOUT = 15000;

    /**
     * getJson tries a URL at most this many times.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Shared by all threads; set only inside the synchronized getGuestToken.
     */
    private static String guestToken;

    /**
     * Wall-clock milliseconds after which getGuestToken fetches a new guest token.
     */
    private static long guestTokenExpiry;

    /**
     * Created on the first guest grant and then reused for the rest of the process.
     */
    private static String deviceId;

    public static String getClientId() {
        return CLIENT_ID;
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    public static Object apiGet(String pathAndQuery) throws RedditException {
        return apiRequest("GET", pathAndQuery, null);
    }

    public static Object apiPost(String path, Map<String, String> form) throws RedditException {
        return apiRequest("POST", path, form);
    }

    /**
     * Sends an authorized request to the API. The path may also be a full URL. A 2xx answer with
     * an empty body gives an empty JSONObject.
     */
    public static Object apiRequest(String method, String path, Map<String, String> form) throws RedditException {
        // The account is read from SettingsStore on each call, so an account switch applies to the
        // next request without resetting anything here.
        return apiRequest(method, path, form, getAccountName());
    }

    /**
     * As above, with the tokens of the given stored account (null: the app-only token).
     */
    private static Object apiRequest(String method, String path, Map<String, String> form, String account) throws RedditException {
        // Relative paths go to the OAuth host and full URLs pass through unchanged; for example,
        // "/api/vote" becomes OAUTH_BASE + "/api/vote".
        String url = path.startsWith("http") ? path : OAUTH_BASE + path;
        // getAccessToken falls back to the guest token when the account has no stored access
        // token.
        Response response = send(method, url, form, "bearer " + getAccessToken(account));
        if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The token has expired: get a new one and try once more.
            response = send(method, url, form, "bearer " + renewAccessToken(account));
            // Only one renewal is tried: a second 401 ends in TokenException instead of a loop.
            if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new TokenException(response.message);
            }
        }
        // Every other status of whichever attempt came last is turned into a result or an
        // exception here.
        return parseResponse(response);
    }

    /**
     * A plain GET of a JSON document, without the reddit authorization. A failed attempt is
     * repeated until MAX_ATTEMPTS have been made; then null is returned.
     */
    public static JSONObject getJson(String url, int attempt) {
        try {
            // No Authorization header is sent, so this fits public JSON hosts rather than the
            // OAuth API.
            Object result = parseResponse(send("GET", url, null, null));
            return result instanceof JSONObject ? (JSONObject) result : null;
        } catch (RedditException e) {
            Log.w(TAG, "getJson " + url + ": " + e.getMessage());
            // Starting at attempt 0 with MAX_ATTEMPTS 3, failures recurse with 1 and then 2, and a
            // failure at 2 gives null: three requests in all. A 2xx body that is not a JSON object
            // gives null at once, with no retry.
            if (attempt + 1 < MAX_ATTEMPTS) {
                return getJson(url, attempt + 1);
            }
            return null;
        }
    }

    /**
     * Follows the redirects of a (share) link and returns where it ends.
     */
    public static URL resolveRedirect(String url) throws IOException {
        URL current = new URL(url);
        // At most ten hops are followed; after that the last URL reached is returned, whether or
        // not it redirects again.
        for (int i = 0; i < 10; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(SettingsStore.applyServerOverride(current.toString())).openConnection();
            // Redirects are followed by hand, so each hop passes through applyServerOverride and
            // the final URL is known.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", AppInfo.getUserAgent());
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // A non-3xx status, error statuses included, or a 3xx without Location ends the walk
            // at the current URL.
            if (status / 100 != 3 || location == null) {
                return current;
            }
            // The two-argument URL constructor resolves a relative Location against the current
            // URL.
            current = new URL(current, location);
        }
        return current;
    }

    /**
     * The status, reason phrase and body of one exchange, all read before the connection is
     * closed.
     */
    private static class Response {
        int status;
        String message;
        String body;
    }

    /**
     * authorization is the whole header value ("bearer ..." or "Basic ..."), or null to send none.
     * Any IOException, a timeout included, becomes a RedditException, so callers handle one
     * exception type.
     */
    private static Response send(String method, String url, Map<String, String> form, String authorization) throws RedditException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SettingsStore.applyServerOverride(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", AppInfo.getUserAgent());
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // A form turns the request into a URL-encoded body. An empty form from form() still
            // sends one; null sends none.
            if (form != null) {
                byte[] body = encodeForm(form).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            Response response = new Response();
            response.status = connection.getResponseCode();
            response.message = connection.getResponseMessage();
            // For statuses of 400 and up, the error stream is read instead of the input stream. It
            // can be null, which gives an empty body.
            InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in != null ? readAll(in) : "";
            return response;
        } catch (IOException e) {
            throw new RedditException(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Object parseResponse(Response response) throws RedditException {
        // Order matters: 429, 400 and 401 get their own exception types before the general check
        // takes the rest. For example, a 404 becomes a RedditException with "404" and the reason
        // phrase.
        if (response.status == 429) {
            throw new RateLimitException(response.message);
        } else if (response.status == HttpURLConnection.HTTP_BAD_REQUEST) {
            // The body is preferred because it carries the API's error details; an empty body
            // falls back to the reason phrase.
            throw new BadRequestException(response.body.length() > 0 ? response.body : response.message);
        } else if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new TokenException(response.message);
        } else if (response.status / 100 != 2) {
            throw new RedditException(response.status + " " + response.message);
        }
        // Actions may answer 2xx with no body; an empty JSONObject lets callers cast the result
        // without a null check.
        if (response.body.trim().length() == 0) {
            return new JSONObject();
        }
        try {
            // The result may be a JSONObject or a JSONArray; fetchComments expects an array.
            return new JSONParser().parse(response.body);
        } catch (Exception e) {
            throw new RedditException("Unreadable response: " + e.getMessage());
        }
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8. It closes the stream but not the
     * connection, which send disconnects.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String encodeForm(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // Null values are dropped, so optional fields can be passed as null; composeMessage
            // relies on this for the captcha fields.
            if (entry.getValue() == null) {
                continue;
            }
            // The separator goes only between kept entries: {a=1, b=null, c="x y"} encodes to
            // a=1&c=x+y.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            return value;
        }
    }

    /**
     * Builds "?a=1&b=2" from name/value pairs, leaving out null values.
     */
    private static String query(String... pairs) {
        StringBuilder sb = new StringBuilder();
        // Pairs are read two at a time, and an odd trailing name is ignored. Only values are
        // encoded, not names. For example, query("t", null, "after", "t3_x", "limit", "25") gives
        // "?after=t3_x&limit=25".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                continue;
            }
            // The first kept pair opens with '?', so leading nulls leave no stray '&'.
            sb.append(sb.length() == 0 ? '?' : '&');
            sb.append(pairs[i]).append('=').append(encode(pairs[i + 1]));
        }
        return sb.toString();
    }

    private static Map<String, String> form(String... pairs) {
        // Insertion order is kept, so the encoded body lists fields as given. Unlike query, null
        // values are kept here; encodeForm drops them later.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------
    // Tokens
    // ---------------------------------------------------------------------------------------

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RedditNow.getAppContext());
    }

    private static String getAccountName() {
        return SettingsStore.getCurrentAccount(RedditNow.getAppContext());
    }

    private static String getAccessToken(String account) throws RedditException {
        if (account != null) {
            // Access tokens are stored per account in the default shared preferences, under the
            // account name followed by "_accesstoken".
            String token = prefs().getString(account + "_accesstoken", null);
            if (token != null) {
                return token;
            }
        }
        // A stored account without an access token is served with the app-only token as well.
        return getGuestToken(false);
    }

    /**
     * Gets a new access token with the account's refresh token and stores it; without an
     * account, a new app-only token.
     */
    private static synchronized String renewAccessToken(String account) throws RedditException {
        // Shares the class lock with getGuestToken, so concurrent renewals run one after another.
        if (account == null) {
            return getGuestToken(true);
        }
        // Without a refresh token the account cannot be renewed, and the TokenException leaves
        // apiRequest.
        String refreshToken = prefs().getString(account + "_refreshtoken", null);
        if (refreshToken == null) {
            throw new TokenException("No refresh token for " + account);
        }
        JSONObject answer = requestToken(form("grant_type", "refresh_token", "refresh_token", refreshToken));
        String token = (String) answer.get("access_token");
        // Stored so that later calls through getAccessToken use the new token.
        SettingsStore.setAccessToken(account, token);
        return token;
    }

    private static synchronized String getGuestToken(boolean renew) throws RedditException {
        // A new guest token is fetched when renewal is forced, when none is cached, or when the
        // cached one has passed its expiry.
        if (renew || guestToken == null || System.currentTimeMillis() > guestTokenExpiry) {
            if (deviceId == null) {
                // The 32 hex digits of a random UUID without dashes, cut to the first 25.
                deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 25);
            }
            JSONObject answer = requestToken(form("grant_type", GUEST_GRANT, "device_id", deviceId));
            guestToken = (String) answer.get("access_token");
            Object expiresIn = answer.get("expires_in");
            // An answer without a numeric expires_in is taken to last 3600 seconds.
            long seconds = expiresIn instanceof Number ? ((Number) expiresIn).longValue() : 3600;
            // Sixty seconds are taken off, so the token is replaced before the server refuses it;
            // expires_in 3600 gives a renewal after 3540 seconds.
            guestTokenExpiry = System.currentTimeMillis() + (seconds - 60) * 1000;
        }
        return guestToken;
    }

    private static JSONObject requestToken(Map<String, String> grant) throws RedditException {
        // Client id and an empty password, Base64-encoded with no line breaks, as Basic
        // credentials.
        String credentials = Base64.encodeToString((CLIENT_ID + ":").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Response response = send("POST", TOKEN_URL, grant, "Basic " + credentials);
        // A non-2xx answer from the token endpoint becomes TokenException directly, not through
        // parseResponse.
        if (response.status / 100 != 2) {
            throw new TokenException(response.status + " " + response.message);
        }
        Object answer;
        try {
            answer = new JSONParser().parse(response.body);
        } catch (Exception e) {
            throw new TokenException("Unreadable token response");
        }
        // Callers can rely on the answer being an object with an access_token entry.
        if (!(answer instanceof JSONObject) || ((JSONObject) answer).get("access_token") == null) {
            throw new TokenException("No access token in response");
        }
        return (JSONObject) answer;
    }

    // ---------------------------------------------------------------------------------------
    // Listings
    // ---------------------------------------------------------------------------------------

    public static List<Link> getLinks(String subreddit, String sort, String t, String after) throws RedditException {
        // Pages default to 25 posts.
        return getLinks(subreddit, sort, t, after, 25);
    }

    /**
     * A page of posts. subreddit is a subreddit name, "frontpage", or a path such as
     * "/user/x/m/y"; "liked" and "saved" list the current account's upvoted and saved posts.
     */
    public static List<Link> getLinks(String subreddit, String sort, String t, String after, int limit) throws RedditException {
        String path;
        // Null, empty or "frontpage" give an empty path, so the request is only "/" plus the sort
        // on the home listing.
        if (subreddit == null || subreddit.length() == 0 || subreddit.equalsIgnoreCase("frontpage")) {
            path = "";
        } else if (subreddit.startsWith("/")) {
            // A leading slash marks a full path; one trailing slash is removed so that adding "/"
            // and the sort does not double it.
            path = subreddit.endsWith("/") ? subreddit.substring(0, subreddit.length() - 1) : subreddit;
        } else if ((subreddit.equals("liked") || subreddit.equals("saved")) && getAccountName() != null) {
            path = "/user/" + getAccountName() + (subreddit.equals("liked") ? "/upvoted" : "/saved");
        } else {
            path = "/r/" + subreddit;
        }
        if (sort == null || sort.length() == 0) {
            sort = "hot";
        }
        // The time range is sent only for top and controversial and is dropped for other sorts.
        // getLinks("pics", "top", "week", null, 25) requests "/r/pics/top?t=week&limit=25".
        boolean timed = sort.equals("top") || sort.equals("controversial");
        Object listing = apiGet(path + "/" + sort + query("t", timed && t != null && t.length() > 0 ? t : null,
                "after", after, "limit", String.valueOf(limit)));
        List<Link> links = new ArrayList<>();
        // Only t3 children, which are posts, are kept; other kinds are skipped.
        for (JSONObject child : children(listing)) {
            if ("t3".equals(child.get("kind"))) {
                links.add(new Link((JSONObject) child.get("data")));
            }
        }
        return links;
    }

    /**
     * A page of a user listing (saved, comments, submitted...), with posts and comments. Returns
     * null when the request fails.
     */
    public static List<Thing> getListing(Context context, String url, String sort, String after) {
        try {
            // One trailing slash is removed before the query is appended.
            String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            Object listing = apiGet(path + query("sort", sort, "after", after, "limit", "25"));
            // things keeps only posts, comments and messages, so other kinds are dropped.
            return things(context, listing);
        } catch (RedditException e) {
            Log.w(TAG, "getListing " + url + ": " + e.getMessage());
            return null;
        }
    }

    public static List<Link> search(String query, String sort, String t, String after) {
        try {
            // Null sort, t or after are left out by query; type=link limits the results to posts.
            Object listing = apiGet("/search" + query("q", query, "sort", sort, "t", t, "after", after,
                    "type", "link", "limit", "25"));
            List<Link> links = new ArrayList<>();
            for (JSONObject child : children(listing)) {
                if ("t3".equals(child.get("kind"))) {
                    links.add(new Link((JSONObject) child.get("data")));
                }
            }
            return links;
        } catch (RedditException e) {
            Log.w(TAG, "search: " + e.getMessage());
            return null;
        }
    }

    public static List<AccountModel> searchSubreddits(String query, String after) {
        try {
            Object listing = apiGet("/subreddits/search" + query("q", query, "after", after, "limit", "25"));
            List<AccountModel> subreddits = new ArrayList<>();
            for (JSONObject child : children(listing)) {
                // A child whose data cannot build an AccountModel is skipped, so the rest of the
                // page still loads.
                try {
                    subreddits.add(new AccountModel((JSONObject) child.get("data")));
                } catch (Exception e) {
                    // an entry without its dates can't be shown
                }
            }
            return subreddits;
        } catch (RedditException e) {
            Log.w(TAG, "searchSubreddits: " + e.getMessage());
            return null;
        }
    }

    /**
     * A page of a mail folder ("inbox", "unread", "messages", "sent", "comments", "selfreply",
     * "mentions", "moderator"). Replies of a message are added to it. Returns null on failure.
     */
    public static LinkedList<Thing> getInboxMessages(Context context, String where, String after) {
        return getInboxMessages(context, where, after, getAccountName());
    }

    /**
     * As above, for the given stored account, whichever account is active (the mail sync).
     */
    public static LinkedList<Thing> getInboxMessages(Context context, String where, String after, String account) {
        try {
            // Uses the given account's tokens through the private apiRequest, so fetching one
            // account's mail never uses another account's token.
            Object listing = apiRequest("GET", "/message/" + where + query("after", after, "limit", "25"), null, account);
            LinkedList<Thing> messages = new LinkedList<>();
            for (JSONObject child : children(listing)) {
                // replies to the user's comments and posts come as comments (t1)
                messages.add("t1".equals(child.get("kind")) ? new Comment(context, "t1", (JSONObject) child.get("data"), 0)
                        : toMessage((JSONObject) child.get("data")));
            }
            return messages;
        } catch (RedditException e) {
            Log.w(TAG, "getInboxMessages " + where + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the message and recursively attaches every reply under it, so a conversation becomes
     * one Message with nested replies.
     */
    private static Message toMessage(JSONObject data) {
        Message message = new Message(data);
        Object replies = data.get("replies");
        // A replies value that is not an object adds nothing.
        if (replies instanceof JSONObject) {
            for (JSONObject reply : children(replies)) {
                message.addReply(toMessage((JSONObject) reply.get("data")));
            }
        }
        return message;
    }

    /**
     * The children ({kind, data}) of a Listing, or none.
     */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> children(Object listing) {
        // Each level is type-checked, so a missing or differently shaped listing gives an empty
        // list, not an exception.
        List<JSONObject> result = new ArrayList<>();
        if (listing instanceof JSONObject) {
            Object data = ((JSONObject) listing).get("data");
            if (data instanceof JSONObject) {
                Object children = ((JSONObject) data).get("children");
                if (children instanceof JSONArray) {
                    for (Object child : (JSONArray) children) {
                        if (child instanceof JSONObject) {
                            result.add((JSONObject) child);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static List<Thing> things(Context context, Object listing) {
        List<Thing> things = new ArrayList<>();
        for (JSONObject child : children(listing)) {
            Object kind = child.get("kind");
            JSONObject data = (JSONObject) child.get("data");
            if ("t3".equals(kind)) {
                things.add(new Link(data));
            } else if ("t1".equals(kind)) {
                // Comments from a flat listing get depth 0, since they are not placed in a tree
                // here.
                things.add(new Comment(context, "t1", data, 0));
            } else if ("t4".equals(kind)) {
                things.add(toMessage(data));
            }
        }
        return things;
    }

    // ---------------------------------------------------------------------------------------
    // Comments
    // ---------------------------------------------------------------------------------------

    private static String linkId(Link link) {
        // Falls back to the fullname without its "t3_" prefix: "t3_abc" gives "abc".
        String id = link.getId();
        if (id == null || id.length() == 0) {
            id = link.getFullname().replace("t3_", "");
        }
        return id;
    }

    /**
     * The comment tree of a post, flattened in display order; top-level comments have depth 0.
     * With a comment id (jumpToCommentId, else continueParentId) only that comment's thread is
     * loaded. context is the number of parents to show above it, or null. A limit of -1 loads
     * as many as the site gives.
     */
    public static Collection<Comment> fetchComments(Context context, Link link, String jumpToCommentId,
                                                    String continueParentId, String parentContext,
                                                    int limit, String sort) throws RedditException {
        // jumpToCommentId wins when both are given. A "t1_" prefix is stripped so that only the
        // bare id is sent.
        String comment = jumpToCommentId != null ? jumpToCommentId : continueParentId;
        if (comment != null) {
            comment = comment.replace("t1_", "");
        }
        // Any limit of zero or below leaves the limit out of the query.
        Object answer = apiGet("/comments/" + linkId(link) + query("comment", comment, "context", parentContext,
                "limit", limit > 0 ? String.valueOf(limit) : null, "sort", sort));
        List<Comment> comments = new ArrayList<>();
        // The answer is expected to be an array whose second entry is the comment listing; the
        // first entry is not read. A shorter answer or one that is not an array gives an empty
        // collection.
        if (answer instanceof JSONArray && ((JSONArray) answer).size() > 1) {
            addComments(context, ((JSONArray) answer).get(1), 0, null, comments);
        }
        return comments;
    }

    /**
     * Walks the listing depth-first, adding each comment before its replies, so out is in display
     * order and each reply is also attached to its parent.
     */
    private static void addComments(Context context, Object listing, int depth, Comment parent, List<Comment> out) {
        for (JSONObject child : children(listing)) {
            String kind = (String) child.get("kind");
            JSONObject data = (JSONObject) child.get("data");
            Object replies = data.get("replies");
            // Every child becomes a Comment, whatever its kind.
            Comment comment = new Comment(context, kind, data, depth);
            out.add(comment);
            if (parent != null) {
                parent.addChild(comment);
            }
            if (replies instanceof JSONObject) {
                addComments(context, replies, depth + 1, comment, out);
            }
        }
    }

    /**
     * Loads the comments a "more" entry stands for. parent is that entry; its depth is one less
     * than the level it stands in while this runs.
     */
    @SuppressWarnings("unchecked")
    public static Collection<Comment> fetchComments(Context context, Link link, JSONArray children,
                                                    Comment parent, String sort) throws RedditException {
        // The ids are joined with commas: [a, b, c] gives "a,b,c".
        StringBuilder ids = new StringBuilder();
        for (Object id : children) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        Object answer = apiGet("/api/morechildren" + query("api_type", "json", "link_id", link.getFullname(),
                "children", ids.toString(), "sort", sort));
        List<Comment> comments = new ArrayList<>();
        Map<String, Comment> byName = new HashMap<>();
        // The casts expect the api_type=json shape, with the comments under json.data.things.
        JSONObject data = (JSONObject) ((JSONObject) ((JSONObject) answer).get("json")).get("data");
        for (Object thing : (JSONArray) data.get("things")) {
            JSONObject child = (JSONObject) thing;
            JSONObject childData = (JSONObject) child.get("data");
            // The things come as a flat list. A thing whose parent_id matches one already seen in
            // this answer goes one level below it; any other goes one level below parent. With
            // parent at depth 2, top things get depth 3 and their replies depth 4. A thing can
            // only find a parent that came before it in the list.
            Comment up = byName.get((String) childData.get("parent_id"));
            Comment comment = new Comment(context, (String) child.get("kind"), childData,
                    up != null ? up.getDepth() + 1 : parent.getDepth() + 1);
            if (up != null) {
                up.addChild(comment);
            }
            // Registered under its fullname so that later things can find it through parent_id.
            byName.put(comment.getFullname(), comment);
            comments.add(comment);
        }
        return comments;
    }

    // ---------------------------------------------------------------------------------------
    // Users, subreddits, multireddits
    // ---------------------------------------------------------------------------------------

    public static Account getAccount(String username) throws RedditException {
        Object about = apiGet("/user/" + username + "/about");
        return new Account((JSONObject) ((JSONObject) about).get("data"));
    }

    public static List<TrophyModel> getUserTrophies(String username) throws RedditException {
        Object answer = apiGet("/api/v1/user/" + username + "/trophies");
        List<TrophyModel> trophies = new ArrayList<>();
        // The trophies sit in data.trophies, each wrapped with its own data object.
        JSONArray list = (JSONArray) ((JSONObject) ((JSONObject) answer).get("data")).get("trophies");
        for (Object trophy : list) {
            trophies.add(new TrophyModel((JSONObject) ((JSONObject) trophy).get("data")));
        }
        return trophies;
    }

    /**
     * The subreddit's about data, or null when it can't be had.
     */
    public static AccountModel getSubredditInfo(String subreddit) {
        try {
            JSONObject about = getSubredditAbout(subreddit);
            // A missing data object gives null; any exception, cast errors included, is logged and
            // gives null.
            return about != null ? new AccountModel(about) : null;
        } catch (Exception e) {
            Log.w(TAG, "getSubredditInfo " + subreddit + ": " + e.getMessage());
            return null;
        }
    }

    private static JSONObject getSubredditAbout(String subreddit) throws RedditException {
        Object about = apiGet("/r/" + subreddit + "/about");
        return (JSONObject) ((JSONObject) about).get("data");
    }

    /**
     * [0] is the subreddit's banner image URL, or null when it has none. Returns null when the
     * request fails.
     */
    public static String[] getSubredditHeaderInfo(String subreddit) {
        try {
            JSONObject about = getSubredditAbout(subreddit);
            if (about == null) {
                return null;
            }
            String banner = null;
            // The keys are tried in order and the first non-empty string wins, so
            // banner_background_image comes before banner_img, and banner_img before header_img.
            for (String key : new String[]{"banner_background_image", "banner_img", "header_img"}) {
                Object value = about.get(key);
                if (value instanceof String && ((String) value).length() > 0) {
                    banner = (String) value;
                    break;
                }
            }
            // A one-element array whose entry is null when none of the keys has a value.
            return new String[]{banner};
        } catch (Exception e) {
            Log.w(TAG, "getSubredditHeaderInfo " + subreddit + ": " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getSubredditRules(String subreddit) {
        try {
            Object answer = apiGet("/r/" + subreddit + "/about/rules");
            // Gives the rules array, or null when the request fails or the answer does not have
            // one.
            return (JSONArray) ((JSONObject) answer).get("rules");
        } catch (Exception e) {
            Log.w(TAG, "getSubredditRules " + subreddit + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The multireddit at a path such as "/user/x/m/y", or null when it does not exist.
     */
    public static MultiredditModel getMultireddit(String path) {
        try {
            Object answer = apiGet("/api/multi" + path);
            // Any failure, such as an error status for a missing multireddit, is logged and gives
            // null.
            return new MultiredditModel((JSONObject) ((JSONObject) answer).get("data"));
        } catch (Exception e) {
            Log.w(TAG, "getMultireddit " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates an empty private multireddit at the path; its last segment is the (encoded) name.
     */
    @SuppressWarnings("unchecked")
    public static JsonResult createMulti(String path) {
        try {
            JSONObject model = new JSONObject();
            // The last path segment is URL-decoded for the display name: a segment "my%20stuff"
            // gives "my stuff".
            model.put("display_name", URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
            model.put("visibility", "private");
            model.put("subreddits", new JSONArray());
            // The model goes as a JSON string in the "model" form field.
            Object answer = apiPost("/api/multi" + path, form("model", model.toJSONString()));
            return new JsonResult((Map) answer);
        } catch (Exception e) {
            Log.w(TAG, "createMulti " + path + ": " + e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static JSONObject addSubredditToMultireddit(String path, String subreddit) {
        try {
            JSONObject model = new JSONObject();
            model.put("name", subreddit);
            // The subreddit is named both in the path and in the model.
            return (JSONObject) apiRequest("PUT", "/api/multi" + path + "/r/" + subreddit, form("model", model.toJSONString()));
        } catch (Exception e) {
            Log.w(TAG, "addSubredditToMultireddit " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static JSONObject removeSubredditFromMultireddit(String path, String subreddit) {
        try {
            return (JSONObject) apiRequest("DELETE", "/api/multi" + path + "/r/" + subreddit, null);
        } catch (Exception e) {
            Log.w(TAG, "removeSubredditFromMultireddit " + path + ": " + e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Posting
    // ---------------------------------------------------------------------------------------

    /**
     * Submits a post: kind "self" sends textOrUrl as the text, any other kind as the URL. flair
     * is {text, template id} or null. The answer holds json.errors, json.ratelimit and
     * json.data.url.
     */
    public static JSONObject submit(String kind, String title, String subreddit, String textOrUrl, String[] flair,
                                    boolean nsfw, boolean spoiler, boolean sendReplies) throws RedditException {
        Map<String, String> form = form("api_type", "json", "kind", kind, "title", title, "sr", subreddit,
                "nsfw", String.valueOf(nsfw), "spoiler", String.valueOf(spoiler),
                "sendreplies", String.valueOf(sendReplies), "resubmit", "true");
        // kind "self" puts textOrUrl under "text"; any other kind puts it under "url".
        form.put(kind.equals("self") ? "text" : "url", textOrUrl);
        if (flair != null) {
            // flair needs at least two entries, [0] the text and [1] the template id.
            form.put("flair_text", flair[0]);
            form.put("flair_id", flair[1]);
        }
        return (JSONObject) apiPost("/api/submit", form);
    }

    public static JSONObject addComment(String parentFullname, String text) throws RedditException {
        // thing_id may be the fullname of a post, comment or message, which is why replyToMessage
        // reuses this.
        return (JSONObject) apiPost("/api/comment", form("api_type", "json", "thing_id", parentFullname, "text", text));
    }

    public static JSONObject replyToMessage(String parentFullname, String text) throws RedditException {
        return addComment(parentFullname, text);
    }

    public static JSONObject editText(String thingFullname, String text) throws RedditException {
        return (JSONObject) apiPost("/api/editusertext", form("api_type", "json", "thing_id", thingFullname, "text", text));
    }

    public static JSONObject composeMessage(String to, String subject, String text, String captchaId, String captcha) throws RedditException {
        // The captcha value is sent only together with a captcha id; null values are dropped by
        // encodeForm.
        return (JSONObject) apiPost("/api/compose", form("api_type", "json", "to", to, "subject", subject, "text", text,
                "iden", captchaId, "captcha", captchaId != null ? captcha : null));
    }

    /**
     * The flairs a new post in the subreddit may take (choices[].flair_text, flair_template_id).
     */
    public static JSONObject getLinkFlairs(String subreddit) throws RedditException {
        return (JSONObject) apiPost("/r/" + subreddit + "/api/flairselector", form("is_newlink", "true"));
    }

    public static JSONObject getFlairChoices(Link link) throws RedditException {
        return (JSONObject) apiPost("/r/" + link.getSubreddit() + "/api/flairselector", form("link", link.getFullname()));
    }

    /**
     * Sets the flair of the post. username is the account doing it; the answer holds json.errors.
     */
    public static JSONObject setFlair(Link link, String username, String text, String templateId) throws RedditException {
        return (JSONObject) apiPost("/r/" + link.getSubreddit() + "/api/selectflair", form("api_type", "json",
                "link", link.getFullname(), "text", text, "flair_template_id", templateId));
    }

    /**
     * Toggles the NSFW mark: over18 is the post's value before the change.
     */
    public static void setOver18(String fullname, boolean over18) throws RedditException {
        // The endpoint is chosen from the value before the change: true sends unmarknsfw, false
        // sends marknsfw.
        apiPost(over18 ? "/api/unmarknsfw" : "/api/marknsfw", form("id", fullname));
    }

    // ---------------------------------------------------------------------------------------
    // Mail
    // ---------------------------------------------------------------------------------------

    /**
     * Marks the messages with the given comma-separated full names as read.
     */
    public static void markMessageRead(String fullnames) {
        // A failure is only logged.
        postQuietly("/api/read_message", form("id", fullnames));
    }

    public static void markAllMessagesRead() {
        // form() with no pairs gives an empty form, which is still sent as a POST body.
        postQuietly("/api/read_all_messages", form());
    }

    // ---------------------------------------------------------------------------------------
    // Actions on a thing, by full name; failures are only logged
    // ---------------------------------------------------------------------------------------

    /** Unhides a post. */
    public static void unhide(String fullname) {
        postQuietly("/api/unhide", form("id", fullname));
    }

    /** Hides a post. */
    public static void hide(String fullname) {
        postQuietly("/api/hide", form("id", fullname));
    }

    /** Unsaves a post or comment. */
    public static void unsave(String fullname) {
        postQuietly("/api/unsave", form("id", fullname));
    }

    /** Saves a post or comment. */
    public static void save(String fullname) {
        postQuietly("/api/save", form("id", fullname));
    }

    /** Reports a post or comment with the given reason. */
    public static void report(String fullname, String reason) {
        postQuietly("/api/report", form("api_type", "json", "thing_id", fullname, "reason", reason));
    }

    /**
     * Deletes the user's own post or comment.
     */
    public static boolean delete(String fullname) {
        // True when the request ended in a 2xx answer; any RedditException gives false.
        return postQuietly("/api/del", form("id", fullname));
    }

    /**
     * Catches only RedditException, so callers of these actions need no try block; other runtime
     * exceptions still propagate.
     */
    private static boolean postQuietly(String path, Map<String, String> form) {
        try {
            apiPost(path, form);
            return true;
        } catch (RedditException e) {
            Log.w(TAG, path + ": " + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tasks
    // ---------------------------------------------------------------------------------------

    /**
     * Runs one request in the background; a failure is shown as a toast.
     */
    private abstract static class RequestTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        RequestTask(Context context) {
            // Keeps the application context, so a running task holds no activity.
            this.context = context.getApplicationContext();
        }

        abstract void request() throws RedditException;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                request();
                return true;
            } catch (RedditException e) {
                // The subclass name in the log shows which task failed.
                Log.w(TAG, getClass().getSimpleName() + ": " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Success shows nothing; a failure shows the generic error string.
            if (!done) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static class SubscribeTask extends RequestTask {
        private final String subreddit;

        public SubscribeTask(Context context, String subreddit) {
            super(context);
            this.subreddit = subreddit;
        }

        @Override
        void request() throws RedditException {
            // action "sub" subscribes to the subreddit named in sr_name; UnsubscribeTask sends
            // "unsub" to the same endpoint.
            apiPost("/api/subscribe", form("action", "sub", "sr_name", subreddit));
        }
    }

    public static class UnsubscribeTask extends RequestTask {
        private final String subreddit;

        public UnsubscribeTask(Context context, String subreddit) {
            super(context);
            this.subreddit = subreddit;
        }

        @Override
        void request() throws RedditException {
            apiPost("/api/subscribe", form("action", "unsub", "sr_name", subreddit));
        }
    }

    public static class DeleteMultiTask extends RequestTask {
        private final MultiredditModel multireddit;

        public DeleteMultiTask(Context context, MultiredditModel multireddit) {
            super(context);
            this.multireddit = multireddit;
        }

        @Override
        void request() throws RedditException {
            // The model's path is appended to the multi endpoint, as in getMultireddit.
            apiRequest("DELETE", "/api/multi" + multireddit.getPath(), null);
        }
    }
}
