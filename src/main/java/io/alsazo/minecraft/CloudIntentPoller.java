/*
 * Fetches queued action intents from the configured cloud endpoint and puts them on the action
 * queue. tick is a non-blocking gate that spaces out polls and allows only one request at a time.
 * It runs pollOnce on a single daemon thread. pollOnce filters the returned intents and passes
 * each action id and its params to the queue. emptyStreak, shared by both methods, slows polling
 * after repeated empty or failed polls.
 */
package io.alsazo.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Agent gateway poll — fetches queued intents from the cloud URL and hands them to the action queue.
 */
public final class CloudIntentPoller {
    public static final CloudIntentPoller INSTANCE = new CloudIntentPoller();

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4))
        .build();
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "alsazo-cloud-intents");
        t.setDaemon(true);
        return t;
    });

    /**
     * Time the last poll was started, set in tick before the work is handed to the pool.
     */
    private final AtomicLong lastPollMs = new AtomicLong(0L);
    /**
     * True while a poll is queued or running; cleared in the pool task's finally block.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Counts consecutive polls that returned no intents, a non-2xx status or an exception; written
     * only on the pool thread and read in tick.
     */
    private volatile int emptyStreak = 0;

    private CloudIntentPoller() {
    }

    public void tick() {
        if (!CloudSyncConfig.INSTANCE.hasToken()) {
            return;
        }
        long now = System.currentTimeMillis();
        // After two empty or failed polls in a row, the gap grows from 4 s to 12 s. One poll that
        // returns intents resets it.
        long minGap = emptyStreak >= 2 ? 12000L : 4000L;
        if (now - lastPollMs.get() < minGap) {
            return;
        }
        // If the previous poll is still running, this tick does nothing. lastPollMs is set only
        // after the flag is won, so a skipped tick does not push back the next poll.
        if (!inFlight.compareAndSet(false, true)) {
            return;
        }
        lastPollMs.set(now);
        pool.execute(() -> {
            try {
                pollOnce();
            } finally {
                inFlight.set(false);
            }
        });
    }

    private void pollOnce() {
        try {
            String base = CloudSyncConfig.INSTANCE.cloudUrl();
            String token = CloudSyncConfig.INSTANCE.agentToken();
            // The token travels URL-encoded in the query string, so characters such as '+' or '&'
            // reach the server intact.
            String url = base + "/api/agent/intents?agentToken="
                + URLEncoder.encode(token, StandardCharsets.UTF_8);
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                emptyStreak++;
                return;
            }
            JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
            // A missing or non-array "intents" field is handled like an empty list.
            JsonArray intents = root.has("intents") && root.get("intents").isJsonArray()
                ? root.getAsJsonArray("intents")
                : new JsonArray();
            if (intents.size() == 0) {
                emptyStreak++;
                return;
            }
            emptyStreak = 0;
            for (JsonElement el : intents) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject row = el.getAsJsonObject();
                // A row can wrap the intent under "intent" or be the intent object itself.
                JsonObject intent = row.has("intent") && row.get("intent").isJsonObject()
                    ? row.getAsJsonObject("intent")
                    : row;
                // A non-primitive actionId or adapterId makes getAsString throw. The outer catch
                // then drops the remaining intents and counts the poll as empty.
                String actionId = intent.has("actionId") ? intent.get("actionId").getAsString() : "";
                if (actionId.isBlank()) {
                    continue;
                }
                if (intent.has("adapterId")) {
                    String adapter = intent.get("adapterId").getAsString();
                    // Intents for a different non-blank adapter are skipped. A missing or blank
                    // adapter id is accepted.
                    if (!adapter.isBlank() && !"alsazo.minecraft".equals(adapter)) {
                        continue;
                    }
                }
                JsonObject params = intent.has("params") && intent.get("params").isJsonObject()
                    ? intent.getAsJsonObject("params")
                    : new JsonObject();
                // The callback only logs failures at debug level; successful actions produce no
                // output here.
                ActionQueue.INSTANCE.enqueue(actionId, params, (ok, message) -> {
                    if (!ok) {
                        AlsazoMod.LOGGER.debug("cloud intent failed: {} · {}", actionId, message);
                    }
                });
            }
        } catch (Exception e) {
            emptyStreak++;
            AlsazoMod.LOGGER.debug("cloud intent poll: {}", e.toString());
        }
    }
}
