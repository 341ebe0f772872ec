/*
 * Runs the app by hand rather than asserting anything. start points the app's settings at a
 * freshly started local server before any activity exists, builds the launch intent with
 * intentFrom and resolves it against the manifest. It then runs the activity through the start
 * helper and follows each activity that is finishing to the explicit intent it started. When the
 * chain ends, the last screen's visible text is printed by walking the views, and its decor view
 * is drawn into a PNG.
 */
package com.elneren.apps.reddit_now;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.resources.SettingsStore;
import localserver.LocalServer;

/**
 * The README's start command: Robolectric plays Android's part. It creates the Application from the
 * manifest, starts the local server on its seed data and points the app at it, then starts the MAIN/LAUNCHER activity (or the intent given in -Dstart.intent: a URL
 * to view, or an activity class name followed by key=value extras), prints the visible text of the
 * screen and writes it to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName());
        LocalServer server = LocalServer.start();
        SettingsStore.setServerOverride(app, server.baseUrl());
        System.out.println("Local server on its seed data at " + server.baseUrl());
        // An unset property gives the empty spec, which intentFrom turns into the MAIN/LAUNCHER
        // intent.
        Intent intent = intentFrom(System.getProperty("start.intent", ""), app.getPackageName());
        // The package set on the intent keeps the query to this app's activities. Only the first
        // match is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            System.out.println("No activity in the manifest answers " + intent + "; the Application alone ran.");
            return;
        }
        String name = found.get(0).activityInfo.name;
        // The component is made explicit, so the activity's own getIntent names the class it was
        // resolved to.
        intent.setComponent(new ComponentName(app.getPackageName(), name));
        Activity activity = start(name, intent);
        // an activity that finishes at once (IntentDispatcher) hands on to the screen it started
        Intent next;
        // The loop follows only explicit hand-offs. A finishing activity whose next intent has no
        // component, such as a VIEW sent to a browser, ends the chain, and that activity's screen
        // is printed.
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && next.getComponent() != null) {
            name = next.getComponent().getClassName();
            activity = start(name, next);
        }
        System.out.println("== " + name + " ==");
        printText(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports 0 by 0, and createBitmap rejects a zero
        // size, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static Activity start(String name, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        // Twenty rounds of draining the main looper, each followed by a 100 ms sleep, give about
        // two seconds for background work to post its results before the screen is read.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return activity;
    }

    private static Intent intentFrom(String spec, String pkg) {
        if (spec.isEmpty()) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        // The spec is split on whitespace. A first token containing "://" becomes a VIEW of that
        // URL, and any further tokens are ignored.
        String[] parts = spec.trim().split("\\s+");
        if (parts[0].contains("://")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(parts[0])).setPackage(pkg);
        }
        // A leading dot is relative to the package: ".activities.ActivityProfile" becomes
        // "com.elneren.apps.reddit_now.activities.ActivityProfile".
        Intent intent = new Intent().setClassName(pkg, parts[0].startsWith(".") ? pkg + parts[0] : parts[0]);
        for (int i = 1; i < parts.length; i++) {
            // Each token splits at its first "=" only, so "q=a=b" gives key "q" and value "a=b". A
            // token with no "=" is stored with the value "".
            String[] kv = parts[i].split("=", 2);
            intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return intent;
    }

    private static void printText(View view) {
        // A GONE or INVISIBLE view ends the walk for its whole subtree, so its children are not
        // printed even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
