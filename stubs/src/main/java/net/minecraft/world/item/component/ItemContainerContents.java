// Stand-in for Minecraft 26.2's net.minecraft.world.item.component.ItemContainerContents: only what the Alsazo mod and the host use.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/** The items inside a container item (a shulker box), slot by slot. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Copies the stacks; trailing empty slots are dropped. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int end = items.size();
        while (end > 0 && items.get(end - 1).isEmpty()) end--;
        List<ItemStack> copy = new ArrayList<>(end);
        for (int i = 0; i < end; i++) copy.add(items.get(i).copy());
        return end == 0 ? EMPTY : new ItemContainerContents(copy);
    }

    public Stream<ItemStack> allItemsCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
    }
}
