package gamedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game-data server (a game's server, not rebuilt): an HTTP server on 127.0.0.1
 * at a free port that keeps each key's last saved data and a sequence counting its saves.
 * POST gamedata/load {"key"} answers {"data","sequence"}, or 404 for an unknown key;
 * POST gamedata/save {"key","data"} stores the data and answers {"data","sequence"}.
 */
public final class GameDataServer {
    private final Map<String, String> data = new ConcurrentHashMap<>();
    private final Map<String, Integer> sequences = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameDataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gamedata/load", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                String key = readBody(exchange).optString("key", null);
                if (key == null || !data.containsKey(key)) { answer(exchange, 404, new JSONObject()); return; }
                answer(exchange, 200, record(key));
            }
        });
        server.createContext("/gamedata/save", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                JSONObject request = readBody(exchange);
                String key = request.optString("key", null);
                String saved = request.optString("data", null);
                if (key == null || saved == null) { answer(exchange, 400, new JSONObject()); return; }
                put(key, saved);
                answer(exchange, 200, record(key));
            }
        });
        server.start();
    }

    /** The base address that CommonSdkConfig.serverUrl takes. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** The key's last saved data, or null. */
    public String data(String key) { return data.get(key); }

    /** How many saves the key has had. */
    public int sequence(String key) { return sequences.getOrDefault(key, 0); }

    /** Stores a record as a save from another device would. */
    public void put(String key, String saved) {
        data.put(key, saved);
        sequences.merge(key, 1, Integer::sum);
    }

    public void stop() { server.stop(0); }

    private JSONObject record(String key) {
        try {
            return new JSONObject().put("data", data.get(key)).put("sequence", sequence(key));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject response) throws IOException {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
