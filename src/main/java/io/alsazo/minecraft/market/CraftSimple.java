/*
 * Maps an input item id to one crafting conversion, stored as an Edge with input and output
 * counts. outCount turns an input quantity into output by whole batches. The table is filled once
 * at class load.
 */
package io.alsazo.minecraft.market;

import java.util.HashMap;
import java.util.Map;

/** Simple one-step crafting conversions, keyed by input item id. */
public final class CraftSimple {
    /**
     * inCount of the input item makes outCount of toId; toLabel is a short display name for the
     * output.
     */
    public record Edge(String toId, String toLabel, int inCount, int outCount) {}

    private static final Map<String, Edge> FROM = new HashMap<>();

    static {
        String[] colors = {
                "white","orange","magenta","light_blue","yellow","lime","pink","gray",
                "light_gray","cyan","purple","blue","brown","green","red","black"
        };
        // For each of the 16 colors: 2 wool give 3 carpet, and 6 stained glass give 16 panes.
        for (String c : colors) {
            FROM.put(c + "_wool", new Edge(c + "_carpet", "Carpet", 2, 3));
            FROM.put(c + "_stained_glass", new Edge(c + "_stained_glass_pane", "Panes", 6, 16));
        }
        FROM.put("glass", new Edge("glass_pane", "Panes", 6, 16));
        FROM.put("oak_log", new Edge("oak_planks", "Planks", 1, 4));
        FROM.put("spruce_log", new Edge("spruce_planks", "Planks", 1, 4));
        FROM.put("birch_log", new Edge("birch_planks", "Planks", 1, 4));
        FROM.put("jungle_log", new Edge("jungle_planks", "Planks", 1, 4));
        FROM.put("acacia_log", new Edge("acacia_planks", "Planks", 1, 4));
        FROM.put("dark_oak_log", new Edge("dark_oak_planks", "Planks", 1, 4));
        FROM.put("mangrove_log", new Edge("mangrove_planks", "Planks", 1, 4));
        FROM.put("cherry_log", new Edge("cherry_planks", "Planks", 1, 4));
        // Blocks and ingots are keyed both ways. Each input id holds one edge, so iron_ingot maps
        // only to iron_block.
        FROM.put("iron_block", new Edge("iron_ingot", "Ingots", 1, 9));
        FROM.put("gold_block", new Edge("gold_ingot", "Ingots", 1, 9));
        FROM.put("diamond_block", new Edge("diamond", "Gems", 1, 9));
        FROM.put("iron_ingot", new Edge("iron_block", "Block", 9, 1));
        FROM.put("gold_ingot", new Edge("gold_block", "Block", 9, 1));
        FROM.put("diamond", new Edge("diamond_block", "Block", 9, 1));
    }

    private CraftSimple() {}

    /**
     * Returns null for ids with no entry.
     */
    public static Edge edge(String itemId) {
        return FROM.get(itemId);
    }

    /**
     * Counts only whole batches and drops the remainder; e.g. 7 wool at 2 to 3 gives 7 / 2 = 3
     * batches, so 9 carpet, and 20 iron ingots give 2 blocks. A null edge gives 0.
     */
    public static int outCount(Edge e, int inputCount) {
        if (e == null || e.inCount() <= 0) return 0;
        return (inputCount / e.inCount()) * e.outCount();
    }
}
