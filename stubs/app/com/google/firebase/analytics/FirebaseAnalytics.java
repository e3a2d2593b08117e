/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served here and
 * analytics is a remote service that is not rebuilt): it takes the calls the app makes and writes
 * them to the log, sending nothing.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        log("event " + name + " " + params);
    }

    public void setUserId(String id) {
        log("user id " + id);
    }

    public void setUserProperty(String name, String value) {
        log("user property " + name + "=" + value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        log("screen " + screenName);
    }

    private void log(String message) {
        if (collectionEnabled) {
            Log.i(TAG, message);
        }
    }
}
