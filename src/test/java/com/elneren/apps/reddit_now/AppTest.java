package com.elneren.apps.reddit_now;

import android.app.Application;
import android.os.Looper;

import com.revenuecat.purchases.Purchases;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.resources.SettingsStore;
import localserver.LocalServer;

/**
 * Base of the app's tests: the Application is up (Robolectric starts it from the manifest), the
 * local server runs on its seed data and the app's outside URLs point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected LocalServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        SettingsStore.setServerOverride(app, server.baseUrl());
        // the app's singletons outlive one test's Application: start each test as a guest
        AccountManager2.getInstance().setCurrentAccount(app, null, false);
        // the billing listener resets the premium flag that a previous test may have set
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the user in as the login screen leaves it: the premium entitlement bought (the test's
     * own call to the billing stand-in), the site's tokens for a code the user allowed, the account
     * stored and made current.
     */
    protected void signIn(String user) throws Exception {
        Purchases.getSharedInstance().setActiveEntitlementForTest("premium");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/access_token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((RedditApi.getClientId() + ":").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=authorization_code&code=" + server.issueCode(user)).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject tokens;
        try (InputStream in = c.getInputStream()) {
            tokens = (JSONObject) new JSONParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        SettingsStore.addAccount(app, user, (String) tokens.get("access_token"),
                (String) tokens.get("refresh_token"), new ArrayList<String>());
        SettingsStore.moveAccountToTop(app, user);
        AccountManager2.getInstance().setCurrentAccount(app, user, false);
    }
}
