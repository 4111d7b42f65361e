package io.alsazo.minecraft.market;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Title strip of the AH panels: the title, lock (L), minimize (–) and an accent colour wheel, plus
 * dragging the panel by its title while unlocked. Positions, flags and the accent live in UiPrefs.
 * <p>drawTitle writes the controls' rectangles (x, y, w, h each: lock, minimize, colour) into the
 * caller's {@code int[12]}, which the hit tests and onClick read back.</p>
 */
public final class AhPanelChrome {
	public enum Id { SEARCH, MARKET }

	private static final int STRIP_H = 14;
	private static final int CTRL = 10;
	private static final int SWATCH = 10;
	private static final int WHEEL_COLS = 4;
	private static final int WHEEL_W = WHEEL_COLS * (SWATCH + 2) + 2;

	private static Id dragging;
	private static double dragDx;
	private static double dragDy;
	/** Panel whose colour wheel is open; null when closed. */
	private static Id wheelFor;
	private static int wheelX;
	private static int wheelY;

	private AhPanelChrome() {}

	public static boolean isMinimized(Id id) {
		return id == Id.SEARCH ? UiPrefs.INSTANCE.searchMinimized : UiPrefs.INSTANCE.marketMinimized;
	}

	/** UiPrefs' position when set (not -1), else the automatic one. */
	public static int resolvedX(Id id, int autoX) {
		int x = id == Id.SEARCH ? UiPrefs.INSTANCE.searchX : UiPrefs.INSTANCE.marketX;
		return x >= 0 ? x : autoX;
	}

	public static int resolvedY(Id id, int autoY) {
		int y = id == Id.SEARCH ? UiPrefs.INSTANCE.searchY : UiPrefs.INSTANCE.marketY;
		return y >= 0 ? y : autoY;
	}

	public static void drawTitle(GuiGraphicsExtractor g, Minecraft client, Id id, int x, int y, int w, String title,
			int[] rects) {
		UiPrefs prefs = UiPrefs.INSTANCE;
		int accent = prefs.accentColor;
		g.fill(x, y, x + w, y + STRIP_H, 0xFF1A1A28);
		g.fill(x, y + STRIP_H - 1, x + w, y + STRIP_H, accent);
		g.text(client.font, title, x + 6, y + 3, 0xFFFFFFFF, false);
		// Right to left: colour, minimize, lock.
		int cy = y + 2;
		int colorX = x + w - CTRL - 3;
		int minX = colorX - CTRL - 2;
		int lockX = minX - CTRL - 2;
		setRect(rects, 0, lockX, cy, CTRL, CTRL);
		setRect(rects, 4, minX, cy, CTRL, CTRL);
		setRect(rects, 8, colorX, cy, CTRL, CTRL);
		g.fill(lockX, cy, lockX + CTRL, cy + CTRL, prefs.panelsLocked ? accent : 0xFF2A2A3A);
		g.text(client.font, "L", lockX + 2, cy + 1, 0xFFFFFFFF, false);
		g.fill(minX, cy, minX + CTRL, cy + CTRL, 0xFF2A2A3A);
		g.text(client.font, "–", minX + 2, cy + 1, 0xFFFFFFFF, false);
		g.fill(colorX, cy, colorX + CTRL, cy + CTRL, 0xFFFFFFFF);
		g.fill(colorX + 1, cy + 1, colorX + CTRL - 1, cy + CTRL - 1, accent);
		if (wheelFor != id) return;
		// The wheel opens under the strip, on the side facing the screen centre, so the panel's
		// own content does not paint over it.
		int sw = client.getWindow().getGuiScaledWidth();
		wheelX = x + w / 2 < sw / 2 ? x + w + 2 : x - WHEEL_W - 2;
		wheelY = y + STRIP_H;
		int rows = (UiPrefs.ACCENT_PRESETS.length + WHEEL_COLS - 1) / WHEEL_COLS;
		g.fill(wheelX, wheelY, wheelX + WHEEL_W, wheelY + rows * (SWATCH + 2) + 2, 0xF0101018);
		for (int i = 0; i < UiPrefs.ACCENT_PRESETS.length; i++) {
			int sx = swatchX(i);
			int sy = swatchY(i);
			int preset = UiPrefs.ACCENT_PRESETS[i];
			if (preset == accent) g.fill(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1, 0xFFFFFFFF);
			g.fill(sx, sy, sx + SWATCH, sy + SWATCH, preset);
		}
	}

	public static boolean hitTitle(int mouseX, int mouseY, int x, int y, int w) {
		return inside(mouseX, mouseY, x, y, w, STRIP_H);
	}

	public static boolean hitMinimize(int mouseX, int mouseY, int[] rects) {
		return inRect(mouseX, mouseY, rects, 4);
	}

	public static boolean hitColor(int mouseX, int mouseY, int[] rects) {
		return inRect(mouseX, mouseY, rects, 8);
	}

	/** True when the chrome took the click. */
	public static boolean onClick(Id id, double mx, double my, int panelX, int panelY, int panelW, int[] rects) {
		UiPrefs prefs = UiPrefs.INSTANCE;
		if (wheelFor == id) {
			for (int i = 0; i < UiPrefs.ACCENT_PRESETS.length; i++) {
				if (inside(mx, my, swatchX(i), swatchY(i), SWATCH, SWATCH)) {
					prefs.setAccent(UiPrefs.ACCENT_PRESETS[i]);
					wheelFor = null;
					return true;
				}
			}
			// Any other click closes the wheel; the colour control below would reopen it.
			wheelFor = null;
			if (inRect(mx, my, rects, 8)) return true;
		}
		if (inRect(mx, my, rects, 0)) {
			prefs.toggleLock();
			return true;
		}
		if (inRect(mx, my, rects, 4)) {
			if (id == Id.SEARCH) prefs.searchMinimized = !prefs.searchMinimized;
			else prefs.marketMinimized = !prefs.marketMinimized;
			prefs.save();
			return true;
		}
		if (inRect(mx, my, rects, 8)) {
			wheelFor = id;
			return true;
		}
		if (!prefs.panelsLocked && hitTitle((int) mx, (int) my, panelX, panelY, panelW)) {
			dragging = id;
			dragDx = mx - panelX;
			dragDy = my - panelY;
			return true;
		}
		return false;
	}

	/** Moves the panel being dragged, kept on screen, and saves its position. True when it moved. */
	public static boolean onDrag(Id id, double mx, double my, int screenW, int screenH, int panelW, int panelH) {
		if (dragging != id || UiPrefs.INSTANCE.panelsLocked) return false;
		int h = isMinimized(id) ? STRIP_H : panelH;
		int nx = (int) Math.max(0, Math.min(screenW - panelW, mx - dragDx));
		int ny = (int) Math.max(0, Math.min(screenH - h, my - dragDy));
		if (id == Id.SEARCH) UiPrefs.INSTANCE.setSearchPos(nx, ny);
		else UiPrefs.INSTANCE.setMarketPos(nx, ny);
		return true;
	}

	public static void onRelease() {
		dragging = null;
	}

	private static int swatchX(int i) {
		return wheelX + 2 + (i % WHEEL_COLS) * (SWATCH + 2);
	}

	private static int swatchY(int i) {
		return wheelY + 2 + (i / WHEEL_COLS) * (SWATCH + 2);
	}

	private static void setRect(int[] rects, int at, int x, int y, int w, int h) {
		rects[at] = x;
		rects[at + 1] = y;
		rects[at + 2] = w;
		rects[at + 3] = h;
	}

	private static boolean inRect(double mx, double my, int[] rects, int at) {
		return inside(mx, my, rects[at], rects[at + 1], rects[at + 2], rects[at + 3]);
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}
}
