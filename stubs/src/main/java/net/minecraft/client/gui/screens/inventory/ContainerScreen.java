// Stand-in for Minecraft 26.2's net.minecraft.client.gui.screens.inventory.ContainerScreen: only what the Alsazo mod and the host use.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

/** A chest screen; 222 px high for six rows. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title);
        this.imageHeight = 114 + menu.getRowCount() * 18;
    }
}
