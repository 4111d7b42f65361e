// Stand-in for Minecraft 26.2's net.minecraft.world.inventory.Slot: only what the Alsazo mod and the host use.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** One slot of a menu; x and y are the item's position inside the container screen's image. */
public class Slot {
    /** The slot's index in its menu, set when the menu adds it. */
    public int index;
    public final int x;
    public final int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(int slot, int x, int y) {
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean hasItem() {
        return !item.isEmpty();
    }

    public void set(ItemStack stack) {
        item = stack == null ? ItemStack.EMPTY : stack;
    }
}
