// Stand-in for Minecraft 26.2's net.minecraft.client.input.MouseButtonEvent: only what the Alsazo mod and the host use.
package net.minecraft.client.input;

/** A mouse button event at a position in GUI-scaled pixels. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
