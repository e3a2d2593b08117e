/*
 * Stand-in for the notice and EULA server and for the app store, for the start and the tests: the
 * JDK's HTTP server on loopback, answering from stubs/data/server.json (kept in memory, so a test
 * may change it). It points the app's settings gametuner.server and gametuner.store at itself.
 *   GET /mode/value/eulas?version=V&locale=A,B   each language's newest EULA, if newer than V
 *   GET /mode/value/notices?id=I&locale=L        the notices newer than I in that language
 *   GET /store/apps/{package}                    {"versionCode":N}, or 404 when not offered
 */
package com.samsung.android.gametuner.thin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class ServerStandIn {
    public final JSONObject data;
    private final HttpServer server;

    private ServerStandIn() throws IOException, JSONException {
        try (InputStream in = ServerStandIn.class.getResourceAsStream("/server.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            data = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mode/value/eulas", e -> answer(e, () -> eulas(query(e))));
        server.createContext("/mode/value/notices", e -> answer(e, () -> notices(query(e))));
        server.createContext("/store/apps/", e -> answer(e, () -> store(e.getRequestURI().getPath().substring("/store/apps/".length()))));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("gametuner.server", base);
        System.setProperty("gametuner.store", base + "store/");
    }

    /** Starts the server and points the app at it. */
    public static ServerStandIn start() throws IOException, JSONException {
        return new ServerStandIn();
    }

    /** Stops answering; the app's settings keep this address, so requests now fail. */
    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject eulas(Map<String, String> query) throws JSONException {
        long asked = Long.parseLong(query.get("version"));
        List<String> languages = Arrays.asList(query.get("locale").split(","));
        Map<String, JSONObject> newest = new LinkedHashMap<>();
        long version = asked;
        JSONArray all = data.getJSONArray("eulas");
        for (int i = 0; i < all.length(); i++) {
            JSONObject eula = all.getJSONObject(i);
            JSONObject kept = newest.get(eula.getString("locale"));
            if (eula.getLong("version") > asked && languages.contains(eula.getString("locale"))
                    && (kept == null || eula.getLong("version") > kept.getLong("version"))) {
                newest.put(eula.getString("locale"), eula);
                version = Math.max(version, eula.getLong("version"));
            }
        }
        JSONArray newer = new JSONArray(newest.values());
        return new JSONObject().put("updated", newer.length() > 0).put("version", version).put("eulas", newer);
    }

    private synchronized JSONObject notices(Map<String, String> query) throws JSONException {
        long asked = Long.parseLong(query.get("id"));
        JSONArray newer = new JSONArray();
        JSONArray all = data.getJSONArray("notices");
        for (int i = 0; i < all.length(); i++) {
            JSONObject notice = all.getJSONObject(i);
            if (notice.getLong("id") > asked && notice.getString("locale").equals(query.get("locale"))) {
                newer.put(notice);
            }
        }
        return new JSONObject().put("notices", newer);
    }

    private synchronized JSONObject store(String packageName) throws JSONException {
        JSONObject store = data.getJSONObject("store");
        return store.has(packageName) ? new JSONObject().put("versionCode", store.getInt(packageName)) : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private interface Answer {
        JSONObject get() throws JSONException;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        JSONObject body;
        try {
            body = answer.get();
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
