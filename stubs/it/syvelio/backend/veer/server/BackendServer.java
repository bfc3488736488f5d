// Stand-in for the app's purchase backend (a server that can't be had here): a small HTTP server
// on 127.0.0.1 with the three endpoints that it.syvelio.backend.veer.api.Api calls. It issues
// developer payloads, stores transactions and verifies a payload against the stored ones.
// Start it on a free port and point the app at getRootUrl() with the veer.backend.rootUrl setting.
package it.syvelio.backend.veer.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Binds to a loopback port the system picks; handle routes each request by the path after
 * SERVICE_PATH and the HTTP method, and unmatched ones get 404. Verification answers 204 only if
 * some stored transaction has both the posted uuid and the purchaseToken query value. Bodies may
 * be gzip-encoded; an empty body reads as an empty object. getTransactions returns the live list.
 */
public class BackendServer {

    private static final String SERVICE_PATH = "/_ah/api/api/v1/";

    private final HttpServer server;
    private final Set<String> issuedPayloads = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> transactions = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(SERVICE_PATH, this::handle);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to hand to Api.Builder.setRootUrl. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api/";
    }

    public List<JsonObject> getTransactions() {
        return transactions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(SERVICE_PATH.length());
        String method = exchange.getRequestMethod();
        try {
            if (endpoint.equals("getDeveloperPayload") && method.equals("GET")) {
                String uuid = UUID.randomUUID().toString();
                issuedPayloads.add(uuid);
                JsonObject payload = new JsonObject();
                payload.addProperty("uuid", uuid);
                respond(exchange, 200, payload.toString());
            } else if (endpoint.equals("transaction") && method.equals("POST")) {
                transactions.add(readBody(exchange));
                respond(exchange, 204, null);
            } else if (endpoint.equals("verifyDeveloperPayload") && method.equals("POST")) {
                String uuid = string(readBody(exchange), "uuid");
                String token = queryParameter(exchange, "purchaseToken");
                boolean known = false;
                for (JsonObject transaction : transactions) {
                    known |= uuid != null && uuid.equals(string(transaction, "uuid"))
                            && token != null && token.equals(string(transaction, "token"));
                }
                respond(exchange, known ? 204 : 404, null);
            } else {
                respond(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        String text = body.toString(StandardCharsets.UTF_8.name());
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }
}
