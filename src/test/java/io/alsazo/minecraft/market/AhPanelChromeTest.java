/*
 * Exercises the Search panel's title strip on an Auction House chest through clicks and drags at
 * screenshot coordinates. onStrip finds the Search title and returns the first op with the wanted
 * text on the same row, within 156 pixels to its right. The tests share UiPrefs.INSTANCE and run
 * in @Order: the first picks an accent colour from the wheel, and the second unlocks, drags, saves
 * and minimises the panel.
 */
package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.alsazo.minecraft.TestHost;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.Op;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Search panel's title strip on an "Auction House" chest (leftPos 152, topPos 24). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AhPanelChromeTest {
    /**
     * UiPrefs is read directly to check what each click changed.
     */
    static final UiPrefs P = UiPrefs.INSTANCE;

    @BeforeAll
    static void open() {
        TestHost.boot();
        TestHost.cmd("join Alex", "open Auction House " + TestHost.chest("ah.json",
            "[{\"slot\":0,\"id\":\"minecraft:diamond\",\"count\":64,\"lore\":[\"Price: $6,400\"]}]"), "wait 1");
    }

    static List<Op> shot() {
        TestHost.cmd("shot " + TestHost.DIR.resolve("c.png"));
        return Main.lastShot().ops;
    }

    /** The Search title, or a control text drawn on its strip. */
    static Op onStrip(String s) {
        List<Op> ops = shot();
        Op title = ops.stream().filter(o -> "Search".equals(o.text())).findFirst().orElseThrow();
        // 156 bounds the strip to the panel width, the same width used in the clamp check below.
        return ops.stream().filter(o -> s.equals(o.text()) && o.y1() == title.y1() && o.x1() >= title.x1()
            && o.x1() < title.x1() + 156).findFirst().orElseThrow();
    }

    static void dragTitleTo(int x, int y) {
        Op t = onStrip("Search");
        // The drag starts at the title's corner and ends at (x+6, y+3). Because the title sits 6
        // pixels right of the panel's x, the panel ends at x; after dragTitleTo(160, 20) the title
        // is at 166.
        TestHost.cmd("drag " + t.x1() + " " + t.y1() + " " + (x + 6) + " " + (y + 3));
    }

    @Test
    @Order(1)
    // At its automatic place (2, 20) the wheel opens right of the panel, over the chest.
    void aSwatchOfTheWheelSetsTheAccent() {
        Op min = onStrip("–");
        // This click, 15 pixels right of the – text, opens the accent wheel that the next lines
        // look for.
        TestHost.cmd("click " + (min.x1() + 15) + " " + (min.y1() + 3));
        int blue = UiPrefs.ACCENT_PRESETS[1];
        // A swatch is a 10-pixel-wide op in the second preset colour below y 34, which keeps the
        // accent line at y 33 out of the match.
        java.util.function.Predicate<Op> swatchOf = o -> o.color() == blue && o.x2() - o.x1() == 10 && o.y1() > 34;
        Op swatch = shot().stream().filter(swatchOf).findFirst().orElseThrow();
        TestHost.cmd("click " + (swatch.x1() + 5) + " " + (swatch.y1() + 5));
        assertEquals(blue, P.accentColor);
        List<Op> ops = shot();
        assertFalse(ops.stream().anyMatch(swatchOf), "the wheel closed");
        // The accent now draws as a line from y 33 to 34 at x 2, the panel's automatic place.
        assertTrue(ops.stream().anyMatch(o -> o.color() == blue && o.x1() == 2 && o.y1() == 33 && o.y2() == 34));
    }

    @Test
    @Order(2)
    void lockDragAndMinimizeThroughTheMouse() throws Exception {
        List<String> texts = shot().stream().map(Op::text).toList();
        assertTrue(texts.contains("Search") && texts.contains("Market"));
        dragTitleTo(160, 20);
        // Panels start locked, so the drag leaves searchX at -1.
        assertEquals(-1, P.searchX, "locked: the title does not drag");
        TestHost.cmd("click " + (onStrip("L").x1() + 1) + " " + (onStrip("L").y1() + 1));
        assertFalse(P.panelsLocked);
        dragTitleTo(470, 265);
        // Dragged past the corner, the panel is held at 480 - 156 = 324 and 270 - 200 = 70.
        assertEquals(List.of(480 - 156, 270 - 200), List.of(P.searchX, P.searchY), "kept on screen");
        dragTitleTo(160, 20);
        JsonObject saved = JsonParser.parseString(Files.readString(TestHost.config("ui-prefs.json"))).getAsJsonObject();
        // ui-prefs.json holds the last drag's 160, 20.
        assertEquals(List.of(160, 20), List.of(saved.get("searchX").getAsInt(), saved.get("searchY").getAsInt()));
        assertEquals(166, onStrip("Search").x1());

        Op min = onStrip("–");
        TestHost.cmd("click " + (min.x1() + 1) + " " + (min.y1() + 1));
        assertTrue(P.searchMinimized);
        // Once minimised, the panel draws only a strip from y 20 to 34 at x 160.
        assertTrue(shot().stream().anyMatch(o -> o.color() == 0xE8101018 && o.x1() == 160 && o.y1() == 20 && o.y2() == 34));
        // Under the strip the hidden "64" chip (168,82) no longer takes the click: chest slot 18 does.
        TestHost.cmd("click 172 88");
        // This slot click is the only [click] line in the class, and the filters stay empty, so no
        // chip took the click.
        assertEquals(List.of("[click] 1 18 0 PICKUP"), TestHost.printed("[click]"));
        assertTrue(P.filters.isEmpty());
    }
}
