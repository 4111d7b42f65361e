/*
 * Serves a small JSON API over HTTP on the loopback interface, exposing player stats, the locally
 * stored market book, trade session state and a way to run queued actions. start maps each path to
 * a handler; every handler replies through respond, or through cors for browser preflight
 * requests. Two pool threads handle the requests, and the server and pool stay alive until stop.
 * The market handler keeps a cached lite body, and the action handler blocks its thread until the
 * queued action reports back or five seconds pass.
 */
package io.alsazo.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.alsazo.minecraft.market.MarketLocalDb;
import io.alsazo.minecraft.market.TradeSessionTracker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class AlsazoHttpServer {
    /**
     * Shared by both worker threads; Gson instances are thread-safe, so one instance serves every
     * request.
     */
    private static final Gson GSON = new Gson();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    /** Cached lite market body and the time it was built. */
    private volatile String marketLiteCache = "";
    /**
     * Written separately from marketLiteCache, so two requests that miss at the same moment can
     * both rebuild the body; whichever write lands last is kept.
     */
    private volatile long marketLiteCacheAt;
    /**
     * A lite body built at t=1000 ms is reused for requests up to t=45999 and rebuilt from
     * t=46000.
     */
    private static final long MARKET_LITE_TTL_MS = 45_000L;

    public AlsazoHttpServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The server routes each request to the longest registered path prefix, so /v1/stats/reset
        // reaches statsReset and /v1/market/export reaches marketExport rather than their shorter
        // siblings.
        server.createContext("/health", this::health);
        server.createContext("/v1/stats", this::stats);
        server.createContext("/v1/stats/reset", this::statsReset);
        server.createContext("/v1/market", this::market);
        server.createContext("/v1/market/export", this::marketExport);
        server.createContext("/v1/session/trade", this::sessionTrade);
        server.createContext("/v1/action", this::action);
        // Only two requests run at once, and a waiting /v1/action call holds one of these threads
        // for up to five seconds.
        executor = Executors.newFixedThreadPool(2);
        server.setExecutor(executor);
        server.start();
        AlsazoMod.LOGGER.info("Alsazo listening on http://127.0.0.1:{}/health", port);
    }

    /**
     * The null checks make this harmless before start; stop(0) closes the server without waiting
     * on open exchanges, while shutdown lets tasks that are already running finish.
     */
    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdown();
    }

    private void health(HttpExchange ex) throws IOException {
        // Only GET is accepted here and OPTIONS is not handled, so a browser preflight to /health
        // gets 405.
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false}");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("name", "alsazo-minecraft");
        o.addProperty("version", "0.2.7");
        o.addProperty("mode", "client-mod");
        o.addProperty("queue", ActionQueue.INSTANCE.depth());
        o.addProperty("stats", true);
        o.addProperty("market", true);
        o.addProperty("liveEffects", true);
        // Builds the whole stats object just to read its inWorld flag.
        o.addProperty("inWorld", PlayerStatsTracker.INSTANCE.toJson().get("inWorld").getAsBoolean());
        o.addProperty("bookSize", MarketLocalDb.INSTANCE.size());
        o.addProperty("playerName", TradeSessionTracker.INSTANCE.playerName());
        respond(ex, 200, GSON.toJson(o));
    }

    /** GET /v1/session/trade — current trade session (if any) and session history. */
    private void sessionTrade(HttpExchange ex) throws IOException {
        // Browser preflight gets 204 with the allow headers and no body.
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            cors(ex, 204, "");
            return;
        }
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false}");
            return;
        }
        TradeSessionTracker tracker = TradeSessionTracker.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("playerName", tracker.playerName());
        TradeSessionTracker.SessionSnapshot cur = tracker.current();
        // The session block and both balance fields appear only when present, so clients must
        // treat each of them as optional.
        if (cur != null) {
            o.add("session", GSON.toJsonTree(cur));
            if (cur.currentBalance != null) {
                o.addProperty("balance", cur.currentBalance);
            }
            if (cur.openBalance != null) {
                o.addProperty("openBalance", cur.openBalance);
            }
        }
        o.add("history", GSON.toJsonTree(tracker.history()));
        respond(ex, 200, GSON.toJson(o));
    }

    private void market(HttpExchange ex) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            cors(ex, 204, "");
            return;
        }
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false}");
            return;
        }
        // Plain substring test on the raw query, so ?full=1&x=2 or ?a=b&full=true both select the
        // full form; anything else gets the cached lite form.
        boolean full = false;
        try {
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                full = q.contains("full=1") || q.contains("full=true");
            }
        } catch (Exception ignored) {
        }
        if (!full) {
            // Lite responses are cached for MARKET_LITE_TTL_MS.
            long now = System.currentTimeMillis();
            String cached = marketLiteCache;
            // The empty initial cache value forces a build on the first lite request.
            if (cached != null && !cached.isEmpty() && (now - marketLiteCacheAt) < MARKET_LITE_TTL_MS) {
                respond(ex, 200, cached);
                return;
            }
            String built = buildMarketLiteJson();
            marketLiteCache = built;
            // The timestamp is the time taken before the build, so build time counts against the
            // TTL.
            marketLiteCacheAt = now;
            respond(ex, 200, built);
            return;
        }
        respond(ex, 200, buildMarketFullJson());
    }

    /** Market payload from stored row prices, without going-unit recompute. */
    private String buildMarketLiteJson() {
        // Reads stored row prices directly instead of calling goingUnit and goingStack for every
        // row, which is what keeps this form cheap enough to cache.
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("lite", true);
        o.addProperty("size", db.size());
        o.addProperty("lastPageTotal", db.lastPageTotal);
        o.addProperty("lastPageItems", db.lastPageItems);
        o.addProperty("lastScanAt", db.lastScanAt);
        o.addProperty("activeOrders", db.activeOrders);
        o.addProperty("activeOrdersLabel", db.activeOrdersLabel());

        // playerName comes from the live session when there is one, otherwise from the tracker
        // itself.
        TradeSessionTracker.SessionSnapshot sess = TradeSessionTracker.INSTANCE.current();
        if (sess != null) {
            JsonObject ts = new JsonObject();
            ts.addProperty("playerName", sess.playerName);
            ts.addProperty("live", sess.live);
            ts.addProperty("tradePnl", sess.tradePnl);
            ts.addProperty("tradeCount", sess.tradeCount);
            if (sess.currentBalance != null) {
                ts.addProperty("currentBalance", sess.currentBalance);
            }
            o.add("tradeSession", ts);
            o.addProperty("playerName", sess.playerName);
        } else {
            o.addProperty("playerName", TradeSessionTracker.INSTANCE.playerName());
        }

        JsonArray listings = new JsonArray();
        for (MarketLocalDb.PriceRow row : db.all().values()) {
            if (row == null || row.itemId == null) {
                continue;
            }
            // Prefers the last seen unit price and falls back to the lowest, e.g. lastUnit 0 and
            // lowestUnit 2.5 gives 2.5.
            double u = row.lastUnit > 0 ? row.lastUnit : row.lowestUnit;
            // Drops rows whose price is zero or negative, NaN or infinite, under 0.01 or over
            // 1e12.
            if (u <= 0 || !Double.isFinite(u) || u < 0.01 || u > 1e12) {
                continue;
            }
            JsonObject listing = new JsonObject();
            listing.addProperty("itemId", row.itemId);
            if (row.name != null) {
                listing.addProperty("displayName", row.name);
            }
            listing.addProperty("unitPrice", u);
            // Stack price prefers lastStackTotal when positive and finite, then lowestStackTotal
            // when positive; otherwise the field is left out.
            if (row.lastStackTotal > 0 && Double.isFinite(row.lastStackTotal)) {
                listing.addProperty("stackPrice", row.lastStackTotal);
            } else if (row.lowestStackTotal > 0) {
                listing.addProperty("stackPrice", row.lowestStackTotal);
            }
            // Every listing reports an amount of 64, whatever the row holds.
            listing.addProperty("amount", 64);
            listing.addProperty("source", "ah_gui");
            listings.add(listing);
        }
        o.add("listings", listings);
        return GSON.toJson(o);
    }

    /**
     * Builds the full market body, asking the book for each row's going unit and stack price, and
     * emits each kept row twice: as a listing and as a price entry.
     */
    private String buildMarketFullJson() {
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("lite", false);
        o.addProperty("size", db.size());
        o.addProperty("lastScanAt", db.lastScanAt);
        o.addProperty("activeOrders", db.activeOrders);

        JsonArray listings = new JsonArray();
        JsonArray prices = new JsonArray();
        for (MarketLocalDb.PriceRow row : db.all().values()) {
            if (row == null || row.itemId == null) {
                continue;
            }
            double going = db.goingUnit(row.itemId);
            // Written as a negated comparison so a NaN going price is skipped as well as zero or
            // negative ones.
            if (!(going > 0)) {
                continue;
            }
            double stackG = db.goingStack(row.itemId);
            JsonObject listing = new JsonObject();
            listing.addProperty("itemId", row.itemId);
            if (row.name != null) {
                listing.addProperty("displayName", row.name);
            }
            listing.addProperty("unitPrice", going);
            if (stackG > 0) {
                listing.addProperty("stackPrice", stackG);
            }
            listing.addProperty("amount", 64);
            listing.addProperty("source", "ah_gui");
            listings.add(listing);

            JsonObject price = new JsonObject();
            price.addProperty("itemId", row.itemId);
            if (row.name != null) {
                price.addProperty("name", row.name);
            }
            price.addProperty("goingUnit", going);
            // lowestUnit reports the going price, not the row's stored lowest.
            price.addProperty("lowestUnit", going);
            price.addProperty("lastUnit", row.lastUnit > 0 ? row.lastUnit : going);
            // Falls back to 64 units at the going price, e.g. going 1.5 gives 96.
            price.addProperty("stackGoing", stackG > 0 ? stackG : going * 64);
            price.addProperty("sampleCount", row.samples);
            prices.add(price);
        }
        o.add("listings", listings);
        o.add("prices", prices);
        // The same array is added under both keys, so recent repeats prices exactly in the output.
        o.add("recent", prices);
        return GSON.toJson(o);
    }

    private void marketExport(HttpExchange ex) throws IOException {
        // POST only and no OPTIONS handling, so a browser preflight here gets 405.
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false}");
            return;
        }
        if (isNonJsonBrowserPost(ex)) {
            respond(ex, 415, "{\"ok\":false,\"message\":\"application/json required\"}");
            return;
        }
        try {
            Path path = MarketLocalDb.INSTANCE.exportBook();
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.addProperty("path", path.toString());
            o.addProperty("file", path.getFileName().toString());
            o.addProperty("size", MarketLocalDb.INSTANCE.size());
            respond(ex, 200, GSON.toJson(o));
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("ok", false);
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing.
            err.addProperty("message", String.valueOf(e.getMessage()));
            respond(ex, 500, GSON.toJson(err));
        }
    }

    private void stats(HttpExchange ex) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            cors(ex, 204, "");
            return;
        }
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false}");
            return;
        }
        respond(ex, 200, GSON.toJson(PlayerStatsTracker.INSTANCE.toJson()));
    }

    private void statsReset(HttpExchange ex) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            cors(ex, 204, "");
            return;
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false,\"message\":\"POST only\"}");
            return;
        }
        // Only the session counters are reset; the reply reports nothing else about the stats.
        PlayerStatsTracker.INSTANCE.resetSession();
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("message", "session counters reset");
        respond(ex, 200, GSON.toJson(o));
    }

    /**
     * Sends the CORS allow headers without a Content-Type, for preflight replies that carry no
     * body.
     */
    private static void cors(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        ex.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
        // A length of -1 tells the server there is no response body; 0 would mean a body of
        // unknown length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } else {
            // No response stream was opened, so the exchange must be closed explicitly to finish
            // it.
            ex.close();
        }
    }

    /**
     * Parses an actionId and optional params, enqueues the action, and waits for its callback to
     * decide the status: 200 on success, 422 on failure, 504 on timeout.
     */
    private void action(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"ok\":false,\"message\":\"POST only\"}");
            return;
        }
        // Checked before the body is read, so a browser form post is rejected without parsing.
        if (isNonJsonBrowserPost(ex)) {
            respond(ex, 415, "{\"ok\":false,\"message\":\"application/json required\"}");
            return;
        }
        JsonObject body;
        try (InputStreamReader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            // A body that parses but is not an object, such as [1], throws here and also gets 400.
            body = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            respond(ex, 400, "{\"ok\":false,\"message\":\"invalid json\"}");
            return;
        }
        // Any JSON primitive is accepted and read as a string, so 7 becomes "7"; a missing, null,
        // array or object value gives an empty id and a 400.
        String actionId = body.has("actionId") && body.get("actionId").isJsonPrimitive()
            ? body.get("actionId").getAsString() : "";
        // params defaults to an empty object when missing or not an object.
        JsonObject params = body.has("params") && body.get("params").isJsonObject()
            ? body.getAsJsonObject("params") : new JsonObject();

        if (actionId.isEmpty()) {
            respond(ex, 400, "{\"ok\":false,\"message\":\"actionId required\"}");
            return;
        }

        // The callback may run on another thread; the latch hands over completion, and the
        // references carry the result, whose message stays "timeout" until the callback sets it.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> okRef = new AtomicReference<>(false);
        AtomicReference<String> msgRef = new AtomicReference<>("timeout");

        ActionQueue.INSTANCE.enqueue(actionId, params, (ok, message) -> {
            okRef.set(ok);
            msgRef.set(message);
            latch.countDown();
        });

        try {
            // On timeout the action stays queued and its later callback result is simply never
            // read.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                respond(ex, 504, "{\"ok\":false,\"message\":\"action timed out — in a world?\"}");
                return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread still sees the interruption.
            Thread.currentThread().interrupt();
            respond(ex, 500, "{\"ok\":false,\"message\":\"interrupted\"}");
            return;
        }

        JsonObject out = new JsonObject();
        out.addProperty("ok", okRef.get());
        out.addProperty("message", msgRef.get());
        out.addProperty("actionId", actionId);
        respond(ex, okRef.get() ? 200 : 422, GSON.toJson(out));
    }

    /** A request from a web page (Origin set) whose body is not declared as JSON. */
    private static boolean isNonJsonBrowserPost(HttpExchange ex) {
        // Requests without an Origin header, such as those from command-line tools, are never
        // rejected here.
        if (ex.getRequestHeaders().getFirst("Origin") == null) {
            return false;
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        // Trimmed and case-insensitive, so " Application/JSON; charset=utf-8" passes while
        // text/plain or a missing header fails.
        return ct == null || !ct.trim().toLowerCase(Locale.ROOT).startsWith("application/json");
    }

    private static void respond(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every reply through here is labelled JSON and carries the wildcard CORS origin, so
        // browser pages can read error responses too.
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
