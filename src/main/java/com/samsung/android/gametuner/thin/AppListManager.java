/*
 * Keeps one process-wide connection to the game service and turns its AIDL interface, mostly the
 * requestWithJson command channel, into typed calls for the rest of the app. The constructor reads
 * the service's installed versionCode and then binds. When gameServiceConnection reports the
 * service, it reads the API version and, depending on the versionCode and that version, syncs the
 * local game table, caches global flags and defaults into the "SP_FILE" preferences, makes sure a
 * custom mode exists, and notifies registered GameServiceCallback listeners. The other methods
 * build a JSON request, send it through requestJson, requestSucceeded or JsonTalker, and turn an
 * unbound service, a RemoteException or an unreadable reply into false, -1, null or an empty
 * result. The shared state is gameService, which is null while unbound, gameServiceVersion and
 * gosVersionCode, which gate features, and gameListFailed, which getGameList sets and syncGameList
 * reads.
 */
package com.samsung.android.gametuner.thin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.dorlerio.gameservice.Game;
import com.dorlerio.gameservice.IGameService;
import com.dorlerio.gameservice.IGameTunerCallback;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton obtained through getInstance; every service call goes through the gameService field,
 * which gameServiceConnection sets and clears.
 */
public class AppListManager {

    /**
     * Replaced when null; onServiceConnected sets it to null when the binder cannot be turned into
     * an IGameService, so the next getInstance builds a fresh manager and binds again.
     */
    private static AppListManager instance;
    /**
     * Guards only the check-and-create in getInstance; the other fields are read and written
     * without locking.
     */
    private final static Object LOCK = new Object();

    /**
     * The application context when getApplicationContext returns one, otherwise the context passed
     * in; used for preferences, binding, package queries, activities and toasts.
     */
    private final Context context;
    /**
     * Null until onServiceConnected succeeds, and null again after a disconnect or a rejected
     * version; most callers catch NullPointerException, so calls made while unbound fail softly
     * instead of throwing.
     */
    private IGameService gameService;
    /**
     * Listeners told onConnected at the end of connection setup and onDisconnected on disconnect;
     * a plain list, so a listener registered twice is notified twice.
     */
    private final List<GameServiceCallback> callbacks = new ArrayList<GameServiceCallback>();

    // game service info
    private int gosVersionCode = 104500000;  // default versionCode of GOS
    /**
     * The API version the service reports on connect, -1 when it answers "failed"; setFps and
     * setBrightness need 1.1, stopGames 1.2, and getPackageData and the global-default caching
     * 4.8.
     */
    private float gameServiceVersion = 1.0f;

    /**
     * Bound to the main looper so the toast in setMode is shown from the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // set when the last getGameList() call failed to reach the service
    private boolean gameListFailed;

    /**
     * Each call also starts the service when no interface is held yet, so callers may trigger
     * startGameService several times while a bind is still pending.
     */
    public static AppListManager getInstance(Context context) {
        synchronized (LOCK) {
            // The constructor always assigns context, so in practice the manager is rebuilt only
            // after instance has been cleared.
            if (instance == null || instance.context == null) {
                instance = new AppListManager(context);
                GameTunerLog.debug("AppListManager", "new AppListManager()");
            }

            // Right after construction this is false, because bindService reports the connection
            // later through gameServiceConnection, so the first call both binds and starts the
            // service.
            if (!instance.isGameServiceBound()) {
                GssUtil.startGameService(context);
            }

            return instance;
        }
    }

    /**
     * The steps run in this order because onServiceConnected reads gosVersionCode, so the
     * versionCode must be read before bindGameService is called.
     */
    private AppListManager(Context context) {
        AnalyticsLogger.initAnalytics(context);
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            GameTunerLog.error("AppListManager", "AppListManager()-context.getApplicationContext() is null");
            this.context = context;

        } else {
            this.context = appContext;
        }
        // read versionCode of GOS
        readGosVersionCode(context);
        bindGameService();
    }

    /**
     * Sends switch_global_feature_flag with need_to_turn_on set and a scope flag made of the two
     * labelled bits when GameServiceConfig.ENABLED is set, or 0 otherwise; with both bits the flag
     * is 0x300000000000. The reply is only logged. Called from onServiceConnected only when
     * gosVersionCode is at least 110800000.
     */
    private void setPkgScopeFeatures() {
        GameTunerLog.debug("AppListManager", "setPkgScopeFeatures()");
        JSONObject inputJson = new JSONObject();
        long pkgScopeFlag = 0L;
        try {
            if (GameServiceConfig.ENABLED) {
                pkgScopeFlag |= 0x100000000000L;  // black screen 2
                pkgScopeFlag |= 0x200000000000L;  // audio mute 2
            }
            inputJson.put("need_to_turn_on", true);
            inputJson.put("custom_feature_scope_flag", pkgScopeFlag);

            // call switch_global_feature_flag
            String response = gameService.requestWithJson("switch_global_feature_flag", inputJson.toString());
            GameTunerLog.debug("AppListManager", "setPkgScopeFeatures: "+inputJson.toString()+"\nresult: "+response);

        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "Exception:setPkgScopeFeatures()");
        }
    }

    /**
     * Copies the stored id of the last agreed EULA, 0 when none is stored, into the service's
     * global data under tuner_eula_ver; the reply is logged and not checked.
     */
    private void setTunerEulaId() {
        GameTunerLog.debug("AppListManager", "setTunerEulaId()");
        JSONObject inputJson = new JSONObject();
        SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        try {
            inputJson.put("tuner_eula_ver", sp.getLong("SP_KEY_LAST_AGREED_EULA_ID", 0));
            String response = gameService.requestWithJson("set_global_data", inputJson.toString());
            GameTunerLog.debug("AppListManager", "setTunerEulaId: "+inputJson.toString()+"\nresult: "+response);

        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "Exception:setTunerEulaId()");
        }
    }

    /**
     * Reads get_global_data once and writes each group of values into "SP_FILE" separately, each
     * with its own apply, so a JSONException halfway through leaves the groups already written in
     * place. A missing group either logs an error or stores a sentinel: -1 for the server-allowed
     * and package-scope flags, an empty string for the CPU levels.
     */
    public void cacheGlobalDefaultValues() {
        GameTunerLog.debug("AppListManager", "cacheGlobalDefaultValues()");
        SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // One editor is shared by the DSS, DFS, CPU-level and scope-flag groups; each apply
        // commits everything put on it so far.
        SharedPreferences.Editor editor = sp.edit();

        String globalConfigsString = JsonTalker.getGlobalData(gameService);
        try {
            JSONObject globalConfigs;
            if (globalConfigsString != null) {
                globalConfigs = new JSONObject(globalConfigsString);
                GameTunerLog.debug("AppListManager", "get_global_data: " + globalConfigsString);

            } else {
                // Null when the service threw a RemoteException or returned nothing; no preference
                // is written in that case.
                return;
            }

            // Enabled
            if (globalConfigs.has("enabled_feature_flag")) {
                // For each of the two labelled bits that is clear, the feature is switched on
                // through setGlobalData (ids 15 and 16), and the bit is added to the local copy
                // only when the service lists the key as successful. With flag 0 and both calls
                // succeeding, the stored value is 0x300000000000.
                long flag = globalConfigs.getLong("enabled_feature_flag");
                GameTunerLog.debug("AppListManager", "Enabled:BlackScreen2: " + ((flag & 0x100000000000L) != 0));
                // black screen 2
                if ((flag & 0x100000000000L) <= 0) {
                    if (JsonTalker.setGlobalData(gameService, 15, true)) {
                        flag |= 0x100000000000L;
                    }
                }
                // audio mute 2
                if ((flag & 0x200000000000L) <= 0) {
                    if (JsonTalker.setGlobalData(gameService, 16, true)) {
                        flag |= 0x200000000000L;
                    }
                }
                // system stats meter
                if (globalConfigs.has("system_stats_meter")) {
                    if (globalConfigs.getBoolean("system_stats_meter")) {
                        flag |= 0x10000000000000L;
                    } else {
                        flag &= ~0x10000000000000L;
                    }
                }
                // Stores the service's flag together with any bits switched on or changed above.
                sp.edit().putLong("sp_key_enabled_feature_flag", flag).apply();

            } else {
                GameTunerLog.error("AppListManager", "No EnabledFeatureFlag in GlobalData!");
            }

            // AvailableFeatureFlag
            if (globalConfigs.has("available_feature_flag")) {
                long available = globalConfigs.getLong("available_feature_flag");

                // multi-resolution
                boolean available_multi_resolution = (available & 0x40000000L) != 0;
                GameTunerLog.debug("AppListManager", "multi_resolution support: "+available_multi_resolution);
                sp.edit().putLong("sp_key_available_feature_flag", available).putBoolean("sp_key_multi_resolution_availability", available_multi_resolution).apply();

                GameTunerLog.info("AppListManager", "FeatureFlagAvailable:BlackScreen2: " + ((available & 0x100000000000L) != 0));
                GameTunerLog.info("AppListManager", "FeatureFlagAvailable:AUDIO_MUTE2: " + ((available & 0x200000000000L) != 0));
                GameTunerLog.info("AppListManager", "FeatureFlagAvailable:CPU_GPU: " + ((available & 0x200000000L) != 0));
                GameTunerLog.info("AppListManager", "FeatureFlagAvailable:SIOP: " + ((available & 0x80000000L) != 0));

            } else {
                GameTunerLog.error("AppListManager", "No AvailableFeatureFlag in GlobalData!");
            }

            // ServerAllowedFeatureFlag
            if (globalConfigs.has("server_allowed_feature_flag")) {
                long allowed = globalConfigs.getLong("server_allowed_feature_flag");
                sp.edit().putLong("sp_key_server_allowed_feature_flag", allowed).apply();

                GameTunerLog.info("AppListManager", "FeatureFlagServerAllowed:BlackScreen2: " + ((allowed & 0x100000000000L) != 0));
                GameTunerLog.info("AppListManager", "FeatureFlagServerAllowed:AUDIO_MUTE2: " + ((allowed & 0x200000000000L) != 0));
                GameTunerLog.info("AppListManager", "FeatureFlagServerAllowed:CPU_GPU: " + ((allowed & 0x200000000L) != 0));
                GameTunerLog.info("AppListManager", "FeatureFlagServerAllowed:SIOP: " + ((allowed & 0x80000000L) != 0));
                // Debug builds store the allowed flag again with bit 0x100000000 added; this
                // second write replaces the first one.
                if (BuildFlags.DEBUG) {
                    long debugModeAllowed = allowed | 0x100000000L;
                    sp.edit().putLong("sp_key_server_allowed_feature_flag", debugModeAllowed).apply();
                }
            } else {
                GameTunerLog.error("AppListManager", "No ServerAllowedFeatureFlag in GlobalData!");
                // -1 has every bit set, so with no server_allowed_feature_flag any bit test on the
                // stored value reads as allowed.
                sp.edit().putLong("sp_key_server_allowed_feature_flag", -1L).apply();
            }

            // DefaultFeatureFlag
            if (globalConfigs.has("default_feature_flag")) {
                long featureSet = globalConfigs.getLong("default_feature_flag");
                sp.edit().putLong("sp_key_default_feature_flag", featureSet).apply();
                GameTunerLog.debug("AppListManager", "Default:BlackScreen2: " + ((featureSet & 0x100000000000L) != 0));
            } else {
                GameTunerLog.error("AppListManager", "No DefaultFeatureFlag in GlobalData!");
            }

            // DefaultDss
            if (globalConfigs.has("each_mode_dss")) {
                String defaultDss = globalConfigs.getString("each_mode_dss");
                String[] dssSet = defaultDss.split(",");
                if (dssSet.length == 4) {
                    editor.putInt("sp_key_default_dss_high", (int) Float.parseFloat(dssSet[0]))
                          .putInt("sp_key_default_dss_mid", (int) Float.parseFloat(dssSet[1]))
                          .putInt("sp_key_default_dss_low", (int) Float.parseFloat(dssSet[2]))
                          .putInt("sp_key_default_dss_ext_low", (int) Float.parseFloat(dssSet[3]));
                    editor.apply();
                }
            }
            // Writes the same four keys as each_mode_dss and runs after it, so when both are
            // present the current values are the ones kept.
            if (globalConfigs.has("current_each_mode_dss")) {
                String modeDss = globalConfigs.getString("current_each_mode_dss");
                String[] modeDssSet = modeDss.split(",");
                if (modeDssSet.length == 4) {
                    editor.putInt("sp_key_default_dss_high", (int) Float.parseFloat(modeDssSet[0]))
                          .putInt("sp_key_default_dss_mid", (int) Float.parseFloat(modeDssSet[1]))
                          .putInt("sp_key_default_dss_low", (int) Float.parseFloat(modeDssSet[2]))
                          .putInt("sp_key_default_dss_ext_low", (int) Float.parseFloat(modeDssSet[3]));
                    editor.apply();
                }
            }

            // DefaultDfs
            if (globalConfigs.has("each_mode_dfs")) {
                String defaultDfs = globalConfigs.getString("each_mode_dfs");
                String[] dfsSet = defaultDfs.split(",");
                if (dfsSet.length == 4) {
                    editor.putInt("sp_key_default_dfs_high", (int) Float.parseFloat(dfsSet[0]))
                          .putInt("sp_key_default_dfs_mid", (int) Float.parseFloat(dfsSet[1]))
                          .putInt("sp_key_default_dfs_low", (int) Float.parseFloat(dfsSet[2]))
                          .putInt("sp_key_default_dfs_ext_low", (int) Float.parseFloat(dfsSet[3]));
                    editor.apply();
                }
            }

            // Available CPU LEVEL
            if (globalConfigs.has("available_cpu_level")) {
                String gssAvailableCpuLevel = globalConfigs.getString("available_cpu_level");
                editor.putString("sp_key_available_hw_performance", gssAvailableCpuLevel).apply();
                GameTunerLog.debug("AppListManager", "AVAILABLE_CPU_LEVEL: " + gssAvailableCpuLevel);
            } else {
                editor.putString("sp_key_available_hw_performance", "").apply();
                GameTunerLog.debug("AppListManager", "NOT AVAILABLE CPU LEVEL");
            }

            // custom feature scope flag
            if (globalConfigs.has("custom_feature_scope_flag")) {
                long customPkgScopeFlag = globalConfigs.getLong("custom_feature_scope_flag");
                GameTunerLog.debug("AppListManager", "CUSTOM_FEATURE_SCOPE_FLAG: " + customPkgScopeFlag);
                editor.putLong("sp_key_pkg_scope_flag", customPkgScopeFlag).apply();
            } else {
                editor.putLong("sp_key_pkg_scope_flag", -1L).apply();
            }

            // Analytics uuid
            if (globalConfigs.has("uuid")) {
                String uuid = globalConfigs.getString("uuid");
                AnalyticsLogger.setUserId(uuid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "JSONException:getGlobalData()");
        }
    }

    /**
     * Brings the local game table in line with the service's list: rows the service no longer
     * reports are removed and new packages are added. Example: rows [a, b, c] and service [b, c,
     * d] remove a and add d.
     */
    public void syncGameList() {
        // get db rows
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        List<String> rowList = db.getGameList();
        // get gos
        List<String> pkgs = getGameList();
        // A successful call that reports no games still passes this check, and then every stored
        // row is removed.
        if (gameListFailed) {
            return;
        }
        //check removed games
        List<String> shouldRemoveRows = new ArrayList<String>();
        List<String> shouldAddRows = new ArrayList<String>();
        // Packages the service reports but the database lacks are added. Rows the database has and
        // the service no longer reports are removed. Matching packages are taken out of rowList,
        // so whatever is left there is the set to remove. If getGameList fails, the sync is skipped
        // and no row is removed.
        for (String pkg: pkgs) {
            if (rowList.contains(pkg)) {
                // A package the service reports twice is taken out of rowList on its first pass
                // and put into shouldAddRows on its second.
                rowList.remove(pkg);
            } else {
                shouldAddRows.add(pkg);
            }
        }
        // Whatever was not matched above is no longer reported by the service.
        shouldRemoveRows.addAll(rowList);

        // remove rows
        if (!shouldRemoveRows.isEmpty()) {
            // Removal runs before insertion; the two sets never share a package, so the order does
            // not change the result.
            long numRemoved = db.removeCustomSettings(shouldRemoveRows);
            GameTunerLog.debug("AppListManager", "syncGameList:removed rows: "+numRemoved);
        }

        // add rows
        if (!shouldAddRows.isEmpty()) {
            long numAdded = db.addGames(shouldAddRows);
            GameTunerLog.debug("AppListManager", "syncGameList:added rows: "+numAdded);
        }
    }

    /**
     * Only the local list changes; the service itself is not contacted.
     */
    public void registerCallback(GameServiceCallback cb) {
        callbacks.add(cb);
    }

    /** Lets the game service call back, e.g. with onListUpdate when its game list changes. */
    public void registerCallback(IGameTunerCallback cb) {
        // While unbound the NullPointerException is caught and logged, so the callback is simply
        // not registered and no retry happens here.
        try {
            gameService.registerCallback(cb);
        } catch (RemoteException | NullPointerException e) {
            GameTunerLog.error("AppListManager", "registerCallback: " + e);
        }
    }

    /**
     * Removes one occurrence; a callback added twice stays registered once.
     */
    public void unregisterCallback(GameServiceCallback cb) {
        callbacks.remove(cb);
    }

    public void unregisterCallback(IGameTunerCallback cb) {
        try {
            gameService.unregisterCallback(cb);
        } catch (RemoteException | NullPointerException e) {
            GameTunerLog.error("AppListManager", "unregisterCallback: " + e);
        }
    }

    /**
     * True once a non-null interface is held, which is the case after a connect whose version was
     * accepted.
     */
    public boolean isGameServiceBound() {
        return gameService != null;
    }

    /**
     * Asks the game service to request these runtime permissions for itself; true when it
     * accepted the request.
     */
    public boolean requestPermissionsForGos(List<String> permissions) {
        try {
            // The permissions go out as a JSON array; a JSONException while building the request
            // gives false, like a refusal.
            return requestSucceeded("request_permissions", new JSONObject().put("permissions", new JSONArray(permissions)));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The game service's recorded macros as "timestamp;name;playTime;packageName" entries joined
     * by ",", or null when it cannot be asked.
     */
    public String getMacroList() {
        JSONObject response = requestJson("get_macro_list", null);
        // A reply without macro_list yields an empty string, so null means the service could not
        // be asked while an empty string means no macros.
        return response == null ? null : response.optString("macro_list", "");
    }

    public boolean deleteMacro(String packageName, String macroName) {
        // Sends package_name and macro_name only; rename adds new_name through the shared builder
        // below.
        return macroRequestSucceeded("delete_macro", packageName, macroName, null);
    }

    public boolean renameMacro(String packageName, String macroName, String newName) {
        return macroRequestSucceeded("rename_macro", packageName, macroName, newName);
    }

    /** Has the service check a macro script in the macro folder and list it when it is valid. */
    public boolean verifyMacro(String fileName) {
        try {
            // Sends only the file name; true only when the reply carries successful set to true.
            return requestSucceeded("verify_macro", new JSONObject().put("file_name", fileName));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Shared builder for the macro commands; new_name is added only when non-null, which keeps it
     * out of delete_macro.
     */
    private boolean macroRequestSucceeded(String command, String packageName, String macroName, String newName) {
        try {
            JSONObject request = new JSONObject().put("package_name", packageName).put("macro_name", macroName);
            if (newName != null) {
                request.put("new_name", newName);
            }
            return requestSucceeded(command, request);
        } catch (JSONException e) {
            return false;
        }
    }

    /** Whether the game service is measuring the frame rate of a running game. */
    public boolean isMonitoring() {
        // isMonitoring, getFps and getStatsFps each make their own get_fps_info request, so
        // readings taken one after another can come from different moments.
        JSONObject info = requestJson("get_fps_info", null);
        return info != null && info.optBoolean("monitoring");
    }

    /** The running game's frame rate from the service's FPS counter. */
    public float getFps() {
        JSONObject info = requestJson("get_fps_info", null);
        // 0 when the service cannot be asked or the reply has no fps value.
        return info == null ? 0f : (float) info.optDouble("fps", 0);
    }

    /** The running game's frame rate from the service's system stats meter. */
    public float getStatsFps() {
        JSONObject info = requestJson("get_fps_info", null);
        // Same request as getFps, read from the stats_fps key instead.
        return info == null ? 0f : (float) info.optDouble("stats_fps", 0);
    }

    /** Whether the game service keeps custom modes of its own, applied there by their own ids. */
    public boolean hasGameModeCustomConfigDb() {
        JSONObject response = requestJson("get_custom_modes", null);
        // True as soon as the reply has a custom_mode key, even when that array is empty.
        return response != null && response.has("custom_mode");
    }

    /** The service's id of the custom mode it applied last, or -1 when it cannot be asked. */
    public int getLastSetCustomConfigId() {
        JSONObject response = requestJson("get_custom_modes", null);
        // -1 both when unreachable and when the reply lacks the key.
        return response == null ? -1 : response.optInt("last_set_custom_mode_id", -1);
    }

    /** Switches the mode; CUSTOM keeps the custom mode the service applied last. */
    public boolean setMode(PerformanceMode mode, boolean stopAppsRequired) {
        // Always asks for the last custom mode id first, an extra request even when the mode is
        // not CUSTOM; the three-argument setMode returns -1 on failure and 0 or more on success,
        // hence the ">= 0" test.
        return setMode(mode, getLastSetCustomConfigId(), stopAppsRequired) >= 0;
    }

    /** Tells the service whether a macro may run under the mode that is being applied. */
    public boolean setMacroMode(boolean macroMode) {
        // Sends a single macro_mode boolean; true only when the service reports success.
        try {
            return requestSucceeded("set_macro_mode", new JSONObject().put("macro_mode", macroMode));
        } catch (JSONException e) {
            return false;
        }
    }

    /** The games' settings of one of the service's custom modes, by package; empty when it has none. */
    public HashMap<String, GtDbHelper.GameSetting> getCustomGameSettings(int idInGameMode) {
        // Each game entry must have all twelve keys; a missing key throws JSONException, which
        // ends the loop and returns the entries read before it.
        HashMap<String, GtDbHelper.GameSetting> map = new HashMap<>();
        try {
            JSONObject response = requestJson("get_custom_game_settings", new JSONObject().put("custom_mode_id", idInGameMode));
            // optJSONArray gives null when "games" is missing or not an array, and the loop
            // condition then leaves the map empty.
            JSONArray games = response == null ? new JSONArray() : response.optJSONArray("games");
            for (int i = 0; games != null && i < games.length(); i++) {
                JSONObject g = games.getJSONObject(i);
                String pkgName = g.getString("package_name");
                map.put(pkgName, new GtDbHelper.GameSetting(pkgName, g.getInt("custom_dss_value"), (float) g.getDouble("custom_dfs_value"),
                        g.getInt("mdnie_brightness"), g.getInt("custom_dts_value"), g.getInt("ipm"), g.getInt("custom_flip_over_black_screen"),
                        g.getInt("custom_flip_over_audio_mute"), g.getInt("custom_odtc_value"), g.getInt("custom_adfs"),
                        g.getInt("custom_cpu_level"), g.getInt("custom_gpu_level")));
            }
        } catch (JSONException e) {
            GameTunerLog.error("AppListManager", "getCustomGameSettings() JSONException");
        }
        return map;
    }

    /**
     * Sends one package's settings to one service custom mode; the setting's fps field goes out as
     * custom_dfs_value and its soundOff field as custom_flip_over_audio_mute.
     */
    public boolean setCustomGameSetting(int idInGameMode, String pkgName, GtDbHelper.GameSetting s) {
        try {
            return requestSucceeded("set_custom_game_setting", new JSONObject().put("custom_mode_id", idInGameMode)
                    .put("package_name", pkgName).put("custom_dss_value", s.dss).put("custom_dfs_value", s.fps)
                    .put("mdnie_brightness", s.brightness).put("custom_dts_value", s.textureQuality).put("ipm", s.ingamePopup)
                    .put("custom_flip_over_black_screen", s.blackScreen).put("custom_flip_over_audio_mute", s.soundOff)
                    .put("custom_odtc_value", s.odtc).put("custom_adfs", s.adfs).put("custom_cpu_level", s.cpuLevel)
                    .put("custom_gpu_level", s.gpuLevel));
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean updateCustomConfig(int idInGameMode, String name, String description) {
        try {
            // Only the name and description change; the mode's values are not sent.
            return requestSucceeded("update_custom_mode", new JSONObject().put("custom_mode_id", idInGameMode)
                    .put("custom_mode_name", name).put("custom_mode_desc", description));
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean removeCustomConfig(int idInGameMode) {
        try {
            // Identified only by the service's id; the local link from GtDbHelper is not touched
            // here.
            return requestSucceeded("remove_custom_mode", new JSONObject().put("custom_mode_id", idInGameMode));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Gives the service a copy of each local custom mode (GtDbHelper) it does not hold, linked to
     * the local mode by the service's id, and each mode's game settings that its copy lacks.
     */
    public void initAndSyncCustomConfigDb(SharedPreferences sp) {
        // Ends without changes when the service cannot be asked or reports no custom_mode array.
        JSONObject response = requestJson("get_custom_modes", null);
        JSONArray held = response == null ? null : response.optJSONArray("custom_mode");
        if (held == null) {
            return;
        }
        List<Integer> heldIds = new ArrayList<>();
        for (int i = 0; i < held.length(); i++) {
            // Gathers the ids the service already holds; an entry without custom_mode_id counts as
            // id 0.
            heldIds.add(held.optJSONObject(i).optInt("custom_mode_id"));
        }
        GtDbHelper dbHelper = GtDbHelper.getInstance(context);
        for (GtDbHelper.CustomConfigInfo info : dbHelper.getCustomConfigList().values()) {
            // Uses the stored link first; only when the service does not hold that id is a new
            // copy added and the link rewritten to the id the service returned.
            int idInGameMode = dbHelper.getIdInGameMode(info.id);
            if (!heldIds.contains(idInGameMode)) {
                idInGameMode = addCustomConfig(info);
                // addCustomConfig gives -1 on failure; an id of 0 is treated the same way, and
                // that mode's game settings are not copied.
                if (idInGameMode <= 0) {
                    continue;
                }
                dbHelper.setIdInGameMode(info.id, idInGameMode);
            }
            // Only packages missing from the service's copy are sent, so settings already held
            // there are never overwritten. Example: local settings for a and b with a copy holding
            // a sends only b.
            Map<String, GtDbHelper.GameSetting> copied = getCustomGameSettings(idInGameMode);
            for (GtDbHelper.GameSetting setting : dbHelper.getCustomGameSettings(info.id).values()) {
                if (!copied.containsKey(setting.pkgName)) {
                    setCustomGameSetting(idInGameMode, setting.pkgName, setting);
                }
            }
        }
    }

    public boolean hasGame(String pkgName) {
        // Asks the service each time; when the call fails the list is empty and the answer is
        // false.
        return getGameList().contains(pkgName);
    }

    /** The service's default resolution ratio (dss) for a game, or -1 when it has no data. */
    public int getDefaultResolutionRatio(String pkgName) {
        return packageInt(pkgName, "default_dss_value");
    }

    /** A game's resolution mode (0 high to 3 lowest) from API 1.1 on, its ratio (dss) before. */
    public int getResolutionRatio(String pkgName) {
        // From API 1.1 on, resolution_mode is read with Features.DEFAULT_RESOLUTION_MODE as
        // default; before that, custom_dss_value, falling back to default_dss_value and then -1.
        JSONObject p = JsonTalker.getPackageData(gameService, pkgName);
        if (p == null) {
            return -1;
        }
        return gameServiceVersion >= 1.1f ? p.optInt("resolution_mode", Features.DEFAULT_RESOLUTION_MODE)
                : p.optInt("custom_dss_value", p.optInt("default_dss_value", -1));
    }

    public int getFps(String pkgName) {
        JSONObject p = JsonTalker.getPackageData(gameService, pkgName);
        // Prefers the custom frame rate, then the default, then -1; optInt truncates a fractional
        // value, so 59.9 reads as 59.
        return p == null ? -1 : p.optInt("custom_dfs_value", p.optInt("default_dfs_value", -1));
    }

    /** A game's brightness override, or -1 when it has none. */
    public int getBrightness(String pkgName) {
        return packageInt(pkgName, "mdnie_brightness");
    }

    public boolean setResolutionMode(String pkgName, int resolutionMode) {
        // Success is judged by setPackageValue from the reply's successful_items.
        return setPackageValue(pkgName, "resolution_mode", resolutionMode);
    }

    /** Moves non-game apps to tunable (true) or plain non-game (false); true when every one moved. */
    public boolean setNonGameAppType(List<String> pkgNames, boolean tunable) {
        // Every package is attempted even after a failure because &= does not stop the loop; an
        // empty list returns true.
        boolean all = true;
        for (String pkgName : pkgNames) {
            all &= setPkgCategory(pkgName, tunable ? GameAppInfo.GameCategory.TUNABLE_NON_GAME : GameAppInfo.GameCategory.NON_GAME);
        }
        return all;
    }

    /** Reports apps the user picked as games; the service lists them as games. */
    public void reportUnidentifiedGame(List<String> pkgNames) {
        for (String pkgName : pkgNames) {
            // The result of each setPkgCategory call is not collected.
            setPkgCategory(pkgName, GameAppInfo.GameCategory.GAME);
        }
    }

    public GlobalData getGlobalData() {
        // When the service cannot be asked, all switches stay false and ipmVal stays 0; when it
        // answers without ipm_level, ipmVal is Features.IPM_MID.
        GlobalData data = new GlobalData();
        JSONObject global = requestJson("get_global_data", null);
        if (global != null) {
            data.mdnieBrightness = global.optBoolean("mdnie_brightness");
            data.fpsCounter = global.optBoolean("fps_counter");
            data.rstWifi = global.optBoolean("rst_wifi");
            data.ipm = global.optBoolean("ipm");
            data.ipmVal = global.optInt("ipm_level", Features.IPM_MID);
        }
        return data;
    }

    public boolean setMDNIE(boolean on) {
        // Feature id 12 is turned into the mdnie_brightness key by JsonTalker.setGlobalData; 13
        // and 17 below become fps_counter and rst_wifi the same way.
        return JsonTalker.setGlobalData(gameService, 12, on);
    }

    public boolean setFpsCounter(boolean on) {
        return JsonTalker.setGlobalData(gameService, 13, on);
    }

    public boolean setRstWifi(boolean on) {
        return JsonTalker.setGlobalData(gameService, 17, on);
    }

    /** Turns the in-game popup off (Features.IPM_OFF) or on at the given level. */
    public boolean setIpm(int level) {
        try {
            // The level is always sent; ipm is true for every level other than Features.IPM_OFF.
            return requestSucceeded("set_global_data", new JSONObject().put("ipm", level != Features.IPM_OFF).put("ipm_level", level));
        } catch (JSONException e) {
            return false;
        }
    }

    /** The service's texture-compression (ODTC) status of a game, or -1 when it has none. */
    public int getODTCStatusFromGOS(String pkgName) {
        // -1 covers both an unreachable service and a package without odtc_status.
        return packageInt(pkgName, "odtc_status");
    }

    /** Reports to the game service that a game misbehaves under a mode. */
    public boolean reportMalfunction(String pkgName, MalfunctionType type, int modeId, String message) {
        try {
            // The malfunction type is sent by its enum name, for example "SPEED_PROBLEM".
            return requestSucceeded("report_malfunction", new JSONObject().put("package_name", pkgName)
                    .put("malfunction_type", type.name()).put("mode_id", modeId).put("message", message));
        } catch (JSONException e) {
            return false;
        }
    }

    /** Gives the service a copy of a local custom mode; the service's id for it, or -1. */
    public int addCustomConfig(GtDbHelper.CustomConfigInfo info) {
        // Wraps the local mode in a GameModeConfig with id 0; addCustomMode decides which fields
        // reach which JSON keys and returns the service's id or -1.
        return addCustomMode(new DatabaseHelper.GameModeConfig(0, info.name, info.description, info.dss, info.fps,
                false, info.flipOverScreenOff, info.flipSoundOff, info.cpuLevel));
    }

    /** Older services' one call for a game's resolution (dss), frame rate and brightness. */
    public boolean setGameValues(String pkgName, int dss, int fps, int brightness) {
        // The non-short-circuit & sends all three requests even when one fails; setFps and
        // setBrightness return false below API 1.1, so the combined result can be true only from
        // 1.1 on.
        return setPackageValue(pkgName, "custom_dss_value", dss) & setFps(pkgName, fps) & setBrightness(pkgName, brightness);
    }

    /** One of a package's values from the service, or -1 when it has none. */
    private int packageInt(String pkgName, String key) {
        // -1 when the package data cannot be read or lacks the key; a fractional value is
        // truncated by optInt.
        JSONObject p = JsonTalker.getPackageData(gameService, pkgName);
        return p == null ? -1 : p.optInt(key, -1);
    }

    /** Sets one of a package's values in the service; true when the service took it. */
    private boolean setPackageValue(String pkgName, String key, int value) {
        try {
            JSONObject response = requestJson("set_package_data", new JSONObject().put("package_name", pkgName).put(key, value));
            // Success is a substring test on the successful_items string returned by the service.
            return response != null && response.optString("successful_items").contains(key);
        } catch (JSONException e) {
            return false;
        }
    }

    /** A game's full settings in one set_package_data request; true when the service took every one. */
    public boolean setPkgData(String pkgName, int dss, int dts, String colorFormat, boolean blackScreen, boolean soundOff,
            boolean ingamePopup, int odtc, int adfs, int cpuLevel, int gpuLevel) {
        // Eleven values in one request; adfs goes out as a boolean that is true only for 1.
        try {
            JSONObject request = new JSONObject().put("custom_dss_value", dss).put("custom_dts_value", dts)
                    .put("custom_color_format", colorFormat).put("custom_flip_over_black_screen", blackScreen)
                    .put("custom_flip_over_audio_mute", soundOff).put("ipm", ingamePopup).put("custom_odtc_value", odtc)
                    .put("custom_adfs", adfs == 1).put("custom_cpu_level", cpuLevel).put("custom_gpu_level", gpuLevel);
            // Keys are collected before package_name is added, so the service need not list
            // package_name as successful.
            List<String> keys = new ArrayList<>();
            for (java.util.Iterator<String> it = request.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            JSONObject response = requestJson("set_package_data", request.put("package_name", pkgName));
            // The reply is split on commas and must list every sent key exactly;
            // "custom_dss_value,custom_dts_value" alone gives false.
            return response != null && Arrays.asList(response.optString("successful_items").split(",")).containsAll(keys);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * False when there is no reply, when successful is missing, or when it is false.
     */
    private boolean requestSucceeded(String command, JSONObject request) {
        JSONObject response = requestJson(command, request);
        return response != null && response.optBoolean("successful");
    }

    /** The service's answer to a command, or null when it is not bound or does not answer. */
    private JSONObject requestJson(String command, JSONObject request) {
        try {
            // A null request is passed on as a null string; the NullPointerException catch covers
            // calls made while gameService is null.
            String response = gameService.requestWithJson(command, request == null ? null : request.toString());
            return response == null ? null : new JSONObject(response);
        } catch (RemoteException | JSONException | NullPointerException e) {
            GameTunerLog.error("AppListManager", command + ": " + e);
            return null;
        }
    }

    /**
     * Leaves gosVersionCode at its current value when the service package is not installed, then
     * logs whatever value it holds.
     */
    public void readGosVersionCode(Context context) {
        String pkgName = GameServiceConfig.GAME_SERVICE_PACKAGE;

        try {
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo packageInfo = pkgMgr.getPackageInfo(pkgName, 0);
            gosVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            GameTunerLog.error("AppListManager", "GameService is not found.");
        }

        GameTunerLog.info("AppListManager", "GOS versionCode: " + gosVersionCode);
    }

    /**
     * Targets the service package with the interface's class name as the action; true means
     * Android accepted the bind request, and the interface itself arrives later in
     * gameServiceConnection.
     */
    public boolean bindGameService() {
        Intent serviceIntent = new Intent(IGameService.class.getName());
        serviceIntent.setPackage(GameServiceConfig.GAME_SERVICE_PACKAGE);
        serviceIntent.putExtra("something", "GAME_SERVICE_KEY_PLACEHOLDER");
        boolean ret = context.bindService(serviceIntent, gameServiceConnection, Context.BIND_AUTO_CREATE);
        GameTunerLog.info("AppListManager", "bindService. ret:" + ret);
        return ret;
    }

    /**
     * Overwrites gameServiceVersion with the value cached at the last successful connect, 1.0 when
     * none was cached, replacing whatever the live connection set.
     */
    public float loadGameServiceVersion() {
        SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        gameServiceVersion = sp.getFloat("sp_key_igameservice_version", 1.0f);
        return gameServiceVersion;
    }

    /**
     * Values outside 0..5, the ordinals of the six PerformanceMode constants, become MID; the raw
     * value is sent to analytics before that clamp. An unbound service or a RemoteException also
     * gives MID.
     */
    public PerformanceMode getPerformanceMode() {
        int mode;
        try {
            mode = gameService.getMode();
            AnalyticsLogger.setUserProperty("Graphic_Mode", "" + mode);
            if (mode < 0 || mode > 5) {
                mode = PerformanceMode.MID.ordinal();
            }
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:getMode()");
            return PerformanceMode.MID;
        }
        return PerformanceMode.values()[mode];
    }

    /**
     * Returns false without asking when the API version is below 1.1, and false on
     * RemoteException.
     */
    public boolean setFps(String pkgName, int fpsSetting) {
        boolean isUpdated = false;

        // check version
        if (gameServiceVersion < 1.1f) {
            return isUpdated;
        }

        try {
            isUpdated = gameService.setFps(pkgName, fpsSetting);
        } catch (RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:setFps()");
        }

        return isUpdated;
    }

    /**
     * Same version gate and failure handling as setFps.
     */
    public boolean setBrightness(String pkgName, int brightness) {
        boolean isUpdated = false;

        // check version
        if (gameServiceVersion < 1.1f) {
            return isUpdated;
        }

        try {
            isUpdated = gameService.setBrightness(pkgName, brightness);
        } catch (RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:setBrightness()");
        }
        return isUpdated;
    }

    /**
     * Collects the package names of the service's games and records the count as an analytics
     * bucket, for example 12 games as "10-14" and 40 or more as "40-". On RemoteException the flag
     * is set and the list is returned empty or partial.
     */
    public List<String> getGameList() {
        List<String> pkgList = new ArrayList<String>();
        gameListFailed = false;
        try {
            List<Game> gamelist = gameService.getGameList();
            for (Game game : gamelist) {
                pkgList.add(game.getPackageName());
            }

            int count = pkgList.size();
            if (count < 5) {
                AnalyticsLogger.setUserProperty("Game_Count", "0-4");
            } else if (count >= 5 && count < 10) {
                AnalyticsLogger.setUserProperty("Game_Count", "5-9");
            } else if (count >= 10 && count < 15) {
                AnalyticsLogger.setUserProperty("Game_Count", "10-14");
            } else if (count >= 15 && count < 20) {
                AnalyticsLogger.setUserProperty("Game_Count", "15-19");
            } else if (count >= 20 && count < 25) {
                AnalyticsLogger.setUserProperty("Game_Count", "20-24");
            } else if (count >= 25 && count < 30) {
                AnalyticsLogger.setUserProperty("Game_Count", "25-29");
            } else if (count >= 30 && count < 35) {
                AnalyticsLogger.setUserProperty("Game_Count", "30-34");
            } else if (count >= 35 && count < 40) {
                AnalyticsLogger.setUserProperty("Game_Count", "35-39");
            } else {
                AnalyticsLogger.setUserProperty("Game_Count", "40-");
            }

        } catch (RemoteException e) {
            gameListFailed = true;
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:getGameAppList()");
        }
        return pkgList;
    }

    /**
     * Needs API 1.2; below that it returns false without asking.
     */
    public boolean stopGames(List<String> packages) {
        boolean result = false;

        // check version
        if (gameServiceVersion < 1.2f) {
            return result;
        }

        try {
            result = gameService.stopGames(packages);
        } catch (RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:stopGamePackages()");
        }
        return result;
    }

    /**
     * Returns null below API 4.8, when the service has no data, or when category_code,
     * default_dss_value or default_dfs_value is missing. The range strings fall back to fixed
     * defaults, the optional keys are copied only when present, and the flag given to
     * setLastUpdated is custom_feature_flag from versionCode 110800000 on and enabled_feature_flag
     * below it.
     */
    public GameAppInfo getPackageData(Context context, String pkgName) {
        GameAppInfo info = null;

        if (gameServiceVersion < 4.8f) {
            return info;
        }

        JSONObject packageData = JsonTalker.getPackageData(gameService, pkgName);
        if (packageData == null) {
            return info;
        }

        PackageManager pm = context.getPackageManager();
        try {
            String appName = GssUtil.getAppLabel(pm, pkgName);
            String categoryCode = packageData.getString("category_code");
            // Without per-package ranges, the four modes read "100,100,100,100" for DSS and
            // "60,60,60,60" for DFS, and the available DSS list is "100".
            String tunableRange = packageData.has("each_mode_dss") ? packageData.getString("each_mode_dss") : "100,100,100,100";
            String tunableFpsRange = packageData.has("each_mode_dfs") ? packageData.getString("each_mode_dfs") : "60,60,60,60";
            String availableDss = packageData.has("available_dss") ? packageData.getString("available_dss") : "100";
            String genre = packageData.has("game_genre") ? packageData.getString("game_genre") : "";

            // required
            info = new GameAppInfo(pkgName, appName, categoryCode, genre,
                    (float) packageData.getDouble("default_dss_value"),
                    (float) packageData.getDouble("default_dfs_value"),
                    tunableRange, tunableFpsRange, availableDss);
            // optional
            if (packageData.has("custom_dss_value")) {
                info.setCpuUsage((float) packageData.getDouble("custom_dss_value"));
            }
            if (packageData.has("custom_dfs_value")) {
                info.setGpuUsage((float) packageData.getDouble("custom_dfs_value"));
            }
            if (gosVersionCode >= 110800000) {
                if (packageData.has("custom_feature_flag")) {
                    info.setLastUpdated(packageData.getLong("custom_feature_flag"));
                }
            } else {
                if (packageData.has("enabled_feature_flag")) {
                    info.setLastUpdated(packageData.getLong("enabled_feature_flag"));
                }
            }
            if (packageData.has("custom_flip_over_black_screen")) {
                info.setBlackScreenEnabled(packageData.getBoolean("custom_flip_over_black_screen"));
            }
            if (packageData.has("custom_flip_over_audio_mute")) {
                info.setWarningEnabled(packageData.getBoolean("custom_flip_over_audio_mute"));
            }
            if (packageData.has("server_allowed_feature_flag")) {
                info.setAllowedFlag(packageData.getLong("server_allowed_feature_flag"));
            }
            if (packageData.has("default_cpu_level")) {
                info.setDefaultCpuLevel(packageData.getInt("default_cpu_level"));
            }
            if (packageData.has("default_gpu_level")) {
                info.setCpuLevelOverride(packageData.getInt("default_gpu_level"));
            }
            if (packageData.has("custom_cpu_level")) {
                info.setCurrentCpuLevel(packageData.getInt("custom_cpu_level"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from an optional key also discards the partly filled object.
            info = null;
        }
        return info;
    }

    /** The launchable apps, with their icons, that are not among the service's games, this app left out. */
    public List<AppData> getNonGameAppList() {
        // The skip list starts with the service's games and this app, and each added package joins
        // it, so an app with several launcher activities is listed once. When getGameList fails,
        // games show up here too.
        List<String> skipped = new ArrayList<>(getGameList());
        skipped.add(context.getPackageName());
        List<AppData> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkgName = info.activityInfo.packageName;
            if (!skipped.contains(pkgName)) {
                skipped.add(pkgName);
                apps.add(new AppData(pkgName, GssUtil.getAppLabel(pm, pkgName), info.loadIcon(pm)));
            }
        }
        return apps;
    }

    /** The non-game apps the service lets the user tune (category "tunable non-game"). */
    public List<String> getTunableNonGameAppList() {
        // Makes one get_package_data request for every launchable non-game app, so its cost grows
        // with the number of installed apps.
        List<String> tunables = new ArrayList<>();
        for (AppData app : getNonGameAppList()) {
            PkgData data = getPkgData(context, app.pkgName);
            if (data != null && data.getCategory_code() == PkgData.Category.TUNABLE_NON_GAME) {
                tunables.add(app.pkgName);
            }
        }
        return tunables;
    }

    /** A tunable non-game app's resolution ratio (its dss), or -1 when the service has none. */
    public int getTunableNGAppResolution(String pkgName) {
        // Reads custom_dss_value, the same key setTunableNGAppResolution writes.
        return packageInt(pkgName, "custom_dss_value");
    }

    public boolean setTunableNGAppResolution(String pkgName, int resolutionRatio) {
        return setPackageValue(pkgName, "custom_dss_value", resolutionRatio);
    }

    /** The service's data of one package in the older PkgData form; null when it has none. */
    public PkgData getPkgData(Context context, String pkgName) {
        // Requires category_code and the default DSS and DFS values; the other fields fall back to
        // -1, 0, 100 or fixed range strings. RuntimeException is caught as well, so a failure
        // while building PkgData returns null.
        JSONObject p = JsonTalker.getPackageData(gameService, pkgName);
        if (p == null) {
            return null;
        }
        try {
            PkgData data = new PkgData(pkgName, GssUtil.getAppLabel(context.getPackageManager(), pkgName),
                    p.getString("category_code"), p.optString("game_genre", ""),
                    (float) p.getDouble("default_dss_value"), (float) p.getDouble("default_dfs_value"),
                    p.optInt("default_dts_value", 100), p.optString("each_mode_dss", "100,100,100,100"),
                    p.optString("each_mode_dfs", "60,60,60,60"), p.optString("each_mode_dts", "100,100,100,100"),
                    p.optString("available_dss", "100"));
            data.setCustom_dss_value((float) p.optDouble("custom_dss_value", -1));
            data.setCustom_dfs_value((float) p.optDouble("custom_dfs_value", -1));
            data.setCustom_brightness_value(p.optInt("mdnie_brightness", -1));
            data.setCustom_dts_value(p.optInt("custom_dts_value", -1));
            data.setCustom_odtc_value(p.optInt("custom_odtc_value", -1));
            data.setEnabled_feature_flag(p.optLong("enabled_feature_flag", -1));
            data.setServer_allowed_feature_flag(p.optLong("server_allowed_feature_flag", -1));
            data.setFlipOver_blackScreen(p.optBoolean("custom_flip_over_black_screen"));
            data.setFlipOver_audioMute(p.optBoolean("custom_flip_over_audio_mute"));
            data.setPlayTime_total(p.optLong("play_time_total", 0));
            data.setBattery_consumed(p.optInt("battery_consumed", 0));
            return data;
        } catch (JSONException | RuntimeException e) {
            GameTunerLog.error("AppListManager", "getPkgData() " + e);
            return null;
        }
    }

    /**
     * GAME and any category not named below map to "game"; the other four map to their own
     * strings. An unbound service, a null reply or a reply without successful_items leaves the
     * result false.
     */
    public boolean setPkgCategory(String pkgName, GameAppInfo.GameCategory category) {
        boolean success = false;

        GameTunerLog.debug("AppListManager", "setPkgCategory(" + pkgName + ", " + category.toString() + ")");

        String categoryStr = "game";
        if (category == GameAppInfo.GameCategory.NON_GAME) {
            categoryStr = "non-game";

        } else if (category == GameAppInfo.GameCategory.NO_PACKAGE) {
            categoryStr = "no-package";

        } else if (category == GameAppInfo.GameCategory.TUNABLE_NON_GAME) {
            categoryStr = "tunable non-game";

        } else if (category == GameAppInfo.GameCategory.UNDEFINED) {
            categoryStr = "undefined";
        }

        try {
            JSONObject inputJson = new JSONObject();
            inputJson.put("package_name", pkgName);
            inputJson.put("category_code", categoryStr);

            GameTunerLog.debug("AppListManager", "setPkgCategory input: "+inputJson.toString());

            String response = gameService.requestWithJson("set_package_data", inputJson.toString());
            GameTunerLog.debug("AppListManager", "setPkgCategory response: "+response);
            JSONObject responseJson = new JSONObject(response);
            // Success is a substring test for category_code in the successful_items string.
            success = responseJson.getString("successful_items").contains("category_code");

        } catch (RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:setPkgCategory()");

        } catch (JSONException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "JSONException:setPkgCategory()");

        } catch (NullPointerException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "NullPointerException:setPkgCategory()");
        }

        return success;
    }

    /**
     * Besides the four given values, fixes texture quality at 100, ODTC at 0 and adfs off.
     */
    public boolean setPkgData(String pkgName, int tunableScalingSetting, boolean blackScreen, boolean warning, int cpuLevelOverride) {
        boolean success = false;

        GameTunerLog.debug("AppListManager", "setPkgData(" + tunableScalingSetting + ", " + blackScreen + ", " + warning + ", " + cpuLevelOverride + ")");
        try {
            JSONObject inputJson = new JSONObject();
            inputJson.put("package_name", pkgName);
            inputJson.put("custom_dss_value", tunableScalingSetting);
            inputJson.put("custom_flip_over_black_screen", blackScreen);
            inputJson.put("custom_flip_over_audio_mute", warning);
            inputJson.put("custom_cpu_level", cpuLevelOverride);
            // fixed values
            inputJson.put("custom_dts_value", 100);
            inputJson.put("custom_odtc_value", 0);
            inputJson.put("custom_adfs", false);

            GameTunerLog.debug("AppListManager", "setPkgData input: "+inputJson.toString());

            String response = gameService.requestWithJson("set_package_data", inputJson.toString());
            GameTunerLog.debug("AppListManager", "setPkgData response: "+response);
            JSONObject responseJson = new JSONObject(response);
            String successful_items = responseJson.getString("successful_items");

            // Six keys must appear as substrings of successful_items; custom_adfs is sent but not
            // checked.
            if (successful_items.contains("custom_dss_value")
                && successful_items.contains("custom_dts_value")
                && successful_items.contains("custom_flip_over_black_screen")
                && successful_items.contains("custom_flip_over_audio_mute")
                && successful_items.contains("custom_odtc_value")
                && successful_items.contains("custom_cpu_level")) {

                success = true;
            } else {
                success = false;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "RemoteException:setPkgData()");

        } catch (JSONException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "JSONException:setPkgData()");

        } catch (NullPointerException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "NullPointerException:setPkgData()");
        }

        return success;
    }

    public boolean triggerFeature(String triggerName, String triggerParam) {
        // Delegates to JsonTalker.triggerFeature, which gives false when the service is unbound.
        return JsonTalker.triggerFeature(gameService, triggerName, triggerParam);
    }

    /**
     * Looks for custom modes named with this app's package string; when none exists it adds one
     * and stores the id the service returns, -1 on failure, under sp_key_tuner_custom_mode_id.
     * Otherwise it stores a field of the first matching mode.
     */
    void ensureCustomMode() {
        // Get custom modes
        List<DatabaseHelper.GameModeConfig> customModes = getCustomModes();
        // If custom mode doesn't exist, create a custom mode
        if (customModes.size() < 1) {
            // The id 0 is not sent; addCustomMode leaves the id to the service and returns the one
            // it assigns.
            DatabaseHelper.GameModeConfig config = new DatabaseHelper.GameModeConfig(
                    0,
                    "com.samsung.android.gametuner.thin",
                    ".",
                    75,
                    60,
                    true,
                    false,
                    false,
                    -1000);
            int id = addCustomMode(config);

            SharedPreferences sharedPreferences = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            sharedPreferences.edit()
                    .putInt("sp_key_tuner_custom_mode_id", id)
                    .apply();
        } else {
            int id = customModes.get(0).resolutionMode;
            SharedPreferences sharedPreferences = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            sharedPreferences.edit()
                    .putInt("sp_key_tuner_custom_mode_id", id)
                    .apply();
        }
    }

    public boolean isCustomModeActive() {
        // Makes two service requests; getCustomModes also refreshes SP_KEY_LAST_SET_CUSTOM_MODE_ID
        // before it is read just below.
        PerformanceMode currentMode = getPerformanceMode();
        List<DatabaseHelper.GameModeConfig> customModes = getCustomModes();
        SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // The defaults 1 and 0 differ, so with neither key stored the answer is false.
        int lastSetCustomModeId = sp.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
        int tunerCustomModeId = sp.getInt("sp_key_tuner_custom_mode_id", 0);

        return (currentMode == PerformanceMode.CUSTOM) && (lastSetCustomModeId == tunerCustomModeId);
    }

    /**
     * Keeps only modes whose name equals this app's package string, ignoring case, and stores the
     * service's last-set custom mode id. A reply without custom_mode or last_set_custom_mode_id
     * gives an empty list; a matching entry missing a required key ends the loop and keeps the
     * entries before it.
     */
    public List<DatabaseHelper.GameModeConfig> getCustomModes() {
        List<DatabaseHelper.GameModeConfig> modes = new ArrayList<>();
        try {
            // get_custom_modes
            String response = gameService.requestWithJson("get_custom_modes", null);
            GameTunerLog.debug("AppListManager", "getCustomModes. \n" + response);
            JSONObject responseJson = new JSONObject(response);
            JSONArray json = responseJson.getJSONArray("custom_mode");
            int lastSetCustomModeId = responseJson.getInt("last_set_custom_mode_id");

            SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            sp.edit().putInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", lastSetCustomModeId).apply();

            for (int i = 0; i < json.length(); ++i) {
                JSONObject entry = json.getJSONObject(i);
                int id = entry.getInt("custom_mode_id");
                String name = entry.getString("custom_mode_name");
                if (name.equalsIgnoreCase("com.samsung.android.gametuner.thin")) {
                    String description = entry.getString("custom_mode_desc");
                    float fps = (float) entry.getDouble("custom_dfs_value");
                    // Keeps -1000 when the entry has no custom_cpu_level.
                    int brightness = -1000;
                    if (entry.has("custom_cpu_level")) {
                        brightness = entry.getInt("custom_cpu_level");
                    }
                    // Keeps 75 when the entry has no custom_dss_value; a fractional value is
                    // truncated.
                    int performance = 75;
                    if (entry.has("custom_dss_value")) {
                        performance = (int) entry.getDouble("custom_dss_value");
                    }
                    boolean ipm = entry.getBoolean("custom_flip_over_black_screen");
                    boolean snd = entry.getBoolean("custom_flip_over_audio_mute");

                    DatabaseHelper.GameModeConfig config = new DatabaseHelper.GameModeConfig(id, name, description, performance, fps, false, ipm, snd, brightness);
                    modes.add(config);
                }
            }
        } catch (RemoteException e) {
            GameTunerLog.error("AppListManager", "getCustomConfigs() RemoteException");
            e.printStackTrace();
        } catch (JSONException | NullPointerException e) {
            GameTunerLog.error("AppListManager", "getCustomConfigs() JSONException");
            e.printStackTrace();
        }
        return modes;
    }

    /**
     * Sends the config's name, description and five values and returns the custom_mode_id from the
     * reply, or -1 when the reply lacks it or a RemoteException or JSONException occurs.
     */
    public int addCustomMode(DatabaseHelper.GameModeConfig config) {
        GameTunerLog.debug("AppListManager", "addCustomConfig()");

        JSONObject inputJson = new JSONObject();
        try {
            inputJson.put("custom_mode_name", config.name);

            // an empty description is sent as a single space
            String description = config.description;
            if (description.length() == 0) {
                description = description + " ";
            }
            inputJson.put("custom_mode_desc", description);

            // The JSON keys take these config fields as they stand; getCustomModes reads the same
            // keys back into its own fields.
            inputJson.put("custom_dss_value", config.dtsValue);
            inputJson.put("custom_dfs_value", config.dfsValue);
            inputJson.put("custom_flip_over_black_screen", config.inGamePopup);
            inputJson.put("custom_flip_over_audio_mute", config.flipOverScreenOff);
            inputJson.put("custom_cpu_level", config.brightnessValue);

            // add_custom_mode
            String response = gameService.requestWithJson("add_custom_mode", inputJson.toString());
            GameTunerLog.debug("AppListManager", "addCustomConfig()-response: " + response);
            JSONObject json = new JSONObject(response);

            if (json.has("custom_mode_id")) {
                int id = json.getInt("custom_mode_id");
                return id;
            }
        } catch (RemoteException e) {
            GameTunerLog.error("AppListManager", "addCustomConfig() RemoteException");
            e.printStackTrace();
        } catch (JSONException e) {
            GameTunerLog.error("AppListManager", "addCustomConfig() JSONException");
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Static, so it works through the singleton; it needs a bound service and a message code of
     * exactly four characters. The code is prefixed with "TN", so "0001" becomes action code
     * "TN0001", and a 14-digit UTC timestamp is added. The report is sent only when the stored
     * usage-log agreement version is 1.
     */
    public static boolean sendReport(String msgCode, Map<String, String> extras) {
        if (instance == null || !instance.isGameServiceBound() || msgCode == null || msgCode.length() != 4) {
            GameTunerLog.info("AppListManager", "glog() is used incorrectly.");
            return false;
        }

        JSONObject reportJson = new JSONObject();
        JSONObject msgJson = new JSONObject();

        try {

            // put action code
            msgJson.put("action_code", "TN" + msgCode);

            // put time stamp (GMT+0)
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // Formatting in GMT+0 with an English locale gives the same digits on every device
            // regardless of its time zone or language.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
            msgJson.put("time_stamp", dateFormat.format(new Date()));

            // put extras
            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    // Extras are written after the fixed fields, so an extra named action_code or
                    // time_stamp replaces that value.
                    msgJson.put(entry.getKey(), entry.getValue());
                }
            }

            reportJson.put("report_tag", "com.samsung.android.gametuner.thin");
            // The message object travels as a string inside the outer report object, not as nested
            // JSON.
            reportJson.put("report_msg", msgJson.toString());
            GameTunerLog.debug("AppListManager", "glog(): SEND_REPORT: " + reportJson.toString());

            int usageLogAgreeVersion = instance.context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getInt("sp_key_usage_log_agree_version", 0);
            // The report is fully built before this check, but it leaves the device only when the
            // agreement version equals 1.
            if (usageLogAgreeVersion == 1) {
                instance.gameService.requestWithJson("send_report", reportJson.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "glog() JSONException (" + msgCode + ")");

        } catch (RemoteException e) {
            e.printStackTrace();
            GameTunerLog.error("AppListManager", "glog() RemoteException (" + msgCode + ")");
        }

        return false;
    }

    /**
     * Opens Game Launcher's app settings, where a disabled Game Launcher is turned back on.
     */
    public void showGameHomeSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.samsung.android.game.gamehome"));
        // The stored context is usually the application context, and starting an activity from
        // outside an activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the mode's ordinal as mode_id and, for CUSTOM (ordinal 4) only, the custom mode id.
     * Returns -1 when the reply lacks successful, reports failure or cannot be read; otherwise the
     * reply's last_set_custom_mode_id, or, when that is missing, 0 for CUSTOM and 1 for any other
     * mode.
     */
    public int setMode(PerformanceMode mode, int customModeId, boolean stopAppsRequired) {
        int lastSetId = -1;

        JSONObject json = new JSONObject();
        try {
            json.put("mode_id", mode.ordinal());

            if (mode.ordinal() == 4) {
                json.put("custom_mode_id", customModeId);
            }

            String result = gameService.requestWithJson("set_mode", json.toString());
            GameTunerLog.debug("AppListManager", "setModeWithJson(): \n" + result);

            JSONObject jsonResult = new JSONObject(result);
            if (jsonResult.has("successful")) {
                if (!jsonResult.getBoolean("successful")) {
                    GameTunerLog.error("AppListManager", "setModeWithJson(): " + "FAILED");
                } else {
                    if (stopAppsRequired) {
                        // Runs off the main thread: it fetches the game list again, passes it to
                        // killBackgroundApps, and reports the list's size on the main thread; the
                        // count in the toast is that size, not a count of processes actually
                        // stopped.
                        new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
                                List<String> gameList = getGameList();
                                GssUtil.killBackgroundApps(gameList, context);
                                return gameList.size();
                            }

                            @Override
                            protected void onPostExecute(final Integer count) {
                                // onPostExecute already runs on the main thread, and notifyStopped
                                // still posts the toast through the main-looper handler.
                                notifyStopped(count);
                            }

                            protected void notifyStopped(final Integer count) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The message format receives the list size, for example
                                        // 7, before the app name is added in front of it.
                                        String msg = String.format(context.getString(R.string.msg_terminated_games), count);
                                        String toastMsg = context.getString(R.string.app_name) + ": " + msg;
                                        GssUtil.showToast(context, toastMsg, Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        }.execute();
                    }

                    // The reply's id takes precedence; the fallback values below apply only when
                    // the service omits it.
                    if (jsonResult.has("last_set_custom_mode_id")) {
                        lastSetId = jsonResult.getInt("last_set_custom_mode_id");
                    } else {
                        if (mode.ordinal() == 4) {
                            lastSetId = 0;
                            GameTunerLog.error("AppListManager", "setModeWithJson(): " + "doesn't have key LAST_SET_CUSTOM_MODE_ID");
                        } else {
                            lastSetId = 1;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            GameTunerLog.error("AppListManager", "setModeWithJson() RemoteException");
            e.printStackTrace();
        } catch (JSONException e) {
            GameTunerLog.error("AppListManager", "setModeWithJson() JSONException");
            e.printStackTrace();
        }
        return lastSetId;
    }

    /**
     * Bound once by the constructor and again after each disconnect; Android delivers both
     * callbacks on the main thread.
     */
    private final ServiceConnection gameServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GameTunerLog.info("AppListManager", "onServiceConnected. mGameServiceConn");
            // A null interface clears the singleton so the next getInstance builds a new manager;
            // the listeners are not notified in that case.
            gameService = IGameService.Stub.asInterface(service);
            if (gameService == null) {
                instance = null;
            } else {
                // read version of enhance game service
                SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                try {
                    // The literal "failed" marks the service as unusable; any other answer is
                    // parsed as a float and cached in preferences for loadGameServiceVersion. On
                    // RemoteException the previous version value stays.
                    String version = gameService.getVersion();
                    GameTunerLog.debug("AppListManager", "mGameService.getVersion(): " + version);
                    if (version.equalsIgnoreCase("failed")) {
                        gameServiceVersion = -1.0f;
                    } else {
                        gameServiceVersion = Float.valueOf(version);
                        sp.edit().putFloat("sp_key_igameservice_version", gameServiceVersion).apply();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    GameTunerLog.error("AppListManager", "RemoteException:getApiVersion()");
                }
                GameTunerLog.info("AppListManager", "GameService ver: " + gameServiceVersion);

                // check whether service version is available
                if (gameServiceVersion == -1.0f) {
                    GameTunerLog.error("AppListManager", "GameService not accepted.");
                    gameService = null;

                } else {
                    // call if supported
                    if (gosVersionCode >= 110800000) {
                        setPkgScopeFeatures();
                    }

                    // Runs for versionCodes up to 101000000 or from 104700000 on; the default
                    // 104500000, kept when the package was not found, is in neither range, so the
                    // sync, caching and onConnected notifications are all skipped.
                    if (gosVersionCode <= 101000000 || gosVersionCode >= 104700000) {
                        syncGameList();
                        // These three calls run in this order and only from API 4.8 on;
                        // ensureCustomMode's getCustomModes refreshes the stored last-set custom
                        // mode id.
                        if (gameServiceVersion >= 4.8f) {
                            cacheGlobalDefaultValues();
                            setTunerEulaId();
                            ensureCustomMode();
                        }

                        // notify updates
                        GameTunerLog.debug("AppListManager", "Callback number: "+callbacks.size());
                        // Listeners hear onConnected only when the versionCode check above passes,
                        // even though gameService is already set.
                        for (GameServiceCallback cb : callbacks) {
                            GameTunerLog.debug("AppListManager", "Callback: "+cb.toString());
                            cb.onConnected();
                        }
                    }

                    // hotfix for the browser - it is not a game
                    String browser = "com.sec.android.app.sbrowser";
                    GameAppInfo browserInfo = getPackageData(context, browser);
                    if (browserInfo != null) {
                        if (browserInfo.getCategory() != GameAppInfo.GameCategory.NON_GAME) {
                            setPkgCategory(browser, GameAppInfo.GameCategory.NON_GAME);

                            List<String> killPackages = new ArrayList<String>();
                            killPackages.add(browser);
                            GssUtil.killBackgroundApps(killPackages, context);
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the interface before the listeners run, so any service call they make fails
            // softly.
            GameTunerLog.info("AppListManager", "onServiceDisconnected. mGameServiceConn");
            gameService = null;

            // notify updates
            for (GameServiceCallback cb : callbacks) {
                cb.onDisconnected();
            }

            // rebind
            context.unbindService(gameServiceConnection);
            bindGameService();
        }

    };

    @Override
    protected void finalize() throws Throwable {
        // Unbinds only while an interface is held; after a disconnect the field is null and the
        // rebind started there is not released here.
        if (gameService != null) {
            context.unbindService(gameServiceConnection);
            GameTunerLog.info("AppListManager", "unbind gameService");
        }
        super.finalize();
    }

    /**
     * Ordinals go to the service as mode_id and come back from getMode, so the order must not
     * change: setMode checks for CUSTOM as ordinal 4 and getPerformanceMode accepts 0..5.
     */
    public enum PerformanceMode {

        HIGH, MID, LOW, EXTREME_LOW, CUSTOM, SMART
    }

    /** The global switches the settings show, as the service reports them. */
    public static class GlobalData {
        /**
         * Each field is false when the service cannot be asked or lacks the key.
         */
        public boolean mdnieBrightness;
        public boolean fpsCounter;
        public boolean rstWifi;
        public boolean ipm;
        /**
         * The in-game popup level; Features.IPM_MID when the service omits ipm_level, 0 when it
         * cannot be asked.
         */
        public int ipmVal;
    }

    /**
     * Sent to the service by name, so renaming a constant changes the value the service receives.
     */
    public enum MalfunctionType {
        SHUTDOWN, LAYOUT_PROBLEM, SPEED_PROBLEM, COLOR_PROBLEM, BRIGHTNESS_PROBLEM
    }

    /**
     * Both methods are called on the main thread from gameServiceConnection, in the order the
     * listeners were registered.
     */
    public interface GameServiceCallback {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Static helpers that take the interface as a parameter, so they work with whatever
     * gameService holds at the time of the call, including null.
     */
    static class JsonTalker {

        public static JSONObject getPackageData(final IGameService service, String pkgName) {
            JSONObject packageData = null;
            try {
                JSONObject eachGame = new JSONObject();
                eachGame.put("package_name", pkgName);

                // The whole reply object is returned as the package data; null on RemoteException,
                // a JSON error or an unbound service.
                String response = service.requestWithJson("get_package_data", eachGame.toString());
                GameTunerLog.debug("GSS JsonTalker", "getPackageData() response: "+response);
                JSONObject responseJson = new JSONObject(response);
                packageData = responseJson;

                GameTunerLog.debug("GSS JsonTalker", "getPackageData() " + pkgName + ", result: " + packageData.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "RemoteException:getTunableNonGamePackageData()");
            } catch (JSONException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "JSONException:getTunableNonGamePackageData()");
            } catch (NullPointerException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "NullPointerException:getTunableNonGamePackageData()");
            }
            return packageData;
        }

        public static String getGlobalData(final IGameService service) {
            String globalData = null;
            try {
                // Sends an empty string rather than null as the request body, and returns the raw
                // reply for the caller to parse.
                globalData = service.requestWithJson("get_global_data", "");
            } catch (RemoteException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "RemoteException:getGlobalData()");
            }
            return globalData;
        }

        /**
         * Maps a feature id to one global key: 10 and any id not listed become "ipm", and 12, 13,
         * 15, 16, 17 and 18 get their own keys. For example id 15 with true sends
         * {"custom_flip_over_black_screen":true}; success is a substring test for the key in
         * successful_items.
         */
        public static boolean setGlobalData(final IGameService service, int featureId, boolean needToTurnOn) {
            boolean successful = false;
            try {
                JSONObject globalData = new JSONObject();
                String key = "ipm";
                if (featureId == 10) {
                    key = "ipm";
                }
                if (featureId == 12) {
                    key = "mdnie_brightness";
                }
                if (featureId == 13) {
                    key = "fps_counter";
                }
                if (featureId == 15) {
                    key = "custom_flip_over_black_screen";
                }
                if (featureId == 16) {
                    key = "custom_flip_over_audio_mute";
                }
                if (featureId == 17) {
                    key = "rst_wifi";
                }
                if (featureId == 18) {
                    key = "system_stats_meter";
                }
                globalData.put(key, needToTurnOn);

                String response = service.requestWithJson("set_global_data", globalData.toString());
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.has("successful_items")) {
                    if (responseJson.getString("successful_items").contains(key)) {
                        successful = true;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "RemoteException:setGlobalData()");
            } catch (JSONException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "JSONException:setGlobalData()");
            } catch (NullPointerException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "NullPointerException:setGlobalData()");
            }
            return successful;
        }

        /**
         * The parameters are sent as a single string under trigger_parameters; a null reply, a
         * reply without successful, or a JSON error gives false.
         */
        public static boolean triggerFeature(final IGameService service, String triggerName, String triggerParam) {
            boolean successful = false;
            try {
                JSONObject json = new JSONObject();
                json.put("trigger_name", triggerName);
                json.put("trigger_parameters", triggerParam);

                String result = service.requestWithJson("trigger_feature", json.toString());
                if (result != null) {
                    JSONObject json2 = new JSONObject(result);
                    if (json2.has("successful")) {
                        successful = json2.getBoolean("successful");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "RemoteException:triggerFeature()");
            } catch (JSONException e) {
                e.printStackTrace();
                GameTunerLog.error("GSS JsonTalker", "JSONException:triggerFeature()");
            }
            return successful;
        }
    }
}
