// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents: only what the Alsazo mod and the host use.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Per-screen keyboard events; an "allow" listener returning false cancels the screen's handler. */
public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return screen.fabricEvent(AllowKeyPress.class, listeners -> (scr, event) -> {
            for (AllowKeyPress l : listeners) if (!l.allowKeyPress(scr, event)) return false;
            return true;
        });
    }

    public static Event<AllowCharType> allowCharType(Screen screen) {
        return screen.fabricEvent(AllowCharType.class, listeners -> (scr, event) -> {
            for (AllowCharType l : listeners) if (!l.allowCharType(scr, event)) return false;
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AllowCharType {
        boolean allowCharType(Screen screen, CharacterEvent event);
    }
}
