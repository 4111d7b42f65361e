// Stand-in for Minecraft 26.2's net.minecraft.client.input.MouseButtonInfo: only what the Alsazo mod and the host use.
package net.minecraft.client.input;

/** Which mouse button (0 left, 1 right, 2 middle) and the modifier bits. */
public record MouseButtonInfo(int button, int modifiers) {
}
