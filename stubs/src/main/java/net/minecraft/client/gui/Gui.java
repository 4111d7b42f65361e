// Stand-in for Minecraft 26.2's net.minecraft.client.gui.Gui: only what the Alsazo mod and the host use.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

/** The in-game GUI; 26.2 keeps the open screen here. */
public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the current screen ({@code removed()}), then opens and inits the new one (null = none). */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null) old.removed();
        this.screen = screen;
        if (screen != null) {
            Main.print("[screen] " + screen.getTitle().getString());
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else if (old != null) {
            Main.print("[screen] closed");
        }
    }
}
