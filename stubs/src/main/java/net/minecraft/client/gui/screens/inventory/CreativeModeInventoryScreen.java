// Stand-in for Minecraft 26.2's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what the Alsazo mod and the host use.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, Component.empty());
    }
}
