// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents: only what the Alsazo mod and the host use.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Per-screen mouse events; an "allow" listener returning false cancels the screen's handler. */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return screen.fabricEvent(AllowMouseClick.class, listeners -> (scr, event) -> {
            for (AllowMouseClick l : listeners) if (!l.allowMouseClick(scr, event)) return false;
            return true;
        });
    }

    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return screen.fabricEvent(AllowMouseDrag.class, listeners -> (scr, event, dx, dy) -> {
            for (AllowMouseDrag l : listeners) if (!l.allowMouseDrag(scr, event, dx, dy)) return false;
            return true;
        });
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return screen.fabricEvent(AllowMouseRelease.class, listeners -> (scr, event) -> {
            for (AllowMouseRelease l : listeners) if (!l.allowMouseRelease(scr, event)) return false;
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(Screen screen, MouseButtonEvent event, double horizontalAmount, double verticalAmount);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent event);
    }
}
