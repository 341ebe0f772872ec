package app.resources;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elneren.apps.reddit_now.R;

/**
 * Static information about the installed app, and the premium state that RevenueCat reports.
 * Filled once by the Application through {@code new AppInfo(context)}.
 */
public class AppInfo {
    private static String appName = "RedditNow";
    private static String versionName = "1.0";
    private static int versionCode = 1;
    private static String packageName = "com.elneren.apps.reddit_now";
    private static boolean subscribed;
    private static String rcId;

    public AppInfo(Context context) {
        appName = context.getString(R.string.app_name);
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
    }

    public static String getAppName() {
        return appName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * The site asks for a unique, descriptive user agent: platform, app id, version.
     */
    public static String getUserAgent() {
        return "android:" + packageName + ":v" + versionName;
    }

    /**
     * True when the last version recorded by SettingsStore is not this one (a first run included).
     */
    public static boolean isVersionChanged(Context context) {
        return SettingsStore.getLastVersionCodeRun(context) != versionCode;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    public static void setSubscribed(boolean value) {
        subscribed = value;
    }

    public static String getRcId() {
        return rcId;
    }

    public static void setRevenueCatUserId(String id) {
        rcId = id;
    }
}
