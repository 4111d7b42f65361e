/*
 * Drives the cloud pairing flow end to end through the client. @BeforeAll starts Services, writes
 * its cloud URL into cloud.json before TestHost.boot(), and @AfterAll stops them. The tests run in
 * @Order because the second reuses the agent token saved by the first. The first test clicks the
 * market screen's Link button, types a wrong pair code and then the real one, and checks the saved
 * token against the cloud. The second posts intents with that token and waits for the polled one
 * to reach the overlay.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Services;

/** Link on the market screen, a pair code at the cloud stand-in, then its intents polled and run. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudLinkTest {
    private static Services services;

    @BeforeAll
    static void start() throws Exception {
        // Both services start once for the class and are shared by the two ordered tests until
        // stop() in @AfterAll.
        services = Services.start(8787, 8788);
        Files.writeString(TestHost.config("cloud.json"), "{\"cloudUrl\": \"" + services.cloud().url() + "\"}");
        TestHost.boot();
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    /** Takes a shot of the open screen and returns what it drew. */
    private static GuiGraphicsExtractor shot() {
        TestHost.cmd("shot " + TestHost.DIR.resolve("shot.png"));
        return Main.lastShot();
    }

    /**
     * contains checks whole text ops against the string, so a partial string on screen does not
     * count.
     */
    private static boolean shows(String text) {
        return shot().texts().contains(text);
    }

    @Test
    @Order(1)
    void wrongCodeShowsTheCloudsReasonAndTheRightCodeSavesTheToken() throws Exception {
        TestHost.cmd("join Alex", "key M");
        // Finds the first text op drawn as "Link" and clicks one pixel inside its top-left corner,
        // so the click lands on the button.
        GuiGraphicsExtractor.Op link = shot().ops.stream()
            .filter(o -> "Link".equals(o.text())).findFirst().orElseThrow();
        TestHost.cmd("click " + (link.x1() + 1) + " " + (link.y1() + 1));
        // get(1) is the second [screen] line, the one printed after the click opened the link
        // screen.
        assertEquals("[screen] Link Alsazo", TestHost.printed("[screen]").get(1));

        // The sixth character sends the code.
        TestHost.cmd("type zzzzz9");
        // Pairing goes out over HTTP, so the cloud's reason is polled for up to 5 s while the
        // client ticks. No token file may exist after a refused code.
        assertTrue(TestHost.waitFor(() -> shows("Unknown or used pair code"), 5000));
        assertFalse(Files.exists(TestHost.config(".alsazo-agent-token")));

        // Six backspaces clear the six wrong characters. The real code is typed in lowercase, and
        // the test expects it to pair anyway.
        TestHost.cmd("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
            "key BACKSPACE", "type " + services.pairCode().toLowerCase());
        assertTrue(TestHost.waitFor(() -> shows("Linked ✓ · Market unlocked"), 5000));
        String token = Files.readString(TestHost.config(".alsazo-agent-token"));
        // The token must be one the cloud issued, and the in-memory config must hold the same
        // value as the file.
        assertTrue(services.cloud().knownToken(token), token);
        assertEquals(token, CloudSyncConfig.INSTANCE.agentToken());
    }

    @Test
    @Order(2)
    void queuedIntentIsPolledAndRun() throws Exception {
        // Takes the token saved by test 1, so this test depends on running after it.
        String token = CloudSyncConfig.INSTANCE.agentToken();
        // An intent for another adapter is skipped; one without an adapter runs.
        for (String intent : new String[] {
            "\"adapterId\":\"other.game\",\"actionId\":\"say\",\"params\":{\"message\":\"not mine\"}",
            "\"actionId\":\"say\",\"params\":{\"message\":\"hi\"}"}) {
            HttpResponse<String> r = TestHost.http("POST", services.cloud().url() + "/api/agent/intents",
                "{\"agentToken\":\"" + token + "\"," + intent + "}");
            assertEquals(200, r.statusCode(), r.body());
        }
        // The intent is polled for up to 13 s. The exact-list check after it proves the intent for
        // other.game printed nothing.
        assertTrue(TestHost.waitFor(() -> TestHost.printed("[overlay]").contains("[overlay] §dhi"), 13000));
        assertEquals(java.util.List.of("[overlay] §dhi"), TestHost.printed("[overlay]"));
    }
}
