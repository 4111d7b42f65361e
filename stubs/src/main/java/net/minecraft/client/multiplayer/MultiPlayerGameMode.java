// Stand-in for Minecraft 26.2's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the Alsazo mod and the host use.
package net.minecraft.client.multiplayer;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    /** Sends a container click to the server (printed). */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        Main.print("[click] " + containerId + " " + slotId + " " + button + " " + input);
    }
}
