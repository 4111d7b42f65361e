// Stand-in for Minecraft 26.2's net.minecraft.client.Options: only what the Alsazo mod and the host use.
package net.minecraft.client;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /** F3+H: tooltips show durability and the item id. */
    public boolean advancedItemTooltips;
}
