/*
 * Wraps one shared FirebaseAnalytics instance behind static calls. setInstance must run first: it
 * creates the instance, turns collection on only when the stored usage-log agreement version is 1,
 * and on its first call pushes device and app-state user properties. logEvent, setUserId,
 * setUserProperty and setCurrentScreen each do nothing while the instance is null, so calls made
 * before setInstance are silently dropped.
 */
package com.samsung.android.gametuner.thin.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.gametuner.thin.GameTunerLog;

import java.util.Locale;

public final class FaLogger {
    /** 유저 접속 언어 **/
    public static final String USER_PROPERTY_LOCALE = "Locale";
    /** GameService 의 설치 버전 **/
    public static final String USER_PROPERTY_GOS_VERSION = "GOS_Version";
    /** user가 게임을 몇개 등록해끝는지 **/
    public static final String USER_PROPERTY_GAME_COUNT = "Game_Count";
    /** user의 device model group **/
    public static final String USER_PROPERTY_DEVICE_MODEL_GROUP = "Device_Model_Group";
    public static final String USER_PROPERTY_GRAPHIC_MODE = "Graphic_Mode";
    /** 위젯 종료 기능 **/
    public static final String USER_PROPERTY_WIDGET_TERMINATION = "Widget_Termination";
    /** 앱리스트 정렬 기준 **/
    public static final String USER_PROPERTY_APP_SORTING = "App_Sorting";
    /** GameService의 FPS Info 상태 **/
    public static final String USER_PROPERTY_FPS_INFO = "FPS_Info";
    /** 게임 런쳐 설치 /사용 여부 **/
    public static final String USER_PROPERTY_GAMELAUNCHER_USING_STATUS = "GL_Status";
    /** 블랙아웃 배경색 **/
    public static final String USER_PROPERTY_DIM_BACKGROUND = "mDNIe";
    public static final String USER_PROPERTY_RST_WIFI = "RST_Wifi";

    private static final String LOG_TAG = "FaLogger";
    /**
     * Set by setInstance and read by every logging method; null means analytics is not ready.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private FaLogger() {
    }

    public static void setInstance(Context context) {
        // Measured before the assignment below, so the user properties are pushed only on the
        // first call, even though later calls replace the instance and recheck agreement.
        boolean firstLoad = (mFirebaseAnalytics == null);
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            SharedPreferences preferences = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            int termsAndConditionsVersion = preferences.getInt("sp_key_usage_log_agree_version", 0);
            // Only version exactly 1 counts as agreement; a missing key reads as 0, so collection
            // stays disabled until the agreement is stored.
            boolean isAgreeUsageLog = (1 == termsAndConditionsVersion);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(isAgreeUsageLog);

        } catch (NullPointerException e) {
            e.printStackTrace();
            GameTunerLog.error(LOG_TAG, "Context is null? " + (context == null));
        }

        if (firstLoad) {
            // push locale info
            setUserProperty(USER_PROPERTY_LOCALE, Locale.getDefault().toString());

            // push device model group
            String modelGroup = Build.MODEL.replaceFirst("SAMSUNG-", "");
            // Example: a model AB-C1234X, after removing the first SAMSUNG-, is cut to its first 7
            // characters, AB-C123; shorter names are kept whole.
            setUserProperty(USER_PROPERTY_DEVICE_MODEL_GROUP, modelGroup.substring(0, modelGroup.length() > 7 ? 7 : modelGroup.length()));

            // Get version code of GameService.
            PackageManager pkgManager = context.getPackageManager();
            try {
                PackageInfo pi = pkgManager.getPackageInfo("com.dorlerio.gameservice", 0);
                // The version code is sent as a string; if GameService is absent the property is
                // left unset.
                setUserProperty(USER_PROPERTY_GOS_VERSION, "" + pi.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                GameTunerLog.error(LOG_TAG, "GameService is not found.");
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);

            // x button of the widget.
            boolean isTerminationButtonEnabled = sharedPreferences.getBoolean("SP_KEY_WIDGET_TERMINATION", true);
            // An absent key defaults to true and reports ON.
            setUserProperty(USER_PROPERTY_WIDGET_TERMINATION, isTerminationButtonEnabled ? "ON" : "OFF");

            // Sorting type of the app list.
            int sortType = sharedPreferences.getInt("sp_key_sort_type", 1);
            // The default of 1 reports name; every other stored value reports recent.
            setUserProperty(USER_PROPERTY_APP_SORTING, (sortType == 1 ? "name" : "recent"));

            // Check if GameLauncher is installed and is used.
            pkgManager = context.getPackageManager();
            try {
                PackageInfo pi = pkgManager.getPackageInfo("com.samsung.android.game.gamehome", 0);
                Intent intent = pkgManager.getLaunchIntentForPackage("com.samsung.android.game.gamehome");
                // Three outcomes: not installed gives NotExist, installed with no launch intent
                // gives NotUsed, and otherwise the property is its version name.
                if (null == intent) {
                    setUserProperty(USER_PROPERTY_GAMELAUNCHER_USING_STATUS, "NotUsed");
                } else {
                    setUserProperty(USER_PROPERTY_GAMELAUNCHER_USING_STATUS, pi.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                GameTunerLog.error(LOG_TAG, "GameLauncher is not found.");
                setUserProperty(USER_PROPERTY_GAMELAUNCHER_USING_STATUS, "NotExist");
            }
        }
    }

    /**
     * The annotation limits event names to 1 to 32 characters; params pass straight through.
     */
    public static void logEvent(@NonNull @Size(min = 1L, max = 32L) String event, Bundle params) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(event, params);
            GameTunerLog.debug(LOG_TAG, "logEvent(" + event + ")");
        }
    }

    public static void setUserId(String id) {
        if (mFirebaseAnalytics != null) {
            // IDs of 37 or more characters are cut to their first 35, while one of exactly 36 is
            // sent unchanged.
            if (id.length() > 36) {
                id = id.substring(0, 35);
            }
            mFirebaseAnalytics.setUserId(id);
            GameTunerLog.debug(LOG_TAG, "setUserId(" + id + ")");
        }
    }

    public static void setUserProperty(String name, String value) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(name, value);
            GameTunerLog.debug(LOG_TAG, "setUserProperty(" + name + ", " + value + ")");
        }
    }

    /**
     * The screen name and class override pass through unchanged; the activity appears in the debug
     * log through its toString.
     */
    public static void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(activity, screenName, screenClassOverride);
            GameTunerLog.debug(LOG_TAG, "setCurrentScreen(" + activity + ", " + screenName + ", " + screenClassOverride + ")");
        }
    }
}
