// Stand-in for Minecraft 26.2's net.minecraft.client.gui.Font: only what the Alsazo mod and the host use.
package net.minecraft.client.gui;

/** A fixed-width font: 6 px a visible character; § codes (§ and the next character) take no room. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else w += 6;
        }
        return w;
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
                continue;
            }
            if (w + 6 > maxWidth) return text.substring(0, i);
            w += 6;
        }
        return text;
    }
}
