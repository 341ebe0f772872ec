/*
 * Runs an OAuth authorization-code sign-in inside a WebView and, on success, stores the new
 * account and returns RESULT_OK to the caller. onCreate shows a policy dialog and builds the
 * authorize URL with a fresh random state. It then watches WebView navigations for the redirect
 * URI, and a redirect whose code and state check out starts LoginTask. On a background thread,
 * LoginTask exchanges the code for tokens, reads the username, and merges remote subscriptions and
 * multireddits with the names already saved for that account. The activity fields accessToken,
 * refreshToken, username and subscriptions are written by the task in the background and read by
 * finishLogin on the UI thread.
 */
package com.elneren.apps.reddit_now.activities;

import org.json.simple.JSONObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Tasks;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.RedditNow;

import app.api.RedditApi;
import app.resources.AppInfo;
import app.resources.SettingsStore;
import app.api.errors.RedditException;
import reddit.model.MultiredditModel;
import app.util.DisplayUtils;
import sorting.SubscriptionSorter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import account.AccountComponent;
import account.AccountToken;

public class ActivityLogin extends Activity {
    private WebView webView;
    private final String clientId = RedditApi.getClientId();
    private final String responseType = "code";
    private SecureRandom random;
    /**
     * Serves two purposes: shouldOverrideUrlLoading matches navigations against it by prefix, and
     * requestAuthTokens sends it again as redirect_uri when exchanging the code, so both uses must
     * stay the same value.
     */
    private final String redirectUri = "http://app.example/oauth";
    private final String duration = "permanent";
    /**
     * Set once per onCreate and compared with the state query parameter of the redirect; a
     * mismatch cancels the login.
     */
    private String state = null;
    /**
     * Written by requestAuthTokens and then sent as the bearer token by every performApiCall, so
     * it must be set before any API GET.
     */
    private String accessToken = null;
    private String refreshToken = null;
    private String username = null;
    /**
     * Raw list of subscription name strings, null until performLogin assigns it; finishLogin hands
     * it to SettingsStore.addAccount.
     */
    private List subscriptions = null;

    /**
     * One login attempt: onPreExecute shows the progress dialog, doInBackground runs performLogin
     * off the UI thread, and onPostExecute passes the Boolean to finishLogin.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Context context;
        private String grantType;
        private String authCode;
        private JSONArray subreddits = new JSONArray();

        public LoginTask(Context context, String grantType, String authCode) {
            this.context = context;
            this.progressDialog = new ProgressDialog(this.context);
            this.grantType = grantType;
            this.authCode = authCode;
        }

        /**
         * Returns the parsed body of a bearer-authorized GET. A non-2xx status throws
         * RedditException with the status message, and IOException is rethrown as RedditException.
         * An empty, unparseable or "{}" body returns null, and any other exception also ends in
         * null.
         */
        private JSONObject performApiCall(String url) throws RedditException {
            InputStream inputStream = null;

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(SettingsStore.applyServerOverride(url))).openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("User-Agent", AppInfo.getUserAgent());
                urlConnection.setRequestProperty("Authorization", "bearer " + accessToken);
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                String message = urlConnection.getResponseMessage();
                if (message == null)
                    message = "No response";
                // Integer division groups codes by hundreds, e.g. 200 or 204 give 2 and pass,
                // while 302 gives 3 and 401 gives 4 and throw.
                int statusClass = status / 100;

                if (statusClass != 2) {
                    throw new RedditException(message);
                }

                inputStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                // Only the first line of the body is read, so the JSON is expected on a single
                // line.
                String body = br.readLine();
                br.close();

                JSONParser parser = new JSONParser();
                Object object = null;

                try {
                    object = parser.parse(body);
                } catch (ParseException e) {
                }
                catch (Exception e) {
                }

                // A parse failure leaves object null, so it is treated the same as an empty
                // object.
                if ((object == null) || (object.toString().equalsIgnoreCase("{}")))
                    return null;

                JSONObject ret = null;

                // Results that are not a JSONObject are wrapped: a JSONArray goes under "array", which
                // getMyMultireddits reads, and anything else goes under "response" as
                // text.
                if (object instanceof JSONObject) {
                    ret = (JSONObject) object;
                } else {
                    if (object instanceof JSONArray) {
                        ret = new JSONObject();
                        ret.put("array", (JSONArray) object);
                    } else {
                        ret = new JSONObject();
                        ret.put("response", object.toString());
                    }
                }

                return ret;
            } catch (RedditException e) {
                throw e;
            } catch (IOException e) {
                throw new RedditException(e.getMessage());
            } catch (Exception e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        /**
         * Pages through subscribed subreddits 100 at a time, recursing with each page's "after"
         * cursor until it is null, and accumulates children into the task's subreddits field. For
         * example, 250 subscriptions take three calls, and the third sees after as null and
         * returns all 250. A RedditException on any page returns null, even if earlier pages were
         * collected.
         */
        private JSONArray getMySubreddits(String after) {
            AbstractMap<String, Object> subreddits = null;
            String afterToken = null;

            try {
                if (after != null) {
                    subreddits = performApiCall("https://oauth.reddit.com/subreddits/mine/subscriber?limit=100&after="+after);
                } else {
                    subreddits = performApiCall("https://oauth.reddit.com/subreddits/mine/subscriber?limit=100");
                }
            }
            catch (RedditException ex) { return null; }

            if (subreddits != null) {
                // Listing responses nest the paging cursor and the child entries under "data".
                afterToken = (String) ((JSONObject) subreddits.get("data")).get("after");
                this.subreddits.addAll((JSONArray) ((JSONObject) subreddits.get("data")).get("children"));
            }

            if (afterToken != null) {
                return getMySubreddits(afterToken);
            }

            return this.subreddits;
        }

        /**
         * The multireddit endpoint answers with a top-level array, which performApiCall wraps
         * under "array". Any RedditException or null response yields an empty array rather than
         * null.
         */
        private JSONArray getMyMultireddits() {
            JSONArray multireddits = new JSONArray();
            AbstractMap<String, Object> response = null;

            try {
                response = performApiCall("https://oauth.reddit.com/api/multi/mine.json?limit=100");
            } catch (RedditException ex) { }

            if (response != null) {
                multireddits.addAll((JSONArray) response.get("array"));
            }
            return multireddits;
        }

        /**
         * Joins Pair name/value entries into a form body with URLEncoder. For example,
         * ("grant_type","authorization_code") and ("code","a b") give
         * "grant_type=authorization_code&code=a+b".
         */
        private String encodePostBody(List params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Object param : params) {
                Pair<String, String> kv = (Pair<String, String>) param;
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(kv.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(kv.second, "UTF-8"));
            }

            return result.toString();
        }

        /**
         * Builds the account's feed list from the names stored under accountName +
         * "_subscriptions" and the live subscription and multireddit listings. Any exception
         * returns whatever names had been gathered at that point.
         */
        private List loadSubscriptionNames(String accountName) {
            List subredditNames = new ArrayList();
            List<String> names = new ArrayList<>();

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                String subscriptions =  prefs.getString(accountName + "_subscriptions", null);

                if (subscriptions != null) {
                    subredditNames = DisplayUtils.listFromString(subscriptions);
                }

                JSONArray subreddits = getMySubreddits(null);

                // A null result (a failed page) and an empty listing both take the else branch
                // below.
                if (subreddits != null && subreddits.size() > 0) {
                    for (JSONObject subreddit : (AbstractCollection<JSONObject>) subreddits) {
                        String displayName = (String) (((JSONObject) subreddit.get("data")).get("display_name"));
                        names.add(displayName.toLowerCase());
                    }
                    // The built-in feeds are inserted before sorting so they are part of the
                    // sorted remote list.
                    if (!names.contains("popular"))
                        names.add(0, "popular");
                    if (!names.contains("frontpage"))
                        names.add(0, "frontpage");

                    names = SubscriptionSorter.sort(names, true);

                    // When a stored list exists, its order wins: stale entries are removed and new
                    // remote names are appended. For example, stored [frontpage, pics, m/foo,
                    // oldsub] with remote [frontpage, popular, pics, news] becomes [frontpage,
                    // pics, m/foo, popular, news].
                    if (subredditNames.size() > 0) {
                        // Drop stored names that are no longer subscribed, except multireddits and built-in feeds
                        Iterator iterator = subredditNames.iterator();
                        while (iterator.hasNext()) {
                            String name = (String) iterator.next();
                            // Multireddits and the frontpage, popular and all feeds never appear
                            // in the subscriber listing, so they are kept even when absent from
                            // names.
                            if (!names.contains(name) && !name.startsWith("m/") && !name.equals("frontpage") && !name.equals("popular") && !name.equals("all"))
                                iterator.remove();
                        }

                        for (String subreddit : names) {
                            if (!subredditNames.contains(subreddit))
                                subredditNames.add(subreddit);
                        }

                        // names is reused as the return value, so the merged stored order replaces
                        // the sorted remote list.
                        names.clear();
                        names.addAll(subredditNames);
                    }
                } else {
                    // Without remote data, an existing stored list is returned unchanged and the
                    // multireddit step is skipped.
                    if (subredditNames.size() > 0)
                        return subredditNames;

                    // With neither remote nor stored names, a fixed default list is used, and
                    // multireddits are still appended below.
                    names.addAll(Arrays.asList("frontpage,aww,askreddit,askscience,announcements,blog,books,creepy,dataisbeautiful,diy,earthporn,explainlikeimfive,fitness,food,funny,futurology,gadgets,gaming,getmotivated,gifs,history,iama,internetisbeautiful,jokes,lifeprotips,listentothis,mildlyinteresting,movies,music,news,nosleep,nottheonion,oldschoolcool,personalfinance,philosophy,photoshopbattles,pics,redditnow,science,showerthoughts,space,sports,television,tifu,todayilearned,twoxchromosomes,upliftingnews,videos,worldnews,writingprompts".split(",")));
                }

                // Each multireddit is added as "m/" plus its name, skipping names already present,
                // so repeated logins do not duplicate entries.
                AbstractCollection<JSONObject> myMultis = getMyMultireddits();

                if (myMultis.size() > 0) {
                    List<MultiredditModel> models = new ArrayList<>();

                    for (Object object : myMultis) {
                        JSONObject data = (JSONObject) ((JSONObject) object).get("data");
                        models.add(new MultiredditModel(data));
                    }

                    if (models.size() > 0) {
                        for (MultiredditModel model : models) {
                            String name = "m/" + model.getName();
                            if (!names.contains(name)) {
                                names.add(name);
                            }
                        }
                    }
                }

            } catch (Exception e) {
            }

            return names;
        }

        /**
         * The body is written before connect(). A 204 returns null, and unlike performApiCall, a
         * result that is neither JSONObject nor JSONArray also returns null.
         */
        private JSONObject performPostMethod(List postBody, String url, String appCheckToken) throws RedditException {
            // Unlike performApiCall, no bearer token is sent; the request is identified by the App
            // Check token header instead.
            InputStream inputStream = null;

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(SettingsStore.applyServerOverride(url))).openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("User-Agent", AppInfo.getUserAgent());
                urlConnection.setRequestProperty("X-Firebase-AppCheck", appCheckToken);
                if (postBody != null) {
                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    bw.write(encodePostBody(postBody));
                    bw.flush();
                    bw.close();
                    outputStream.close();
                }
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                String responseMessage = urlConnection.getResponseMessage();
                if (responseMessage == null)
                    responseMessage = "No response";
                int responseGroup = responseCode / 100;
                // Same status grouping as performApiCall: anything outside 2xx throws with the
                // status message.
                if (responseGroup != 2) {
                    throw new RedditException(responseMessage);
                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT)
                    return null;

                inputStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String body = br.readLine();
                br.close();

                JSONParser parser = new JSONParser();
                Object object = null;

                try {
                    object = parser.parse(body);
                } catch (ParseException e) {
                }
                catch (Exception e) {
                }

                if ((object == null) || (object.toString().equalsIgnoreCase("{}")))
                    return null;
                JSONObject ret = null;

                if (object instanceof JSONObject) {
                    ret = (JSONObject) object;
                } else if (object instanceof JSONArray) {
                    ret = new JSONObject();
                    ret.put("array", (JSONArray) object);
                } else {
                    return null;
                }
                return ret;
            } catch (UnsupportedEncodingException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            } catch (NullPointerException e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException unused) {
                    }
                }
            }
            // UnsupportedEncodingException, IllegalStateException, IOException and
            // NullPointerException raised in the try end here as a null result.
            return null;
        }

        /**
         * Exchanges the authorization code for tokens, then fills username from /api/v1/me.
         * Tasks.await blocks for the App Check token, so this must run off the main thread, as it
         * does from doInBackground. Any exception, including a failed attestation surfacing from
         * Tasks.await, is swallowed and leaves the fields unset.
         */
        private void requestAuthTokens(String grantType, String msgCode) {
            List postBody = new ArrayList();
            Pair grantTypePair = new Pair("grant_type", grantType);
            Pair authCodePair = new Pair("code", msgCode);
            Pair redirectUri = new Pair("redirect_uri", ActivityLogin.this.redirectUri);
            Pair deviceId = new Pair("rc_id", AppInfo.getRcId());
            postBody.add(grantTypePair);
            postBody.add(authCodePair);
            postBody.add(redirectUri);
            postBody.add(deviceId);

            try {
                AbstractMap<String, Object> jsonResponse = performPostMethod(postBody, "https://token-service.example",
                        ((AccountToken) Tasks.await(AccountComponent.getInstance().requestToken(false).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Shows the failure toast; Tasks.await then throws, and that
                                // exception lands in the catch below.
                                Toast.makeText(RedditNow.getAppContext(), "Device failed attestation, unable to login", Toast.LENGTH_SHORT).show();
                            }
                        }))).getToken());

                if (jsonResponse != null) {
                    accessToken = (String)jsonResponse.get("access_token");
                    refreshToken = (String)jsonResponse.get("refresh_token");
                    String tokenType = (String)jsonResponse.get("token_type");
                    Long expiryTime = (Long)jsonResponse.get("expires_in");
                    String scope = (String)jsonResponse.get("scope");

                    if (accessToken != null) {
                        // Must come after accessToken is assigned, because performApiCall sends
                        // that field as the bearer token.
                        AbstractMap<String, Object> values = performApiCall("https://oauth.reddit.com/api/v1/me");

                        if (values != null) {
                            username = (String) values.get("name");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns true only when tokens, username and a non-null subscription list are all
         * obtained. Otherwise it shows a toast with error code 3 (missing token or username), 2
         * (null subscriptions) or 4 (unexpected exception). Toasts go through runOnUiThread
         * because this runs on the background thread.
         */
        protected Boolean performLogin(Void... params) {
            try {
                requestAuthTokens(this.grantType, this.authCode);

                if (accessToken != null && refreshToken != null && username != null) {
                    subscriptions = loadSubscriptionNames(username);

                    if (subscriptions == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityLogin.this, getString(R.string.login_failed_error_code, 2),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        return true;
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityLogin.this, getString(R.string.login_failed_error_code, 3),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityLogin.this, getString(R.string.login_failed_error_code, 4),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            return false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return performLogin(params);
        }

        /**
         * Runs on the UI thread. On success it persists the account before returning RESULT_OK; on
         * failure it returns RESULT_CANCELED. The activity finishes in both cases.
         */
        protected void finishLogin(Boolean success) {

            if (this.progressDialog.isShowing()) {
                try {
                    // Dismissing can throw if the dialog's window is already gone, for example
                    // after the activity is torn down; the error is ignored.
                    this.progressDialog.dismiss();
                }
                catch (final Exception e) { }
            }

            if (success) {
                SettingsStore.addAccount(ActivityLogin.this, username,
                        accessToken, refreshToken,
                        subscriptions);
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishLogin(result);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(this.context.getString(R.string.logging_in));
            this.progressDialog.show();
        }
    }

    /**
     * Builds the non-cancelable terms dialog shown over the login page. Agree only closes it,
     * while Cancel closes it and leaves through onBackPressed with RESULT_CANCELED. The two links
     * open the policy pages in an external viewer.
     */
    private Dialog createPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_login, null);
        builder.setView(view);
        TextView userAgreement = view.findViewById(R.id.item_user_agreement);
        TextView contentPolicy = view.findViewById(R.id.item_content_policy);

        userAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(SettingsStore.applyServerOverride("https://www.redditinc.com/policies/user-agreement")));
                startActivity(i);
            }
        });

        contentPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(SettingsStore.applyServerOverride("https://www.redditinc.com/policies/content-policy")));
                startActivity(i);
            }
        });

        // Add action buttons
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ActivityLogin.this.onBackPressed();
                    }
                });
        return builder.create();
    }

    /**
     * Besides the back key, the policy dialog's Cancel and the redirect error paths call this, so
     * every abort reports RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        final Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Dialog dialog = createPolicyDialog();
        dialog.show();

        // generate random state
        if (random == null)
            random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters, because 32^26 equals 2^130.
        state = new BigInteger(130, random).toString(32);
        // generate oauth signin url
        List params = new ArrayList();
        params.add(clientId);
        params.add(responseType); // response_type
        params.add(state);
        params.add(redirectUri);
        params.add(duration);
        params.add("read,vote,subscribe,submit,edit,mysubreddits,save,history,flair,creddits,modcontributors,modconfig,modlog,modposts,modflair,modself,modothers,report,wikiread,wikiedit,modwiki,privatemessages,identity,livemanage,account,modtraffic");
        // String.format fills the six placeholders in list order, so params must keep the order
        // client_id, response_type, state, redirect_uri, duration, scope.
        String url = String.format("https://www.reddit.com/api/v1/authorize.compact?client_id=%s&response_type=%s&state=%s&redirect_uri=%s&duration=%s&scope=%s", params.toArray());

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setUserAgentString(AppInfo.getUserAgent());
        CookieManager mCookieManager = CookieManager.getInstance();
        // All WebView cookies are removed before the page loads, so the sign-in page starts
        // without cookies left from an earlier session.
        mCookieManager.removeAllCookie();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only navigations starting with redirectUri are intercepted. Returning true stops
                // the WebView from loading that address, and every other URL loads normally.
                if (url.startsWith(redirectUri)) {
                    Uri redirect = Uri.parse(url);
                    String authCode = null;
                    String stateToken = null;
                    for (String key : redirect.getQueryParameterNames()) {
                        if (key != null) {
                            String value = redirect.getQueryParameter(key);
                            if (value != null) {
                                // Keys are compared case-insensitively; parameters with other
                                // names or null values are ignored.
                                if (key.equalsIgnoreCase("code")) {
                                    authCode = value;
                                } else if (key.equalsIgnoreCase("state")) {
                                    stateToken = value;
                                }
                            }
                        }
                    }
                    // A redirect that lacks either code or state fails with error code 1 and
                    // cancels.
                    if (authCode != null && stateToken != null) {
                        // The returned state must equal the value generated in onCreate; otherwise
                        // the code is discarded and the login is cancelled.
                        if (!stateToken.equals(state)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityLogin.this, getString(R.string.login_failed_error_state),
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                            onBackPressed();
                        } else {
                            // Network work is handed to LoginTask because requestAuthTokens blocks
                            // and performs HTTP calls.
                            new LoginTask(ActivityLogin.this, "authorization_code", authCode).execute();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityLogin.this,
                                        getString(R.string.login_failed_error_code, 1),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        onBackPressed();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // The bar is made visible only when it is currently GONE and loading is under 100
                // percent; setProgress runs on every update.
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
            }
        });
        webView.loadUrl(SettingsStore.applyServerOverride(url));
    }

    @Override
    protected void onDestroy() {
        // Loading a blank page and clearing history before destroy() releases the page, and
        // nulling the field stops later use of a destroyed WebView.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.setTag(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
