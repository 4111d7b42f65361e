// Stand-in for Minecraft 26.2's net.minecraft.world.scores.DisplaySlot: only what the Alsazo mod and the host use.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
