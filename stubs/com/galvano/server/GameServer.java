package com.galvano.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server (Galvano and Joyple APIs, Joyple's web pages, the billing
 * server): one small HTTP server on loopback. Requests are form-encoded; a good reply is HTTP 200
 * with a JSON object (or a page), a refused one a 4xx with {"error":{"code":N,"type":"TEXT"}}.
 * Every answer is computed from the request and the state kept in memory.
 */
public class GameServer {

    /**
     * Answers one request with a JSONObject, a String that is sent as an HTML page, or a URI that
     * the browser is sent on to.
     */
    public interface Route {
        Object handle(Call call) throws Refused;
    }

    /** A refusal: the HTTP status and the error's code and type. */
    public static class Refused extends Exception {
        final int status;
        final int code;

        public Refused(int status, int code, String type) {
            super(type);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its path and its form or query parameters. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        /** The parameter, or a refusal when it is missing. */
        public String param(String name) throws Refused {
            String value = params.get(name);
            if (value == null) {
                throw new Refused(400, -3001, "missing field " + name);
            }
            return value;
        }
    }

    public final String clientSecret;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private HttpServer server;

    /**
     * @param clientSecret the one client secret this server accepts
     */
    public GameServer(String clientSecret) {
        this.clientSecret = clientSecret;
        GalvanoRoutes.register(this);
        BillingRoutes.register(this);
        AccountRoutes.register(this);
    }

    /** Serves path; a path that ends with '/' serves every address below it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Refuses a request whose client_secret is not this server's. */
    public void checkSecret(Call call) throws Refused {
        if (!clientSecret.equals(call.param("client_secret"))) {
            throw new Refused(401, -3002, "bad client secret");
        }
    }

    /** Starts on a free loopback port and returns this server's base address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(read(exchange.getRequestBody())));
        int status = 200;
        String type = "application/json";
        String body;
        try {
            Route route = routes.get(path);
            if (route == null) {
                route = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
            }
            if (route == null) {
                throw new Refused(404, -3003, "not found " + path);
            }
            Object answer = route.handle(new Call(path, params));
            if (answer instanceof String) {
                type = "text/html; charset=utf-8";
            } else if (answer instanceof URI) {
                status = 302;
                exchange.getResponseHeaders().set("Location", answer.toString());
            }
            body = answer.toString();
        } catch (Refused refused) {
            status = refused.status;
            body = error(refused.code, refused.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(-3004, String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String error(int code, String type) {
        return json("error", json("code", code, "type", type)).toString();
    }

    /** Puts the pairs of names and values; a null value leaves its name out. */
    static JSONObject put(JSONObject json, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject json(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
