// Stand-in for Minecraft 26.2's net.minecraft.client.gui.screens.inventory.InventoryScreen: only what the Alsazo mod and the host use.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, Component.literal("Crafting"));
    }
}
