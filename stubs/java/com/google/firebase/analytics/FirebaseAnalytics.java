// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which needs Google
// services not available here. It keeps the events it is given in memory and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> loggedEvents = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(name);
    }

    /** The names of the events logged so far, oldest first (what a test reads back). */
    public List<String> getLoggedEvents() {
        return loggedEvents;
    }
}
