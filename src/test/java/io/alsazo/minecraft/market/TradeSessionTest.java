/*
 * Checks the trade session the mod keeps while a player is in a world, read back as JSON from the
 * host's /v1/session/trade endpoint. boot seeds trade-sessions.json with an older session so the
 * order of the history can be checked. The first test feeds chat balance and trade lines, installs
 * a world whose scoreboard has a kills objective, sets a sidebar balance and leaves. The second
 * then starts a session for Bob and relies on Alex's session having ended. KillsLevel, KillsBoard
 * and Kills build that scoreboard.
 */
package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.alsazo.minecraft.TestHost;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A session starts and ends with the world; balances come from chat and the sidebar. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TradeSessionTest {
    @BeforeAll
    static void boot() throws Exception {
        // Seeded before boot so the history starts with s_old.
        Files.writeString(TestHost.config("trade-sessions.json"), "[{\"sessionId\":\"s_old\",\"playerName\":\"Alex\"}]");
        TestHost.boot();
    }

    /** A world whose scoreboard keeps the player's 150,000 kills, looked up by name as the mod does. */
    public static class KillsLevel extends ClientLevel {
        /**
         * One board per level, so every getScoreboard call sees the same objective.
         */
        final Scoreboard board = new KillsBoard();

        @Override
        public Scoreboard getScoreboard() {
            return board;
        }
    }

    public static class KillsBoard extends Scoreboard {
        KillsBoard() {
            addObjective("kills", Component.literal("Kills"));
        }

        public Kills getPlayerScore(String player, Objective o) {
            // Only the kills objective has a score; any other objective gives null.
            return o.getName().equals("kills") ? new Kills() : null;
        }
    }

    public static class Kills {
        public int getScore() {
            return 150_000;
        }

        @Override
        public String toString() {
            return "Score";
        }
    }

    private static JsonObject trade() {
        // Fetched anew on each call, so it reflects the latest chat and sidebar input.
        return TestHost.getJson("/v1/session/trade");
    }

    @Test
    @Order(1)
    void chatAndSidebarBalancesTradesAndLeaveIntoHistory() throws Exception {
        // Open at 72,695, buy for 640 and sell for 1.5k = 1,500, so trade profit is 1,500 − 640 =
        // 860.
        TestHost.cmd("join Alex", "chat Balance: $72,695", "chat You bought 64x Diamond for $640",
            "chat You sold 2x Gold Ingot for $1.5k");
        JsonObject t = trade();
        JsonObject s = t.getAsJsonObject("session");
        String id = s.get("sessionId").getAsString();
        assertEquals(72_695.0, t.get("openBalance").getAsDouble());
        // A buy lowers the tracked balance and a sell raises it.
        assertEquals(72_695.0 - 640 + 1500, t.get("balance").getAsDouble());
        assertEquals(860.0, s.get("tradePnl").getAsDouble());
        assertEquals("Gold Ingot", s.getAsJsonArray("topSold").get(0).getAsJsonObject().get("name").getAsString());
        JsonArray h = t.getAsJsonArray("history");
        // The live session is listed first, ahead of the seeded s_old.
        assertEquals(id, h.get(0).getAsJsonObject().get("sessionId").getAsString());
        assertEquals("s_old", h.get(1).getAsJsonObject().get("sessionId").getAsString());

        // The sidebar is probed every 5 s; the larger Kills score is not the balance.
        Minecraft.getInstance().level = new KillsLevel();
        TestHost.cmd("sidebar Balance: $80,000");
        assertTrue(TestHost.waitFor(() -> trade().get("balance").getAsDouble() == 80_000.0, 7000));
        // balanceDelta is measured from the opening balance: 80,000 − 72,695 = 7,305.
        assertEquals(7305.0, trade().getAsJsonObject("session").get("balanceDelta").getAsDouble());

        // Leaving ends the session: it moves to the head of the history marked not live, with the
        // last balance as its close, and the file is rewritten in the same order.
        TestHost.cmd("leave");
        t = trade();
        assertNull(t.get("session"));
        JsonObject ended = t.getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals(id, ended.get("sessionId").getAsString());
        assertFalse(ended.get("live").getAsBoolean());
        assertEquals(80_000.0, ended.get("closeBalance").getAsDouble());
        JsonArray file = JsonParser.parseString(Files.readString(TestHost.config("trade-sessions.json"))).getAsJsonArray();
        assertEquals(id, file.get(0).getAsJsonObject().get("sessionId").getAsString());
        assertEquals("s_old", file.get(1).getAsJsonObject().get("sessionId").getAsString());
    }

    @Test
    @Order(2)
    void balanceReadingsOutsideASessionTooSmallOrSuddenDropsAreIgnored() {
        // $5,000 arrives before joining and $50 is too small, so no opening balance is set.
        TestHost.cmd("chat Balance: $5,000", "join Bob", "chat Balance: $50");
        assertNull(trade().get("openBalance"));
        // $1,000,000 opens the session; the sudden drop to $20,000 is ignored.
        TestHost.cmd("chat Balance: $1,000,000", "chat Balance: $20,000");
        assertEquals(1_000_000.0, trade().get("balance").getAsDouble());
        // A smaller drop to $900,000 is taken, while the opening balance stays at 1,000,000.
        TestHost.cmd("chat Balance: $900,000");
        assertEquals(900_000.0, trade().get("balance").getAsDouble());
        assertEquals(1_000_000.0, trade().get("openBalance").getAsDouble());
    }
}
