/*
 * Follows the mod's player stats through one boot: before any join, after joining, through a POST
 * reset, and across a leave and a second join. waitFor lets the client tick until one session
 * second has been counted, so the values read afterwards come from ticks in the world.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** GET /health and /v1/stats, POST /v1/stats/reset, as the client ticks in and out of a world. */
class PlayerStatsTest {
    private static JsonObject stats() {
        return TestHost.getJson("/v1/stats");
    }

    @Test
    void statsFollowTheWorldAndReset() {
        TestHost.boot();
        assertFalse(TestHost.getJson("/health").get("inWorld").getAsBoolean());
        JsonObject s = stats();
        assertFalse(s.get("inWorld").getAsBoolean());
        assertFalse(s.has("playerName"));
        assertEquals(0, s.get("worldJoins").getAsInt());

        TestHost.cmd("join Alex");
        // Waits up to 5 s for at least one second of session time to tick.
        assertTrue(TestHost.waitFor(() -> stats().get("sessionSeconds").getAsLong() >= 1, 5000));
        assertTrue(TestHost.getJson("/health").get("inWorld").getAsBoolean());
        s = stats();
        assertEquals("Alex", s.get("playerName").getAsString());
        // A freshly joined player reports health 20.0, food 20 and level 0 here.
        assertEquals(20.0, s.get("health").getAsDouble());
        assertEquals(20, s.get("food").getAsInt());
        assertEquals(0, s.get("level").getAsInt());
        assertEquals(1, s.get("worldJoins").getAsInt());
        long started = s.get("sessionStartedAt").getAsLong();

        // Reset accepts only POST; a GET gets 405.
        assertEquals(405, TestHost.http("GET", "/v1/stats/reset", null).statusCode());
        String reset = TestHost.http("POST", "/v1/stats/reset", "").body();
        assertTrue(reset.contains("session counters reset"), reset);
        s = stats();
        assertEquals(0, s.get("sessionSeconds").getAsLong());
        assertEquals(0, s.get("worldJoins").getAsInt());
        // Reset restarts the session clock, so sessionStartedAt moves later.
        assertTrue(s.get("sessionStartedAt").getAsLong() > started);

        // Time out of a world is not counted; the next join is.
        TestHost.cmd("wait 1.5", "leave", "wait 1.2");
        s = stats();
        assertFalse(s.get("inWorld").getAsBoolean());
        // The 1.5 s in the world before leaving counts as 1 whole second, and the 1.2 s after
        // leaving adds nothing.
        assertEquals(1, s.get("sessionSeconds").getAsLong());
        TestHost.cmd("join Bo");
        s = stats();
        assertEquals("Bo", s.get("playerName").getAsString());
        // worldJoins is 1 because only the join since the reset counts.
        assertEquals(1, s.get("worldJoins").getAsInt());
    }
}
