// Stand-in for Minecraft 26.2's net.minecraft.client.KeyMapping: only what the Alsazo mod and the host use.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/** A named key binding; each press of its key is counted until consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int keysym, Category category) {
        this.name = name;
        this.key = keysym;
        this.category = category;
        ALL.add(this);
    }

    /** A press of the key code: every mapping bound to it gets one click. */
    public static void click(int keysym) {
        for (KeyMapping m : ALL) {
            if (m.key == keysym) {
                synchronized (m) {
                    m.clickCount++;
                }
            }
        }
    }

    /** True once per counted press. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public record Category(Identifier id) {
        /** A category shown as {@code key.category.<ns>.<path>}. */
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
