package io.alsazo.minecraft.market;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MoneyFmt {
    /** Anything above this is treated as scan junk / bad parse, not a real price. */
    public static final double MAX_SANE_UNIT = 50_000_000_000d;
    public static final double MAX_SANE_STACK = 500_000_000_000d;
    /** Unit prices below this count as micro junk. */
    public static final double MICRO_JUNK_UNIT = 1d;

    private static final Pattern MONEY_DOLLAR = Pattern.compile(
        "(?i)[$\uff04]\\s*([\\d]+(?:[.,][\\d]{3})*(?:[.,]\\d+)?)\\s*([kmb])?\\b");

    private static final Pattern MONEY_WORD = Pattern.compile(
        "(?i)(?:price|buy|bin|cost|for)\\s*:?\\s*([\\d]+(?:[.,][\\d]{3})*(?:[.,]\\d+)?)\\s*([kmb])?\\b");

    private MoneyFmt() {}

    public static boolean isSaneUnit(double n) {
        // Zero, negatives, NaN and infinities are rejected along with anything over MAX_SANE_UNIT.
        return Double.isFinite(n) && n > 0 && n <= MAX_SANE_UNIT;
    }

    public static boolean isMicroJunk(double n) {
        return Double.isFinite(n) && n > 0 && n < MICRO_JUNK_UNIT;
    }

    public static String format(double n) {
        // NaN, infinities, negatives and anything above MAX_SANE_STACK show a dash.
        if (!Double.isFinite(n) || n < 0) return "—";
        if (n > MAX_SANE_STACK) return "—";
        // Examples: 2,500,000 gives "$2.5M", 12,345 gives "$12.3K", 1,500 gives "$1,500", 42.7
        // gives "$43", 3.456 gives "$3.46".
        if (n >= 1_000_000_000D) return "$" + trim(n / 1_000_000_000D) + "B";
        if (n >= 1_000_000D) return "$" + trim(n / 1_000_000D) + "M";
        if (n >= 10_000D) return "$" + trim(n / 1_000D) + "K";
        if (n >= 1_000D) return "$" + String.format(Locale.US, "%,.0f", n);
        if (n >= 10D) return "$" + String.format(Locale.US, "%.0f", n);
        return "$" + String.format(Locale.US, "%.2f", n);
    }

    /** Short signed percentage label. */
    public static String formatPct(double pct) {
        if (!Double.isFinite(pct)) return "—";
        String sign = pct >= 0 ? "+" : "-";
        double a = Math.abs(pct);
        if (a >= 1_000_000D) return sign + trim(a / 1_000_000D) + "M%";
        if (a >= 10_000D) return sign + trim(a / 1_000D) + "k%";
        if (a >= 1_000D) return sign + String.format(Locale.US, "%.1fk%%", a / 1_000D);
        if (a >= 10D) return sign + String.format(Locale.US, "%.0f%%", a);
        return sign + String.format(Locale.US, "%.1f%%", a);
    }

    private static String trim(double v) {
        if (v >= 1000) return String.format(Locale.US, "%,.0f", v);
        // Values within 0.05 of a whole number drop the decimal, so 3.02 shows as "3".
        if (Math.abs(v - Math.rint(v)) < 0.05) return String.format(Locale.US, "%.0f", v);
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Parse a price from a donut listing lore/name line.
     * Requires explicit $/price context — avoids "1b" MC version and biome ids.
     */
    public static Double parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String plain = raw
            .replace('\u00a0', ' ')
            .replace("\u00a7", "");
        // Blank out lone Minecraft color / format code characters left after removing the section sign.
        // A digit beside $, "." or "," belongs to an amount ("$5", "$1,500") and stays.
        plain = plain.replaceAll("(?i)(?<=^|[^a-z0-9$\uff04.,])[0-9a-fklmnor](?=[^a-z0-9.,]|$)", " ");

        // Suffixed amounts (k/m/b) win over plain ones. Dollar-marked text is tried before keyword
        // text at each stage, and null means no price was found.
        Double withSuffix = pickBest(MONEY_DOLLAR.matcher(plain), true);
        if (withSuffix == null) withSuffix = pickBest(MONEY_WORD.matcher(plain), true);
        if (withSuffix != null) return withSuffix;

        // Plain $ without suffix — still require marker
        Double plainDollar = pickBest(MONEY_DOLLAR.matcher(plain), false);
        if (plainDollar != null) return plainDollar;
        return pickBest(MONEY_WORD.matcher(plain), false);
    }

    private static Double pickBest(Matcher m, boolean suffixOnly) {
        Double best = null;
        boolean bestHadSuffix = false;
        while (m.find()) {
            String suf = m.group(2);
            boolean hasSuf = suf != null && !suf.isBlank();
            if (suffixOnly && !hasSuf) continue;
            Double n = parseToken(m.group(1), suf);
            if (n == null || !isSaneUnit(n)) continue;
            if (best == null) {
                best = n;
                bestHadSuffix = hasSuf;
                continue;
            }
            // Prefer non-junk values, then suffix forms (3.5b) over raw BINs (34,340,000,000), then the larger value
            if (isMicroJunk(n) && !isMicroJunk(best)) continue;
            if (!isMicroJunk(n) && isMicroJunk(best)) { best = n; bestHadSuffix = hasSuf; continue; }
            if (hasSuf && !bestHadSuffix) { best = n; bestHadSuffix = true; continue; }
            if (hasSuf == bestHadSuffix && n > best) best = n;
        }
        return best;
    }

    private static Double parseToken(String num, String suf) {
        if (num == null) return null;
        try {
            String n = num.trim();
            // When both separators appear, whichever comes last is the decimal point.
            if (n.indexOf(',') >= 0 && n.indexOf('.') >= 0) {
                // Europe: 1.500.000,50 → 1500000.50; US: 1,500,000.50
                if (n.lastIndexOf(',') > n.lastIndexOf('.')) n = n.replace(".", "").replace(',', '.');
                else n = n.replace(",", "");
            } else if (n.indexOf(',') >= 0) {
                // Thousands-only "1,250" or decimal "2,5" (EU)
                if (n.matches("\\d{1,3}(,\\d{3})+")) n = n.replace(",", "");
                else n = n.replace(',', '.');
            } else if ((suf == null || suf.isBlank()) && n.matches("\\d{1,3}(\\.\\d{3})+")) {
                // Thousands-only "1.500.000" (EU); with a suffix the dot is a decimal point ("1.250k")
                n = n.replace(".", "");
            }
            if (suf == null || suf.isBlank()) {
                // Reject bare numbers longer than 12 characters
                if (n.length() > 12) return null;
            }
            double v = Double.parseDouble(n);
            String s = suf == null ? "" : suf.toLowerCase(Locale.ROOT);
            if (s.equals("k")) v *= 1_000D;
            if (s.equals("m")) v *= 1_000_000D;
            if (s.equals("b")) v *= 1_000_000_000D;
            // Checked again after scaling, so "60b" (6e10) is rejected for exceeding
            // MAX_SANE_UNIT.
            if (!isSaneUnit(v)) return null;
            return v;
        } catch (Exception ignored) {
            return null;
        }
    }
}
