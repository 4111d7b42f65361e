/*
 * Keeps a per-item auction price book in a concurrent map, keyed by lowercased item ids with
 * "minecraft:" removed, and persists it as pretty-printed JSON under the Fabric config directory.
 * The three observe methods feed unit, full-stack and full-shulk samples into bounded rings, and
 * each new value is first checked against the item's current going prices. sanitizeRow strips
 * impossible samples and recomputes the aggregates; write paths call it, and so do most read
 * methods, so reading a price can also rewrite its row. goingUnit, goingStack and goingShulk build
 * headline prices from lower-band averages and fall back to one another through ×64 and ×27
 * conversions. init must run before load, save, export or import can touch a file, and saves are
 * throttled to one every two seconds unless forced.
 */
package io.alsazo.minecraft.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.alsazo.minecraft.AlsazoMod;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Local market price book: unit, stack and shulk totals per item. */
public final class MarketLocalDb {
    /**
     * Single shared book. The constructor is private, so every caller goes through this instance,
     * and no file is read until init runs.
     */
    public static final MarketLocalDb INSTANCE = new MarketLocalDb();
    /**
     * Pretty printing applies to both the live market-local.json and the exported book files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic map type at runtime, so Gson builds PriceRow values rather
     * than plain maps when it reads.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, PriceRow>>() {}.getType();

    /**
     * Gson serializes this row directly through its public fields. Any list can come back null
     * when the JSON lacks it, which is why every method that touches a ring creates missing lists
     * first.
     */
    public static final class PriceRow {
        public String itemId;
        public String name;
        /**
         * Unit aggregates. observe keeps them current, and sanitizeRow or wipeMicroJunk recompute
         * them from recentUnits when they are junk or insane.
         */
        public double lowestUnit;
        public double lastUnit;
        public double highUnit;
        /**
         * sumUnit is the sum of recentUnits at the last recompute, not a lifetime total. samples
         * tracks the ring size in observe, but importBook adds incoming counts to it.
         */
        public double sumUnit;
        public int samples;
        /**
         * lastSeen is epoch milliseconds. volume grows by the listing amount, at least 1 per
         * counted sighting, and hot and spreadSignals sort by it.
         */
        public long lastSeen;
        public int volume;
        /**
         * Chronological ring of unit prices, trimmed from index 0 once it holds more than
         * MAX_RECENT_UNITS.
         */
        public java.util.List<Double> recentUnits;
        /** Last observed full-stack total. */
        public double lastStackTotal;
        /**
         * Stack ring and floor. recordStackTotal appends to the ring and trims it to
         * MAX_RECENT_STACKS, and sanitizeRow resets the lowest value from it.
         */
        public double lowestStackTotal;
        public java.util.List<Double> recentStackTotals;
        /** Last observed full-shulk total of that item (27 stacks). */
        public double lastShulkTotal;
        /**
         * Shulk ring and floor. observeShulk appends to the ring and trims it to
         * MAX_RECENT_SHULKS, and scrubShulkVsStack filters it against the stack price.
         */
        public double lowestShulkTotal;
        public java.util.List<Double> recentShulkTotals;
    }

    /**
     * Lookups and inserts are thread-safe, but PriceRow objects are changed in place without a
     * lock. Only load, save, export and import are synchronized.
     */
    private final Map<String, PriceRow> prices = new ConcurrentHashMap<>();
    /**
     * Both paths stay null until init succeeds. While they are null, load and save return at once
     * and exportBook throws.
     */
    private Path file;
    private Path exportDir;
    /**
     * Time of the last save attempt, used by saveIfNeeded to throttle writes.
     */
    private long lastSave;

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    public volatile double lastPageTotal;
    public volatile int lastPageItems;
    public volatile String lastPageTitle = "";
    public volatile java.util.List<String> lastPageLines = java.util.List.of();
    /** Tallies of the last scan. */
    public volatile long lastScanAt;
    public volatile int lastScanSeen;
    public volatile int lastScanPriced;
    /** Active AH listings on your account; -1 when unknown. */
    public volatile int activeOrders = -1;
    /**
     * Set to the current time in milliseconds whenever setActiveOrders records a count.
     */
    public volatile long activeOrdersAt;
    public volatile String activeOrdersTitle = "";

    /** Caps for bounded sample history. */
    public static final int MAX_RECENT_STACKS = 32;
    /**
     * Ring caps. Trimming always drops the oldest entry first, at index 0.
     */
    public static final int MAX_RECENT_SHULKS = 24;
    /**
     * Unit history is the largest ring, because the unit band filters and averages draw on it
     * most.
     */
    public static final int MAX_RECENT_UNITS = 128;
    /** Multi-seller floor: average the N cheapest samples, not a single fluke. */
    public static final int LOWER_END_N = 15;
    /**
     * Denominator shown by activeOrdersLabel. setActiveOrders clamps to its own bound of 36,
     * separately from this value.
     */
    public static final int AH_ORDER_LIMIT = 18;
    /** Factor around the low-end anchor that still counts as the same price band. */
    public static final double CLUSTER_RATIO = 5.0;
    /** Unit prices this far above the band are dropped as outliers. */
    public static final double OUTLIER_DROP_RATIO = 8.0;

    /**
     * Private, so INSTANCE is the only book.
     */
    private MarketLocalDb() { }

    /** Records how many of your AH listings are active (clamped to 0..36). */
    public void setActiveOrders(int count, String title) {
        // Clamps the count into 0..36. For example, -3 becomes 0 and 50 becomes 36, so
        // activeOrders is only -1 before the first call.
        if (count < 0) count = 0;
        if (count > 36) count = 36;
        this.activeOrders = count;
        this.activeOrdersAt = System.currentTimeMillis();
        // A null title is stored as an empty string, so readers never see null.
        this.activeOrdersTitle = title == null ? "" : title;
    }

    public String activeOrdersLabel() {
        // With the default -1 this reads "?/18 orders". After setActiveOrders(5, …) it reads "5/18
        // orders".
        if (activeOrders < 0) return "?/" + AH_ORDER_LIMIT + " orders";
        return activeOrders + "/" + AH_ORDER_LIMIT + " orders";
    }

    /**
     * Creates the config/alsazo and exports folders, fixes the book path, then loads it. It never
     * throws, because every failure is only logged.
     */
    public void init() {
        try {
            // All files live under config/alsazo. If setup fails, file and exportDir stay null:
            // load and save then do nothing, and exportBook throws.
            Path dir = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("alsazo");
            // createDirectories does nothing when the folder already exists, so calling init again
            // is harmless.
            Files.createDirectories(dir);
            exportDir = dir.resolve("exports");
            Files.createDirectories(exportDir);
            file = dir.resolve("market-local.json");
            // load runs only after file is assigned. Otherwise it would see null and return at
            // once.
            load();
        } catch (Exception e) {
            // Anything thrown here, including a parse error inside load that load did not catch
            // itself, ends up as a warning, and init returns normally.
            AlsazoMod.LOGGER.warn("Market local DB init failed: {}", e.toString());
        }
    }

    public synchronized void load() {
        // The in-memory book is replaced only when the file parses to a non-null map; a file that
        // fails is moved aside (market-local.json.bad-<ms>), so the next save cannot overwrite
        // it. The stack-as-unit repair runs before sanitizeRow for each row, and a forced save
        // follows only when at least one row was repaired.
        if (file == null || !Files.exists(file)) return;
        try (Reader r = Files.newBufferedReader(file)) {
            // Gson returns null for an empty file, and in that case the current in-memory book is
            // kept unchanged.
            Map<String, PriceRow> m = GSON.fromJson(r, MAP_TYPE);
            if (m != null) {
                // Clearing first drops rows that are absent from the file. Keys are kept exactly
                // as written in the file, unlike importBook, which normalizes them.
                prices.clear();
                prices.putAll(m);
                int repaired = 0;
                for (PriceRow row : prices.values()) {
                    // The repair must see the raw unit ring, because sanitizeRow, which runs next,
                    // removes samples from it.
                    if (repairStackAsUnitRow(row)) repaired++;
                    sanitizeRow(row);
                }
                AlsazoMod.LOGGER.info("Market book loaded · {} items (sanitized, {} stack-as-unit repaired)",
                        prices.size(), repaired);
                // A forced save skips the two-second throttle, so repaired rows reach disk at
                // once.
                if (repaired > 0) saveIfNeeded(true);
            }
        } catch (Exception e) {
            AlsazoMod.LOGGER.warn("Market load failed: {}", e.toString());
            try {
                // The bad file gets a millisecond suffix, so earlier bad copies are not
                // overwritten. A failed move is ignored.
                Files.move(file, file.resolveSibling("market-local.json.bad-" + System.currentTimeMillis()));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Rows whose {@code recentUnits} actually hold <em>stack totals</em> get them moved into
     * {@code recentStackTotals}, and unit samples are rebuilt as stack ÷ 64.
     *
     * @return true if the row changed
     */
    private boolean repairStackAsUnitRow(PriceRow row) {
        // Rows from JSON may lack any of the three rings, so each missing one is created before
        // use.
        if (row == null) return false;
        if (row.recentUnits == null) row.recentUnits = new java.util.ArrayList<>();
        if (row.recentStackTotals == null) row.recentStackTotals = new java.util.ArrayList<>();
        if (row.recentShulkTotals == null) row.recentShulkTotals = new java.util.ArrayList<>();
        // Returns false even when the shulk scrub changed something, so a scrub alone does not
        // trigger the forced save in load.
        if (!row.recentStackTotals.isEmpty()) {
            // Already has stack history — only scrub shulk totals against it.
            scrubShulkVsStack(row);
            return false;
        }
        // Repair needs an item that stacks to 16 or more, as stack totals are only recorded for
        // those, and a band of three or more samples whose median is in stack range (5000–2e6)
        // and whose minimum is at least median ÷ 5. Example: [6400, 6500, 7000] qualifies. The
        // rebuilt unit is the band average 6633.3 ÷ 64 ≈ 103.6.
        if (AhItemSuggest.stackOf(row.itemId).getMaxStackSize() < 16) return false;
        // solidSorted removes null, insane and micro-junk values and sorts what is left ascending.
        // At least three must survive.
        java.util.List<Double> solid = solidSorted(row.recentUnits);
        if (solid.size() < 3) return false;
        // Only the lowest price band is examined, so a few unrelated high samples cannot block the
        // repair.
        java.util.List<Double> mode = lowerModeBand(solid);
        if (mode.size() < 3) return false;
        // Upper median: a band of 3 uses index 1, and a band of 4 uses index 2.
        double med = mode.get(mode.size() / 2);
        double min = mode.get(0);
        // Only a median in stack-total range is treated as leaked stacks.
        if (med < 5000.0) return false;
        if (med > 2E06) return false;
        if (min < med / 5.0) return false; // looks like real multi-price units, not stack ladder
        // The band is copied before sorting, because lowerModeBand can return a subList view of
        // its own working list.
        java.util.List<Double> sortedMode = new java.util.ArrayList<>(mode);
        sortedMode.sort(Double::compareTo);
        // Keeps at most the 32 cheapest band values as the new stack ring. The old stack ring was
        // empty, so nothing is lost.
        int take = Math.min(MAX_RECENT_STACKS, sortedMode.size());
        row.recentStackTotals.clear();
        row.recentStackTotals.addAll(sortedMode.subList(0, take));
        // The stack floor is the mean of up to 15 cheapest values in the new ring's lower band.
        double stackLow = lowerEndAvg(row.recentStackTotals, LOWER_END_N);
        // The unit ring is emptied even when no implied unit passes the checks below, which leaves
        // the row with no unit samples.
        row.recentUnits.clear();
        if (MoneyFmt.isSaneUnit(stackLow) && stackLow > 0) {
            double implied = stackLow / 64.0;
            if (MoneyFmt.isSaneUnit(implied) && !MoneyFmt.isMicroJunk(implied)) {
                row.recentUnits.add(implied);
                row.lastUnit = implied;
                row.lowestUnit = implied;
                row.highUnit = implied;
            }
        }
        // stack ladder bounds from the moved samples
        row.lowestStackTotal = mode.get(0);
        row.lastStackTotal = mode.get(mode.size() - 1);
        scrubShulkVsStack(row);
        // Counts the moved stack samples plus any implied unit, and never less than 1.
        row.samples = Math.max(1, row.recentUnits.size() + row.recentStackTotals.size());
        return true;
    }

    /**
     * Drop shulk totals outside 12×–67.5× of the stack price and recompute the lowest and last
     * shulk totals.
     */
    private void scrubShulkVsStack(PriceRow row) {
        // Nothing to scrub, and the recorded lowest and last shulk totals stay as they are.
        if (row.recentShulkTotals == null || row.recentShulkTotals.isEmpty()) return;
        // The reference stack price comes from the stack ring first.
        double stack = lowerEndAvg(row.recentStackTotals, LOWER_END_N);
        // Fallback when the stack ring gives no usable value: the median of the unit ring's lower
        // band, if that band has three or more values in the 5000–2e6 stack range.
        if (!MoneyFmt.isSaneUnit(stack) || stack <= 0) {
            java.util.List<Double> mode = lowerModeBand(row.recentUnits);
            if (mode.size() >= 3) {
                double med = mode.get(mode.size() / 2);
                if (med >= 5000.0 && med <= 2E06) stack = med;
            }
        }
        // With no positive reference, shulk totals cannot be judged and are kept.
        if (stack <= 0) return;
        // Example: with a stack price of 1000, only shulk totals from 12000 to 67500 survive.
        double minShulk = stack * 12; // any real AH shulk vs 64× stack; 27× ideal
        double maxShulk = stack * 27 * 2.5;
        row.recentShulkTotals.removeIf(s -> s == null || s < minShulk || s > maxShulk
                || MoneyFmt.isMicroJunk(s));
        // When every shulk sample is dropped, both shulk aggregates are reset to 0 so that no
        // stale total lingers.
        if (row.recentShulkTotals.isEmpty()) {
            row.lowestShulkTotal = 0;
            row.lastShulkTotal = 0;
        } else {
            // lowest is the ring minimum, and last is the ring tail, the newest surviving sample.
            row.lowestShulkTotal = row.recentShulkTotals.stream().mapToDouble(d -> d).min().orElse(0);
            row.lastShulkTotal = row.recentShulkTotals.get(row.recentShulkTotals.size() - 1);
        }
    }

    // ── price band cleaning ──────────────────────────────────────────────
    // Samples can span very different price levels; averaging only the low band keeps one
    // far-off value from dragging the result.

    /** Strip impossible units, sort ascending. */
    public static java.util.List<Double> solidSorted(java.util.List<Double> samples) {
        // Always returns a new list, which is empty for null input, so callers may sort or change
        // it freely.
        java.util.List<Double> solid = new java.util.ArrayList<>();
        if (samples == null) return solid;
        for (Double v : samples) {
            // Keeps only non-null values that pass MoneyFmt.isSaneUnit and fail
            // MoneyFmt.isMicroJunk.
            if (v != null && MoneyFmt.isSaneUnit(v) && !MoneyFmt.isMicroJunk(v)) solid.add(v);
        }
        solid.sort(Double::compareTo);
        return solid;
    }

    /**
     * Lowest price band: values within {@link #CLUSTER_RATIO} of a low-end anchor (the median of the
     * cheapest five samples).
     */
    public static java.util.List<Double> lowerModeBand(java.util.List<Double> samples) {
        java.util.List<Double> solid = solidSorted(samples);
        if (solid.isEmpty()) return solid;
        // A single value is its own band.
        if (solid.size() == 1) return solid;

        // The anchor is the median of the cheapest five or fewer. k=5 picks index 2, k=4 picks
        // index 1, and k=2 picks index 0.
        int k = Math.min(5, solid.size());
        double floor = solid.get((k - 1) / 2);
        if (floor <= 0) floor = solid.get(0);
        // Example: sorted [10,12,13,14,15,200] gives anchor 13 and range 2.6–65, so the band is
        // [10..15] and 200 is left out.
        double lo = floor / CLUSTER_RATIO;
        double hi = floor * CLUSTER_RATIO;

        java.util.List<Double> band = new java.util.ArrayList<>();
        for (Double v : solid) {
            if (v >= lo && v <= hi) band.add(v);
        }
        // A band of two or more values counts as a crowd and is returned sorted, because solid was
        // sorted.
        if (band.size() >= 2) return band;

        // No crowd in band — take the cheapest tight group only.
        double min = solid.get(0);
        band.clear();
        for (Double v : solid) {
            if (v <= min * CLUSTER_RATIO) band.add(v);
            else break;
        }
        // For positive values the minimum always lands in the run. The subList case is a view of
        // solid, not a copy.
        return band.isEmpty() ? solid.subList(0, 1) : band;
    }

    /**
     * Pick one band: the lower mode band when it has a crowd, else the cheapest window holding at
     * least 40% of the largest window (ties → bigger crowd).
     */
    public static java.util.List<Double> bestPriceCluster(java.util.List<Double> samples) {
        // Any band of two or more from lowerModeBand wins outright. The window search below runs
        // only when that band has fewer than two values.
        java.util.List<Double> lower = lowerModeBand(samples);
        if (lower.size() >= 2) return new java.util.ArrayList<>(lower);
        java.util.List<Double> solid = solidSorted(samples);
        // Two or fewer solid values are returned as they are, because no window choice is needed.
        if (solid.size() <= 2) return solid;

        int n = solid.size();
        int maxLen = 0;
        int[] loIdx = new int[n];
        int[] hiIdx = new int[n];
        int[] lens = new int[n];
        double[] meds = new double[n];
        int winCount = 0;
        int j = 0;
        // Two-pointer sweep. For each start value lo, j moves to the first index above lo × 5. j
        // never moves back, because lo only grows.
        for (int i = 0; i < n; i++) {
            double lo = solid.get(i);
            if (lo <= 0) continue;
            while (j < n && solid.get(j) <= lo * CLUSTER_RATIO) j++;
            // Window [i, j) holds every value from lo up to 5× lo. Windows of one value are
            // skipped. Example: [1,10,100] yields no windows, so the whole list is returned.
            int len = j - i;
            if (len < 2) continue;
            int span = len - 1;
            loIdx[winCount] = i;
            hiIdx[winCount] = j;
            lens[winCount] = len;
            // A window's median is its lower-middle element, and that is the value the windows are
            // compared by.
            meds[winCount] = solid.get(i + span / 2);
            if (len > maxLen) maxLen = len;
            winCount++;
        }
        if (winCount == 0) return solid;
        // A window needs at least 40% of the largest window's size and never fewer than 2. For
        // example, a maxLen of 6 needs 3.
        int minKeep = Math.max(2, (int) Math.ceil(maxLen * 0.4));
        int best = -1;
        for (int w = 0; w < winCount; w++) {
            if (lens[w] < minKeep) continue;
            // Among windows big enough, the one with the lowest median wins. On equal medians the
            // longer window wins.
            if (best < 0 || meds[w] < meds[best]
                    || (meds[w] == meds[best] && lens[w] > lens[best])) {
                best = w;
            }
        }
        if (best < 0) {
            best = 0;
            for (int w = 1; w < winCount; w++) if (lens[w] > lens[best]) best = w;
        }
        // Returns a copy of the chosen window in ascending order.
        return new java.util.ArrayList<>(solid.subList(loIdx[best], hiIdx[best]));
    }

    /**
     * Average of the {@code n} cheapest values in the lower band — a mean across sellers, not one listing.
     */
    public static double lowerEndAvg(java.util.List<Double> samples, int n) {
        // Empty or null input, or n ≤ 0, yields 0 instead of dividing by zero.
        if (samples == null || samples.isEmpty() || n <= 0) return 0;
        // The band is sorted in place here. It is either a new list or a view of lowerModeBand's
        // own working list, never the caller's list.
        java.util.List<Double> band = lowerModeBand(samples);
        if (band.isEmpty()) return 0;
        band.sort(Double::compareTo);
        // Example: band [10,12,13,14,15] with n=15 averages all five values, giving 12.8.
        int take = Math.min(n, band.size());
        double sum = 0;
        for (int i = 0; i < take; i++) sum += band.get(i);
        return sum / take;
    }

    /** Clean spark history — same band as GOING so the line isn’t resizing to include cross-market wicks. */
    public static java.util.List<Double> cleanSpark(java.util.List<Double> recent) {
        if (recent == null || recent.isEmpty()) return java.util.List.of();
        java.util.List<Double> band = lowerModeBand(recent);
        if (band.isEmpty()) return java.util.List.of();
        // The band's minimum and maximum define the kept price range.
        double lo = band.stream().mapToDouble(d -> d).min().orElse(0);
        double hi = band.stream().mapToDouble(d -> d).max().orElse(0);
        if (lo <= 0 || hi <= 0) return java.util.List.of();
        // Widens the band by 15% each way. For example, band 10–15 keeps values from about 8.70 to
        // 17.25.
        double padLo = lo / 1.15;
        double padHi = hi * 1.15;
        java.util.List<Double> out = new java.util.ArrayList<>();
        // Filters the original list, not the sorted band, so the chart keeps chronological order.
        for (Double v : recent) {
            if (v != null && v >= padLo && v <= padHi) out.add(v);
        }
        // Fewer than two points would not make a line, so this falls back to the raw recent tail.
        if (out.size() < 2) {
            // keep the latest few even if noisy
            out.clear();
            // Walks backward from the newest value and inserts each at the front, so up to 8 sane,
            // non-junk values stay in time order.
            for (int i = recent.size() - 1; i >= 0 && out.size() < 8; i--) {
                Double v = recent.get(i);
                if (v != null && MoneyFmt.isSaneUnit(v) && !MoneyFmt.isMicroJunk(v)) out.add(0, v);
            }
        }
        return out;
    }

    /**
     * Unforced calls within two seconds of the last attempt are skipped. lastSave updates before
     * the null-file check and before the write, so a failed or skipped write still restarts the
     * two-second wait.
     */
    public synchronized void saveIfNeeded(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastSave < 2000) return;
        lastSave = now;
        if (file == null) return;
        // newBufferedWriter truncates the existing file. A write error is logged only at debug
        // level, and the in-memory book is unaffected.
        try (Writer w = Files.newBufferedWriter(file)) {
            GSON.toJson(prices, MAP_TYPE, w);
        } catch (Exception e) {
            AlsazoMod.LOGGER.debug("Market save failed: {}", e.toString());
        }
    }

    public void observe(String itemId, String displayName, double unitPrice, int amount) {
        // Passing stackTotal 0 means the stack-ladder branch in the full overload never runs.
        observe(itemId, displayName, unitPrice, amount, 0);
    }

    /**
     * Main ingest path: normalize the id, reject outliers against the going price, fold repeats
     * into existing data, then append the sample and recompute the aggregates.
     */
    public void observe(String itemId, String displayName, double unitPrice, int amount, double stackTotal) {
        if (itemId == null || itemId.isBlank()) return;
        if (!MoneyFmt.isSaneUnit(unitPrice)) return;
        // Example: "Minecraft:Stone" becomes "stone". replace removes every occurrence of
        // "minecraft:", not just a leading one.
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Listings that ItemStacks.isAhUiJunk flags never create a row.
        if (ItemStacks.isAhUiJunk(id, displayName)) return;
        // computeIfAbsent on the ConcurrentHashMap creates the row at most once per id, with all
        // three rings already empty lists.
        PriceRow row = prices.computeIfAbsent(id, k -> {
            PriceRow r = new PriceRow();
            r.itemId = k;
            r.recentUnits = new java.util.ArrayList<>();
            r.recentStackTotals = new java.util.ArrayList<>();
            r.recentShulkTotals = new java.util.ArrayList<>();
            return r;
        });
        if (displayName != null && !displayName.isBlank()) row.name = displayName;
        long now = System.currentTimeMillis();

        if (row.recentUnits == null) row.recentUnits = new java.util.ArrayList<>();
        if (row.recentStackTotals == null) row.recentStackTotals = new java.util.ArrayList<>();
        if (row.recentShulkTotals == null) row.recentShulkTotals = new java.util.ArrayList<>();
        // Sanitizing first means the going price read next is based on cleaned rings.
        sanitizeRow(row);

        // A row stuck on micro-junk prices is wiped once a real price arrives; otherwise far outliers are dropped.
        double prevGoing = goingUnit(id);
        // A row whose going price is micro junk is cleared of junk once a real price arrives, and
        // the outlier guards are skipped for this sample.
        if (prevGoing > 0 && MoneyFmt.isMicroJunk(prevGoing) && !MoneyFmt.isMicroJunk(unitPrice)) {
            wipeMicroJunk(row);
            prevGoing = 0;
        } else if (prevGoing >= 1) {
            // Example: with a going price of 100, units above 800 or below 2 (100 ÷ 50) are
            // dropped. A going price between 0 and 1 skips these guards.
            if (unitPrice > prevGoing * OUTLIER_DROP_RATIO) return;
            if (MoneyFmt.isMicroJunk(unitPrice) || unitPrice < prevGoing / 50.0) return;
        }

        // Second guard on the ring's own lower band, once three samples exist. Example: a band
        // median of 12 rejects any unit above 96.
        if (row.recentUnits.size() >= 3) {
            java.util.List<Double> mode = lowerModeBand(row.recentUnits);
            if (mode.size() >= 2) {
                double modeMed = mode.get(mode.size() / 2);
                if (modeMed > 0 && unitPrice > modeMed * OUTLIER_DROP_RATIO) return;
            }
        }

        // Repeats of the last unit price: within 1.5 s they add volume, within 45 s they only refresh.
        Double ringLast = row.recentUnits.isEmpty() ? null : row.recentUnits.get(row.recentUnits.size() - 1);
        boolean sameAsLast = ringLast != null && Math.abs(ringLast - unitPrice) < 1e-9;
        // Within 1.5 s the same price is treated as another unit of the same listing: volume
        // grows, and no sample is added.
        if (sameAsLast && (now - row.lastSeen) < 1500) {
            row.lastSeen = now;
            row.lastUnit = unitPrice;
            row.volume += Math.max(1, amount);
            if (stackTotal > 0 && MoneyFmt.isSaneUnit(stackTotal)) row.lastStackTotal = stackTotal;
            saveIfNeeded(false);
            return;
        }
        // Within 45 s only the timestamps and last values refresh. Each refresh resets lastSeen,
        // so a price seen again every 30 s never adds a second sample.
        if (sameAsLast && (now - row.lastSeen) < 45000) {
            row.lastSeen = now;
            row.lastUnit = unitPrice;
            if (stackTotal > 0 && MoneyFmt.isSaneUnit(stackTotal)) row.lastStackTotal = stackTotal;
            saveIfNeeded(false);
            return;
        }

        row.lastUnit = unitPrice;
        // Lowest is replaced on the first sample, on a cheaper price, when it is unset, or when
        // the stored lowest is micro junk and the new price is not.
        if (row.samples == 0 || unitPrice < row.lowestUnit || row.lowestUnit <= 0
                || (MoneyFmt.isMicroJunk(row.lowestUnit) && !MoneyFmt.isMicroJunk(unitPrice))) {
            row.lowestUnit = unitPrice;
        }
        if (row.highUnit <= 0 || unitPrice > row.highUnit) {
            // highUnit never takes a value above 5e10, and such a price still enters the ring.
            if (unitPrice <= 5E10) row.highUnit = unitPrice;
        }
        row.recentUnits.add(unitPrice);
        while (row.recentUnits.size() > MAX_RECENT_UNITS) row.recentUnits.remove(0);

        // Optional stack-shaped total for stack ladder; never as true UNIT.
        // A total within 8% of 64× unit is a duplicate of the unit listing, not a separate stack price.
        if (amount >= 64 && stackTotal > 0 && MoneyFmt.isSaneUnit(stackTotal)) {
            double theoretical = unitPrice * 64;
            if (Math.abs(stackTotal - theoretical) / theoretical > 0.08) {
                recordStackTotal(row, stackTotal);
            }
        }

        // sumUnit and samples are rebuilt from the trimmed ring, so they describe only the
        // retained history.
        double sum = 0;
        for (Double u : row.recentUnits) {
            if (u != null && MoneyFmt.isSaneUnit(u)) sum += u;
        }
        row.sumUnit = sum;
        row.samples = Math.max(1, row.recentUnits.size());
        // Volume counts items, with at least 1 per new sample.
        row.volume += Math.max(1, amount);
        row.lastSeen = now;
        saveIfNeeded(false);
    }

    /** Observe a full-stack total price. */
    public void observeStackTotal(String itemId, String displayName, double stackTotal) {
        if (itemId == null || itemId.isBlank()) return;
        if (!MoneyFmt.isSaneUnit(stackTotal)) return;
        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        if (ItemStacks.isAhUiJunk(id, displayName)) return;
        PriceRow row = prices.computeIfAbsent(id, k -> {
            PriceRow r = new PriceRow();
            r.itemId = k;
            r.recentUnits = new java.util.ArrayList<>();
            r.recentStackTotals = new java.util.ArrayList<>();
            r.recentShulkTotals = new java.util.ArrayList<>();
            return r;
        });
        if (displayName != null && !displayName.isBlank()) row.name = displayName;
        if (row.recentStackTotals == null) row.recentStackTotals = new java.util.ArrayList<>();
        // Reject totals more than 30× away from the recent cheap-stack band
        if (!row.recentStackTotals.isEmpty()) {
            double med = lowerEndAvg(row.recentStackTotals, Math.min(8, row.recentStackTotals.size()));
            if (MoneyFmt.isSaneUnit(med) && med > 0) {
                if (stackTotal < med / 30 || stackTotal > med * 30) return;
            }
        }
        // Reject stack echo of a known shulk (27× stack)
        if (MoneyFmt.isSaneUnit(row.lowestShulkTotal) && row.lowestShulkTotal > 0) {
            double derived = row.lowestShulkTotal / 27.0;
            if (Math.abs(stackTotal - derived) / derived < 0.05) return;
        }
        recordStackTotal(row, stackTotal);
        // seed UNIT as stack ÷ 64 only when there is no real per-item sample
        if (trueUnitSamples(row).isEmpty()) {
            // Example: a 6400 stack total seeds a unit of 100. When the ring is not empty, its
            // last entry is overwritten rather than a new one appended.
            double implied = stackTotal / 64.0;
            if (MoneyFmt.isSaneUnit(implied) && !MoneyFmt.isMicroJunk(implied)) {
                row.lastUnit = implied;
                if (row.recentUnits == null) row.recentUnits = new java.util.ArrayList<>();
                if (row.recentUnits.isEmpty()) row.recentUnits.add(implied);
                else row.recentUnits.set(row.recentUnits.size() - 1, implied);
                row.lowestUnit = implied;
            }
        }
        row.lastSeen = System.currentTimeMillis();
        saveIfNeeded(false);
    }

    /** Records the total price of a full 27-stack shulker listing for its content item. */
    public void observeShulk(String contentItemId, double shulkBinTotal, int contentCount) {
        // Rejects empty ids, insane totals, and shulks holding fewer than 1728 items (27 × 64).
        if (contentItemId == null || contentItemId.isBlank()) return;
        if (!MoneyFmt.isSaneUnit(shulkBinTotal)) return;
        if (contentCount < 27 * 64) return; // only trust full shulks
        String id = contentItemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        PriceRow row = prices.computeIfAbsent(id, k -> {
            PriceRow r = new PriceRow();
            r.itemId = k;
            r.recentUnits = new java.util.ArrayList<>();
            r.recentStackTotals = new java.util.ArrayList<>();
            r.recentShulkTotals = new java.util.ArrayList<>();
            return r;
        });
        // The shulk ring may be missing in loaded rows. sanitizeRow then rebuilds the other rings
        // and the aggregates before the stack comparison.
        if (row.recentShulkTotals == null) row.recentShulkTotals = new java.util.ArrayList<>();
        sanitizeRow(row);
        // A real shulk is at least 12× the GOING stack
        double stack = goingStack(id);
        if (MoneyFmt.isSaneUnit(stack) && shulkBinTotal < stack * 12) return;
        row.lastShulkTotal = shulkBinTotal;
        // lowestShulkTotal only falls, except when it is unset. The ring keeps every accepted
        // total, trimmed to MAX_RECENT_SHULKS.
        if (row.lowestShulkTotal <= 0 || shulkBinTotal < row.lowestShulkTotal) {
            row.lowestShulkTotal = shulkBinTotal;
        }
        row.recentShulkTotals.add(shulkBinTotal);
        while (row.recentShulkTotals.size() > MAX_RECENT_SHULKS) row.recentShulkTotals.remove(0);
        row.lastSeen = System.currentTimeMillis();
        saveIfNeeded(false);
    }

    /**
     * Shared by observe and observeStackTotal. Applies the shulk-echo filter again, then updates
     * last, lowest and the ring.
     */
    private void recordStackTotal(PriceRow row, double st) {
        if (row.recentStackTotals == null) row.recentStackTotals = new java.util.ArrayList<>();
        if (MoneyFmt.isSaneUnit(row.lowestShulkTotal) && row.lowestShulkTotal > 0) {
            double derived = row.lowestShulkTotal / 27.0;
            if (Math.abs(st - derived) / derived < 0.05) return;
        }
        // last and lowest are updated even when the value repeats the ring tail. Only the append
        // is skipped for a repeat.
        row.lastStackTotal = st;
        if (row.lowestStackTotal <= 0 || st < row.lowestStackTotal) row.lowestStackTotal = st;
        // Skip a repeat of the last recorded total.
        if (!row.recentStackTotals.isEmpty()) {
            double prev = row.recentStackTotals.get(row.recentStackTotals.size() - 1);
            if (Math.abs(prev - st) < 1e-6) return;
        }
        row.recentStackTotals.add(st);
        while (row.recentStackTotals.size() > MAX_RECENT_STACKS) row.recentStackTotals.remove(0);
    }

    /** True if {@code value} is within {@code tol} fraction of {@code target}. */
    private static boolean nearMultiple(double value, double target, double tol) {
        // Example: value 6100 against target 6400 is about 4.7% off, so with tol 0.12 it counts as
        // near.
        if (target <= 0 || value <= 0) return false;
        return Math.abs(value - target) / target <= tol;
    }

    /** Drop micro-junk unit samples and recompute the unit aggregates. */
    private void wipeMicroJunk(PriceRow row) {
        // Runs from observe only when the going price is micro junk and a real price has arrived.
        if (row == null) return;
        if (row.recentUnits == null) row.recentUnits = new java.util.ArrayList<>();
        // Removes null, insane and micro-junk units, and each aggregate below is rebuilt only when
        // it is junk itself.
        row.recentUnits.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u) || MoneyFmt.isMicroJunk(u));
        if (MoneyFmt.isMicroJunk(row.lastUnit) || !MoneyFmt.isSaneUnit(row.lastUnit)) {
            row.lastUnit = row.recentUnits.isEmpty() ? 0
                    : row.recentUnits.get(row.recentUnits.size() - 1);
        }
        if (MoneyFmt.isMicroJunk(row.lowestUnit) || !MoneyFmt.isSaneUnit(row.lowestUnit)) {
            row.lowestUnit = row.recentUnits.isEmpty() ? 0
                    : row.recentUnits.stream().mapToDouble(d -> d).min().orElse(0);
        }
        // highUnit is recomputed when insane or above 5e10, falling back to lowestUnit on an empty
        // ring.
        if (!MoneyFmt.isSaneUnit(row.highUnit) || row.highUnit > 5E10) {
            row.highUnit = row.recentUnits.isEmpty()
                    ? row.lowestUnit
                    : row.recentUnits.stream().mapToDouble(d -> d).max().orElse(row.lowestUnit);
        }
        double sum = 0;
        for (Double u : row.recentUnits) sum += u;
        row.sumUnit = sum;
        // samples can drop to 0 here, whereas observe keeps it at 1 or more.
        row.samples = Math.max(0, row.recentUnits.size());
    }

    /** Strip impossible units/totals and recompute aggregates from clean rings. */
    private void sanitizeRow(PriceRow row) {
        // Called from ingest, load and most read paths, so reading a price can change the row in
        // place.
        if (row == null) return;
        if (row.recentUnits == null) row.recentUnits = new java.util.ArrayList<>();
        if (row.recentStackTotals == null) row.recentStackTotals = new java.util.ArrayList<>();
        if (row.recentShulkTotals == null) row.recentShulkTotals = new java.util.ArrayList<>();
        // Removes null and insane values from all three rings first, so later steps can treat
        // every entry as a number.
        row.recentUnits.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u));
        row.recentStackTotals.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u));
        row.recentShulkTotals.removeIf(u -> u == null || !MoneyFmt.isSaneUnit(u));
        // Micro-junk stack and shulk aggregates become 0, which later steps treat as unset.
        if (MoneyFmt.isMicroJunk(row.lastStackTotal)) row.lastStackTotal = 0;
        if (MoneyFmt.isMicroJunk(row.lowestStackTotal)) row.lowestStackTotal = 0;
        if (MoneyFmt.isMicroJunk(row.lastShulkTotal)) row.lastShulkTotal = 0;
        if (MoneyFmt.isMicroJunk(row.lowestShulkTotal)) row.lowestShulkTotal = 0;
        // Drop stack totals that are just the lowest shulk ÷ 27
        if (MoneyFmt.isSaneUnit(row.lowestShulkTotal) && row.lowestShulkTotal > 0) {
            double derived = row.lowestShulkTotal / 27.0;
            row.recentStackTotals.removeIf(s -> s != null && s > 0
                    && Math.abs(s - derived) / derived < 0.05);
        }
        // With three or more totals, keeps only values within 25× of the upper median. Example: a
        // median of 1000 keeps totals from 40 to 25000.
        if (row.recentStackTotals.size() >= 3) {
            java.util.List<Double> sorted = solidSorted(row.recentStackTotals);
            double med = sorted.isEmpty() ? 0 : sorted.get(sorted.size() / 2);
            if (med > 0) {
                double lo = med / 25.0, hi = med * 25.0;
                row.recentStackTotals.removeIf(s -> s != null && (s < lo || s > hi));
            }
        }
        // Keep the stack ladder (lowest + recent); do not recompute from wiped units.
        if (!row.recentStackTotals.isEmpty()) {
            double min = row.recentStackTotals.stream().mapToDouble(d -> d).min().orElse(0);
            row.lowestStackTotal = min > 0 ? min : 0;
            // Keep lastStackTotal in line with the ring's tail.
            double ringLast = row.recentStackTotals.get(row.recentStackTotals.size() - 1);
            if (!MoneyFmt.isSaneUnit(row.lastStackTotal) || row.lastStackTotal <= 0) {
                row.lastStackTotal = ringLast;
            } else if (Math.abs(ringLast - row.lastStackTotal) / row.lastStackTotal > 0.001) {
                row.lastStackTotal = ringLast;
            }
        } else if (!MoneyFmt.isSaneUnit(row.lastStackTotal)) {
            row.lowestStackTotal = 0;
            row.lastStackTotal = 0;
        }
        // lowestShulkTotal follows the ring minimum, and lastShulkTotal is left as stored.
        if (!row.recentShulkTotals.isEmpty()) {
            double min = row.recentShulkTotals.stream().mapToDouble(d -> d).min().orElse(0);
            if (min > 0) row.lowestShulkTotal = min;
        }
        // Units: repair when a non-junk price exists, otherwise clear rows made only of micro junk
        boolean hasSolid = false;
        for (Double u : row.recentUnits) {
            if (u != null && !MoneyFmt.isMicroJunk(u)) { hasSolid = true; break; }
        }
        if (!hasSolid && MoneyFmt.isSaneUnit(row.lastUnit) && !MoneyFmt.isMicroJunk(row.lastUnit)) {
            hasSolid = true;
        }
        if (hasSolid) {
            // Once a real price exists, micro-junk units are removed outright.
            row.recentUnits.removeIf(u -> u != null && MoneyFmt.isMicroJunk(u));
            // Outlier-drop uses the lower band, not the stale tail.
            java.util.List<Double> mode = lowerModeBand(row.recentUnits);
            if (mode.size() >= 2) {
                double modeHi = mode.stream().mapToDouble(d -> d).max().orElse(0);
                if (modeHi > 0) {
                    // Example: band [10,12,13,14,15] has a top of 15, so units above 120 are
                    // removed.
                    double dropAbove = modeHi * OUTLIER_DROP_RATIO;
                    row.recentUnits.removeIf(u -> u != null && u > dropAbove);
                    // Same per-item slot: reject derived stack/shulk masquerading as UNIT (×64 / ×1728).
                    double modeMed = mode.get(mode.size() / 2);
                    if (modeMed > 0) {
                        row.recentUnits.removeIf(u -> u != null && u > modeMed * 20.0
                                && (nearMultiple(u, modeMed * 64.0, 0.12)
                                || nearMultiple(u, modeMed * 27.0 * 64.0, 0.15)
                                || u > modeMed * OUTLIER_DROP_RATIO));
                    }
                }
            }
            // Reset lastUnit to the ring tail when it sits far above the band.
            if (MoneyFmt.isMicroJunk(row.lastUnit) || !MoneyFmt.isSaneUnit(row.lastUnit)
                    || (!row.recentUnits.isEmpty()
                    && row.lastUnit > row.recentUnits.stream().mapToDouble(d -> d).max().orElse(row.lastUnit)
                    * 1.01)) {
                if (!row.recentUnits.isEmpty()) {
                    double modeMax = lowerModeBand(row.recentUnits).stream()
                            .mapToDouble(d -> d).max().orElse(0);
                    if (modeMax > 0 && row.lastUnit > modeMax * OUTLIER_DROP_RATIO) {
                        row.lastUnit = row.recentUnits.get(row.recentUnits.size() - 1);
                    }
                }
            }
            // A lastUnit that is still junk or insane falls back to the ring tail, or to 0 when
            // the ring is empty.
            if (MoneyFmt.isMicroJunk(row.lastUnit) || !MoneyFmt.isSaneUnit(row.lastUnit)) {
                row.lastUnit = row.recentUnits.isEmpty()
                        ? 0 : row.recentUnits.get(row.recentUnits.size() - 1);
            }
            // A missing or junk lowestUnit becomes the ring minimum, or lastUnit when the ring is
            // empty.
            if (MoneyFmt.isMicroJunk(row.lowestUnit) || row.lowestUnit <= 0) {
                row.lowestUnit = row.recentUnits.isEmpty()
                        ? (MoneyFmt.isSaneUnit(row.lastUnit) ? row.lastUnit : 0)
                        : row.recentUnits.stream().mapToDouble(d -> d).min().orElse(0);
            }
        } else if (!row.recentUnits.isEmpty() && row.recentUnits.stream().allMatch(u -> u != null && MoneyFmt.isMicroJunk(u))) {
            row.recentUnits.clear();
            row.lastUnit = 0;
            row.lowestUnit = 0;
            row.highUnit = 0;
            row.sumUnit = 0;
            row.samples = 0;
            return;
        }
        // A final pass rebuilds lowestUnit and highUnit if they are still insane after the
        // branches above.
        if (!MoneyFmt.isSaneUnit(row.lowestUnit)) {
            row.lowestUnit = row.recentUnits.isEmpty() ? 0 : row.recentUnits.stream().mapToDouble(d -> d).min().orElse(0);
        }
        if (!MoneyFmt.isSaneUnit(row.highUnit) || row.highUnit > 5E10) {
            row.highUnit = row.recentUnits.isEmpty()
                    ? row.lowestUnit
                    : row.recentUnits.stream().mapToDouble(d -> d).max().orElse(row.lowestUnit);
        }
        // sumUnit always matches the current ring.
        double sum = 0;
        for (Double u : row.recentUnits) sum += u;
        row.sumUnit = sum;
        // samples is reset to the ring size only when it is out of range (≤0 or >256). Otherwise
        // merged counts from importBook survive.
        if (row.samples > 256 || row.samples <= 0) row.samples = Math.max(1, row.recentUnits.size());
    }

    /**
     * Plain mean of the sanitized unit ring, with no band selection. Example: [10, 20] gives 15.
     * An empty ring falls back to a sane lowestUnit, otherwise 0.
     */
    public double avgUnit(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        if (r.recentUnits != null && !r.recentUnits.isEmpty()) {
            double sum = 0;
            for (Double u : r.recentUnits) sum += u;
            return sum / r.recentUnits.size();
        }
        return MoneyFmt.isSaneUnit(r.lowestUnit) ? r.lowestUnit : 0;
    }

    /** GOING single listing: lower-end band AVG across distinct sellers. */
    public double unitSamplesGoing(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        java.util.List<Double> units = trueUnitSamples(r);
        double low = lowerEndAvg(units, LOWER_END_N);
        return MoneyFmt.isSaneUnit(low) ? low : 0;
    }

    /**
     * GOING stack total: 20% lower-band average of recent stack totals blended with 80% of the last
     * observed total.
     */
    public double stackSamplesGoing(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        // No stack ring and no sane last total means no stack price, so the method returns 0.
        if ((r.recentStackTotals == null || r.recentStackTotals.isEmpty()) && !MoneyFmt.isSaneUnit(r.lastStackTotal)) {
            return 0;
        }
        java.util.List<Double> pool = new java.util.ArrayList<>();
        if (r.recentStackTotals != null) {
            // Only the newest 12 ring entries are used, so older stack prices stop counting.
            int from = Math.max(0, r.recentStackTotals.size() - 12);
            for (int i = from; i < r.recentStackTotals.size(); i++) {
                Double s = r.recentStackTotals.get(i);
                if (s != null && MoneyFmt.isSaneUnit(s) && !MoneyFmt.isMicroJunk(s)) pool.add(s);
            }
        }
        // The last total joins the pool unless an equal value is already present, so it is not
        // counted twice.
        if (MoneyFmt.isSaneUnit(r.lastStackTotal) && !MoneyFmt.isMicroJunk(r.lastStackTotal)) {
            boolean has = false;
            for (Double s : pool) {
                if (Math.abs(s - r.lastStackTotal) < 1e-6) { has = true; break; }
            }
            if (!has) pool.add(r.lastStackTotal);
        }
        if (pool.isEmpty()) return 0;
        double last = MoneyFmt.isSaneUnit(r.lastStackTotal) && !MoneyFmt.isMicroJunk(r.lastStackTotal)
                ? r.lastStackTotal : 0;
        // With a last total keep samples within 0.55×–1.55× of it; otherwise drop the cheap tail
        // below median ÷ 2.2.
        java.util.List<Double> live = new java.util.ArrayList<>();
        // Example: last 1000 keeps pool values from 550 to 1550. If none fit, last alone forms the
        // pool.
        if (last > 0) {
            for (Double s : pool) {
                if (s >= last * 0.55 && s <= last * 1.55) live.add(s);
            }
            if (live.isEmpty()) live.add(last);
        } else {
            // Example: pool [100,900,1000,1100] has upper median 1000, so values below about 454.5
            // are dropped and 100 goes.
            java.util.List<Double> sorted = new java.util.ArrayList<>(pool);
            sorted.sort(Double::compareTo);
            double med = sorted.get(sorted.size() / 2);
            for (Double s : pool) {
                if (med > 0 && s < med / 2.2) continue; // lottery tail only
                live.add(s);
            }
            if (live.isEmpty()) live = pool;
        }
        // The soft low is the lower-band mean of up to six live values.
        double softLow = lowerEndAvg(live, Math.min(6, live.size()));
        // Fallbacks: without a usable last, use the soft low. Without a usable soft low, use last.
        // Only when both are sane does the 20/80 blend apply.
        if (!MoneyFmt.isSaneUnit(last)) return MoneyFmt.isSaneUnit(softLow) ? softLow : 0;
        if (!MoneyFmt.isSaneUnit(softLow)) return last;
        return softLow * 0.2 + last * 0.8;
    }

    /**
     * Only clean single-listing UNIT samples: no micro junk and nothing at stack scale.
     */
    private java.util.List<Double> trueUnitSamples(PriceRow r) {
        // Filters the unit ring against the stack price so that stack totals stored as units never
        // reach the unit average.
        java.util.List<Double> out = new java.util.ArrayList<>();
        if (r == null || r.recentUnits == null) return out;
        double stackHint = 0;
        if (r.recentStackTotals != null && !r.recentStackTotals.isEmpty()) {
            // The stack hint is the lower-end mean of the stack ring, or 0 when that ring is
            // empty, which disables the 35% test.
            stackHint = lowerEndAvg(r.recentStackTotals, LOWER_END_N);
        }
        for (Double u : r.recentUnits) {
            if (u == null || !MoneyFmt.isSaneUnit(u) || MoneyFmt.isMicroJunk(u)) continue;
            // Anything ≥ 35% of the cheapest-stack band is stack-only leakage, never one listing.
            if (stackHint > 0 && u >= stackHint * 0.35) continue;
            out.add(u);
        }
        return out;
    }

    /**
     * GOING AH stack total. Prefer real listing samples, then the lowest recorded stack total, then
     * ×64 from a clean unit.
     */
    public double goingStack(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        // stackSamplesGoing looks the row up and sanitizes it again.
        double fromStacks = stackSamplesGoing(itemId);
        if (MoneyFmt.isSaneUnit(fromStacks)) return fromStacks;
        if (MoneyFmt.isSaneUnit(r.lowestStackTotal) && !MoneyFmt.isMicroJunk(r.lowestStackTotal)) {
            return r.lowestStackTotal;
        }
        // Last resort: going unit × 64. Example: a unit of 10 gives 640.
        double u = unitSamplesGoing(itemId);
        if (MoneyFmt.isSaneUnit(u)) return u * 64.0;
        return 0;
    }

    /**
     * GOING AH shulk total: lower-end average of shulk totals that fit the stack price, else stack × 27,
     * else unit × 64 × 27.
     */
    public double goingShulk(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        double stack = goingStack(itemId);
        if (r == null) {
            if (MoneyFmt.isSaneUnit(stack)) return stack * 27.0;
            double u = unitSamplesGoing(itemId);
            return MoneyFmt.isSaneUnit(u) ? u * 64.0 * 27.0 : 0;
        }
        // The scrub leaves only shulk totals from 12× to 67.5× of the ring's lower-end stack. The
        // loop below then rechecks against the going stack, which can differ from that value.
        sanitizeRow(r);
        scrubShulkVsStack(r);
        java.util.List<Double> solid = new java.util.ArrayList<>();
        if (r.recentShulkTotals != null) {
            for (Double s : r.recentShulkTotals) {
                if (s == null || !MoneyFmt.isSaneUnit(s) || MoneyFmt.isMicroJunk(s)) continue;
                // Example: a going stack of 1000 keeps shulk totals from 5000 to 81000.
                if (MoneyFmt.isSaneUnit(stack) && (s < stack * 5.0 || s > stack * 27 * 3.0)) continue;
                solid.add(s);
            }
        }
        // GOING shulk = lowest N; one weird rail must not hijack the headline.
        double lowAvg = lowerEndAvg(solid, LOWER_END_N);
        if (MoneyFmt.isSaneUnit(lowAvg)) return lowAvg;
        if (MoneyFmt.isSaneUnit(stack)) return stack * 27.0;
        double u = unitSamplesGoing(itemId);
        return MoneyFmt.isSaneUnit(u) ? u * 64.0 * 27.0 : 0;
    }

    /**
     * Total bid value for {@code count} items using full stacks plus leftover units.
     */
    public double valueAmount(String itemId, int count) {
        if (count <= 0) return 0;
        double stack = goingStack(itemId);
        double unit = goingUnit(itemId);
        if (!MoneyFmt.isSaneUnit(stack) && !MoneyFmt.isSaneUnit(unit)) return 0;
        if (MoneyFmt.isSaneUnit(stack) && stack > 0) {
            int stacks = count / 64;
            int rem = count % 64;
            double unitPart = MoneyFmt.isSaneUnit(unit) && unit > 0
                    ? unit * rem
                    : (stack / 64.0) * rem;
            return stacks * stack + unitPart;
        }
        // Without a sane stack, every item is priced at the unit rate.
        return MoneyFmt.isSaneUnit(unit) ? unit * count : 0;
    }

    /**
     * pnl is sell minus cost, and pnlPct is pnl as a percent of cost.
     */
    public record FlipRoi(String label, double cost, double sell, double pnl, double pnlPct) { }

    /** Unit↔stack and stack↔shulk flips whose margin is between 1% and 250%. */
    public java.util.List<FlipRoi> flipRois(String itemId) {
        java.util.List<FlipRoi> out = new java.util.ArrayList<>();
        double unit = goingUnit(itemId);
        double stack = goingStack(itemId);
        double shulk = goingShulk(itemId);
        // A unit that is just stack ÷ 64 gives no real spread.
        boolean unitIsDerived = MoneyFmt.isSaneUnit(unit) && MoneyFmt.isSaneUnit(stack)
                && Math.abs(unit * 64.0 - stack) / stack < 0.08;
        if (!unitIsDerived && MoneyFmt.isSaneUnit(unit) && MoneyFmt.isSaneUnit(stack) && stack > 0) {
            // Example: stack 600 and unit 10 give a pnl of 40 (6.67%) one way and -40 (-6.25%) the
            // other, so both directions are listed.
            double sellSingles = unit * 64.0;
            double pnl = sellSingles - stack;
            double pct = stack > 0 ? pnl / stack * 100.0 : 0;
            if (Math.abs(pct) >= 1.0 && Math.abs(pct) <= 250.0) {
                out.add(new FlipRoi("buy stack → sell /ea", stack, sellSingles, pnl, pct));
            }
            double costSingles = unit * 64.0;
            double pnl2 = stack - costSingles;
            double pct2 = costSingles > 0 ? pnl2 / costSingles * 100.0 : 0;
            if (Math.abs(pct2) >= 1.0 && Math.abs(pct2) <= 250.0) {
                out.add(new FlipRoi("buy /ea → sell stack", costSingles, stack, pnl2, pct2));
            }
        }
        // A shulk must cost at least 5× the stack price before stack/shulk flips are considered.
        if (MoneyFmt.isSaneUnit(stack) && MoneyFmt.isSaneUnit(shulk) && shulk > 0 && shulk >= stack * 5.0) {
            // Example: stack 1000 and shulk 25000 give +2000 (8%) buying the shulk, and -2000
            // (about -7.41%) buying 27 stacks.
            double sellStacks = stack * 27.0;
            double pnl = sellStacks - shulk;
            double pct = shulk > 0 ? pnl / shulk * 100.0 : 0;
            if (Math.abs(pct) >= 1.0 && Math.abs(pct) <= 250.0) {
                out.add(new FlipRoi("buy shulk → sell stacks", shulk, sellStacks, pnl, pct));
            }
            double costStacks = stack * 27.0;
            double pnl2 = shulk - costStacks;
            double pct2 = costStacks > 0 ? pnl2 / costStacks * 100.0 : 0;
            if (Math.abs(pct2) >= 1.0 && Math.abs(pct2) <= 250.0) {
                out.add(new FlipRoi("buy stacks → sell shulk", costStacks, shulk, pnl2, pct2));
            }
        }
        return out;
    }

    /**
     * Order: clean unit samples, then stack ÷ 64, then lastUnit, then lowestUnit, and finally 0.
     */
    public double goingUnit(String itemId) {
        PriceRow r = prices.get(itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        if (r == null) return 0;
        sanitizeRow(r);
        // Preferred: average of true cheapest per-item listings (never the elevated lastUnit).
        double fromUnits = unitSamplesGoing(itemId);
        if (MoneyFmt.isSaneUnit(fromUnits)) return fromUnits;
        // No clean unit samples yet — show stack per-item.
        double stack = stackSamplesGoing(itemId);
        if (!MoneyFmt.isSaneUnit(stack) && MoneyFmt.isSaneUnit(r.lowestStackTotal)) {
            stack = r.lowestStackTotal;
        }
        if (MoneyFmt.isSaneUnit(stack) && stack > 0) {
            double implied = stack / 64.0;
            if (MoneyFmt.isSaneUnit(implied) && !MoneyFmt.isMicroJunk(implied)) return implied;
        }
        // lastUnit is used only when no stack-derived unit passed. It is replaced by stack ÷ 64
        // when it is at least 35% of a sane stack.
        if (MoneyFmt.isSaneUnit(r.lastUnit) && !MoneyFmt.isMicroJunk(r.lastUnit)) {
            // Reject lastUnit if it looks like a stack leak for the band we have
            if (MoneyFmt.isSaneUnit(stack) && r.lastUnit >= stack * 0.35) return stack / 64.0;
            return r.lastUnit;
        }
        if (MoneyFmt.isSaneUnit(r.lowestUnit) && !MoneyFmt.isMicroJunk(r.lowestUnit)) return r.lowestUnit;
        return 0;
    }

    /** Single displayed per-item stat — GOING bid when known, else last unit. */
    public double displayUnit(PriceRow r) {
        if (r == null) return 0;
        double g = goingUnit(r.itemId);
        if (MoneyFmt.isSaneUnit(g)) return g;
        sanitizeRow(r);
        if (MoneyFmt.isSaneUnit(r.lastUnit) && !MoneyFmt.isMicroJunk(r.lastUnit)) return r.lastUnit;
        return 0;
    }

    // ── export / import ────────────────────────────────────────────────
    public synchronized Path exportBook() throws Exception {
        // Called before init or after a failed init, this throws instead of writing.
        if (exportDir == null) throw new IllegalStateException("export dir not ready");
        // The millisecond name matches the "book-" prefix and ".json" suffix that
        // importLatestExport looks for.
        String name = "book-" + System.currentTimeMillis() + ".json";
        Path out = exportDir.resolve(name);
        try (Writer w = Files.newBufferedWriter(out)) {
            // Rows are written as they are in memory, without running sanitizeRow first.
            GSON.toJson(prices, MAP_TYPE, w);
        }
        AlsazoMod.LOGGER.info("Exported market book → {}", out);
        return out;
    }

    /**
     * Merges another book file into this one and returns how many items were new. A missing path
     * throws IllegalArgumentException.
     */
    public synchronized int importBook(Path path) throws Exception {
        if (path == null || !Files.exists(path)) throw new IllegalArgumentException("missing file");
        int added = 0;
        try (Reader r = Files.newBufferedReader(path)) {
            Map<String, PriceRow> m = GSON.fromJson(r, MAP_TYPE);
            // Returns 0 without saving when Gson reads nothing.
            if (m == null) return 0;
            for (Map.Entry<String, PriceRow> e : m.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                // Keys are normalized here, unlike in load, so "minecraft:stone" merges into
                // "stone".
                String id = e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "");
                PriceRow inc = e.getValue();
                // Incoming rows with no lowestUnit and no unit ring are skipped, even when they
                // carry stack or shulk data.
                if (inc.lowestUnit <= 0 && (inc.recentUnits == null || inc.recentUnits.isEmpty())) continue;
                PriceRow cur = prices.get(id);
                // A new item copies only the unit fields. Stack and shulk rings stay null until
                // sanitizeRow creates them. Without a ring, lowestUnit becomes its single sample.
                if (cur == null) {
                    PriceRow copy = new PriceRow();
                    copy.itemId = id;
                    copy.name = inc.name;
                    copy.lowestUnit = inc.lowestUnit;
                    copy.highUnit = inc.highUnit > 0 ? inc.highUnit : inc.lowestUnit;
                    copy.sumUnit = inc.sumUnit;
                    copy.samples = Math.max(1, inc.samples);
                    copy.volume = Math.max(1, inc.volume);
                    copy.lastSeen = inc.lastSeen > 0 ? inc.lastSeen : System.currentTimeMillis();
                    copy.recentUnits = inc.recentUnits != null
                            ? new java.util.ArrayList<>(inc.recentUnits)
                            : new java.util.ArrayList<>(java.util.List.of(inc.lowestUnit));
                    prices.put(id, copy);
                    added++;
                    continue;
                }
                // Merge: lowest bid, retain sample ring
                if (inc.name != null && !inc.name.isBlank()) cur.name = inc.name;
                if (inc.lowestUnit > 0 && (cur.lowestUnit <= 0 || inc.lowestUnit < cur.lowestUnit)) {
                    cur.lowestUnit = inc.lowestUnit;
                }
                if (inc.highUnit > cur.highUnit) cur.highUnit = inc.highUnit;
                cur.volume = Math.max(cur.volume, inc.volume);
                cur.samples += Math.max(0, inc.samples);
                cur.sumUnit += Math.max(0, inc.sumUnit);
                if (inc.lastSeen > cur.lastSeen) cur.lastSeen = inc.lastSeen;
                if (inc.recentUnits != null) {
                    if (cur.recentUnits == null) cur.recentUnits = new java.util.ArrayList<>();
                    // Incoming units are appended after the current ones, and duplicates are kept.
                    // Trimming from the front keeps the newest 128.
                    cur.recentUnits.addAll(inc.recentUnits);
                    while (cur.recentUnits.size() > MAX_RECENT_UNITS) cur.recentUnits.remove(0);
                }
            }
        }
        // A forced save writes the merge to disk at once.
        saveIfNeeded(true);
        AlsazoMod.LOGGER.info("Imported market book · +{} new · total {}", added, prices.size());
        // Only new items are counted, so merged existing rows do not raise the result.
        return added;
    }

    /** Best-effort: import newest file in exports/. */
    public synchronized String importLatestExport() {
        try {
            if (exportDir == null || !Files.isDirectory(exportDir)) return "no exports folder";
            Path latest = null;
            long best = -1;
            try (java.util.stream.Stream<Path> stream = Files.list(exportDir)) {
                for (Path p : stream.toList()) {
                    String n = p.getFileName().toString();
                    // Skips files that do not follow the "book-*.json" naming used by exportBook.
                    if (!n.startsWith("book-") || !n.endsWith(".json")) continue;
                    long t = Files.getLastModifiedTime(p).toMillis();
                    // With equal times, the first file listed is kept.
                    if (t > best) { best = t; latest = p; }
                }
            }
            if (latest == null) return "no export files";
            int n = importBook(latest);
            return "merged " + n + " new · " + latest.getFileName();
        } catch (Exception e) {
            // The message comes from the exception and reads "import failed: null" when it has
            // none.
            return "import failed: " + e.getMessage();
        }
    }

    public Path exportDir() { return exportDir; }

    /**
     * Returns null, not 0, for a null id or a going unit that is not sane, so callers can tell
     * "unknown" from a price.
     */
    public Double unit(String itemId) {
        if (itemId == null) return null;
        double g = goingUnit(itemId);
        if (!MoneyFmt.isSaneUnit(g)) return null;
        return g;
    }

    /**
     * Negative counts are treated as 0. Example: unit 2.5 × 10 gives 25.0.
     */
    public Double total(String itemId, int count) {
        Double u = unit(itemId);
        return u == null ? null : u * Math.max(0, count);
    }

    // candidate generation
    public int size() { return prices.size(); }

    /**
     * Sorts a snapshot of the rows by volume, highest first. The returned subList is a view of
     * that snapshot, and n must not be negative.
     */
    public java.util.List<PriceRow> hot(int n) {
        java.util.List<PriceRow> list = new java.util.ArrayList<>(prices.values());
        list.sort((a, b) -> Integer.compare(b.volume, a.volume));
        if (list.size() > n) return list.subList(0, n);
        return list;
    }

    /**
     * Most recently seen rows first, by lastSeen in milliseconds.
     */
    public java.util.List<PriceRow> recent(int n) {
        java.util.List<PriceRow> list = new java.util.ArrayList<>(prices.values());
        list.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
        if (list.size() > n) return list.subList(0, n);
        return list;
    }

    /**
     * Family member ids are looked up as given, without normalizing. Only rows with a positive
     * lowestUnit are ranked, highest first.
     */
    public java.util.List<PriceRow> colorTop(String family, int n) {
        java.util.List<String> members = ColorFamilies.members(family);
        java.util.List<PriceRow> out = new java.util.ArrayList<>();
        for (String id : members) {
            PriceRow r = prices.get(id);
            if (r != null && r.lowestUnit > 0) out.add(r);
        }
        out.sort((a, b) -> Double.compare(b.lowestUnit, a.lowestUnit));
        if (out.size() > n) return out.subList(0, n);
        return out;
    }

    /**
     * Ranks rows with two or more samples by lowestUnit × volume. Example: 10 × 50 = 500 ranks
     * above 100 × 3 = 300.
     */
    public java.util.List<PriceRow> spreadSignals(int n) {
        java.util.List<PriceRow> list = new java.util.ArrayList<>(prices.values());
        list.removeIf(r -> r.samples < 2 || r.lowestUnit <= 0);
        list.sort((a, b) -> Double.compare(b.lowestUnit * b.volume, a.lowestUnit * a.volume));
        if (list.size() > n) return list.subList(0, n);
        return list;
    }

    /**
     * A read-only live view: later map changes show through, and the PriceRow objects inside can
     * still be changed.
     */
    public Map<String, PriceRow> all() {
        return Collections.unmodifiableMap(prices);
    }
}
