// Stand-in for Minecraft 26.2's net.minecraft.world.item.Item: only what the Alsazo mod and the host use.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** An item type: its id, stack size and durability (0 = not damageable). */
public class Item {
    private final Identifier id;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Identifier id, int maxStackSize, int maxDamage) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** The English name: the id's path title-cased ("diamond_sword" → "Diamond Sword"). */
    public Component getName() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.getPath().split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.literal(sb.toString());
    }

    @Override
    public String toString() {
        return id.toString();
    }

    /** What a tooltip may look up about the world. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> 20.0F;

        float tickRate();

        static TooltipContext of(Level level) {
            return level == null ? EMPTY : () -> 20.0F;
        }
    }
}
