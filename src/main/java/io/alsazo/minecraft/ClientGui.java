package io.alsazo.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The open screen and the HUD switch, which 26.2 keeps on {@code minecraft.gui}. */
public final class ClientGui {
    private ClientGui() {}

    public static Screen screen(Minecraft client) {
        return client == null ? null : client.gui.screen();
    }

    public static boolean hudHidden(Minecraft client) {
        return client.options.hideGui;
    }

    public static void setScreen(Minecraft client, Screen screen) {
        client.gui.setScreen(screen);
    }
}
