// Stand-in for Minecraft 26.2's net.minecraft.network.chat.Component: only what the Alsazo mod and the host use.
package net.minecraft.network.chat;

/** A chat text; plain strings here, § formatting codes kept as they are. */
public interface Component {
    /** The text with its siblings, § codes included. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
