package browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page when no browser with Custom Tabs support is installed: in the app's own web
 * browser screen, through its internal scheme.
 */
public class BrowserFallback implements CustomTabLauncher.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        Uri internalUri = Uri.parse("com.elneren.apps.reddit_now.internal_browser://" + uri.toString());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, internalUri));
    }
}
