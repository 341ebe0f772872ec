/*
 * Receives a VIEW intent, strips the app's own scheme prefix from its URL and routes it by
 * matching the path or the whole URL against a fixed series of regular expressions. Comment,
 * multireddit, profile, short-link and subreddit matches start the app's own activities with the
 * original intent data. Wiki pages open in a Custom Tab, share links are resolved in a background
 * task and v.redd.it hosts go to the video activity. Anything else goes to the preferred in-app
 * browser or an external VIEW intent throttled through a timestamp kept by SettingsStore, and the
 * activity finishes right after routing.
 */
package com.elneren.apps.reddit_now;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elneren.apps.reddit_now.activities.ActivityComments;
import com.elneren.apps.reddit_now.activities.ActivityMultireddit;
import com.elneren.apps.reddit_now.activities.ActivityProfile;
import com.elneren.apps.reddit_now.activities.ActivityRedditVideo;
import com.elneren.apps.reddit_now.activities.ActivitySubreddit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.api.RedditApi;

import browser.BrowserFallback;
import browser.CustomTabLauncher;

import androidx.browser.customtabs.CustomTabsIntent;

import app.resources.SettingsStore;

public class IntentDispatcher extends Activity {
   /**
    * Comment, multireddit, profile and subreddit patterns are matched against the URI path, while
    * the short-link, wiki and share patterns are matched against the whole stripped URL.
    */
   private final Pattern commentsPattern;
   private final Pattern multiredditPattern;
   private final Pattern profilePattern;
   private final Pattern redditVideoPattern;
   private final Pattern wikiPattern;
   private final Pattern shareLinkPattern;
   private final Pattern subredditPattern;
   private SharedPreferences prefs;

   public IntentDispatcher() {
      this.commentsPattern = Pattern.compile(".*/(r/.*/)?comments/.*");
      this.multiredditPattern = Pattern.compile(".*/u(ser)?/.*/m/.*");
      this.profilePattern = Pattern.compile("/?u(ser)?/.*");
      this.redditVideoPattern = Pattern.compile(".*//redd.it/.*");
      this.wikiPattern = Pattern.compile(".*/?r/[a-zA-Z0-9_\\+]+/wiki/?.*");
      this.shareLinkPattern = Pattern.compile(".*/?r/[a-zA-Z0-9_\\+]+/s/?.*");
      // The name may be followed only by one optional slash, so "r/android" and "/r/android/"
      // match but "/r/android/top" does not.
      this.subredditPattern = Pattern.compile(".*/?r/[a-zA-Z0-9_\\+]+/?");
   }

   // Starts the intent unless another one was started within the last five seconds
   private void launchWithDelay(Intent intent) {
      long lastDispatched = SettingsStore.getTimeOfLastIntentDispatched(this);
      // Example: with 10,000 ms stored and the clock at 14,000 ms, 14,000 is below 10,000 + 5,000,
      // so the intent is dropped and the stamp is not rewritten, meaning dropped calls do not
      // extend the window.
      if (System.currentTimeMillis() >= lastDispatched + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS)) {
         SettingsStore.setTimeOfLastIntentDispatched(this, System.currentTimeMillis());
         this.startActivity(intent);
      }

   }

   // Browsers that open web links and also provide a Custom Tabs service
   public static ArrayList findCustomTabsBrowsers(Context context) {
      PackageManager packageManager = context.getPackageManager();
      // The probe is a browsable VIEW intent for a bare http URI, so it lists activities that
      // offer to open web links; each is kept only if its package also resolves the Custom Tabs
      // service action.
      List<ResolveInfo> browsers = packageManager.queryIntentActivities((new Intent()).setAction("android.intent.action.VIEW").addCategory("android.intent.category.BROWSABLE").setData(Uri.fromParts("http", "", null)), 0);
      ArrayList result = new ArrayList();
      Iterator iterator = browsers.iterator();

      while(iterator.hasNext()) {
         ResolveInfo info = (ResolveInfo)iterator.next();
         Intent serviceIntent = new Intent();
         serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
         serviceIntent.setPackage(info.activityInfo.packageName);
         if (packageManager.resolveService(serviceIntent, 0) != null) {
            result.add(info);
         }
      }

      return result;
   }

   private boolean isVRedditHost(String host) {
      return host.equals("v.redd.it");
   }

   private void openInCustomTab(String url) {
      // Relative paths get the reddit.com origin and then SettingsStore.applyServerOverride;
      // absolute URLs are used unchanged.
      if (url.startsWith("/")) {
         url = SettingsStore.applyServerOverride("https://www.reddit.com" + url);
      }

      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      builder.setShowTitle(true);
      builder.enableUrlBarHiding();
      String theme;
      if ("Dark".equals(theme = SettingsStore.getTheme(this))) {
         builder.setToolbarColor(this.getResources().getColor(R.color.dark_theme_color_primary));
      } else if ("Black".equals(theme)) {
         builder.setToolbarColor(this.getResources().getColor(R.color.black));
      }

      CustomTabsIntent tabIntent = builder.build();
      Iterator iterator = findCustomTabsBrowsers(this).iterator();

      // If com.android.chrome is among the Custom Tabs browsers the tab is pinned to that package;
      // otherwise no package is set.
      while(iterator.hasNext()) {
         if (TextUtils.equals(((ResolveInfo)iterator.next()).activityInfo.packageName, "com.android.chrome")) {
            tabIntent.intent.setPackage("com.android.chrome");
         }
      }

      CustomTabLauncher.openCustomTab(this, tabIntent, Uri.parse(url), new BrowserFallback());
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

      try {
         Intent intent = this.getIntent();
         if (intent.getData() != null) {
            String data = intent.getData().toString();
            String url = "";
            if (data != null) {
               url = data.replace("com.elneren.apps.reddit_now://", "");
            }

            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            String host = uri.getHost();
            // A missing host counts as reddit.com so the host checks accept scheme-less links; the
            // example above then matches subredditPattern and opens ActivitySubreddit.
            if (host == null) {
               host = "reddit.com";
            }

            // Order matters: comment paths are tested first, and multireddit before profile,
            // because a path like "/user/bob/m/feed" also matches profilePattern.
            if (this.commentsPattern.matcher(path).matches()) {
               Intent target = new Intent(this, ActivityComments.class);
               target.setData(intent.getData());
               this.startActivity(target);
            } else if (this.multiredditPattern.matcher(path).matches() && host.contains("reddit.com")) {
               Intent target = new Intent(this, ActivityMultireddit.class);
               target.setData(intent.getData());
               this.startActivity(target);
            } else if (this.profilePattern.matcher(path).matches() && host.contains("reddit.com")) {
               Intent target = new Intent(this, ActivityProfile.class);
               target.setData(intent.getData());
               this.startActivity(target);
            } else if (this.redditVideoPattern.matcher(url).matches()) {
               Intent target = new Intent(this, ActivityComments.class);
               target.setData(intent.getData());
               this.startActivity(target);
            } else if (this.wikiPattern.matcher(url).matches()) {
               this.openInCustomTab(url);
            } else if (this.shareLinkPattern.matcher(url).matches()) {
               (new FetchRedirectTask(url)).execute(new Void[0]);
            } else if (this.subredditPattern.matcher(path).matches() && host.contains("reddit.com")) {
               Intent target = new Intent(this, ActivitySubreddit.class);
               target.setData(intent.getData());
               this.startActivity(target);
            } else if (this.isVRedditHost(host)) {
               Intent target = new Intent(this, ActivityRedditVideo.class);
               target.putExtra("vreddit_url", url);
               this.startActivity(target);
            } else if (this.prefs.getBoolean("use_internal_browser", true)) {
               if (this.prefs.getString("internal_browser_choice", "chrome").equals("chrome")) {
                  this.openInCustomTab(url);
               } else {
                  String internalUrl = "com.elneren.apps.reddit_now.internal_browser://" + url;
                  this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(internalUrl)));
               }
            } else {
               // Only this external hand-off and the resolved share link go through the
               // five-second gate.
               this.launchWithDelay(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
         }

         this.finish();
      } catch (Exception e) {
         e.printStackTrace();
         this.finish();
      }
   }

   // Resolves a share link to its target and opens it
   private class FetchRedirectTask extends AsyncTask {

      private String targetUrl;

      public FetchRedirectTask(String targetUrl) {
         this.targetUrl = targetUrl;
      }

      protected URL resolveRedirect(Void... params) {
         try {
            return RedditApi.resolveRedirect(this.targetUrl);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }

      protected void handleResult(URL url) {
         // An unresolved link, including one whose lookup threw, opens the original share URL in a
         // Custom Tab; a resolved one is sent as a VIEW intent through launchWithDelay and can be
         // dropped by its gate.
         if (url == null) {
            IntentDispatcher.this.openInCustomTab(this.targetUrl);
         } else {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.toString()));
            IntentDispatcher.this.launchWithDelay(intent);
         }

      }

      @Override
      protected Object doInBackground(Object[] params) {
         // The cast holds because execute was given a Void[] array, which the raw varargs call
         // passes through as the params array itself.
         return this.resolveRedirect((Void[])params);
      }

      @Override
      protected void onPostExecute(Object result) {
         this.handleResult((URL)result);
      }
   }
}
