// Stand-in for Minecraft 26.2's net.minecraft.network.chat.MutableComponent: only what the Alsazo mod and the host use.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text == null ? "" : text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        if (siblings.isEmpty()) return text;
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Carries no style, so equality covers only text and siblings, whereas vanilla also compares
     * the style.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && text.equals(m.text) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
