// Stand-in for Minecraft 26.2's net.minecraft.client.input.KeyEvent: only what the Alsazo mod and the host use.
package net.minecraft.client.input;

/** A key press: key code, scancode, modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == 256;
    }
}
