/*
 * Checks the mod's local market API after one Auction House page is scanned in @BeforeAll. scan
 * opens a chest built from JSON slots, waits until MarketLocalDb has recorded that page title,
 * then lets 0.1 s of ticks pass. The main test shows that the lite GET body comes back unchanged
 * after a second page is scanned, that ?full=1 does reflect that page, and that an export writes a
 * book file. The second test checks the Content-Type rule on export posts that carry a page
 * Origin.
 */
package io.alsazo.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.alsazo.minecraft.market.MarketLocalDb;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET /v1/market (lite, cached) and ?full=1, POST /v1/market/export, over the mod's local API. */
class MarketApiTest {
    static void scan(String title, String slots) {
        // title.hashCode() gives each title its own chest file name in the test directory.
        TestHost.cmd("open " + title + " " + TestHost.chest(title.hashCode() + ".json", "[" + slots + "]"));
        // lastPageTitle only changes once the page has been read, so a match proves the scan
        // finished. It gives up after 3 s and names the title on failure.
        assertTrue(TestHost.waitFor(() -> title.equals(MarketLocalDb.INSTANCE.lastPageTitle), 3000), title);
        TestHost.cmd("wait 0.1");
    }

    static JsonObject row(JsonObject o, String list, String id) {
        for (JsonElement e : o.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("itemId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        // Fails with the whole object, so the message shows which rows were there.
        throw new AssertionError(id + " not in " + list + ": " + o);
    }

    static int exports() {
        // Counts the entries in config/alsazo/exports. The directory must exist, because
        // File.list() returns null for a missing one.
        return TestHost.config("exports").toFile().list().length;
    }

    @BeforeAll
    static void start() {
        TestHost.boot();
        TestHost.cmd("join Alex");
        // Diamond has no count, so its unit price is the full $1,500. Cobblestone is 64 for
        // $6,400, which works out to 100 each and is checked later as goingUnit.
        scan("Auction House", "{\"slot\":0,\"id\":\"diamond\",\"lore\":[\"Price: $1,500\"]},"
            + "{\"slot\":1,\"id\":\"cobblestone\",\"count\":64,\"lore\":[\"Price: $6,400\"]}");
    }

    @Test
    void liteIsCachedFullHasGoingPricesAndExportWritesTheBook() throws Exception {
        String lite = TestHost.http("GET", "/v1/market", null).body();
        JsonObject o = JsonParser.parseString(lite).getAsJsonObject();
        assertTrue(o.get("lite").getAsBoolean());
        assertEquals(2, o.get("size").getAsInt());
        // lastPageTotal sums the page's prices: 1,500 + 6,400 = 7,900.
        assertEquals(7900, o.get("lastPageTotal").getAsDouble());
        assertEquals(1500, row(o, "listings", "diamond").get("unitPrice").getAsDouble());
        assertEquals(6400, row(o, "listings", "cobblestone").get("stackPrice").getAsDouble());

        scan("AH Page #2", "{\"slot\":0,\"id\":\"emerald\",\"lore\":[\"Price: $60\"]}");
        // An identical body after a new page was scanned shows that the lite answer is cached.
        assertEquals(lite, TestHost.http("GET", "/v1/market", null).body());

        JsonObject full = TestHost.getJson("/v1/market?full=1");
        assertFalse(full.get("lite").getAsBoolean());
        // The full view sees all three items. Emerald's goingUnit of 60 comes from its single $60
        // listing.
        assertEquals(3, full.get("size").getAsInt());
        assertEquals(60, row(full, "prices", "emerald").get("goingUnit").getAsDouble());
        assertEquals(100, row(full, "prices", "cobblestone").get("goingUnit").getAsDouble());
        assertEquals(6400, row(full, "prices", "cobblestone").get("stackGoing").getAsDouble());

        HttpResponse<String> r = TestHost.http("POST", "/v1/market/export", "");
        assertEquals(200, r.statusCode(), r.body());
        String file = JsonParser.parseString(r.body()).getAsJsonObject().get("file").getAsString();
        // The export name follows book-<digits>.json, and the book is read back from the exports
        // directory.
        assertTrue(file.matches("book-\\d+\\.json"), file);
        JsonObject book = JsonParser.parseString(Files.readString(TestHost.config("exports").resolve(file))).getAsJsonObject();
        assertEquals(60, book.getAsJsonObject("emerald").get("lastUnit").getAsDouble());
    }

    @Test
    void pagePostNeedsJsonContentType() {
        int before = exports();
        // text/plain from a page Origin gets 415 and writes no file. The 200 that follows shows
        // the accepted type is matched without regard to case and may carry a charset parameter.
        HttpResponse<String> r = TestHost.http("POST", "/v1/market/export", "{}", "Origin", "http://page.example", "Content-Type", "text/plain");
        assertEquals(415, r.statusCode());
        assertEquals(before, exports());
        r = TestHost.http("POST", "/v1/market/export", "{}", "Origin", "http://page.example", "Content-Type", "Application/JSON; charset=utf-8");
        assertEquals(200, r.statusCode(), r.body());
    }
}
