/*
 * Sends market data gathered on the client as JSON POSTs to a local bridge and, when the agent
 * token is valid, to the configured cloud endpoint. There are four kinds of data: scanned auction
 * listings, the full local price book, raw chat lines and trade session summaries. Every push runs
 * on one daemon thread, so the callers never block on the network. postBridge swallows failures,
 * so a missing local bridge does not stop the cloud push. The cloud result is written into
 * CloudSyncConfig's status text for scan and book pushes. fetchToggles is the only call that runs
 * on the caller's thread.
 */
package io.alsazo.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.alsazo.minecraft.market.MarketLocalDb;
import io.alsazo.minecraft.market.TradeSessionTracker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pushes live auction look/scan data to the Alsazo market bridge (127.0.0.1:8787)
 * and, when an agent token is set, to the cloud.
 */
public final class MarketBridge {
    public static final MarketBridge INSTANCE = new MarketBridge();
    private static final Gson GSON = new Gson();
    private static final String BRIDGE = "http://127.0.0.1:8787";

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4))
        .build();
    /**
     * One worker thread runs pushes in the order they are submitted, and it is the only thread
     * that reads or writes lastBookFp.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "alsazo-market");
        t.setDaemon(true);
        return t;
    });

    private MarketBridge() {
    }

    /** @param listings rows to push; null or empty is ignored */
    public void postListings(List<Listing> listings) {
        if (listings == null || listings.isEmpty()) {
            return;
        }
        // Copies nothing from the caller's list before the task runs, so the list is read later on
        // the pool thread.
        pool.execute(() -> {
            try {
                JsonArray arr = listingsToJson(listings);
                JsonObject bridgeBody = new JsonObject();
                bridgeBody.add("listings", arr);
                bridgeBody.addProperty("mode", "scan");
                // A bridge failure is logged inside postBridge, so the cloud push below still
                // runs.
                postBridge("/v1/market/listings", bridgeBody.toString());

                if (CloudSyncConfig.INSTANCE.hasToken()) {
                    JsonObject cloud = new JsonObject();
                    cloud.addProperty("agentToken", CloudSyncConfig.INSTANCE.agentToken());
                    cloud.addProperty("mode", "scan");
                    cloud.addProperty("contributeGlobal", true);
                    // The cloud body gets its own copy of the array rather than sharing element
                    // objects with the bridge body.
                    cloud.add("listings", arr.deepCopy());
                    int code = postCloud("/api/agent/market-sync", cloud.toString());
                    // The status shows "synced" for any 2xx reply and otherwise "HTTP " plus the
                    // code, for example "HTTP 401".
                    CloudSyncConfig.INSTANCE.setStatus(code >= 200 && code < 300 ? "synced" : "HTTP " + code);
                    if (code >= 200 && code < 300) {
                        AlsazoMod.LOGGER.info("market listings → cloud · {} rows (scan)", listings.size());
                    } else {
                        AlsazoMod.LOGGER.warn("market listings cloud HTTP {}", code);
                    }
                }
            } catch (Exception e) {
                // Only cloud errors and JSON building reach this catch. Bridge errors never do.
                AlsazoMod.LOGGER.warn("market listings push failed: {}", e.toString());
                CloudSyncConfig.INSTANCE.setStatus("error");
            }
        });
    }

    /** Fingerprint of the last pushed book; an unchanged book is not pushed again. */
    private String lastBookFp = "";

    /** Live GUI sync — pushes the full price book when it changes. */
    public void postFullBook(Collection<MarketLocalDb.PriceRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        pool.execute(() -> {
            try {
                JsonArray arr = new JsonArray();
                StringBuilder fp = new StringBuilder();
                for (MarketLocalDb.PriceRow row : rows) {
                    if (row == null || row.itemId == null) {
                        continue;
                    }
                    // The displayed unit price comes first, then the last trade price, then the
                    // lowest price. A row with none of them above zero is left out of the push.
                    double live = MarketLocalDb.INSTANCE.displayUnit(row);
                    if (live <= 0) {
                        live = row.lastUnit > 0 ? row.lastUnit : row.lowestUnit;
                    }
                    if (live <= 0) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("itemId", row.itemId);
                    if (row.name != null) {
                        o.addProperty("displayName", row.name);
                    }
                    o.addProperty("unitPrice", live);
                    // A volume of 0 or less is sent as an amount of 1.
                    o.addProperty("amount", Math.max(1, row.volume));
                    o.addProperty("source", "ah_gui");
                    arr.add(o);
                    // Each row adds "itemId:price|" to the fingerprint text, for example
                    // "diamond:100.0|iron:5.5|".
                    fp.append(row.itemId).append(':').append(live).append('|');
                }
                if (arr.size() == 0) {
                    return;
                }
                // Only the hex hash of the fingerprint text is kept. Matching the previous hash
                // skips both the bridge and the cloud push.
                String fingerprint = Integer.toHexString(fp.toString().hashCode());
                if (fingerprint.equals(lastBookFp)) {
                    return;
                }
                // The hash is stored before the pushes, so a book whose push fails is not sent
                // again until some price or item changes.
                lastBookFp = fingerprint;

                JsonObject bridgeBody = new JsonObject();
                bridgeBody.add("listings", arr);
                bridgeBody.addProperty("mode", "sync");
                postBridge("/v1/market/listings", bridgeBody.toString());

                if (CloudSyncConfig.INSTANCE.hasToken()) {
                    JsonObject cloud = new JsonObject();
                    cloud.addProperty("agentToken", CloudSyncConfig.INSTANCE.agentToken());
                    cloud.addProperty("mode", "sync");
                    cloud.addProperty("contributeGlobal", true);
                    cloud.add("listings", arr.deepCopy());
                    int code = postCloud("/api/agent/market-sync", cloud.toString());
                    CloudSyncConfig.INSTANCE.setStatus(code >= 200 && code < 300 ? "synced" : "HTTP " + code);
                    if (code >= 200 && code < 300) {
                        AlsazoMod.LOGGER.info("market book → cloud · {} items (sync)", arr.size());
                    } else {
                        AlsazoMod.LOGGER.warn("market book cloud HTTP {}", code);
                    }
                }
            } catch (Exception e) {
                AlsazoMod.LOGGER.warn("market book push failed: {}", e.toString());
                CloudSyncConfig.INSTANCE.setStatus("error");
            }
        });
    }

    public void postChatLine(String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        // Chat lines go only to the local bridge and never to the cloud.
        pool.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("line", line);
                postBridge("/v1/market/chat", body.toString());
            } catch (Exception e) {
                AlsazoMod.LOGGER.debug("market chat push failed: {}", e.toString());
            }
        });
    }

    /** Push session summary to bridge + cloud leaderboard. */
    public void postTradeSession(TradeSessionTracker.SessionSnapshot s) {
        if (s == null || s.sessionId == null) {
            return;
        }
        pool.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("sessionId", s.sessionId);
                body.addProperty("playerName", s.playerName == null ? "Player" : s.playerName);
                body.addProperty("startedAt", s.startedAt);
                body.addProperty("endedAt", s.endedAt);
                body.addProperty("updatedAt", s.updatedAt);
                body.addProperty("live", s.live);
                body.addProperty("boughtTotal", s.boughtTotal);
                body.addProperty("soldTotal", s.soldTotal);
                body.addProperty("tradePnl", s.tradePnl);
                body.addProperty("tradeCount", s.tradeCount);
                body.addProperty("buyCount", s.buyCount);
                body.addProperty("sellCount", s.sellCount);
                // Balance fields that are null are left out of the JSON rather than sent as null.
                if (s.openBalance != null) {
                    body.addProperty("openBalance", s.openBalance);
                }
                if (s.closeBalance != null) {
                    body.addProperty("closeBalance", s.closeBalance);
                }
                if (s.balanceDelta != null) {
                    body.addProperty("balanceDelta", s.balanceDelta);
                }
                if (s.currentBalance != null) {
                    body.addProperty("currentBalance", s.currentBalance);
                }
                if (s.server != null) {
                    body.addProperty("server", s.server);
                }
                body.addProperty("source", "mod");

                postBridge("/v1/market/leaderboard/session", body.toString());

                if (CloudSyncConfig.INSTANCE.hasToken()) {
                    // The token is added only to the cloud copy, so the body already posted to the
                    // bridge never contains it.
                    JsonObject cloud = body.deepCopy();
                    cloud.addProperty("agentToken", CloudSyncConfig.INSTANCE.agentToken());
                    int code = postCloud("/api/agent/market-session", cloud.toString());
                    if (code < 200 || code >= 300) {
                        // A failed session upload is only logged at debug level and does not
                        // change the cloud status text.
                        AlsazoMod.LOGGER.debug("session cloud HTTP {}", code);
                    }
                }
            } catch (Exception e) {
                AlsazoMod.LOGGER.debug("session leaderboard push failed: {}", e.toString());
            }
        });
    }

    /**
     * Runs on the caller's thread and blocks for up to 2 s. It returns null on a non-2xx status,
     * an unreachable bridge, or a body that is not a JSON object.
     */
    public JsonObject fetchToggles() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(BRIDGE + "/v1/market/toggles"))
                .timeout(Duration.ofSeconds(2))
                .GET()
                .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                return null;
            }
            return JsonParser.parseString(res.body()).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prices of zero or less are left out of the JSON. Amount and source are always written.
     */
    private static JsonArray listingsToJson(List<Listing> listings) {
        JsonArray arr = new JsonArray();
        for (Listing l : listings) {
            JsonObject o = new JsonObject();
            o.addProperty("itemId", l.itemId);
            if (l.displayName != null) {
                o.addProperty("displayName", l.displayName);
            }
            if (l.unitPrice > 0) {
                o.addProperty("unitPrice", l.unitPrice);
            }
            if (l.stackPrice > 0) {
                o.addProperty("stackPrice", l.stackPrice);
            }
            o.addProperty("amount", l.amount);
            o.addProperty("source", "ah_gui");
            arr.add(o);
        }
        return arr;
    }

    private void postBridge(String path, String json) {
        try {
            // Bridge requests use a 4 s timeout, and any exception is reduced to a debug log line.
            post(BRIDGE + path, json, 4);
        } catch (Exception e) {
            AlsazoMod.LOGGER.debug("bridge push skipped: {}", e.toString());
        }
    }

    /**
     * Exceptions pass through to the caller so it can set the "error" status. The timeout is 12 s.
     */
    private int postCloud(String path, String json) throws Exception {
        String base = CloudSyncConfig.INSTANCE.cloudUrl();
        return post(base + path, json, 12);
    }

    private int post(String url, String json, int timeoutSec) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(timeoutSec))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
            .build();
        // The response body is discarded, and only the status code is returned.
        HttpResponse<Void> res = http.send(req, HttpResponse.BodyHandlers.discarding());
        return res.statusCode();
    }

    /**
     * A listing row as scanned from the auction screen. unitPrice and stackPrice are sent only
     * when positive.
     */
    public record Listing(String itemId, String displayName, double unitPrice, double stackPrice, int amount) {
    }
}
