// Shared plumbing of the stand-in services (JSON over HTTP on 127.0.0.1, one log line per request); stands in for nothing by itself.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class StandInServer {
    static final int KEEP = 50;
    private static final Gson GSON = new Gson();

    private final String tag;
    private final HttpServer server;
    private final ExecutorService pool;

    StandInServer(String tag, int port) throws IOException {
        this.tag = tag;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + tag);
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts serving; called by the subclasses' factories once their fields are set. */
    final void begin() {
        server.createContext("/", this::dispatch);
        server.setExecutor(pool);
        server.start();
        System.out.println("[" + tag + "] listening on " + url());
    }

    public final int port() {
        return server.getAddress().getPort();
    }

    public final String url() {
        return "http://127.0.0.1:" + port();
    }

    public final void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Answers one request; body is the raw request text. */
    abstract Reply handle(String method, String path, Map<String, String> query, String body);

    record Reply(int status, JsonElement body) {
    }

    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String reason) {
            super(reason);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r = handle(method, path, query(ex.getRequestURI().getRawQuery()), body);
        } catch (BadRequest e) {
            r = fail(400, e.getMessage());
        } catch (RuntimeException e) {
            r = fail(500, e.toString());
        }
        byte[] out = r.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = "HEAD".equals(method);
        ex.sendResponseHeaders(r.status(), head ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                os.write(out);
            }
        }
        System.out.println("[" + tag + "] " + method + " " + path + " " + r.status());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // malformed escape: skip the pair
            }
        }
        return q;
    }

    /** Strictly parses a JSON object, or throws BadRequest (answered 400). */
    static JsonObject object(String body) {
        try {
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setStrictness(Strictness.STRICT);
            JsonElement e = GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT || !e.isJsonObject()) {
                throw new BadRequest("bad JSON (expected one JSON object)");
            }
            return e.getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            throw new BadRequest("bad JSON");
        }
    }

    /** The member as a string if it is a JSON string, else null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    static void keep(Map<String, Deque<JsonElement>> kept, String key, JsonElement e) {
        Deque<JsonElement> d = kept.computeIfAbsent(key, k -> new ArrayDeque<>());
        d.addLast(e);
        while (d.size() > KEEP) {
            d.removeFirst();
        }
    }

    static JsonArray array(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        if (items != null) {
            items.forEach(i -> a.add(i.deepCopy()));
        }
        return a;
    }

    static Reply ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return new Reply(200, o);
    }

    static Reply items(Collection<? extends JsonElement> items) {
        Reply r = ok();
        r.body().getAsJsonObject().add("items", array(items));
        return r;
    }

    static Reply fail(int status, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("reason", reason);
        return new Reply(status, o);
    }
}
