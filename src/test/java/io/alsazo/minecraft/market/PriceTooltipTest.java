/*
 * Opens a chest of test items through the host and checks the price lines the mod adds to each
 * slot's tooltip. start seeds prices for four items in market-local.json, boots, joins, then opens
 * a chest whose slots are built as JSON strings. tip(slot) captures only the tooltip lines printed
 * by that one command. The last test turns hover tooltips off in the shared config, so it must run
 * after the others.
 */
package io.alsazo.minecraft.market;

import static io.alsazo.minecraft.TestHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.alsazo.minecraft.AlsazoClientConfig;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PriceTooltipTest {
    /**
     * A shulker box at a slot with a contents array; an empty second argument gives the empty box
     * in slot 7.
     */
    static final String BOX = "{\"slot\":%d,\"id\":\"shulker_box\",\"contents\":[%s]}";

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(config("market-local.json"), """
            {"iron_ingot": {"itemId":"iron_ingot","recentUnits":[10],"recentStackTotals":[500],"lastStackTotal":500},
             "iron_block": {"itemId":"iron_block","recentUnits":[120]},
             "diamond": {"itemId":"diamond","recentUnits":[100],"recentShulkTotals":[200000]},
             "elytra": {"itemId":"elytra","recentUnits":[6000,6500,7000]}}""");
        // A full stack of diamonds and one of iron ingots, reused as box contents: 27 diamond
        // stacks make 1728 and 25 make 1600.
        String dia = "{\"id\":\"diamond\",\"count\":64}", iron = "{\"id\":\"iron_ingot\",\"count\":64}";
        String items = String.join(",", "{\"slot\":0,\"id\":\"iron_ingot\",\"count\":64}",
            BOX.formatted(2, String.join(",", Collections.nCopies(27, dia))),
            "{\"slot\":3,\"id\":\"enchanted_book\",\"enchants\":[{\"id\":\"minecraft:sharpness\",\"level\":5},{\"id\":\"minecraft:unbreaking\",\"level\":3}]}",
            BOX.formatted(4, String.join(",", Collections.nCopies(27, iron))),
            BOX.formatted(5, String.join(",", Collections.nCopies(25, dia))),
            BOX.formatted(6, dia + "," + iron + ",{\"id\":\"iron_block\",\"count\":2},{\"id\":\"cobblestone\",\"count\":64},{\"id\":\"gold_ingot\",\"count\":5}"),
            BOX.formatted(7, ""), "{\"slot\":8,\"id\":\"cobblestone\",\"count\":64}",
            "{\"slot\":9,\"id\":\"diamond_sword\",\"enchants\":[{\"id\":\"minecraft:sharpness\",\"level\":1},{\"id\":\"minecraft:fire_aspect\",\"level\":2},{\"id\":\"minecraft:looting\",\"level\":3}]}",
            "{\"slot\":10,\"id\":\"shulker_box\",\"name\":\"Diamond x64\"}", "{\"slot\":11,\"id\":\"elytra\"}");
        boot();
        cmd("join Alex", "open Chest " + chest("inv.json", "[" + items + "]"));
    }

    /** The lines {@code tooltip SLOT} prints. */
    static List<String> tip(int slot) {
        // The output size is noted first, so the sublist holds only the lines this command prints;
        // substring(10) strips the 10-character "[tooltip] " prefix.
        int from = Main.OUTPUT.size();
        cmd("tooltip " + slot);
        return Main.OUTPUT.subList(from, Main.OUTPUT.size()).stream()
            .filter(l -> l.startsWith("[tooltip] ")).map(l -> l.substring(10)).toList();
    }

    @Test
    @Order(1)
    void bookItemsShowGoingFlipAndCraftShulkerValueAndEnchants() {
        // Iron ingot: $10/ea, $500/64 and 27 × 500 = $13.5K per shulk. Selling a stack as units
        // gives 64 × 10 = 640, which is +28% on 500. Crafting 64 ingots gives 7 blocks at 120 =
        // 840, which is +68%.
        assertEquals(List.of("Iron Ingot", "", "§d$10 §7/ea §8going", "§d$500 §7/64 §8going", "§d$13.5K §7/shulk §8going",
            "§8stk→ea §a+28% §8$500→$640", "§7craft→Block §a+68% §8$500→$840"), tip(0));
        // 1728 diamonds take the recorded shulk total of $200K rather than 1728 × 100.
        assertEquals(List.of("Shulker Box", "", "§7diamond §f×1728 §d$200K", "§d$200K §7box val"), tip(2));
        assertEquals(List.of("Enchanted Book", "Sharpness 5", "Unbreaking 3", "", "§bsharpness 5, unbreaking 3"), tip(3));
        // An elytra's units at stack-like prices are not taken for stack totals on load
        assertEquals("§d$6,500 §7/ea §8going", tip(11).get(2));
    }

    @Test
    @Order(2)
    void boxValuesCraftAndUnpricedItems() {
        // 192 blocks sell as 3 stacks of 7680 against the 13.5K box
        assertEquals("§7→Block §a+71% §8$9,540", tip(4).get(4));
        // 1600 of 1728: pro rata of the shulk price
        assertEquals("§d$185.2K §7box val", tip(5).get(3));
        // Cobblestone and gold ingot have no price. They show only as "+2 more" and add nothing to
        // 6,400 + 500 + 240 = 7,140.
        assertEquals(List.of("§7diamond×64 §d$6,400", "§7iron ingot×64 §d$500", "§7iron block×2 §d$240", "§8+2 more",
            "§d$7,140 §7total"), tip(6).subList(2, 7));
        assertEquals(List.of("Shulker Box", "", "§8empty / sealed box"), tip(7));
        // A tile named "Diamond x64" holds 64 once, not once for its name and again for its custom name
        assertEquals("§7diamond §f×64 §d$6,400", tip(10).get(2));
        assertEquals(List.of("Cobblestone"), tip(8));
        // no price: the enchantments alone, level 1 left out, cut at 28 characters
        assertEquals(List.of("", "§bsharpness, fire aspect 2, …"), tip(9).subList(4, 6));
    }

    @Test
    @Order(3)
    void hoverTooltipsOffAddsNothing() throws Exception {
        // Rewriting client.json and reloading the config switches hover tooltips off, so slot 0
        // shows only its name.
        Files.writeString(config("client.json"), "{\"hoverTooltips\": false}");
        AlsazoClientConfig.INSTANCE.load();
        assertEquals(List.of("Iron Ingot"), tip(0));
    }
}
