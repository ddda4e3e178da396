// Replaces the app's back-end server, which can't be had, for the tests and the README's start command.
// It answers the calls the app makes (see Backend) and serves, beside them, the parts of the other servers the
// app needs: uploaded images (/images/NAME.jpg), the push outbox (/gcm/outbox?Token=), the back office's
// authorization step (/admin/authorize?Id=) and directions (/directions/json). Every reply but an image is JSON.
package com.lanreto.taxishare.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves every request through one synchronized handler on a loopback HttpServer. The query and
 * the form body are merged, and the body wins on a repeated key. The path then picks a Backend
 * method or the local directions builder. A null reply becomes a 404 JSON error, and any exception
 * becomes a 500.
 */
public class StubServer implements HttpHandler {
    /** The one fixed speed of directions' durations and GetRides' Time: 40 km/h, in metres a second. */
    static final double SPEED = 40000.0 / 3600;

    private final HttpServer server;
    private final Backend backend;

    private StubServer(HttpServer server) {
        this.server = server;
        this.backend = new Backend("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts a server on 127.0.0.1 at port (0: a free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(http);
        http.createContext("/", stub);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + stub.baseUrl());
        Thread.currentThread().join();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object reply;
            if (path.startsWith("/images/")) {
                out = backend.image(path.substring("/images/".length()));
                type = "image/jpeg";
                reply = out;
            } else if (path.equals("/gcm/outbox")) {
                reply = backend.outbox(p.get("Token"));
            } else if (path.equals("/admin/authorize")) {
                reply = backend.authorize(p);
            } else if (path.equals("/directions/json")) {
                reply = directions(p.get("origin"), p.get("destination"));
            } else {
                reply = backend.call(path.substring(1), p);
            }
            if (reply == null) {
                code = 404;
                type = "application/json; charset=utf-8";
                reply = obj("Result", "Error");
            }
            out = reply instanceof byte[] ? (byte[]) reply : json(reply).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            type = "application/json; charset=utf-8";
            out = json(obj("Result", "Error")).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Decodes application/x-www-form-urlencoded text (a body or a query). */
    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- directions: the map service's JSON form, two routes computed from the input ----

    static Map<String, Object> directions(String origin, String destination) {
        // Unlike the real directions service, which routes along roads and returns street
        // addresses, this always gives exactly two routes. The first is a straight line; the
        // second passes through one corner at the start's latitude and the end's longitude. The
        // input coordinates serve as the addresses.
        String[] o = origin.split(","), d = destination.split(",");
        double[] start = {Double.parseDouble(o[0].trim()), Double.parseDouble(o[1].trim())};
        double[] end = {Double.parseDouble(d[0].trim()), Double.parseDouble(d[1].trim())};
        double[] corner = {start[0], end[1]};
        String startAddress = o[0].trim() + ", " + o[1].trim();
        String endAddress = d[0].trim() + ", " + d[1].trim();
        List<Object> routes = new ArrayList<>();
        routes.add(route(new double[][]{start, end}, startAddress, endAddress));
        routes.add(route(new double[][]{start, corner, end}, startAddress, endAddress));
        return obj("status", "OK", "routes", routes);
    }

    static Map<String, Object> route(double[][] points, String startAddress, String endAddress) {
        double metres = 0;
        for (int i = 1; i < points.length; i++)
            metres += haversine(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
        // Durations come only from the distance at the fixed SPEED, not from road or traffic data.
        // For example, 1000 m gives round(1000 / 11.11) = 90 s.
        long seconds = Math.round(metres / SPEED);
        List<Object> legs = new ArrayList<>();
        legs.add(obj("distance", obj("text", distanceText(metres), "value", Math.round(metres)),
                "duration", obj("text", durationText(seconds), "value", seconds),
                "start_address", startAddress, "end_address", endAddress));
        return obj("overview_polyline", obj("points", encodePolyline(points)), "legs", legs);
    }

    /** Great-circle distance in metres. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60)
            return minutes + (minutes == 1 ? " min" : " mins");
        long hours = minutes / 60, rest = minutes % 60;
        return hours + (hours == 1 ? " hour" : " hours") + (rest == 0 ? "" : " " + rest + (rest == 1 ? " min" : " mins"));
    }

    /** The standard encoded polyline format (1e5 precision, zig-zag, 5-bit chunks + 63). */
    static String encodePolyline(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---- a minimal JSON writer: maps, lists, strings, numbers ----

    /** A JSON object from alternating keys and values, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first)
                    sb.append(',');
                first = false;
                write(e.getKey().toString(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first)
                    sb.append(',');
                first = false;
                write(item, sb);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }
}
