// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: only what the Alsazo mod and the host use.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HudElementRegistry() {}

    /** Adds an element drawn after (on top of) every element added before it. */
    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Host side: the registered elements in drawing order (a copy). */
    public static Map<Identifier, HudElement> elements() {
        synchronized (ELEMENTS) {
            return new LinkedHashMap<>(ELEMENTS);
        }
    }
}
