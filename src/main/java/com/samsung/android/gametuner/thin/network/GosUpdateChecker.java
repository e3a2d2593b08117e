package com.samsung.android.gametuner.thin.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.samsung.android.gametuner.thin.GameServiceConfig;

/**
 * Compares the game service version the app store offers with the installed one; the listener,
 * when there is one, hears on the main thread whether an update is available.
 */
public class GosUpdateChecker extends AsyncTask<Context, Void, Boolean> {

    public interface GosUpdateListener {
        void onUpdateAvailable();

        void onUpdateUnavailable();
    }

    private final GosUpdateListener listener;

    public GosUpdateChecker(GosUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {
        String packageName = GameServiceConfig.GAME_SERVICE_PACKAGE;
        int installed;
        try {
            installed = contexts[0].getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        return GosAvailabilityChecker.storeVersionCode(contexts[0], packageName) > installed;
    }

    @Override
    protected void onPostExecute(Boolean updateAvailable) {
        if (listener == null) {
            return;
        }
        if (updateAvailable) {
            listener.onUpdateAvailable();
        } else {
            listener.onUpdateUnavailable();
        }
    }
}
