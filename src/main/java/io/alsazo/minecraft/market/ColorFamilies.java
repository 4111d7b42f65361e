/*
 * Groups colored block ids into five families and returns the ids in each family. familyOf
 * classifies one id by suffix or substring tests. members returns a list built once at class load,
 * with the colored ids in the fixed 16-color order.
 */
package io.alsazo.minecraft.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups colored block ids (wool, carpet, terracotta, concrete, stained glass) into families. */
public final class ColorFamilies {
    /**
     * Insertion order is kept: wool, carpet, terracotta, concrete, glass.
     */
    private static final Map<String, List<String>> FAM = new LinkedHashMap<>();
    static {
        String[] colors = {
                "white","orange","magenta","light_blue","yellow","lime","pink","gray",
                "light_gray","cyan","purple","blue","brown","green","red","black"
        };
        put("wool", colors, "_wool");
        put("carpet", colors, "_carpet");
        put("terracotta", colors, "_terracotta");
        put("concrete", colors, "_concrete");
        List<String> glass = new ArrayList<>();
        for (String c : colors) glass.add(c + "_stained_glass");
        FAM.put("glass", glass);
    }

    private static void put(String fam, String[] colors, String suffix) {
        List<String> list = new ArrayList<>();
        for (String c : colors) list.add(c + suffix);
        // Plain "terracotta" is appended after the 16 colored ids, giving 17 members, matching the
        // exact-match case in familyOf.
        if (fam.equals("terracotta")) list.add("terracotta");
        FAM.put(fam, list);
    }

    private ColorFamilies() {}

    public static String familyOf(String itemId) {
        if (itemId == null) return null;
        if (itemId.endsWith("_wool")) return "wool";
        if (itemId.endsWith("_carpet")) return "carpet";
        if (itemId.endsWith("_terracotta") || itemId.equals("terracotta")) return "terracotta";
        if (itemId.endsWith("_concrete") && !itemId.contains("powder")) return "concrete";
        // Panes are excluded, so "red_stained_glass_pane" returns null rather than "glass".
        if (itemId.contains("stained_glass") && !itemId.contains("pane")) return "glass";
        return null;
    }

    public static List<String> members(String family) {
        // An unknown or null family gives an empty immutable list rather than null.
        return FAM.getOrDefault(family, List.of());
    }
}
