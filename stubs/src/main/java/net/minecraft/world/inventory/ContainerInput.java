// Stand-in for Minecraft 26.2's net.minecraft.world.inventory.ContainerInput: only what the Alsazo mod and the host use.
package net.minecraft.world.inventory;

/** How a container slot is clicked. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
