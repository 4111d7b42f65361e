/*
 * Drives the market screen through the host's text commands and checks what it draws, using the
 * recorded draw ops of a GuiGraphicsExtractor shot. start writes three items to market-local.json
 * before boot, so the book the screen shows holds exactly those, then joins as Alex and presses M
 * to open the screen. Helpers find drawn text, click inside an op's box and take fresh shots after
 * each command. All three tests share one open screen and config folder, so each builds on the
 * state the earlier ones leave.
 */
package io.alsazo.minecraft.market;

import static io.alsazo.minecraft.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.*;

/**
 * Order matters: test 1 expects the freshly opened screen at the top with 3 items, and test 3
 * expects its merge to raise that count to 4.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarketScreenTest {
    @BeforeAll
    static void start() throws Exception {
        // Written before boot() so the book loads these three items. Diamond and iron block have
        // no stack total, so their /64 price is 64 × unit: 64 × 100 = $6,400 and 64 × 120 =
        // $7,680. Iron ingot shows its lastStackTotal of $500 rather than 640. Hot orders by
        // volume 9, 5, 1; recent orders by lastSeen 3000, 2000, 1000.
        Files.writeString(config("market-local.json"), """
            {"iron_ingot": {"itemId":"iron_ingot","name":"Iron Ingot","volume":9,"lastSeen":3000,"recentUnits":[10],"recentStackTotals":[500],"lastStackTotal":500},
             "diamond": {"itemId":"diamond","name":"Diamond","volume":5,"lastSeen":1000,"recentUnits":[100]},
             "iron_block": {"itemId":"iron_block","name":"Iron Block","volume":1,"lastSeen":2000,"recentUnits":[120]}}""");
        boot();
        // Join as Alex, then press M; test 1 checks that this opened the market screen.
        cmd("join Alex", "key M");
    }

    /**
     * Each call renders anew, so take a fresh shot after any command that changes the screen.
     */
    static GuiGraphicsExtractor shot() {
        cmd("shot " + DIR.resolve("m.png"));
        return Main.lastShot();
    }

    static GuiGraphicsExtractor.Op text(GuiGraphicsExtractor g, String s) {
        // Matches the whole text exactly, colour codes included; on a miss the error lists every
        // text drawn.
        return g.ops.stream().filter(o -> s.equals(o.text())).findFirst().orElseThrow(() -> new AssertionError(s + " in " + g.texts()));
    }

    static void click(GuiGraphicsExtractor.Op o) {
        // Clicks 3 pixels right of and below the op's top-left corner, a point inside the button
        // or swatch it drew.
        cmd("click " + (o.x1() + 3) + " " + (o.y1() + 3));
    }

    @Test
    @Order(1)
    void showsBookHotRecentAndScrollsToQuickCalc() {
        assertEquals(List.of("[screen] Alsazo Market"), printed("[screen]"));
        GuiGraphicsExtractor g = shot();
        List<String> t = g.texts();
        assertTrue(t.contains("§fBook: §e3 §fitems"), t::toString);
        // hot by volume, recent by last seen
        assertEquals(List.of(" §eIron Ingot §f$500 §8/64 §7· $10/ea", " §eDiamond §f$6,400 §8/64 §7· $100/ea",
            " §eIron Block §f$7,680 §8/64 §7· $120/ea"), t.stream().filter(s -> s.startsWith(" §e")).toList());
        assertEquals(List.of(" §7Iron Ingot §f$500 §8/64", " §7Iron Block §f$7,680 §8/64", " §7Diamond §f$6,400 §8/64"),
            t.stream().filter(s -> s.startsWith(" §7") && !s.contains("/ea")).toList());
        // The shulk figure is 27 stacks at the stack total: 27 × $500 = $13.5K. This line sits
        // below the first view until the screen is scrolled.
        String calc = " §7Iron Ingot §f$10 §8/ea · $500 /64 · $13.5K shulk";
        assertFalse(t.contains(calc));
        int y = text(g, "§f§lHot (stack / ea going)").y1();

        cmd("scroll -4");
        g = shot();
        // A scroll of -4 moves the content up 48 pixels, 12 per step.
        assertEquals(y - 48, text(g, "§f§lHot (stack / ea going)").y1());
        text(g, calc);
        // the offset stops at the top
        cmd("scroll 10");
        assertEquals(y, text(shot(), "§f§lHot (stack / ea going)").y1());
    }

    @Test
    @Order(2)
    void swatchSetsAndSavesTheAccent() throws Exception {
        GuiGraphicsExtractor g = shot();
        List<GuiGraphicsExtractor.Op> swatches = g.ops.stream()
            .filter(o -> o.kind().equals("fill") && o.x2() - o.x1() == 14 && o.y2() - o.y1() == 14).toList();
        assertEquals(6, swatches.size());
        GuiGraphicsExtractor.Op pick = swatches.get(2);
        click(pick);
        assertEquals(pick.color(), UiPrefs.INSTANCE.accentColor);
        // The pick is kept in UiPrefs and also written out to ui-prefs.json.
        assertTrue(Files.readString(config("ui-prefs.json")).contains("\"accentColor\": " + pick.color()));
        g = shot();
        assertTrue(g.ops.stream().anyMatch(o -> o.kind().equals("fill") && o.color() == pick.color() && o.x2() - o.x1() > 300),
            "header in the new accent");
        // A 2-pixel-tall fill of colour -1 at the swatch's left edge marks the picked swatch.
        assertTrue(g.ops.stream().anyMatch(o -> o.color() == -1 && o.x1() == pick.x1() && o.y2() - o.y1() == 2), "marked swatch");
        assertTrue(g.texts().contains("§acolor set"));
    }

    @Test
    @Order(3)
    void exportThenImportMergesTheNewestExport() throws Exception {
        click(text(shot(), "Export"));
        // Stripping the overlay prefix leaves the export's file name, book-<digits>.json in
        // config/exports.
        String name = last(printed("[overlay]")).replace("[overlay] §dAlsazo §fexported §e", "");
        Path file = config("exports").resolve(name);
        assertTrue(name.matches("book-\\d+\\.json") && Files.readString(file).contains("\"iron_block\""), name);

        click(text(shot(), "Import"));
        // An import right after the export finds that same file and adds 0 items, since it holds
        // only items already in the book.
        assertEquals("[overlay] §dAlsazo §fmerged 0 new · " + name, last(printed("[overlay]")));

        // the newest by time, not by name; a row without unit prices is left out
        Path other = Files.writeString(config("exports").resolve("book-1.json"), """
            {"minecraft:gold_ingot": {"lowestUnit": 40, "volume": 2}, "emerald": {"lowestStackTotal": 900}}""");
        // Dated a minute ahead so it is the newest by time, though by name it sorts before
        // book-<digits>.json.
        other.toFile().setLastModified(System.currentTimeMillis() + 60_000);
        click(text(shot(), "Import"));
        // Only gold_ingot has a unit price, so 1 item is merged and the book grows from 3 to 4. It
        // is stored as gold_ingot, without the minecraft: prefix.
        assertEquals("[overlay] §dAlsazo §fmerged 1 new · book-1.json", last(printed("[overlay]")));
        List<String> t = shot().texts();
        assertTrue(t.contains("§fBook: §e4 §fitems") && t.contains("§amerged 1 new · book-1.json"), t::toString);
        assertTrue(Files.readString(config("market-local.json")).contains("\"gold_ingot\""));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    static String last(List<String> l) {
        return l.get(l.size() - 1);
    }
}
