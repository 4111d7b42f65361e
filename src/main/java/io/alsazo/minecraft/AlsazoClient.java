/*
 * Starts the client side of the mod. It loads the feature toggles and cloud sync settings, sets up
 * trade session tracking and the in-game market, then starts the local HTTP API on the bridge port
 * and stops it when the client shuts down. Next it registers the market key (M by default) and two
 * HUD elements added after the existing ones. Last, it registers one end-of-tick handler that runs
 * the action queue, AH indexing, cloud polling, trade and stats tracking, UI prefs and auto-flip,
 * in that fixed order on every client tick.
 */
package io.alsazo.minecraft;

import io.alsazo.minecraft.hud.ArmorHudOverlay;
import io.alsazo.minecraft.hud.ClientLiveEffects;
import io.alsazo.minecraft.market.AhAutoFlip;
import io.alsazo.minecraft.market.InGameMarketBootstrap;
import io.alsazo.minecraft.market.MarketScreen;
import io.alsazo.minecraft.market.TradeSessionTracker;
import io.alsazo.minecraft.market.UiPrefs;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** Client start: configs, market UI, local API, key mapping, HUD elements and the tick work. */
public final class AlsazoClient implements ClientModInitializer {
    private static KeyMapping openMarket;

    @Override
    public void onInitializeClient() {
        // Config loads before the handlers below are registered, so the toggles are already read
        // from disk when the first tick or frame uses them.
        AlsazoClientConfig.INSTANCE.load();
        CloudSyncConfig.INSTANCE.reload(FabricLoader.getInstance().getGameDir());
        TradeSessionTracker.INSTANCE.init();
        InGameMarketBootstrap.register();

        AlsazoHttpServer http = new AlsazoHttpServer(AlsazoMod.BRIDGE_PORT);
        // A failed start is only logged, so the rest of the client still initializes, just without
        // the local API.
        try {
            http.start();
        } catch (Exception e) {
            AlsazoMod.LOGGER.warn("Alsazo local API not started: {}", e.toString());
        }
        // The lambda holds the same server instance started above, so shutdown stops that one even
        // if its start failed.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> http.stop());

        openMarket = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.alsazo.market", GLFW.GLFW_KEY_M,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(AlsazoMod.MOD_ID, AlsazoMod.MOD_ID))));

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(AlsazoMod.MOD_ID, "armor_hud"),
            (graphics, delta) -> ArmorHudOverlay.INSTANCE.render(Minecraft.getInstance(), graphics));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(AlsazoMod.MOD_ID, "live_effects"),
            (graphics, delta) -> ClientLiveEffects.INSTANCE.render(Minecraft.getInstance(), graphics));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ActionQueue.INSTANCE.tick(client);
            AhGuiIndexer.INSTANCE.tick(client);
            CloudIntentPoller.INSTANCE.tick();
            TradeSessionTracker.INSTANCE.tick(client);
            PlayerStatsTracker.INSTANCE.tick(client);
            UiPrefs.INSTANCE.tick();
            AhAutoFlip.INSTANCE.tick(client);
            // consumeClick returns true once for each buffered press, so the loop drains every
            // press since the last tick, and each one sets a new MarketScreen.
            while (openMarket.consumeClick()) {
                ClientGui.setScreen(client, new MarketScreen());
            }
        });
    }
}
