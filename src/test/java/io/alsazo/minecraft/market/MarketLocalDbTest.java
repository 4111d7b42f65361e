package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** MarketLocalDb.INSTANCE without init: no file, the book lives in memory. */
class MarketLocalDbTest {
    /** The cleanSpark fallback replaces the lone in-band value instead of adding to it. */
    @Test
    void cleanSparkKeepsTheBandElseTheLatestInOrder() {
        assertEquals(List.of(10.0, 12.0, 11.0), MarketLocalDb.cleanSpark(List.of(10.0, 500.0, 12.0, 11.0)));
        assertEquals(List.of(10.0, 1000.0), MarketLocalDb.cleanSpark(List.of(10.0, 1000.0)));
    }

    /** Three micro-junk stack totals leave no median, and no read of the row throws. */
    @Test
    void microJunkStackTotalsDoNotBreakReads() {
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        for (double st : new double[] {0.5, 0.6, 0.7}) db.observeStackTotal("cobblestone", "Cobblestone", st);
        assertEquals(0.0, db.goingStack("cobblestone"));
        assertEquals(0.0, db.goingUnit("cobblestone"));
        assertEquals(List.of(), db.flipRois("cobblestone"));
    }
}
