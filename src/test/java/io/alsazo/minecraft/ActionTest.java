/*
 * Checks, against a booted test host, that POST /v1/action refuses actions before a world is
 * joined. It then checks that known actions run once inside a world, and that unknown or malformed
 * ones get 422 and 400. The drawn HUD is read back from a screenshot to check toast titles,
 * details, order, the cap of four, position by default and from UiPrefs, hiding with F1, and
 * expiry after about five seconds. The tests run in order and share state, so later ones see
 * toasts left by earlier ones.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.alsazo.minecraft.market.UiPrefs;

import java.net.http.HttpResponse;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** POST /v1/action, run on the client tick, and the live-effect toasts on the HUD. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActionTest {
    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    private static HttpResponse<String> act(String body) {
        return TestHost.http("POST", "/v1/action", body);
    }

    /** A fresh shot of the HUD (no screen is open). */
    private static GuiGraphicsExtractor shot() {
        // The shot command makes the host draw a frame, and lastShot returns its recorded draw
        // calls, which texts and ops read.
        TestHost.cmd("shot " + TestHost.DIR.resolve("hud.png"));
        return Main.lastShot();
    }

    /** The toasts' accent strips: fills in the toast colour. */
    private static List<GuiGraphicsExtractor.Op> strips(GuiGraphicsExtractor g) {
        // Fills in the effects accent colour pick out the toasts' accent strips, one per toast
        // drawn.
        return g.ops.stream().filter(o -> o.kind().equals("fill") && o.color() == UiPrefs.INSTANCE.effectsAccent).toList();
    }

    @Test
    @Order(1)
    void actionsRunOnTheTickAndShowToasts() {
        HttpResponse<String> r = act("{\"actionId\":\"say\",\"params\":{\"message\":\"early\"}}");
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("Not in a world — join a world first"), r.body());

        TestHost.cmd("join Alex");
        r = act("{\"actionId\":\"gift_fx\",\"params\":{\"user\":\"Mia\",\"giftName\":\"Rose\"}}");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("\"message\":\"client_fx\""), r.body());
        GuiGraphicsExtractor g = shot();
        assertEquals(List.of("Gift from Mia", "Rose"), g.texts());
        // Top-right corner: the 150-wide toast ends 4 px from the 480-wide GUI's edge.
        GuiGraphicsExtractor.Op strip = strips(g).get(0);
        // 480 − 150 − 4 = 326 on x, and y is the default 4 when UiPrefs sets no position.
        assertEquals(List.of(326, 4), List.of(strip.x1(), strip.y1()));

        assertEquals(200, act("{\"actionId\":\"say\",\"params\":{\"message\":\"hi all\"}}").statusCode());
        assertEquals(List.of("[overlay] §dhi all"), TestHost.printed("[overlay]"));
        assertEquals(200, act("{\"actionId\":\"play_sound\",\"params\":{\"soundId\":\"gift\"}}").statusCode());
        assertEquals(3, TestHost.printed("[sound]").size());
        assertEquals(200, act("{\"actionId\":\"summon_tnt\"}").statusCode());
        assertEquals(4, TestHost.printed("[sound]").size());
        // Three toasts, newest first: summon_tnt's gift with no user shows as Viewer, then say's
        // toast, then the earlier gift. play_sound added none.
        assertEquals(List.of("Gift from Viewer", "summon tnt", "Alsazo", "hi all", "Gift from Mia", "Rose"), shot().texts());

        r = act("{\"actionId\":\"fly\"}");
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("Unknown action: fly"), r.body());
        assertEquals(400, act("{\"params\":{}}").statusCode());
    }

    @Test
    @Order(2)
    void toastTitlesByKindNewestFirstAtMostFour() {
        act("{\"actionId\":\"follow_fx\",\"params\":{\"user\":\"Ann\"}}");
        act("{\"actionId\":\"sub_fx\",\"params\":{\"user\":\"Bo\",\"message\":\"tier 1\"}}");
        act("{\"actionId\":\"simulate_gift\",\"params\":{\"kind\":\"raid\",\"user\":\"Cy\",\"detail\":\"x9\"}}");
        GuiGraphicsExtractor g = shot();
        // The four newest remain and older ones are trimmed; a follow has no detail, so its second
        // line is empty.
        assertEquals(List.of("raid · Cy", "x9", "Bo subscribed", "tier 1", "Ann followed", "", "Gift from Viewer", "summon tnt"),
            g.texts());
        assertEquals(4, strips(g).size());
    }

    @Test
    @Order(3)
    void toastsHideWithTheHudMoveAndExpire() {
        TestHost.cmd("key F1");
        // F1 hides the HUD, so nothing is drawn; the second F1 shows it again.
        assertEquals(List.of(), shot().texts());
        TestHost.cmd("key F1");

        UiPrefs.INSTANCE.setEffectsPos(10, 20);
        GuiGraphicsExtractor.Op strip = strips(shot()).get(0);
        assertEquals(List.of(10, 20), List.of(strip.x1(), strip.y1()));

        // 5.3 seconds passes the 5 second SHOW_MS, so every toast has expired.
        TestHost.cmd("wait 5.3");
        assertEquals(List.of(), shot().texts());
    }
}
