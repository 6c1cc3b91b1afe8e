/*
 * Stand-in for the app's servers (load balancer, API/catalogue, CDN, render, notification and
 * community servers), which can't be had here. One in-process HTTP server on 127.0.0.1 and a free
 * port answers them all; each area's requests are answered by its own *Routes class in this folder.
 * The load balancer answers this server's own base URL for every server type, so the app reaches
 * every server here once the preference ServerManager reads (lb_server_pref) points at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Answers one request; path and query are already split. */
    public interface Route {
        void handle(Exchange ex) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        LoadBalancerRoutes.register(this);
        CatalogueRoutes.register(this);
        RenderRoutes.register(this);
        NotificationRoutes.register(this);
        CommunityRoutes.register(this);
        CdnRoutes.register(this);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Routes a path prefix to a handler; the longest matching prefix wins. */
    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    private void dispatch(HttpExchange http) throws IOException {
        Exchange ex = new Exchange(this, http);
        try {
            String path = http.getRequestURI().getPath();
            Route best = null;
            int bestLen = -1;
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLen) {
                    best = e.getValue();
                    bestLen = e.getKey().length();
                }
            }
            if (best == null) {
                ex.send(404, "text/plain", "not found");
            } else {
                best.handle(ex);
            }
        } catch (RuntimeException e) {
            ex.send(500, "text/plain", "error " + e);
        } finally {
            http.close();
        }
    }

    /** One request: its path, query parameters, body and the reply. */
    public static class Exchange {
        public final StandInServer server;
        public final HttpExchange http;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        private byte[] body;

        Exchange(StandInServer server, HttpExchange http) {
            this.server = server;
            this.http = http;
            this.path = http.getRequestURI().getPath();
            String raw = http.getRequestURI().getRawQuery();
            parseForm(raw, query);
        }

        public String method() {
            return http.getRequestMethod();
        }

        public String header(String name) {
            return http.getRequestHeaders().getFirst(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = http.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        /** Fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() throws IOException {
            Map<String, String> m = new LinkedHashMap<>();
            parseForm(new String(body(), StandardCharsets.UTF_8), m);
            return m;
        }

        public void send(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = http.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        public void json(String json) throws IOException {
            send(200, "application/json", json);
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
