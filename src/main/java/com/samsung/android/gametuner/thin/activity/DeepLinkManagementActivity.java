/*
 * Turns an incoming link into the start of another screen. onCreate reads the "action" query
 * parameter of the intent's data URI, falling back to "app_start", and passes it to
 * executeQueryAction. executeQueryAction picks the target activity, logs an analytics event named
 * after the command, starts the target in a fresh task and closes itself. Analytics is set up
 * before any event is logged.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

public class DeepLinkManagementActivity extends Activity {
    private static String command = "app_start";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsLogger.initAnalytics(this);

        Intent i = getIntent();
        // Reset on every onCreate, because the field is static and a command from an earlier
        // launch would otherwise carry over.
        command = "app_start";
        String query = null;
        Uri data = i.getData();
        // A launch with no data URI, such as one from the launcher, keeps the "app_start" default.
        if (data != null) {
            query = data.getQueryParameter("action");
        }
        GameTunerLog.debug(simpleName, "onCreate: query=" + query);
        if (query != null) {
            command = query;
        }

        executeQueryAction(command);
    }

    public static final String simpleName = DeepLinkManagementActivity.class.getSimpleName();

    public void executeQueryAction(String command) {
        GameTunerLog.debug(simpleName, "executeQueryAction: command="+command);

        Intent i;

        if ("app_start".equals(command)) {
            i = new Intent(this, SplashActivity.class);

        } else if ("notice".equals(command) ||"settings".equals(command)) {
            i = new Intent(this, MainActivity.class);
            i.putExtra("middlelink", command);

        } else {
            // Unknown actions fall back to the splash screen, but the event below still carries
            // the raw command, e.g. "MiddleLink_foo".
            i = new Intent(this, SplashActivity.class);
        }

        AnalyticsLogger.logEvent("MiddleLink_"+command, null);
        // NEW_TASK together with CLEAR_TASK discards any existing task stack, so the target
        // becomes the only activity in it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(i);
        finish();
    }
}
