// Base of the stand-in servers: an HTTP server on a free loopback port that routes requests by
// method and path pattern and answers JSON. Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HttpStandin {

    /**
     * A failed request: the status and the JSON body to answer with.
     */
    public static class Failure extends RuntimeException {
        final int status;
        final Object body;

        Failure(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /**
     * What a route answers: a JSON value, or a page of another content type.
     */
    public static class Page {
        final String contentType;
        final String text;

        Page(String contentType, String text) {
            this.contentType = contentType;
            this.text = text;
        }
    }

    public interface Handler {
        Object handle(Request request) throws JSONException;
    }

    public static class Request {
        public final String method;
        public final Map<String, String> path = new LinkedHashMap<>();
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Request(String method, Map<String, String> query, String body) {
            this.method = method;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            try {
                Object value = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONTokener(body).nextValue();
                if (value instanceof JSONObject) {
                    return (JSONObject) value;
                }
            } catch (JSONException e) {
                // Not JSON: answered below.
            }
            throw new Failure(400, error(400, "BAD_REQUEST", "A JSON object is expected"));
        }

        public Map<String, String> form() {
            return parseQuery(body);
        }

        /**
         * A parameter from the path, else from the query.
         */
        public String param(String name) {
            return path.containsKey(name) ? path.get(name) : query.get(name);
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /**
     * Registers a route; ":name" segments of the path match one segment each.
     */
    protected void route(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile(":([A-Za-z]+)").matcher(path);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(regex, "([^/]*)");
        }
        m.appendTail(regex);
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The requests served so far, as "METHOD path".
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String raw = exchange.getRequestURI().getRawQuery();
            Request request = new Request(exchange.getRequestMethod(), parseQuery(raw), read(exchange.getRequestBody()));
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            synchronized (requests) {
                requests.add(request.method + " " + exchange.getRequestURI().getRawPath());
            }
            answer = dispatch(exchange.getRequestURI().getRawPath(), request);
        } catch (Failure f) {
            status = f.status;
            answer = f.body;
        } catch (RuntimeException | JSONException e) {
            status = 500;
            answer = error(500, "INTERNAL_ERROR", String.valueOf(e));
        }
        String contentType = answer instanceof Page ? ((Page) answer).contentType : "application/json; charset=utf-8";
        String text = answer instanceof Page ? ((Page) answer).text
                : answer == null ? "null" : answer.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(String rawPath, Request request) throws JSONException {
        boolean pathFound = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(rawPath);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                request.path.put(route.names.get(i), decode(m.group(i + 1)));
            }
            return route.handler.handle(request);
        }
        throw new Failure(pathFound ? 405 : 404, error(pathFound ? 405 : 404, "NOT_FOUND",
                "There is no method to handle " + request.method + " " + rawPath));
    }

    /**
     * The error body the app decodes: {"error": {name, status, statusCode, code, message}}.
     */
    public static JSONObject error(int status, String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("name", "Error").put("status", status)
                    .put("statusCode", status).put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Failure fail(int status, String code, String message) {
        return new Failure(status, error(status, code, message));
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * A JSON file from the class path (stubs/server/resources).
     */
    static Object resource(String name) {
        try (InputStream in = HttpStandin.class.getResourceAsStream(name)) {
            return new JSONTokener(read(in)).nextValue();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    /**
     * Great-circle distance in metres.
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
