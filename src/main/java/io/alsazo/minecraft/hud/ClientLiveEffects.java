/*
 * Keeps a short list of HUD toasts for live events such as gifts, follows and subscriptions.
 * onEvent builds a title from the kind and user, pushes the toast to the front and trims the list
 * to four. render, called with each HUD draw, drops toasts older than five seconds and draws the
 * rest as a column, newest on top. Both methods lock the instance, so an event added from another
 * thread never changes the deque while it is drawn.
 */
package io.alsazo.minecraft.hud;

import io.alsazo.minecraft.ClientGui;
import io.alsazo.minecraft.market.UiPrefs;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Live-effect toasts on the HUD: each event shows for about five seconds, newest on top, at most
 * four at once.
 */
public final class ClientLiveEffects {
	public static final ClientLiveEffects INSTANCE = new ClientLiveEffects();

	private static final long SHOW_MS = 5000L;
	private static final int MAX_TOASTS = 4;
	private static final int W = 150;
	private static final int H = 24;

	private record Toast(String title, String detail, long at) {}

	private final Deque<Toast> toasts = new ArrayDeque<>();

	private ClientLiveEffects() {}

	public synchronized void onEvent(String kind, String user, String detail) {
		String who = user == null || user.isBlank() ? "Viewer" : user;
		// A null kind becomes the empty string so the switch does not throw. Unknown kinds show as
		// kind and user, e.g. raid and Cy give "raid · Cy".
		String title = switch (kind == null ? "" : kind) {
			case "gift" -> "Gift from " + who;
			case "follow" -> who + " followed";
			case "subscribe" -> who + " subscribed";
			case "toast" -> who;
			default -> kind + " · " + who;
		};
		toasts.addFirst(new Toast(title, detail == null ? "" : detail, System.currentTimeMillis()));
		while (toasts.size() > MAX_TOASTS) toasts.removeLast();
	}

	public synchronized void render(Minecraft client, GuiGraphicsExtractor g) {
		if (client == null || ClientGui.hudHidden(client)) return;
		long now = System.currentTimeMillis();
		// Expiry happens only while drawing, so a toast lasts slightly over SHOW_MS, depending on
		// frame timing.
		toasts.removeIf(t -> now - t.at() > SHOW_MS);
		if (toasts.isEmpty()) return;
		UiPrefs prefs = UiPrefs.INSTANCE;
		// -1 places the column in the top-right corner.
		int x = prefs.effectsToastX >= 0 ? prefs.effectsToastX : client.getWindow().getGuiScaledWidth() - W - 4;
		int y = prefs.effectsToastY >= 0 ? prefs.effectsToastY : 4;
		for (Toast t : toasts) {
			g.fill(x, y, x + W, y + H, 0xE8101018);
			g.fill(x, y, x + 3, y + H, prefs.effectsAccent);
			g.text(client.font, client.font.plainSubstrByWidth(t.title(), W - 10), x + 7, y + 3, 0xFFFFFFFF, true);
			g.text(client.font, client.font.plainSubstrByWidth(t.detail(), W - 10), x + 7, y + 13, 0xFFCCCCDD, false);
			// Each toast takes its 24 px height plus a 3 px gap, so the fourth starts 81 px below
			// the first.
			y += H + 3;
		}
	}
}
