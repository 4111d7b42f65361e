/*
 * Sets up the client-side market features at startup: it loads the local price store and UI
 * preferences, adds stored prices to item tooltips, and attaches rendering and input handlers to
 * container screens that pass the AH check. Chat trade logging is registered last. Click and drag
 * go to the side panel first, so the panel can stop an event before the search overlay gets it.
 */
package io.alsazo.minecraft.market;

import io.alsazo.minecraft.AhGuiIndexer;
import io.alsazo.minecraft.ChatTradeLogger;
import io.alsazo.minecraft.AlsazoClientConfig;
import io.alsazo.minecraft.AlsazoMod;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/** Wires AH overlay + chat trade logging. */
public final class InGameMarketBootstrap {
	private InGameMarketBootstrap() {}

	public static void register() {
		// Both stores are initialised before the log line, which reads the store size and the
		// panels-locked flag from them.
		MarketLocalDb.INSTANCE.init();
		UiPrefs.INSTANCE.init();
		AlsazoMod.LOGGER.info(
			"Alsazo AH UI · {} book prices · locked={}",
			MarketLocalDb.INSTANCE.size(),
			UiPrefs.INSTANCE.panelsLocked
		);

		// Book price on hover in any screen. Safe-guarded: never crashes tooltips.
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			// The config flag is read each time a tooltip is built, so changing it takes effect
			// without registering again.
			if (!AlsazoClientConfig.INSTANCE.hoverTooltips) return;
			try {
				List<Component> extra = SimplePriceLines.forStack(stack);
				if (extra == null || extra.isEmpty()) return;
				// A blank line separates the price lines from the existing tooltip. Nothing is
				// added when no lines come back.
				lines.add(Component.empty());
				lines.addAll(extra);
			} catch (Throwable t) {
				AlsazoMod.LOGGER.debug("Alsazo tooltip skip: {}", t.toString());
			}
		});

		// Never listen to per-frame extract on every screen. Only attach AH overlays for AH screens,
		// and only paint while that screen is open.
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			// The handlers are attached per screen in AFTER_INIT, so each AH screen gets its own
			// set and other screens get none.
			if (!(screen instanceof AbstractContainerScreen)) return;
			if (!AhGuiIndexer.isAhScreen(screen)) return;
			ScreenEvents.afterExtract(screen).register((scr, graphics, mouseX, mouseY, tickDelta) -> {
				// This is checked again on each frame, so painting stops if the screen no longer
				// passes the AH check.
				if (!AhGuiIndexer.isAhScreen(scr)) return;
				AhSearchOverlay.INSTANCE.render(client, graphics, mouseX, mouseY);
				AhSidePanel.INSTANCE.render(client, graphics, mouseX, mouseY);
			});
			ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) -> AhSearchOverlay.INSTANCE.onKey(scr, event));
			ScreenKeyboardEvents.allowCharType(screen).register((scr, event) -> AhSearchOverlay.INSTANCE.onChar(scr, event));
			ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> {
				// A Fabric allow callback that returns false cancels the event, so the overlay
				// only sees clicks the side panel allowed.
				if (!AhSidePanel.INSTANCE.onClick(scr, event)) return false;
				return AhSearchOverlay.INSTANCE.onClick(scr, event);
			});
			ScreenMouseEvents.allowMouseDrag(screen).register((scr, event, horizontalAmount, verticalAmount) -> {
				double mx = event.x();
				double my = event.y();
				if (!AhSidePanel.INSTANCE.onDrag(scr, mx, my)) return false;
				return AhSearchOverlay.INSTANCE.onDrag(scr, mx, my);
			});
			ScreenMouseEvents.allowMouseRelease(screen).register((scr, event) -> {
				// Release always passes through. Only the search overlay is notified.
				AhSearchOverlay.INSTANCE.onRelease();
				return true;
			});
		});

		ChatTradeLogger.INSTANCE.register();
	}
}
