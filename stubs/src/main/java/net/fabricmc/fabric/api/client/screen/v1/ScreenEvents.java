// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents: only what the Alsazo mod and the host use.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    /** Called after a screen's {@code init()}; per-screen events are fresh at this point. */
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    /** Called after the screen's {@code extractRenderState}; lives on the screen until its next init. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return screen.fabricEvent(AfterExtract.class, listeners -> (scr, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterExtract l : listeners) l.afterExtract(scr, graphics, mouseX, mouseY, tickDelta);
        });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
