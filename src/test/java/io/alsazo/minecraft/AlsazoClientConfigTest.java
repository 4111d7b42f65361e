/*
 * Checks how client toggles load: the default client.json written at first start, a user edit read
 * on the next load, a broken file left untouched, and the bridge's toggles applied in the
 * background. Before boot it posts two toggles to the bridge on port 8787, one boolean and one
 * string. The ordered tests then check the effects on the AH screen and on chat trade logging.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Services;

/** config/alsazo/client.json and the bridge's toggles, as the mod starts with the stand-in bridge up. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlsazoClientConfigTest {
    private static Services services;

    @BeforeAll
    static void boot() throws Exception {
        services = Services.start(8787, 0);
        // chatTradeLog false should take effect, while ahSidePanel's string is ignored, since
        // apply sets only boolean values.
        TestHost.http("POST", services.bridge().url() + "/v1/market/toggles",
            "{\"chatTradeLog\":false,\"ahSidePanel\":\"off\"}");
        TestHost.boot();
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    private static int tradeCount() {
        return TestHost.getJson("/v1/session/trade").getAsJsonObject("session").get("tradeCount").getAsInt();
    }

    @Test
    @Order(1)
    void fileWrittenWithDefaultsThenRead() throws Exception {
        Path file = TestHost.config("client.json");
        JsonObject expected = new JsonObject();
        for (String k : List.of("forceIndexAllChests", "ahAutoIndex", "syncToBridge", "armorHud", "softGlint",
            "chatTradeLog", "hoverTooltips", "ahSidePanel", "ahSearch")) {
            // Every toggle defaults to true except forceIndexAllChests and softGlint.
            expected.addProperty(k, !k.equals("forceIndexAllChests") && !k.equals("softGlint"));
        }
        assertEquals(expected, JsonParser.parseString(Files.readString(file)));

        // The next start reads the user's edit; the keys it leaves out keep their values.
        Files.writeString(file, "{\"ahSearch\": false}");
        AlsazoClientConfig.INSTANCE.load();
        // A bad file is only logged: nothing changes and it is not overwritten.
        Files.writeString(file, "{\"ahSearch\": tr");
        AlsazoClientConfig.INSTANCE.load();
        assertEquals("{\"ahSearch\": tr", Files.readString(file));

        // Bridge toggles arrive on a background thread, so this waits up to 5 seconds for
        // chatTradeLog to turn off.
        assertTrue(TestHost.waitFor(() -> !AlsazoClientConfig.INSTANCE.chatTradeLog, 5000));
        String chest = TestHost.chest("ah.json", "[{\"slot\":0,\"id\":\"minecraft:diamond\",\"lore\":[\"Price: $1,000\"]}]");
        TestHost.cmd("join Alex", "open Auction House " + chest, "shot " + TestHost.DIR.resolve("ah.png"));
        List<String> texts = Main.lastShot().texts();
        assertTrue(texts.contains("Market"), texts.toString());
        // The edit turned ahSearch off, and the broken file left it off, so only the Market panel
        // draws; ahSidePanel stayed on despite the bridge's string value.
        assertFalse(texts.contains("Search"), texts.toString());
        TestHost.cmd("close");
    }

    @Test
    @Order(2)
    void bridgeToggleStopsChatTradeLog() {
        TestHost.cmd("chat You bought 64x Iron Ingot for $640");
        // With chatTradeLog off, the bought line is not counted as a trade.
        assertEquals(0, tradeCount());
        // With the toggle on again, the same line is a trade.
        AlsazoClientConfig.INSTANCE.chatTradeLog = true;
        TestHost.cmd("chat You bought 64x Iron Ingot for $640");
        assertEquals(1, tradeCount());
    }
}
