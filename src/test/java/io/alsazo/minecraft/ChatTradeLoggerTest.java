package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Trade lines arrive as game chat (the host's {@code chat}) and land in the session and the book. */
class ChatTradeLoggerTest {
    private static double unitPrice(String id) {
        for (JsonElement e : TestHost.getJson("/v1/market").getAsJsonArray("listings")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("itemId").getAsString().equals(id)) return o.get("unitPrice").getAsDouble();
        }
        return -1;
    }

    /** The amount keeps its $, "bought" is a buy, and 64x is the quantity. */
    @Test
    void boughtAndSoldLinesFeedTheSessionAndTheBook() {
        TestHost.boot();
        TestHost.cmd("join Alex", "chat You bought 64x Diamond for $640", "chat You sold 2x Gold Ingot for $1.5k");
        JsonObject s = TestHost.getJson("/v1/session/trade").getAsJsonObject("session");
        assertEquals(1, s.get("buyCount").getAsInt());
        assertEquals(640.0, s.get("boughtTotal").getAsDouble());
        assertEquals(1, s.get("sellCount").getAsInt());
        assertEquals(1500.0, s.get("soldTotal").getAsDouble());
        assertEquals(10.0, unitPrice("diamond"));
        assertEquals(750.0, unitPrice("gold_ingot"));
    }
}
