/*
 * Starts the bridge on port 8787 and the cloud on 8788, pairs an agent for a token, and writes the
 * token and cloud.json before booting the mod. The first test checks that an AH scan, a chat trade
 * and the session ended by leaving reach both services, and that only the cloud gets the token.
 * The second stops the bridge, then the cloud. It checks that cloud sync goes on without the
 * bridge and that the sync status turns to error once the cloud is down. Order matters, since the
 * second test stops services the first needs.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Services;

/** An AH page, a chat trade and the trade session reach the bridge and, linked, the cloud. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BridgeSyncTest {
    private static Services services;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        services = Services.start(8787, 8788);
        // Pairing trades the pair code for an agent token, which the mod then reads from
        // .alsazo-agent-token.
        token = send("PUT", services.cloud().url() + "/api/agent/pair", "{\"pairCode\":\"" + services.pairCode() + "\"}")
            .get("agentToken").getAsString();
        Files.writeString(TestHost.config(".alsazo-agent-token"), token);
        // A trailing slash on cloudUrl is dropped.
        Files.writeString(TestHost.config("cloud.json"), "{\"cloudUrl\": \"" + services.cloud().url() + "/\"}");
        TestHost.boot();
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    private static JsonObject send(String method, String url, String body) {
        return JsonParser.parseString(TestHost.http(method, url, body).body()).getAsJsonObject();
    }

    /** What the bridge ("/v1/market/…") or the cloud ("/api/agent/…", for the token) kept at path. */
    private static JsonArray kept(String path) {
        // Bridge paths are read as they are, while cloud paths need the agent token as a query
        // parameter.
        String url = path.startsWith("/v1/") ? "http://127.0.0.1:8787" + path
            : "http://127.0.0.1:8788" + path + "?agentToken=" + token;
        return send("GET", url, null).getAsJsonArray("items");
    }

    /** Whether a kept body at path of that mode lists the item. */
    private static boolean listed(String path, String mode, String itemId) {
        for (JsonElement e : kept(path)) {
            JsonObject o = e.getAsJsonObject();
            // A substring match on the JSON text finds the item wherever it sits in the kept body.
            if (o.get("mode").getAsString().equals(mode) && o.toString().contains("\"itemId\":\"" + itemId + "\"")) return true;
        }
        return false;
    }

    private static JsonObject last(JsonArray a) {
        // An empty list gives an empty object, so the has checks in the waits return false instead
        // of throwing.
        return a.isEmpty() ? new JsonObject() : a.get(a.size() - 1).getAsJsonObject();
    }

    private static void openPage(String title, String itemId, int count, String price) {
        String file = TestHost.chest(itemId + ".json", "[{\"slot\":0,\"id\":\"minecraft:" + itemId + "\",\"count\":" + count
            + ",\"name\":\"" + itemId + "\",\"lore\":[\"Price: $" + price + "\"]}]");
        // The chest stays open a second before closing, long enough for the scan.
        TestHost.cmd("open " + title + " " + file, "wait 1", "close");
    }

    @Test
    @Order(1)
    void pageTradeAndSessionReachBridgeAndCloud() {
        TestHost.cmd("join Alex");
        openPage("Auction House", "diamond", 1, "1,200");
        // Each service gets the scan separately, and this waits up to 5 seconds for both.
        assertTrue(TestHost.waitFor(() -> listed("/v1/market/listings", "scan", "diamond")
            && listed("/api/agent/market-sync", "scan", "diamond"), 5000));
        assertTrue(TestHost.waitFor(() -> "synced".equals(CloudSyncConfig.INSTANCE.status()), 5000));
        assertEquals(token, last(kept("/api/agent/market-sync")).get("agentToken").getAsString());

        String line = "You bought 64x Iron Ingot for $3,000";
        TestHost.cmd("chat " + line, "leave");
        assertTrue(TestHost.waitFor(() -> kept("/v1/market/chat").toString().contains(line), 5000));
        // Leaving the world ends the session, so the wait needs endedAt to be set and above zero.
        assertTrue(TestHost.waitFor(() -> last(kept("/api/agent/market-session")).has("endedAt")
            && last(kept("/api/agent/market-session")).get("endedAt").getAsLong() > 0, 5000));
        JsonObject bridge = last(kept("/v1/market/leaderboard/session"));
        JsonObject cloud = last(kept("/api/agent/market-session"));
        assertEquals(1, bridge.get("buyCount").getAsInt(), bridge.toString());
        assertEquals(3000.0, bridge.get("boughtTotal").getAsDouble());
        // live is false because the session ended with the leave.
        assertFalse(bridge.get("live").getAsBoolean());
        // The token goes to the cloud only.
        assertFalse(bridge.has("agentToken"));
        // Bridge and cloud hold the same session under the same id.
        assertEquals(bridge.get("sessionId"), cloud.get("sessionId"));
        assertEquals(1, cloud.get("buyCount").getAsInt());
    }

    @Test
    @Order(2)
    void bridgeDownStillSyncsCloudAndCloudDownSetsError() {
        services.bridge().stop();
        TestHost.cmd("join Alex");
        openPage("AH Page #2", "emerald", 1, "300");
        // With the bridge stopped, the cloud still receives the scan.
        assertTrue(TestHost.waitFor(() -> listed("/api/agent/market-sync", "scan", "emerald"), 8000));
        assertTrue(TestHost.waitFor(() -> "synced".equals(CloudSyncConfig.INSTANCE.status()), 5000));

        services.cloud().stop();
        openPage("AH Page #3", "gold_ingot", 1, "90");
        // The status is the failure message, so a failed wait shows which status it ended on.
        assertTrue(TestHost.waitFor(() -> "error".equals(CloudSyncConfig.INSTANCE.status()), 8000),
            CloudSyncConfig.INSTANCE.status());
    }
}
