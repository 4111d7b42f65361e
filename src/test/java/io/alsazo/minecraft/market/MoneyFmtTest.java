/*
 * Checks MoneyFmt.parse, which pulls a dollar amount out of chat or lore text and gives null when
 * it accepts none, and MoneyFmt.format, which renders an amount for display.
 */
package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MoneyFmtTest {
    /** A digit beside $, "," or "." is part of the amount, not a lone colour code. */
    @Test
    void parsesDollarAmountsAndColouredLore() {
        assertEquals(1500.0, MoneyFmt.parse("$1.5k"));
        assertEquals(1500.0, MoneyFmt.parse("$1,500"));
        assertEquals(5.0, MoneyFmt.parse("$5"));
        assertEquals(2_500_000.0, MoneyFmt.parse("$2.5m"));
        assertEquals(1234.0, MoneyFmt.parse("Price: $1,234"));
        assertEquals(5000.0, MoneyFmt.parse("Balance: $5,000"));
        assertEquals(1500.0, MoneyFmt.parse("§6Price§f: §e$1,500"));
    }

    @Test
    void needsAMarkerPrefersSuffixesAndRejectsInsaneAmounts() {
        assertNull(MoneyFmt.parse("Minecraft 1b"));
        // The suffixed 3.5b wins over the plain $34,340,000,000.
        assertEquals(3.5e9, MoneyFmt.parse("$34,340,000,000 BIN: 3.5b"));
        // Dots as thousands separators with a comma before two decimals read as 1,500,000.50.
        assertEquals(1_500_000.5, MoneyFmt.parse("$1.500.000,50"));
        // $60b is refused as too large, while 3.5b above is accepted.
        assertNull(MoneyFmt.parse("$60b"));
        assertEquals("$2.5M", MoneyFmt.format(2_500_000));
        assertEquals("$1,500", MoneyFmt.format(1500));
        assertEquals("$3.46", MoneyFmt.format(3.456));
        // A negative amount formats as a dash.
        assertEquals("—", MoneyFmt.format(-1));
    }
}
