package browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.List;

/**
 * Opens a url in a Custom Tab when a browser that supports them is installed, and hands it to
 * the fallback otherwise.
 */
public class CustomTabLauncher {

    private static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";

    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    private static boolean hasCustomTabsBrowser(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        // A package already pinned on the intent (e.g. Chrome) was found to support Custom Tabs.
        if (intent.getPackage() != null) {
            return true;
        }
        List<ResolveInfo> browsers = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0);
        for (ResolveInfo info : browsers) {
            Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                return true;
            }
        }
        return false;
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent,
                                     Uri uri, CustomTabFallback fallback) {
        if (hasCustomTabsBrowser(activity, customTabsIntent.intent)) {
            customTabsIntent.launchUrl(activity, uri);
        } else if (fallback != null) {
            fallback.openUri(activity, uri);
        }
    }
}
