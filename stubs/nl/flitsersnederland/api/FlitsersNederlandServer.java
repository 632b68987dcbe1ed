/*
 * Stand-in for the Flitsers Nederland web API (www.flitsersnederland.nl/Apps/Api/Android/V2/API.php),
 * which can't be had here. A small HTTP server on 127.0.0.1 that answers the commands the app's requests
 * send, from its own in-memory store (it starts empty: what the app submits is what it lists) and from a
 * small table of road points (road_points.csv beside it: road, hectometer, latitude, longitude, town).
 */
package nl.flitsersnederland.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlitsersNederlandServer {

    private static final String PATH = "/Apps/Api/Android/V2/API.php";

    /** A location further than this from every road point is on no known road */
    private static final double MAX_ROAD_DISTANCE_METERS = 2000;

    private final int port;
    private final List<String[]> roadPoints;
    private final List<JSONObject> mobile = new ArrayList<JSONObject>();
    private final List<JSONObject> local = new ArrayList<JSONObject>();
    private int nextId = 1;
    private HttpServer server;

    public FlitsersNederlandServer(int port) throws IOException {
        this.port = port;
        this.roadPoints = readRoadPoints();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body;
        try {
            body = answer(query.get("command"), "snelweg".equals(query.get("soort")), form).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String command, boolean highway, Map<String, String> form) throws JSONException {
        if ("lezen".equals(command)) {
            JSONObject flitser = new JSONObject().put(highway ? "mobiel" : "lokaal", new JSONArray(highway ? mobile : local));
            return new JSONObject().put("result", new JSONObject().put("flitser", flitser)).toString();
        } else if ("aanmelden".equals(command)) {
            return status(highway ? submitMobile(form) : submitLocal(form));
        } else if ("bevestigen".equals(command) || "afmelden".equals(command)) {
            JSONObject enforcement = highway ? findMobile(form) : findLocal(form);
            if (enforcement != null) {
                String score = highway ? "bevestigingen" : "bevestiging";
                enforcement.put(score, enforcement.getInt(score) + ("bevestigen".equals(command) ? 1 : -1));
            }
            return status(enforcement != null);
        } else if ("tussen".equals(command)) {
            String[] towns = townsAround(form.get("wegnummer"), parseDouble(form.get("hmp")));
            return towns == null ? new JSONObject().toString() : new JSONObject().put("tussen", tussen(towns)).toString();
        } else if ("automatisch".equals(command)) {
            return nearestRoad(parseDouble(form.get("latitude")), parseDouble(form.get("longitude")));
        }
        return status(false);
    }

    private boolean submitMobile(Map<String, String> form) throws JSONException {
        if (isEmpty(form.get("wegnummer")) || isEmpty(form.get("hmp"))) {
            return false;
        }
        mobile.add(new JSONObject()
                .put("ID", String.valueOf(nextId++))
                .put("wegnummer", form.get("wegnummer"))
                .put("hmp", form.get("hmp"))
                .put("tussen", valueOf(form.get("tussen")))
                .put("informatie", valueOf(form.get("informatie")))
                .put("bevestigingen", 0));
        return true;
    }

    private boolean submitLocal(Map<String, String> form) throws JSONException {
        if (isEmpty(form.get("dorpnaam")) || isEmpty(form.get("straatnaam"))) {
            return false;
        }
        local.add(new JSONObject()
                .put("id", String.valueOf(nextId++))
                .put("dorp", form.get("dorpnaam"))
                .put("straat", form.get("straatnaam"))
                .put("informatie", valueOf(form.get("information")))
                .put("bevestiging", 0));
        return true;
    }

    private JSONObject findMobile(Map<String, String> form) {
        for (JSONObject enforcement : mobile) {
            if (enforcement.optString("wegnummer").equalsIgnoreCase(form.get("wegnummer"))
                    && parseDouble(enforcement.optString("hmp")) == parseDouble(form.get("hmp"))) {
                return enforcement;
            }
        }
        return null;
    }

    private JSONObject findLocal(Map<String, String> form) {
        for (JSONObject enforcement : local) {
            if (enforcement.optString("id").equals(form.get("id"))) {
                return enforcement;
            }
        }
        return null;
    }

    /** The towns of the road points on either side of the hectometer, or null when the road has none there */
    private String[] townsAround(String road, double hmp) {
        String[] previous = null;
        for (String[] point : roadPoints) {
            if (point[0].equalsIgnoreCase(road)) {
                if (previous != null && parseDouble(previous[1]) <= hmp && hmp <= parseDouble(point[1])) {
                    return new String[] {previous[4], point[4]};
                }
                previous = point;
            }
        }
        return null;
    }

    private String nearestRoad(double latitude, double longitude) throws JSONException {
        String[] nearest = null;
        double nearestMeters = MAX_ROAD_DISTANCE_METERS;
        for (String[] point : roadPoints) {
            double dy = (parseDouble(point[2]) - latitude) * 111000;
            double dx = (parseDouble(point[3]) - longitude) * 111000 * Math.cos(Math.toRadians(latitude));
            double meters = Math.sqrt(dx * dx + dy * dy);
            if (meters <= nearestMeters) {
                nearest = point;
                nearestMeters = meters;
            }
        }
        String[] towns = nearest == null ? null : townsAround(nearest[0], parseDouble(nearest[1]));
        if (towns == null) {
            return new JSONArray().put(new JSONObject().put("status", "false")).toString();
        }
        return new JSONArray().put(new JSONObject()
                .put("status", "true")
                .put("wegnummer", nearest[0])
                .put("hmp", nearest[1])
                .put("tussen", tussen(towns))).toString();
    }

    private static JSONObject tussen(String[] towns) throws JSONException {
        return new JSONObject().put("van", towns[0]).put("richting", towns[1]);
    }

    private static String status(boolean success) throws JSONException {
        return new JSONArray().put(new JSONObject().put("status", String.valueOf(success))).toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    private static List<String[]> readRoadPoints() throws IOException {
        List<String[]> points = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                FlitsersNederlandServer.class.getResourceAsStream("road_points.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    points.add(line.split(","));
                }
            }
        }
        return points;
    }
}
