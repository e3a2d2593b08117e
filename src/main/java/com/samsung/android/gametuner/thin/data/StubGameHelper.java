/*
 * Caches a list of suggested games in the "SP_FILE" preferences: a version date, a last update
 * time and the raw JSON content. The constructor loads all three and parses the JSON with Gson
 * into StubGame objects. Each setter writes its value to the preferences with apply and updates
 * the field too, so the getters reflect it at once. getFilteredLastContent builds a fresh list for
 * display: it drops games that are installed and appends a Game Box entry when that app is missing
 * but reported available.
 */
package com.samsung.android.gametuner.thin.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.network.GosAvailabilityChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StubGameHelper {

    private static final String LOG_TAG = StubGameHelper.class.getSimpleName();

    private static final String KEY_VERSION_DATE = "stub_game_key_version_date";
    private static final String KEY_LAST_UPDATE_TIME = "stub_game_key_last_update_time";
    private static final String KEY_LAST_CONTENT = "stub_game_key_last_content";
    private static StubGameHelper instance;

    /**
     * The check is not synchronized. Only the Context passed on the first call is used to open the
     * preferences; later contexts are ignored.
     */
    public static StubGameHelper getInstance(Context context) {
        if (instance == null) instance = new StubGameHelper(context);
        return instance;
    }

    private SharedPreferences sp;
    private String versionDate;
    private long lastUpdateTime;
    private List<StubGame> lastContent;

    private StubGameHelper(Context context) {
        sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // This fallback is returned until setVersionDate stores a value.
        versionDate = sp.getString(KEY_VERSION_DATE, "20150101010101");
        // 0 means no update time has been stored yet.
        lastUpdateTime = sp.getLong(KEY_LAST_UPDATE_TIME, 0);
        lastContent = new ArrayList<>();

        // convert JSON to StubGame
        String _lastContent = sp.getString(KEY_LAST_CONTENT, null);
        // Without stored content the list stays empty.
        if (_lastContent == null) {
            GameTunerLog.error(LOG_TAG, "saved last content not exist.");
        } else {
            GameTunerLog.debug(LOG_TAG, "last content: " + _lastContent);
            Gson gson = new Gson();
            try {
                StubGame[] stubGames = gson.fromJson(_lastContent, StubGame[].class);
                // A JSON null parses to a null array here, which is skipped so the list stays
                // empty.
                if (stubGames != null) Collections.addAll(lastContent, stubGames);
            } catch (JsonSyntaxException e) {
                // Malformed JSON also leaves the list empty, while the raw string stays in the
                // preferences.
                GameTunerLog.error(LOG_TAG, "JsonSyntaxException: last content: " + _lastContent);
            }
        }
    }

    public String getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(String versionDate) {
        // apply writes in the background, but the field is set right away, so getVersionDate never
        // lags.
        sp.edit().putString(KEY_VERSION_DATE, versionDate).apply();
        this.versionDate = versionDate;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        sp.edit().putLong(KEY_LAST_UPDATE_TIME, lastUpdateTime).apply();
        this.lastUpdateTime = lastUpdateTime;
    }

    public List<StubGame> getLastContent() {
        if (lastContent == null) lastContent = new ArrayList<>();
        return lastContent;
    }

    /**
     * Returns the cached content stored by 'setLastContent' without the games already installed,
     * plus the Game Box entry when it is not installed but available in Galaxy Apps.
     */
    public List<StubGame> getFilteredLastContent(Context context) {

        List<StubGame> filteredStubGames = new ArrayList<>();

        for (StubGame stubGame : getLastContent()) {
            // Keeps the cached order and leaves out every game whose package is installed.
            if (!Util.isAppInstalled(context, stubGame.pkg_name)) {
                filteredStubGames.add(stubGame);
            }
        }

        // add Game Box if not installed and available
        if (!Util.isAppInstalled(context, "com.samsung.android.game.gamebox")
                && GosAvailabilityChecker.getCachedResult(context, "com.samsung.android.game.gamebox")) {
            StubGame box = new StubGame();
            box.pkg_name = "com.samsung.android.game.gamebox";
            box.game_name = context.getString(R.string.text_gamebox_short);
            box.store_link = "samsungapps://ProductDetail/com.samsung.android.game.gamebox";
            box.icon_image = "android.resource://com.samsung.android.gametuner.thin/2130837631";
            filteredStubGames.add(box);
        }

        return filteredStubGames;
    }

    public void setLastContent(String lastContent) {
        // The raw string is saved before parsing, so even invalid JSON is persisted and fails
        // again when the constructor parses it next time.
        sp.edit().putString(KEY_LAST_CONTENT, lastContent).apply();

        // convert JSON to StubGame
        Gson gson = new Gson();
        try {
            StubGame[] stubGames = gson.fromJson(lastContent, StubGame[].class);
            // The list is replaced only after parsing succeeds. On a JsonSyntaxException the old
            // in-memory list stays, while the preferences already hold the new string.
            this.lastContent = new ArrayList<>();
            // A JSON null gives a null array, which leaves the new list empty.
            if (stubGames != null) Collections.addAll(this.lastContent, stubGames);
        } catch (JsonSyntaxException e) {
            GameTunerLog.error(LOG_TAG, "JsonSyntaxException: last content: " + lastContent);
        }
    }
}
