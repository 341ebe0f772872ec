/*
 * Checks that ActivityWebBrowser loads the target carried after its internal scheme prefix and
 * shows it without the scheme as the subtitle. It also checks that the back menu item reaches the
 * WebView, that the same WebView survives a stop and restart, and that a javascript: target makes
 * the activity finish.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

public class WebBrowserTest extends AppTest {

    @Test
    public void opensThePageNavigatesAndSurvivesLeavingTheApp() throws Exception {
        // as IntentDispatcher sends it
        ActivityController<ActivityWebBrowser> controller = Robolectric.buildActivity(ActivityWebBrowser.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.elneren.apps.reddit_now.internal_browser://https://example.com/page"))).setup();
        ActivityWebBrowser browser = controller.get();
        WebView webView = browser.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://example.com/page", shadow.getLastLoadedUrl());
        assertEquals("example.com/page", browser.getSupportActionBar().getSubtitle().toString());

        // Back is only checked while the shadow reports history to go back to.
        shadow.setCanGoBack(true);
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.back));
        assertEquals(1, shadow.getGoBackInvocations());

        // Leaving and returning to the app; a second goBack count shows the same WebView still
        // answers.
        controller.pause().stop().restart().start().resume();
        assertFalse(shadow.wasDestroyCalled());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.back));
        assertEquals(2, shadow.getGoBackInvocations());
    }

    @Test
    public void otherSchemesCloseTheBrowser() {
        ActivityWebBrowser browser = Robolectric.buildActivity(ActivityWebBrowser.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.elneren.apps.reddit_now.internal_browser://javascript:alert(1)"))).setup().get();
        assertEquals(true, browser.isFinishing());
    }
}
