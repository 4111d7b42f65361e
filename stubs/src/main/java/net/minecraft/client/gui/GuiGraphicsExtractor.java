// Stand-in for Minecraft 26.2's net.minecraft.client.gui.GuiGraphicsExtractor: only what the Alsazo mod and the host use.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.world.item.ItemStack;

/**
 * Collects what a frame draws, in order ({@link #ops}); {@link #writePng} paints it 2× scaled.
 * Coordinates are GUI-scaled pixels.
 */
public class GuiGraphicsExtractor {
    private static final int SCALE = 2;
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /**
     * One recorded operation. kind is "fill", "text" or "item"; (x1, y1)-(x2, y2) is its rectangle
     * (text: 6 px a visible character × 9; item: 16×16); text is the string (§ codes kept) or the
     * item's id; stack is a copy of the item stack (items only).
     */
    public record Op(String kind, int x1, int y1, int x2, int y2, int color, String text, boolean shadow, ItemStack stack) {
    }

    private final int width;
    private final int height;
    private final List<Op> recorded = new ArrayList<>();
    /** The operations in drawing order (read-only view). */
    public final List<Op> ops = Collections.unmodifiableList(recorded);

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        recorded.add(new Op("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null, false, null));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        recorded.add(new Op("text", x, y, x + font.width(text), y + font.lineHeight, color, text, shadow, null));
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        recorded.add(new Op("item", x, y, x + 16, y + 16, 0, stack.getItem().toString(), false, stack.copy()));
    }

    /** The texts drawn, in order (§ codes kept). */
    public List<String> texts() {
        return recorded.stream().filter(o -> o.kind.equals("text")).map(Op::text).toList();
    }

    /** Paints the operations on a dark 2× image and writes it as PNG. */
    public void writePng(Path file) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x1C1C24));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        java.awt.Font text = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8 * SCALE);
        java.awt.Font small = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 5 * SCALE);
        for (Op op : recorded) {
            switch (op.kind) {
                case "fill" -> {
                    g.setColor(new Color(op.color, true));
                    g.fillRect(op.x1 * SCALE, op.y1 * SCALE, (op.x2 - op.x1) * SCALE, (op.y2 - op.y1) * SCALE);
                }
                case "text" -> {
                    if ((op.color >>> 24) == 0) continue;
                    g.setFont(text);
                    paintText(g, op.text, op.x1, op.y1, op.color, op.shadow);
                }
                default -> paintItem(g, op, text, small);
            }
        }
        g.dispose();
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(img, "png", file.toFile());
    }

    /** One character per 6 px cell, following § colour codes (§r: back to the base colour); shadow 1 px down-right. */
    private static void paintText(Graphics2D g, String s, int x, int y, int base, boolean shadow) {
        int color = base;
        for (int i = 0, cx = x * SCALE; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7') {
                if (++i >= s.length()) break;
                int k = "0123456789abcdefr".indexOf(Character.toLowerCase(s.charAt(i)));
                if (k >= 0) color = k == 16 ? base : (base & 0xFF000000) | COLORS[k];
                continue;
            }
            String ch = String.valueOf(c);
            if (shadow) {
                g.setColor(new Color((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2), true));
                g.drawString(ch, cx + SCALE, (y + 8) * SCALE);
            }
            g.setColor(new Color(color, true));
            g.drawString(ch, cx, (y + 7) * SCALE);
            cx += 6 * SCALE;
        }
    }

    /** A square coloured from the id, a short label, a durability bar when damaged, the count when above 1. */
    private static void paintItem(Graphics2D g, Op op, java.awt.Font text, java.awt.Font small) {
        String path = op.text.substring(op.text.indexOf(':') + 1);
        int x = op.x1 * SCALE, y = op.y1 * SCALE;
        Color fill = new Color(Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65535f, 0.55f, 0.8f));
        g.setColor(fill.darker());
        g.fillRect(x + 1, y + 1, 30, 30);
        g.setColor(fill);
        g.fillRect(x + 3, y + 3, 26, 26);
        StringBuilder label = new StringBuilder();
        for (String w : path.split("_")) if (!w.isEmpty() && label.length() < 3) label.append(Character.toUpperCase(w.charAt(0)));
        if (label.length() == 1) label.append(path, 1, Math.min(3, path.length()));
        g.setFont(small);
        g.setColor(Color.WHITE);
        g.drawString(label.toString(), x + 3, y + 11);
        ItemStack stack = op.stack;
        if (stack.isDamaged()) {
            float left = 1f - stack.getDamageValue() / (float) stack.getMaxDamage();
            g.setColor(Color.BLACK);
            g.fillRect(x + 4, y + 26, 26, 4);
            g.setColor(new Color(Color.HSBtoRGB(left / 3f, 1f, 1f)));
            g.fillRect(x + 4, y + 26, Math.round(13 * left) * SCALE, 2);
        }
        if (stack.getCount() > 1) {
            String n = String.valueOf(stack.getCount());
            g.setFont(text);
            paintText(g, n, op.x1 + 17 - 6 * n.length(), op.y1 + 9, 0xFFFFFFFF, true);
        }
    }
}
