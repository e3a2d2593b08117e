/*
 * Reacts to two broadcasts. When the added package is the configured game service package, it
 * starts that service and re-reads the version code through the shared AppListManager. When the
 * locale changes, it drops cached app labels, the notice table and the stored EULA and notice
 * markers, then restarts the pulling service.
 */
package com.samsung.android.gametuner.thin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.network.GameTunerPullingService;
import com.samsung.android.gametuner.thin.network.PullingServiceLauncher;

public class GameServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GameTunerLog.debug("GameServiceStarter", "onReceive()");
        if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(intent.getAction())) {
            GameTunerLog.info("GameServiceStarter", "onReceive().PKG_ADDED");
            Uri uri = intent.getData();
            if (uri != null) {
                // For a package data URI the scheme-specific part is the bare package name; the
                // match ignores case.
                if (GameServiceConfig.GAME_SERVICE_PACKAGE.equalsIgnoreCase(uri.getSchemeSpecificPart())) {
                    ComponentName componentName = GssUtil.startGameService(context);
                    GameTunerLog.debug("GameServiceStarter", "startService componentName: " + componentName);

                    final AppListManager manager = AppListManager.getInstance(context);
                    manager.readGosVersionCode(context);
                }
            }
        } else if (Intent.ACTION_LOCALE_CHANGED.equalsIgnoreCase(intent.getAction())) {
            GameTunerLog.info("GameServiceStarter", "onReceive().LOCALE_CHANGED");
            GssUtil.clearAppLabelCache();
            DatabaseHelper.getInstance(context).resetNoticeTable();
            SharedPreferences spf = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            // Zero ids and a null text clear the stored EULA and notice markers. apply updates the
            // in-memory values at once and writes them to disk in the background.
            spf.edit()
                    .putLong("SP_KEY_LATEST_EULA_ID", 0)
                    .putString("SP_KEY_LATEST_EULA_TEXT", null)
                    .putLong("SP_KEY_LATEST_NOTICE_ID", 0)
                    .apply();
            // Stopping first when the service is running, then starting, makes this a restart
            // rather than a second start; when the service is off, only the start runs.
            if (GameTunerPullingService.isPullingServiceOn()) {
                PullingServiceLauncher.stop(context, 4096);
            }
            PullingServiceLauncher
                    .start(
                            context,
                            4096);
            GameTunerLog.debug("GameServiceStarter", "start GameTunerPullingService");
            GameTunerLog.info("GameServiceStarter", "onReceive().LOCALE_CHANGED: reset Eula/Notice data and getting refresh...");
        }

    }

}
