// Stand-in for Minecraft 26.2's net.minecraft.world.item.enchantment.Enchantment: only what the Alsazo mod and the host use.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

/** An enchantment, known by its holder's key; here only its English name. */
public record Enchantment(Component description) {
    /** "Sharpness 5" style. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        return Component.literal(enchantment.value().description().getString() + " " + level);
    }
}
