/*
 * Stand-in for the device's game service (com.dorlerio.gameservice), which only Samsung devices
 * carry. It implements IGameService over in-memory state seeded from gameservice.json: what a
 * command sets is what later commands read back.
 */
package com.dorlerio.gameservice;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class GameServiceStandIn extends IGameService.Stub {
    public final String version;
    public final JSONObject global;
    public final Map<String, JSONObject> packages = new LinkedHashMap<>();
    public final List<JSONObject> customModes = new ArrayList<>();
    public final Set<String> stopped = new LinkedHashSet<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<JSONObject> malfunctionReports = new ArrayList<>();
    public final List<JSONObject> triggers = new ArrayList<>();
    public final List<JSONObject> permissionRequests = new ArrayList<>();
    /** Recorded macros: timestamp, name, play_time, package_name; scripts are GameTuner/<name>.m. */
    public final List<JSONObject> macros = new ArrayList<>();
    public int mode;
    public int lastSetCustomModeId = 1;
    public boolean macroMode;
    /** The running game's frame rate as the service measures it, when it is monitoring one. */
    public boolean monitoring;
    public double fps;
    public double statsFps;
    private final List<IGameTunerCallback> callbacks = new ArrayList<>();

    public GameServiceStandIn(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        version = data.getString("version");
        mode = data.getInt("mode");
        global = data.getJSONObject("global");
        JSONObject pkgs = data.getJSONObject("packages");
        for (Iterator<String> it = pkgs.keys(); it.hasNext(); ) {
            String name = it.next();
            packages.put(name, pkgs.getJSONObject(name));
        }
    }

    /** The stand-in seeded from gameservice.json on the class path. */
    public static GameServiceStandIn fromDataFile() throws JSONException {
        InputStream in = GameServiceStandIn.class.getResourceAsStream("/gameservice.json");
        return new GameServiceStandIn(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public boolean setFps(String packageName, int fps) {
        return put(packageName, "custom_dfs_value", fps);
    }

    @Override
    public boolean setBrightness(String packageName, int brightness) {
        return put(packageName, "mdnie_brightness", brightness);
    }

    @Override
    public List<Game> getGameList() {
        List<Game> games = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : packages.entrySet()) {
            JSONObject p = e.getValue();
            if ("game".equals(p.optString("category_code"))) {
                games.add(new Game(e.getKey(), p.optInt("default_dss_value", 100), p.optInt("custom_dss_value", 100),
                        p.optInt("custom_dfs_value", 60), p.optInt("mdnie_brightness", -1), 0));
            }
        }
        return games;
    }

    @Override
    public boolean stopGames(List<String> packageNames) {
        stopped.addAll(packageNames);
        return true;
    }

    @Override
    public void registerCallback(IGameTunerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unregisterCallback(IGameTunerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String requestWithJson(String command, String json) {
        try {
            JSONObject in = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
            switch (command) {
                case "get_global_data":
                    return global.toString();
                case "set_global_data":
                    return merge(global, in);
                case "get_package_data": {
                    JSONObject p = packages.get(in.getString("package_name"));
                    return p == null ? null : new JSONObject(p.toString()).put("package_name", in.getString("package_name")).toString();
                }
                case "set_package_data": {
                    String name = in.getString("package_name");
                    in.remove("package_name");
                    if (!packages.containsKey(name)) {
                        packages.put(name, new JSONObject());
                    }
                    String result = merge(packages.get(name), in);
                    if (in.has("category_code")) {
                        notifyListUpdate();
                    }
                    return result;
                }
                case "get_custom_modes":
                    return new JSONObject().put("custom_mode", new JSONArray(customModes))
                            .put("last_set_custom_mode_id", lastSetCustomModeId).toString();
                case "add_custom_mode": {
                    int id = 1;
                    for (JSONObject m : customModes) {
                        id = Math.max(id, m.getInt("custom_mode_id") + 1);
                    }
                    customModes.add(in.put("custom_mode_id", id).put("games", new JSONObject()));
                    return new JSONObject().put("successful", true).put("custom_mode_id", id).toString();
                }
                case "set_mode":
                    mode = in.getInt("mode_id");
                    if (in.has("custom_mode_id")) {
                        lastSetCustomModeId = in.getInt("custom_mode_id");
                    }
                    return new JSONObject().put("successful", true).put("last_set_custom_mode_id", lastSetCustomModeId).toString();
                case "get_custom_game_settings": {
                    JSONObject m = customMode(in.getInt("custom_mode_id"));
                    JSONArray games = new JSONArray();
                    for (Iterator<String> it = m == null ? null : m.optJSONObject("games").keys(); it != null && it.hasNext(); ) {
                        games.put(m.getJSONObject("games").getJSONObject(it.next()));
                    }
                    return new JSONObject().put("games", games).toString();
                }
                case "set_custom_game_setting":
                case "update_custom_mode":
                case "remove_custom_mode": {
                    JSONObject m = customMode(in.getInt("custom_mode_id"));
                    if (m == null) {
                        return new JSONObject().put("successful", false).toString();
                    }
                    if (command.equals("remove_custom_mode")) {
                        customModes.remove(m);
                    } else if (command.equals("update_custom_mode")) {
                        merge(m, in);
                    } else {
                        m.getJSONObject("games").put(in.getString("package_name"), in);
                    }
                    return new JSONObject().put("successful", true).toString();
                }
                case "set_macro_mode":
                    macroMode = in.getBoolean("macro_mode");
                    return new JSONObject().put("successful", true).toString();
                case "trigger_feature":
                    triggers.add(in);
                    return new JSONObject().put("successful", true).toString();
                case "get_macro_list": {
                    StringBuilder list = new StringBuilder();
                    for (JSONObject m : macros) {
                        list.append(list.length() == 0 ? "" : ",").append(m.getLong("timestamp")).append(';').append(m.getString("name"))
                                .append(';').append(m.getLong("play_time")).append(';').append(m.getString("package_name"));
                    }
                    return new JSONObject().put("macro_list", list.toString()).toString();
                }
                case "delete_macro":
                case "rename_macro": {
                    JSONObject macro = findMacro(in.getString("package_name"), in.getString("macro_name"));
                    File script = macroFile(in.getString("macro_name"));
                    boolean done = macro != null;
                    if (done && command.equals("delete_macro")) {
                        macros.remove(macro);
                        script.delete();
                    } else if (done) {
                        done = script.renameTo(macroFile(in.getString("new_name")));
                        if (done) {
                            macro.put("name", in.getString("new_name"));
                        }
                    }
                    return new JSONObject().put("successful", done).toString();
                }
                case "verify_macro": {
                    // A script starts with the line "packageName;playTimeSeconds", as this service
                    // records it.
                    String name = in.getString("file_name").replaceFirst("\\.m$", "");
                    String header;
                    try (Scanner scanner = new Scanner(macroFile(name), "UTF-8")) {
                        header = scanner.hasNextLine() ? scanner.nextLine() : "";
                    } catch (IOException e) {
                        header = "";
                    }
                    String[] fields = header.split(";");
                    boolean valid = fields.length == 2 && fields[1].matches("\\d+");
                    if (valid && findMacro(fields[0], name) == null) {
                        macros.add(new JSONObject().put("timestamp", System.currentTimeMillis()).put("name", name)
                                .put("play_time", Long.parseLong(fields[1])).put("package_name", fields[0]));
                    }
                    return new JSONObject().put("successful", valid).toString();
                }
                case "request_permissions":
                    permissionRequests.add(in);
                    return new JSONObject().put("successful", true).toString();
                case "get_fps_info":
                    return new JSONObject().put("monitoring", monitoring).put("fps", fps).put("stats_fps", statsFps).toString();
                case "report_malfunction":
                    malfunctionReports.add(in);
                    return new JSONObject().put("successful", true).toString();
                case "send_report":
                    reports.add(in);
                    return new JSONObject().put("successful", true).toString();
                case "switch_global_feature_flag": {
                    long flag = global.optLong("custom_feature_scope_flag");
                    long bits = in.getLong("custom_feature_scope_flag");
                    global.put("custom_feature_scope_flag", in.getBoolean("need_to_turn_on") ? flag | bits : flag & ~bits);
                    return new JSONObject().put("successful", true).toString();
                }
                default:
                    return new JSONObject().put("successful", false).toString();
            }
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject findMacro(String packageName, String name) throws JSONException {
        for (JSONObject m : macros) {
            if (m.getString("package_name").equals(packageName) && m.getString("name").equals(name)) {
                return m;
            }
        }
        return null;
    }

    /** The script of a macro in the macro folder on external storage. */
    private JSONObject customMode(int id) {
        for (JSONObject m : customModes) {
            if (m.optInt("custom_mode_id") == id) {
                return m;
            }
        }
        return null;
    }

    public static File macroFile(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "GameTuner"), name + ".m");
    }

    private static String merge(JSONObject target, JSONObject values) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, values.get(key));
            keys.add(key);
        }
        return new JSONObject().put("successful", true).put("successful_items", String.join(",", keys)).toString();
    }

    private boolean put(String packageName, String key, int value) {
        JSONObject p = packages.get(packageName);
        if (p == null) {
            return false;
        }
        try {
            p.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void notifyListUpdate() {
        for (IGameTunerCallback callback : new ArrayList<>(callbacks)) {
            try {
                callback.onListUpdate();
            } catch (android.os.RemoteException ignored) {
            }
        }
    }
}
