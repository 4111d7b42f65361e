/*
 * Checks arrow-key paging on Auction House screens. after notes how many lines with a prefix were
 * already printed, waits 0.4 s, runs the commands and returns only the new lines. On a page with a
 * Next Page item in slot 53, RIGHT clicks that slot. On a page titled AH Page #3 without one,
 * RIGHT sends /ah next, and while the search field has focus the arrows send nothing.
 */
package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.alsazo.minecraft.TestHost;

import java.util.List;

import org.junit.jupiter.api.Test;

/** LEFT / RIGHT on an AH screen flip pages through AhPageNav, which follows the page title. */
class AhPageNavTest {
    static List<String> after(String prefix, String... lines) {
        int n = TestHost.printed(prefix).size();
        TestHost.cmd("wait 0.4");
        TestHost.cmd(lines);
        List<String> all = TestHost.printed(prefix);
        return all.subList(n, all.size());
    }

    @Test
    void arrowKeysFlipPages() {
        TestHost.boot();
        TestHost.cmd("join Alex", "open Auction House " + TestHost.chest("arrows.json",
            "[{\"slot\":0,\"id\":\"diamond\",\"lore\":[\"Price: $1,500\"]},{\"slot\":53,\"id\":\"arrow\",\"name\":\"Next Page\"}]"));
        List<String> clicks = after("[click]", "key RIGHT");
        assertEquals(1, clicks.size());
        // The click line must end with slot 53, button 0 and PICKUP.
        assertTrue(clicks.get(0).endsWith(" 53 0 PICKUP"), clicks::toString);
        assertTrue(TestHost.printed("[overlay]").contains("[overlay] §dAlsazo §7next page §8· §f2"));

        TestHost.cmd("open AH Page #3 " + TestHost.chest("plain.json", "[{\"slot\":0,\"id\":\"emerald\",\"lore\":[\"Price: $60\"]}]"));
        // Waits until the new title is recorded. The overlay's ~4 that follows is one past the 3
        // in this title.
        assertTrue(TestHost.waitFor(() -> "AH Page #3".equals(MarketLocalDb.INSTANCE.lastPageTitle), 3000));
        assertEquals(List.of("[command] /ah next"), after("[command]", "key RIGHT"));
        assertTrue(TestHost.printed("[overlay]").contains("[overlay] §dAlsazo §7ah next §8· page ~4"));

        // While the search field has focus the arrows stay with it.
        assertEquals(List.of(), after("[command]", "key F", "key LEFT"));
        // ESCAPE takes focus off the search field, so LEFT then sends /ah prev and the overlay
        // shows page ~3.
        assertEquals(List.of("[command] /ah prev"), after("[command]", "key ESCAPE", "key LEFT"));
        assertTrue(TestHost.printed("[overlay]").contains("[overlay] §dAlsazo §7ah prev §8· page ~3"));
    }
}
