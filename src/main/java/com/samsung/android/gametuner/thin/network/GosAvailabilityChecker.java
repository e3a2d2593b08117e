package com.samsung.android.gametuner.thin.network;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.gametuner.thin.GameTunerLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the app store whether it offers a package; the listener, when there is one, hears the
 * answer on the main thread. The store's address is the system property gametuner.store.
 */
public class GosAvailabilityChecker extends AsyncTask<Context, Void, Boolean> {
    private static final String TAG = "GosAvailabilityChecker";

    public interface GosAvailabilityListener {
        void onAvailable();

        void onUnavailable();
    }

    private final GosAvailabilityListener listener;
    private final String packageName;

    public GosAvailabilityChecker(GosAvailabilityListener listener, String packageName) {
        this.listener = listener;
        this.packageName = packageName;
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {
        boolean available = storeVersionCode(contexts[0], packageName) >= 0;
        contexts[0].getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).edit()
                .putBoolean("sp_key_store_offers_" + packageName, available).apply();
        return available;
    }

    /** The answer of the last check for a package, false before the first. */
    public static boolean getCachedResult(Context context, String packageName) {
        return context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getBoolean("sp_key_store_offers_" + packageName, false);
    }

    @Override
    protected void onPostExecute(Boolean available) {
        if (listener == null) {
            return;
        }
        if (available) {
            listener.onAvailable();
        } else {
            listener.onUnavailable();
        }
    }

    /**
     * The version code the store offers for a package, or -1 when it does not offer it or cannot
     * be reached.
     */
    static int storeVersionCode(Context context, String packageName) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty("gametuner.store", "http://localhost:18089/store/") + "apps/" + packageName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return new JSONObject(scanner.useDelimiter("\\A").next()).getInt("versionCode");
            }
        } catch (IOException | JSONException e) {
            GameTunerLog.error(TAG, "store check failed: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
