package com.evremex.systems.rentcafe.resident.kettler.stubs;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the resident portal's web API: a small HTTP server on this machine, at the port
 * of R.string.portal_base_url. Its state is loaded from the data file stubs/portal-data.json (or
 * the file named by the System property portal.data) and changed by the requests; the routes of
 * each area (CheckPortal, ProfilePortal, AmenityPortal) answer from it.
 */
public final class PortalServer {
    /**
     * Robolectric loads this class once per sandbox, but the port can be bound once per JVM. The
     * JDK's HttpServer is shared through the System properties and answers through the newest
     * PortalServer.
     */
    private static final String SHARED_HTTP_SERVER_KEY = PortalServer.class.getName() + ".httpServer";
    private static PortalServer sShared;

    private final Map<String, Handler> mRoutes = new ConcurrentHashMap<>();
    private JSONObject mState = new JSONObject();
    private volatile boolean mSessionExpired = false;

    public interface Handler {
        JSONObject handle(JSONObject body, Map<String, String> query) throws Refusal;
    }

    /**
     * A refused request, answered with the status and {"error": message}.
     */
    public static class Refusal extends Exception {
        private final int mStatus;

        public Refusal(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    private PortalServer() {
    }

    /**
     * Starts the server once, with the routes of every area, and loads the data file.
     */
    public static synchronized PortalServer startShared(Context context) {
        if (sShared == null) {
            try {
                PortalServer server = new PortalServer();
                CheckPortal.register(server);
                ProfilePortal.register(server);
                AmenityPortal.register(server);
                server.reset();
                HttpServer http = (HttpServer) System.getProperties().get(SHARED_HTTP_SERVER_KEY);
                if (http == null) {
                    URL url = new URL(context.getString(R.string.portal_base_url));
                    http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
                    http.start();
                    System.getProperties().put(SHARED_HTTP_SERVER_KEY, http);
                } else {
                    http.removeContext("/");
                }
                http.createContext("/", server::answer);
                sShared = server;
            } catch (Exception e) {
                throw new IllegalStateException("Portal stand-in could not start", e);
            }
        }
        return sShared;
    }

    /**
     * Reloads the state from the data file; the session is valid again.
     */
    public synchronized void reset() {
        try {
            String file = System.getProperty("portal.data", "stubs/portal-data.json");
            mState = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Portal data could not be read", e);
        }
        mSessionExpired = false;
    }

    /**
     * The live state, the data file's object. Lock on the server when changing it.
     */
    public synchronized JSONObject state() {
        return mState;
    }

    /**
     * From now on every request is answered 401 until reset().
     */
    public void expireSession() {
        mSessionExpired = true;
    }

    /**
     * @param path without the leading slash, e.g. "profile"
     */
    public void route(String method, String path, Handler handler) {
        mRoutes.put(method + " " + path, handler);
    }

    /**
     * Answers one request through its route. The handler gets the JSON body ({} when there is
     * none) and the decoded query.
     */
    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Handler handler = mRoutes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1));
            if (mSessionExpired) {
                throw new Refusal(401, "Session expired");
            }
            if (handler == null) {
                throw new Refusal(404, "Not found");
            }
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                answer = handler.handle(body.trim().length() > 0 ? new JSONObject(body) : new JSONObject(),
                        query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (Refusal r) {
            status = r.mStatus;
            answer = error(r.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(e.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        Map<String, String> error = new HashMap<>();
        error.put("error", message);
        return new JSONObject(error);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
