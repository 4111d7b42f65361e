/*
 * Opens auction-house chests on the test host and checks what reaches the local market book
 * (market-local.json) and the side panel. Tests run in method-name order and share the book. The
 * first indexes an AH page and the player's own listings. The second prices a page against units
 * already in the book. The third checks that a plain chest leaves both the book and the last page
 * title alone.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.alsazo.minecraft.market.MarketLocalDb;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** AH chests into the book, the page totals and the active orders, as the host opens them. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AhIndexingTest {
    /**
     * A shulker box priced in its lore and holding the given number of 64-log stacks; 27 stacks
     * fill it.
     */
    static String shulker(int stacks, String price) {
        return "{\"slot\":3,\"id\":\"shulker_box\",\"name\":\"Oak Log Shulker\",\"lore\":[\"Price: " + price + "\"],\"contents\":["
            + String.join(",", Collections.nCopies(stacks, "{\"id\":\"oak_log\",\"count\":64}")) + "]}";
    }

    /** Opens a chest, waits for its scan, and returns the side panel's texts. */
    static List<String> scan(String title, String... slots) {
        // The chest file is named from the title's hash, so each title gets its own file.
        TestHost.cmd("open " + title + " " + TestHost.chest(title.hashCode() + ".json", "[" + String.join(",", slots) + "]"));
        // The indexer sets lastPageTitle once a page is scanned. Waiting on it (up to 3 seconds)
        // makes the book and panel reads below see that scan.
        assertTrue(TestHost.waitFor(() -> title.equals(MarketLocalDb.INSTANCE.lastPageTitle), 3000), title);
        TestHost.cmd("shot " + TestHost.DIR.resolve("panel.png"));
        return Main.lastShot().texts();
    }

    static JsonObject book() throws Exception {
        return JsonParser.parseString(Files.readString(TestHost.config("market-local.json"))).getAsJsonObject();
    }

    static double num(String id, String field) throws Exception {
        return book().getAsJsonObject(id).get(field).getAsDouble();
    }

    @BeforeAll
    static void start() {
        TestHost.boot();
        TestHost.cmd("join Alex");
    }

    @Test
    void a_indexesAhPageAndOwnListings() throws Exception {
        List<String> panel = scan("Auction House",
            "{\"slot\":0,\"id\":\"diamond\",\"lore\":[\"Seller: Bob\",\"Price: $1,500\"]}",
            "{\"slot\":1,\"id\":\"gold_ingot\",\"name\":\"Gold Ingot $120\"}",
            "{\"slot\":2,\"id\":\"cobblestone\",\"count\":64,\"lore\":[\"Price: $6,400\"]}",
            shulker(27, "$250,000"),
            "{\"slot\":45,\"id\":\"gray_stained_glass_pane\",\"name\":\" \"}",
            "{\"slot\":49,\"id\":\"gray_stained_glass_pane\",\"name\":\" \"}",
            "{\"slot\":53,\"id\":\"arrow\",\"name\":\"Next Page\"}");
        // The glass panes and the Next Page arrow stay out of the book, and the shulker is booked
        // under its contents, oak_log.
        assertEquals(Set.of("diamond", "gold_ingot", "cobblestone", "oak_log"), book().keySet());
        assertEquals(1500, num("diamond", "lowestUnit"));
        assertEquals(120, num("gold_ingot", "lastUnit"));
        assertEquals(6400, num("cobblestone", "lastStackTotal"));
        // 6,400 for a stack of 64 gives 100 each.
        assertEquals(100, num("cobblestone", "lastUnit"));
        assertEquals(250000, num("oak_log", "lastShulkTotal"));
        // 1,500 + 120 + 6,400 + 250,000 = 258,020, shown as $258K for the four priced items.
        assertTrue(panel.contains("$258K · 4$"), panel::toString);
        assertTrue(panel.stream().anyMatch(t -> t.startsWith("4$/4 · ")), panel::toString);
        // Before Your Listings has been opened, the active order count is unknown and shows as ?
        // out of 18.
        assertTrue(panel.contains("?/18 orders"), panel::toString);

        panel = scan("Your Listings",
            "{\"slot\":0,\"id\":\"emerald\",\"count\":16,\"lore\":[\"Price: $800\"]}",
            "{\"slot\":1,\"id\":\"iron_ingot\",\"count\":32,\"lore\":[\"Price: $640\"]}",
            "{\"slot\":49,\"id\":\"barrier\",\"name\":\"Go Back\"}");
        // Two listed items give two active orders, which GET /v1/market reports as well.
        assertTrue(panel.contains("2/18 orders"), panel::toString);
        assertEquals(2, TestHost.getJson("/v1/market").get("activeOrders").getAsInt());
    }

    @Test
    void b_fullStackNearBookUnitIsPerUnitAndPartShulkerIsUnpriced() throws Exception {
        // The book holds cobblestone at 100 /ea and 6400 a stack: $110 for 64 is per item.
        scan("AH Page #2",
            "{\"slot\":0,\"id\":\"cobblestone\",\"count\":64,\"lore\":[\"Price: $110\"]}",
            shulker(13, "$120,000"));
        assertEquals(110, num("cobblestone", "lastUnit"));
        // 110 × 64 = 7,040. The 13-stack shulker is left unpriced, so only one item counts.
        assertEquals(7040, MarketLocalDb.INSTANCE.lastPageTotal);
        assertEquals(1, MarketLocalDb.INSTANCE.lastPageItems);
    }

    @Test
    void c_plainChestIsNotIndexed() throws Exception {
        // A chest titled Chest is not taken as an AH page, so its priced redstone stays out of the
        // book.
        TestHost.cmd("open Chest " + TestHost.chest("plain.json", "[{\"slot\":0,\"id\":\"redstone\",\"lore\":[\"Price: $60\"]}]"), "wait 1");
        assertFalse(book().has("redstone"));
        // lastPageTitle still holds the previous test's page, since the plain chest was not
        // scanned as one.
        assertEquals("AH Page #2", MarketLocalDb.INSTANCE.lastPageTitle);
    }
}
