// Stand-in for Minecraft 26.2's net.minecraft.world.item.enchantment.ItemEnchantments: only what the Alsazo mod and the host use.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.core.Holder;

/** Enchantments and their levels, as on an item or (stored) on a book. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());

    private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

    public ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = new Object2IntOpenHashMap<>(enchantments);
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }
}
