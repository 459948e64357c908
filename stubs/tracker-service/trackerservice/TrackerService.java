// Stand-in for the tracker REST service that the app talks to (the real one cannot be had here):
// a small working replacement on the JDK's HTTP server, bound to 127.0.0.1 and seeded from
// seed.json beside this file, whose times are minutes before the service's start. It keeps one
// account's devices, fleets, positions, alerts, settings and safe zones, checks the login, keeps
// sessions in a cookie and answers every request with gzip-compressed JSON.
package trackerservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class TrackerService implements HttpHandler {
    public static final String PATH = "/rest/";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final HttpServer server;
    private final long start = System.currentTimeMillis();
    private final JSONObject account;
    private final JSONArray fleets;
    private final JSONArray devices;
    private final JSONArray positions;
    private final JSONObject settings;
    private final JSONObject zones;
    private final Set<String> sessions = new HashSet<String>();
    private final Set<String> icons = new HashSet<String>();
    private final byte[] icon;

    /** Starts the service on 127.0.0.1 and the given port (0 picks a free one). */
    public TrackerService(int port) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(read(getClass().getResourceAsStream("seed.json")), StandardCharsets.UTF_8));
        account = seed.getJSONObject("account");
        fleets = seed.getJSONArray("fleets");
        devices = seed.getJSONArray("devices");
        positions = seed.getJSONArray("positions");
        settings = seed.getJSONObject("settings");
        zones = seed.getJSONObject("zones");
        for (int i = 0; i < positions.length(); i++) {
            icons.add(positions.getJSONObject(i).getString("icon"));
        }
        icon = read(getClass().getResourceAsStream("icon.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    /** The base URL that the app's server setting takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Ends every session, as a service restart would. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TrackerService service = new TrackerService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Tracker service at " + service.getBaseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getRawPath().substring(PATH.length()).split("/");
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String session = session(exchange);
        try {
            if (path[0].equals("icons") && path.length == 2 && icons.contains(path[1].replace(".png", ""))) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, icon.length);
                exchange.getResponseBody().write(icon);
            } else if (route(path, "track", "login")) {
                login(exchange, new JSONObject(body));
            } else if (session == null) {
                error(exchange, 401, "Not logged in", "Please log in.");
            } else {
                Object result = answer(method, path, body, session);
                if (result == null) {
                    error(exchange, 404, "Not found", "There is no such entry.");
                } else {
                    send(exchange, 200, result.toString());
                }
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, "Bad request", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** The answer to a request of a logged-in client, or null for an unknown entry. */
    private synchronized Object answer(String method, String[] path, String body, String session) throws JSONException {
        if (route(path, "track", "logout")) {
            sessions.remove(session);
            return new JSONObject();
        } else if (route(path, "track", "devices")) {
            return devices;
        } else if (route(path, "track", "fleets")) {
            return fleets;
        } else if (route(path, "overview", "geofence")) {
            return zones;
        } else if (method.equals("PUT") && route(path, "watchiemanager", "mainsettings")) {
            JSONObject put = new JSONObject(body);
            String deviceId = put.getString("id");
            if (device(deviceId) == null) {
                return null;
            }
            JSONObject stored = settings.getJSONObject(deviceId);
            for (String key : new String[] {"fall", "fall_level", "zone_exit", "zone_enter", "sos", "lowbat", "emergency_text", "interval_level"}) {
                stored.put(key, put.get(key));
            }
            return new JSONObject();
        } else if (method.equals("PUT") && route(path, "watchiemanager", "safezone")) {
            JSONObject put = new JSONObject(body);
            String deviceId = put.getString("id");
            if (device(deviceId) == null) {
                return null;
            }
            JSONObject zone = new JSONObject().put("type", put.getInt("type")).put("name", put.getString("name"))
                    .put("radius", put.getDouble("radius")).put("center", put.getString("center"));
            if (!zones.has(deviceId)) {
                zones.put(deviceId, new JSONObject());
            }
            zones.getJSONObject(deviceId).put(String.valueOf(put.getInt("key")), zone);
            return new JSONObject();
        }
        // The device id follows the two route words, or the alerts' "/1".
        int index = route(path, "overview", "lastalertsin30days") ? 3 : 2;
        String deviceId = path.length > index ? path[index] : null;
        if (deviceId == null || device(deviceId) == null) {
            return null;
        }
        if (method.equals("DELETE") && route(path, "watchiemanager", "safezone") && path.length == 4) {
            JSONObject deviceZones = zones.optJSONObject(deviceId);
            return deviceZones != null && deviceZones.remove(path[3]) != null ? new JSONObject() : null;
        } else if (route(path, "watchiemanager", "mainsettings")) {
            return settings.getJSONObject(deviceId);
        } else if (route(path, "track", "livetracking")) {
            return liveTracking();
        } else if (route(path, "track", "pasttracking")) {
            return new JSONObject().put("posdata_values", pastTracking(deviceId, path));
        } else if (route(path, "track", "trackingrecordex") && path.length == 4) {
            return trackingRecord(deviceId, path[3]);
        } else if (route(path, "overview", "lastalertsin30days")) {
            JSONArray alerts = new JSONArray();
            for (JSONObject position : positionsOf(deviceId, start - 30 * DAY, start)) {
                if (position.has("alert")) {
                    alerts.put(location(position).put("messagedetail", position.getString("alert")));
                }
            }
            return new JSONObject().put(deviceId, alerts);
        }
        return null;
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        if (request.optString("username").equals(account.getString("username"))
                && request.optString("password").equals(account.getString("password"))) {
            String session = UUID.randomUUID().toString();
            synchronized (this) {
                sessions.add(session);
                account.put("pushtoken", request.optString("pushtoken"));
            }
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(exchange, 200, new JSONObject().put("username", account.getString("username")).toString());
        } else {
            error(exchange, 401, "Login failed", "Wrong username or password.");
        }
    }

    /** The live session that the request's cookie names, or null. */
    private synchronized String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String session = cookie.trim().replace("session=", "");
                    if (sessions.contains(session)) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

    /** The latest position of each device of the account. */
    private JSONArray liveTracking() throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject latest = null;
            for (JSONObject position : positionsOf(devices.getJSONObject(i).getString("device_id"), 0, start)) {
                if (latest == null || position.getLong("minutes_ago") < latest.getLong("minutes_ago")) {
                    latest = position;
                }
            }
            if (latest != null) {
                result.put(location(latest));
            }
        }
        return result;
    }

    /** Positions in the from/to range of the path, or those of the last day that has any. */
    private JSONArray pastTracking(String deviceId, String[] path) throws JSONException {
        long from;
        long to;
        if (path.length == 5) {
            from = parseUrlTime(path[3]);
            to = parseUrlTime(path[4]);
        } else {
            long latest = 0;
            for (JSONObject position : positionsOf(deviceId, 0, start)) {
                latest = Math.max(latest, time(position));
            }
            from = latest - latest % DAY;
            to = from + DAY - 1;
        }
        JSONArray result = new JSONArray();
        for (JSONObject position : positionsOf(deviceId, from, to)) {
            result.put(location(position));
        }
        return result;
    }

    private JSONObject trackingRecord(String deviceId, String posId) throws JSONException {
        for (JSONObject position : positionsOf(deviceId, 0, start)) {
            if (String.valueOf(position.getInt("pos_id")).equals(posId)) {
                JSONObject group = new JSONObject();
                group.put("1", entry("title", device(deviceId).getString("device_name") + ", " + format(time(position), "yyyy-MM-dd HH:mm")));
                group.put("2", entry("Address", position.getString("address")));
                group.put("3", entry("Time (UTC)", format(time(position), "yyyy-MM-dd HH:mm:ss")));
                group.put("4", entry("Accuracy", position.getInt("accuracy") + " m"));
                group.put("5", entry("Position", position.getDouble("lat") + ", " + position.getDouble("lon")));
                return new JSONObject().put("group", group);
            }
        }
        return null;
    }

    private JSONObject location(JSONObject position) throws JSONException {
        JSONObject device = device(position.getString("device_id"));
        return new JSONObject()
                .put("pos_id", position.getInt("pos_id"))
                .put("lat", position.getDouble("lat"))
                .put("lon", position.getDouble("lon"))
                .put("address", position.getString("address"))
                .put("utc_timestamp_str", format(time(position), "yyyy-MM-dd HH:mm:ss"))
                .put("icon_size", "52,40")
                .put("icon_anchor", device.getString("icon_anchor"))
                .put("device_id", device.getString("device_id"))
                .put("device_name", device.getString("device_name"))
                .put("icon_url", getBaseUrl() + "icons/" + position.getString("icon") + ".png")
                .put("loc_accuracy", position.getInt("accuracy"));
    }

    private List<JSONObject> positionsOf(String deviceId, long from, long to) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < positions.length(); i++) {
            JSONObject position = positions.getJSONObject(i);
            long time = time(position);
            if (position.getString("device_id").equals(deviceId) && time >= from && time <= to) {
                result.add(position);
            }
        }
        return result;
    }

    private JSONObject device(String deviceId) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("device_id").equals(deviceId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private long time(JSONObject position) throws JSONException {
        long t = start - position.getLong("minutes_ago") * 60 * 1000;
        return t - t % 1000;
    }

    private static JSONObject entry(String name, String value) throws JSONException {
        return new JSONObject().put("name", name).put("value", value);
    }

    private static boolean route(String[] path, String first, String second) {
        return path.length >= 2 && path[0].equals(first) && path[1].equals(second);
    }

    private static String format(long time, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(time));
    }

    private static long parseUrlTime(String text) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return df.parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad time " + text);
        }
    }

    private static void error(HttpExchange exchange, int status, String title, String text) throws IOException {
        try {
            JSONObject message = new JSONObject().put("error_code", status).put("error_text", text).put("error_msg", title);
            send(exchange, status, new JSONObject().put("error", new JSONObject().put("message", message)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(status, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
