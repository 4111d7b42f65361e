// Stand-in for Minecraft 26.2's net.minecraft.world.inventory.InventoryMenu: only what the Alsazo mod and the host use.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/** The player's own menu: crafting result, 2×2 grid, armour, inventory, hotbar, off hand (46 slots). */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int ARMOR_SLOT_START = 5;
    public static final int SHIELD_SLOT = 45;

    public InventoryMenu(Player owner) {
        super(0);
        addSlot(new Slot(0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(1 + i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(39 - i, 8, 8 + i * 18));
        addStandardInventorySlots(8, 84);
        addSlot(new Slot(40, 77, 62));
    }
}
