/*
 * Boots the test host and checks that both mod entrypoints ran, main then client. It also checks
 * that /health reports inWorld false before joining and true after, and that pressing M opens the
 * market screen.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void bootsBothEntrypointsAndAnswersHealth() {
        TestHost.boot();
        assertEquals(java.util.List.of("[host] entrypoint main io.alsazo.minecraft.AlsazoMod",
            "[host] entrypoint client io.alsazo.minecraft.AlsazoClient"), TestHost.printed("[host] entrypoint"));

        JsonObject health = TestHost.getJson("/health");
        assertTrue(health.get("ok").getAsBoolean());
        assertEquals(false, health.get("inWorld").getAsBoolean());

        TestHost.cmd("join Alex", "key M");
        assertTrue(TestHost.getJson("/health").get("inWorld").getAsBoolean());
        assertEquals(java.util.List.of("[screen] Alsazo Market"), TestHost.printed("[screen]"));
    }
}
