/*
 * Serves as the common parent for the app's screens: it locks portrait orientation, starts
 * analytics and registers with the shared AppListManager as a GameService callback from onCreate
 * until onDestroy. On each start it relaunches the whole app if a stored flag asks for a restart,
 * then styles the toolbar when the layout has one. On each resume it checks that GameService is
 * installed, new enough and bound. Depending on the result it shows the supported-device dialog,
 * shows a waiting dialog, or moves on to SetCustomModeActivity. The connection callbacks either
 * rerun those resume checks or close the screen.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameServiceConfig;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.fragment.SupportedDeviceDialogFragment;

/**
 * Base Activity class with an optional toolbar whose title can be set dynamically.
 * It restarts the app after a configuration change and checks the GameService
 * installation, version and connection on resume.
 */

public class BaseActivity extends AppCompatActivity implements AppListManager.GameServiceCallback {
    /**
     * Stays null until onStart looks it up, and stays null for layouts without R.id.toolbar, in
     * which case setToolbarTitle does nothing.
     */
    private Toolbar toolbar;
    /**
     * Waiting dialog shown while GameService is not yet bound; it is dismissed once a later resume
     * finds the service bound, or in onDestroy.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True only between onResume and onPause, so onConnected reruns the checks only while this
     * screen is in the foreground.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the manager holds this activity only while
        // it exists.
        AppListManager.getInstance(getApplicationContext()).registerCallback(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AnalyticsLogger.initAnalytics(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before the toolbar setup; when a restart is needed, this task is finished and a new
        // one is launched.
        restartIfConfigChanged();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            toolbar.setBackgroundResource(R.drawable.primary_gradient);
            toolbar.setNavigationContentDescription(R.string.action_navigate_up);
        }
    }

    /**
     * Reads the restart flag from "SP_FILE"; SplashActivity writes false to it on each create.
     */
    private void restartIfConfigChanged() {
        SharedPreferences prefs = getSharedPreferences("SP_FILE",
                Context.MODE_PRIVATE);
        if (!prefs.getBoolean("sp_key_configuration_changed_need_to_restart", false)) {
            return;
        }

        // Clearing the flag before relaunching means the new instance reads false and does not
        // restart again in a loop.
        prefs.edit()
                .putBoolean("sp_key_configuration_changed_need_to_restart", false)
                .apply();
        // The current task is removed first, and the launch intent below with NEW_TASK and
        // CLEAR_TASK then starts the app in a fresh task.
        finishAndRemoveTask();
        GssUtil.showToast(getApplicationContext(), R.string.text_configuration_changed_restart,
                Toast.LENGTH_LONG);

        Intent appIntent;
        PackageManager pm = getPackageManager();
        // If the package manager or the launch intent is missing, only an error is logged; the
        // task has already been finished, so no new task is started.
        if (pm == null) {
            GameTunerLog.error("BaseActivity", "launchApp(): packageManager null");
            return;
        } else {
            appIntent = pm.getLaunchIntentForPackage("com.samsung.android.gametuner.thin");
        }
        if (appIntent == null) {
            GameTunerLog.error("BaseActivity", "launchApp(): appIntent null");
            return;
        } else {
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(appIntent);
        }
    }

    protected void logEvent(String msg, Bundle params) {
        AnalyticsLogger.logEvent(msg, params);
    }

    protected void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {
        AppListManager.getInstance(getApplicationContext()).unregisterCallback(this);
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        boolean gameServiceOutdated;
        int  gameServiceVersionCode;
        try {
            // Looks up the installed GameService version code; a missing package throws
            // NameNotFoundException, which is caught below.
            gameServiceVersionCode = getPackageManager()
                    .getPackageInfo(GameServiceConfig.GAME_SERVICE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // This fallback is below the 115_100_000 threshold, so a missing GameService is also
            // treated as outdated.
            gameServiceVersionCode = 104_500_000;
            GameTunerLog.error("BaseActivity", "GameService is not found.");
        }

        // For example, 115_000_000 counts as outdated, while 115_100_000 and anything higher pass.
        gameServiceOutdated = gameServiceVersionCode < 115_100_000;

        if (!GssUtil.isAppInstalled(this, GameServiceConfig.GAME_SERVICE_PACKAGE)
                || gameServiceOutdated) {
            // GameService is not installed or too old: show the supported-device dialog
            if (getFragmentManager().findFragmentByTag("SupportedDeviceDialogFragment") == null) {
                // The tag lookup above keeps repeated resumes from stacking several copies of the
                // same dialog.
                DialogFragment supportDeviceDialogFragment = new SupportedDeviceDialogFragment();
                supportDeviceDialogFragment.show(getFragmentManager(), "SupportedDeviceDialogFragment");
            } else {
                GameTunerLog.debug("BaseActivity", "Fragment exists.");
            }
        } else {
            // Only once GameService is installed and new enough does the binding state decide
            // between checking its version and waiting.
            if (AppListManager.getInstance(getApplicationContext()).isGameServiceBound()) {
                if (null != progressDialog) {
                    GameTunerLog.debug("BaseActivity", "Close progressDialog");
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The service-reported version is a float, so a value such as 1.5 shows the
                // supported-device dialog, while 2.0 and higher continue.
                if (AppListManager.getInstance(getApplicationContext()).loadGameServiceVersion() < 2.0f) {
                    if (getFragmentManager().findFragmentByTag("SupportedDeviceDialogFragment") == null) {
                        DialogFragment supportDeviceDialogFragment =
                                new SupportedDeviceDialogFragment();
                        supportDeviceDialogFragment.show(getFragmentManager(), "SupportedDeviceDialogFragment");
                    } else {
                        GameTunerLog.debug("BaseActivity", "Fragment exists.");
                    }
                } else {
                    Fragment fragment =
                            getFragmentManager().findFragmentByTag("SupportedDeviceDialogFragment");
                    if (fragment != null) {
                        ((DialogFragment) fragment).dismiss();
                    }
                    // When custom mode is already active the user stays on this screen; otherwise
                    // they are sent to SetCustomModeActivity and this screen closes.
                    if (!AppListManager.getInstance(getApplicationContext()).isCustomModeActive()) {
                        Intent intent = new Intent(BaseActivity.this, SetCustomModeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            } else {
                // Registers this activity again while waiting, so the manager's onConnected
                // callback reaches it when the binding completes.
                AppListManager.getInstance(getApplicationContext()).unregisterCallback(this);
                AppListManager.getInstance(getApplicationContext()).registerCallback(this);
                GameTunerLog.debug("BaseActivity", "show Waiting for connect");
                // Any earlier dialog in the field is dismissed before being replaced.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                // The dialog has an empty title and shows only the waiting message.
                progressDialog = ProgressDialog.show(this, "",
                        getString(R.string.msg_wait_gameservice));
                // Closes any supported-device dialog, so it does not remain behind the waiting
                // dialog.
                Fragment fragment =
                        getFragmentManager().findFragmentByTag("SupportedDeviceDialogFragment");
                if (fragment != null) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        }
    }

    @Override
    public void onConnected() {
        GameTunerLog.debug("BaseActivity", "onServiceConnected");
        // Calls onResume directly to run the checks again once the service connects, which also
        // dismisses the waiting dialog; when not resumed, the next onResume runs them instead.
        if (!resumed) {
            return;
        }
        onResume();
    }

    @Override
    public void onDisconnected() {
        GameTunerLog.debug("BaseActivity", "onServiceDisconnected");
        // Losing the service closes the screen instead of waiting for it to reconnect.
        finish();
    }
}
