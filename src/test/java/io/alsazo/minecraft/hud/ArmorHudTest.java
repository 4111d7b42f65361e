/*
 * Checks the armour HUD by reading the draw ops of screenshots. @BeforeAll equips four iron pieces
 * with set damage values. The ordered tests share that state: the first removes the helmet, and
 * the second expects three items before it turns the HUD off through client.json.
 */
package io.alsazo.minecraft.hud;

import static io.alsazo.minecraft.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import io.alsazo.minecraft.AlsazoClientConfig;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.Op;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArmorHudTest {
    /**
     * Colours expected on the durability texts, compared as whole ARGB ints.
     */
    static final int GREEN = 0xFF55FF55, ORANGE = 0xFFFFAA00, RED = 0xFFFF5555;

    @BeforeAll
    static void start() {
        boot();
        // 165/165, 36/240 (0.15: not yet red), 90/225 (0.4: not yet orange), 5/195
        cmd("join Alex", "equip head iron_helmet", "equip chest iron_chestplate 204", "equip legs iron_leggings 135",
            "equip feet iron_boots 190");
    }

    /** A fresh shot's ops of that kind. */
    static List<Op> hud(String kind) {
        // hud takes a new shot, while drawn only filters the last one, so call hud first when both
        // are needed.
        cmd("shot " + DIR.resolve("hud.png"));
        return drawn(kind);
    }

    static List<Op> drawn(String kind) {
        return Main.lastShot().ops.stream().filter(o -> o.kind().equals(kind)).toList();
    }

    @Test
    @Order(1)
    void fourPiecesWithDurabilityColoursAllOnScreen() {
        List<Op> items = hud("item"), texts = drawn("text");
        assertEquals(List.of("minecraft:iron_helmet", "minecraft:iron_chestplate", "minecraft:iron_leggings", "minecraft:iron_boots"),
            items.stream().map(Op::text).toList());
        // Each text is the remaining durability; for example, the chestplate shows 240 - 204 = 36.
        assertEquals(List.of("165", "36", "90", "5"), texts.stream().map(Op::text).toList());
        // At 0.15 the chestplate is orange, at 0.4 the leggings stay green, and the boots at 5/195
        // are red.
        assertEquals(List.of(GREEN, ORANGE, GREEN, RED), texts.stream().map(Op::color).toList());
        int h = Main.lastShot().guiHeight();
        for (int i = 0; i < 4; i++) {
            // Rows sit 18 pixels apart, and each row's item and text must end within the GUI
            // height.
            assertEquals(items.get(0).y1() + 18 * i, items.get(i).y1());
            assertTrue(items.get(i).y2() <= h && texts.get(i).y2() <= h, "row " + i + " below the screen");
        }
        // an empty slot keeps its row
        int chest = items.get(1).y1();
        cmd("equip head air");
        items = hud("item");
        // With the helmet gone only three items draw, and the chestplate stays at the y it had
        // before.
        assertEquals(List.of(3, chest), List.of(items.size(), items.get(0).y1()));
    }

    @Test
    @Order(2)
    void hiddenHudOrArmorHudOffDrawsNothing() throws Exception {
        // F1 hides the HUD and a second F1 shows it again, still with three items left over from
        // test 1.
        cmd("key F1");
        assertEquals(List.of(), hud("item"));
        cmd("key F1");
        assertEquals(3, hud("item").size());
        Files.writeString(config("client.json"), "{\"armorHud\": false}");
        // load() rereads client.json, so armorHud false applies without a reboot; after that
        // neither items nor texts draw.
        AlsazoClientConfig.INSTANCE.load();
        assertEquals(List.of(), hud("item"));
        assertEquals(List.of(), drawn("text"));
    }
}
