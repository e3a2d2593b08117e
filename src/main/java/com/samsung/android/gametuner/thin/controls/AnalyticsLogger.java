/*
 * Sends usage analytics through a single shared FirebaseAnalytics instance held in a static field.
 * initAnalytics must run first, because every other method silently does nothing while that field
 * is null. Each initAnalytics call re-reads the stored agreement value to switch collection on or
 * off. Device and companion-app user properties are set only on the first call that succeeds.
 */
package com.samsung.android.gametuner.thin.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.gametuner.thin.GameServiceConfig;
import com.samsung.android.gametuner.thin.GameTunerLog;

import java.util.Locale;

/**
 * Firebase Analytics Logger
 */

public final class AnalyticsLogger {

    /**
     * Null until initAnalytics gets a non-null context; it is never cleared afterwards.
     */
    private static FirebaseAnalytics analytics;

    public static void initAnalytics(Context context) {
        // Captured before the assignment below, so the user properties are set only once per
        // process even if init is repeated.
        boolean isFirst = (analytics == null);
        if (context != null) {
            // Obtain the FirebaseAnalytics instance. (Singleton)
            analytics = FirebaseAnalytics.getInstance(context);
            SharedPreferences spFile = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            int curEula = spFile.getInt("sp_key_usage_log_agree_version", 0);

            // Collection is enabled only when the stored version is exactly 1; a missing key reads
            // as 0 and disables it.
            analytics.setAnalyticsCollectionEnabled(curEula == 1);

        if (isFirst) {
            // set User Property - LOCALE
            setUserProperty("Locale", Locale.getDefault().toString());

            // set User Property - MODEL
            String model = Build.MODEL.replaceFirst("SAMSUNG-", "");
            // Keeps at most 7 characters, e.g. "SAMSUNG-SM-G950U" loses the prefix to become
            // "SM-G950U", then "SM-G950".
            String modelGroup = model.substring(0, model.length() > 7 ? 7 : model.length());

            setUserProperty("Device_Model_Group", modelGroup);

            // GOS version
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(GameServiceConfig.GAME_SERVICE_PACKAGE, 0);
                // The int versionCode is turned into a string because user properties take string
                // values.
                setUserProperty("GOS_Version", packageInfo.versionCode + "");
            } catch (PackageManager.NameNotFoundException e) {
                GameTunerLog.error("FaLogger", "GameService is not found.");
            }


            // GameLauncher Status
            try {
                PackageInfo packageInfo2 = context.getPackageManager().getPackageInfo("com.samsung.android.game.gamehome", 0);
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.samsung.android.game.gamehome");
                // An installed package with no launch intent is reported as "NotUsed"; otherwise
                // its versionName is reported.
                if (intent == null) {
                    setUserProperty("GL_Status", "NotUsed");
                } else {
                    setUserProperty("GL_Status", packageInfo2.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                GameTunerLog.error("FaLogger", "GameLauncher is not found.");
                // Distinguishes "not installed" from the "NotUsed" case above.
                setUserProperty("GL_Status", "NotExist");
            }
        }
        }
    }

    public static void logEvent(String eventName, android.os.Bundle bundle) {
        if (analytics != null) {
            analytics.logEvent(eventName, bundle);
            GameTunerLog.debug("FaLogger", "logEvent(" + eventName + ")");
        }
    }

    public static void setUserId(String id) {
        if (analytics != null) {
            // Ids longer than 36 characters are cut to their first 35; an id of exactly 36 is sent
            // unchanged.
            if (id.length() > 36) {
                id = id.substring(0, 35);
            }
            analytics.setUserId(id);
            GameTunerLog.debug("FaLogger", "setUserId(" + id + ")");
        }
    }

    public static void setUserProperty(String property, String value) {
        if (analytics != null) {
            analytics.setUserProperty(property, value);
            GameTunerLog.debug("FaLogger", "setUserProperty(" + property + ", " + value + ")");
        }
    }

    public static void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (analytics != null) {
            analytics.setCurrentScreen(activity, screenName, screenClassOverride);
            GameTunerLog.debug("FaLogger", "setCurrentScreen(" + activity + ", " + screenName + ", " + screenClassOverride + ")");
        }
    }
}
