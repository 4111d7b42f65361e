/*
 * Drives the search overlay on a seven-listing Auction House chest in a fixed order, because the
 * query and filters left by each test feed the next. The helpers take a fresh shot, find a text op
 * by its exact string, click one pixel inside it, or list the top-left corners of fill ops in one
 * colour. The tests cover suggestions and the server search command, filter chips and match
 * counts, the highlight mode cycle, and how an empty or punctuated query is sent.
 */
package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.alsazo.minecraft.TestHost;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor.Op;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The search overlay on an "Auction House" chest, in order: the query stays for the later tests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AhSearchOverlayTest {
    /**
     * Seven listings: diamonds ×64 and ×10, iron ×64, a shulker holding diamonds, an empty
     * shulker, an emerald with no price, and a diamond sword. Every "/7" count below is out of
     * these.
     */
    static final String CHEST = "[{\"slot\":0,\"id\":\"minecraft:diamond\",\"count\":64,\"lore\":[\"Price: $6,400\"]},"
        + "{\"slot\":1,\"id\":\"minecraft:diamond\",\"count\":10,\"lore\":[\"Price: $1,000\"]},"
        + "{\"slot\":2,\"id\":\"minecraft:iron_ingot\",\"count\":64,\"lore\":[\"Price: $640\"]},"
        + "{\"slot\":3,\"id\":\"minecraft:shulker_box\",\"lore\":[\"Price: $50,000\"],\"contents\":[{\"id\":\"minecraft:diamond\",\"count\":64}]},"
        + "{\"slot\":4,\"id\":\"minecraft:shulker_box\",\"lore\":[\"Price: $1\"]},"
        + "{\"slot\":5,\"id\":\"minecraft:emerald\",\"count\":5},"
        + "{\"slot\":9,\"id\":\"minecraft:diamond_sword\",\"lore\":[\"Price: $900\"]}]";

    @BeforeAll
    static void open() {
        TestHost.boot();
        TestHost.cmd("join Alex", "open Auction House " + TestHost.chest("ah.json", CHEST), "wait 1");
    }

    static List<Op> shot() {
        TestHost.cmd("shot " + TestHost.DIR.resolve("s.png"));
        return Main.lastShot().ops;
    }

    static Op text(List<Op> ops, String s) {
        // Fails with the missing text named instead of a bare NoSuchElementException.
        return ops.stream().filter(o -> s.equals(o.text())).findFirst().orElseThrow(() -> new AssertionError("no " + s));
    }

    static void click(String label) {
        Op o = text(shot(), label);
        TestHost.cmd("click " + (o.x1() + 1) + " " + (o.y1() + 1));
    }

    static List<String> fills(int color) {
        return shot().stream().filter(o -> "fill".equals(o.kind()) && o.color() == color).map(o -> o.x1() + "," + o.y1()).toList();
    }

    @Test
    @Order(1)
    void typedQuerySuggestsWithBookPricesThenTabAndEnterSearchTheServer() {
        TestHost.cmd("key F", "type dia");
        List<Op> ops = shot();
        // The Diamond suggestion row carries $6,400 at the same y.
        assertEquals(text(ops, "Diamond").y1(), text(ops, "$6,400").y1(), "diamond's book price on its suggestion row");
        TestHost.cmd("key TAB", "key ENTER");
        // TAB takes the suggestion and ENTER sends it as /ah search diamond.
        assertEquals(List.of("[command] /ah search diamond"), TestHost.printed("[command]"));
        // diamond ×64, ×10, the sword and the shulker holding diamonds, of 7 listings
        text(shot(), "4/7 on page");
    }

    @Test
    @Order(2)
    void eachChipDropsItsPartnerAndCountsTheMatches() {
        Set<AhFilters> f = UiPrefs.INSTANCE.filters;
        click("64");
        // With the query's four matches, the 64 chip leaves 3.
        text(shot(), "3/7 on page");
        click("1-63");
        // Selecting 1-63 drops the 64 chip, so the count falls from 3 to 1.
        text(shot(), "1/7 on page");
        click("Fill");
        click("Phony");
        click("$");
        click("Deal");
        // After these clicks the set holds three filters, and a second Deal click removes
        // UNDER_BOOK alone.
        assertEquals(EnumSet.of(AhFilters.PARTIAL, AhFilters.SHULKER_EMPTY, AhFilters.UNDER_BOOK), f);
        click("Deal");
        assertEquals(EnumSet.of(AhFilters.PARTIAL, AhFilters.SHULKER_EMPTY), f);
        click("Clear");
        assertTrue(f.isEmpty());
        // Clear empties the set, and the count returns to the query's 4/7.
        text(shot(), "4/7 on page");
    }

    @Test
    @Order(3)
    void highlightButtonCyclesEdgeSoftOffOverTheMatchingSlots() {
        // Each shot here follows a hover at 470, 260, so the pointer is at the same point every
        // time.
        TestHost.cmd("hover 470 260");
        // These are the corners of the four matching slots, 18 pixels apart: slots 0, 1 and 3 at x
        // 160, 178 and 214 on the first row, and slot 9 at 160, 60.
        List<String> matches = List.of("160,42", "178,42", "214,42", "160,60");
        assertEquals(matches, fills(0x1600FF66));
        assertEquals(List.of(), fills(0x28000000));
        click("HL:edge");
        TestHost.cmd("hover 470 260");
        assertEquals(matches, fills(0x1600FF66));
        // Edge mode adds the second fill colour over the non-matching listings, slots 2, 4 and 5
        // at x 196, 232 and 250.
        assertEquals(List.of("196,42", "232,42", "250,42"), fills(0x28000000));
        click("HL:soft");
        TestHost.cmd("hover 470 260");
        assertEquals(List.of(), fills(0x1600FF66));
        // Soft mode draws neither fill.
        assertEquals(List.of(), fills(0x28000000));
        click("HL:off");
        // After the HL:off click the button reads HL:edge again, which closes the cycle.
        text(shot(), "HL:edge");
    }

    @Test
    @Order(4)
    void serverSearchRefusesEmptyCleansAndThrottles() {
        // The 0.6 s wait lets the earlier search's throttle lapse before the next attempt.
        TestHost.cmd("wait 0.6");
        click("×");
        TestHost.cmd("key ENTER");
        // × clears the query, and ENTER on an empty query sends no command, only this overlay
        // line.
        assertEquals(List.of("[overlay] §dAlsazo §7type an item, then AH"), TestHost.printed("[overlay] §dAlsazo §7"));
        TestHost.cmd("type Dragon's Egg!", "key ENTER", "key F", "key ENTER");
        // The apostrophe and ! are dropped from the sent query, and the immediate repeat after F
        // and ENTER sends nothing more.
        assertEquals(List.of("[command] /ah search diamond", "[command] /ah search Dragons Egg"), TestHost.printed("[command]"));
    }
}
