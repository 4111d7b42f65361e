// Stand-in for Minecraft 26.2's com.mojang.blaze3d.platform.Window: only what the Alsazo mod and the host use.
package com.mojang.blaze3d.platform;

/** A fixed 960×540 window at GUI scale 2, so 480×270 GUI pixels. */
public final class Window {
    public int getGuiScaledWidth() {
        return 480;
    }

    public int getGuiScaledHeight() {
        return 270;
    }
}
