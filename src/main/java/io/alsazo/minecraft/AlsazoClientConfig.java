package io.alsazo.minecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client feature toggles, from alsazo/client.json in the Fabric config directory, then the local
 * bridge's toggles for this run.
 */
public final class AlsazoClientConfig {
    public static final AlsazoClientConfig INSTANCE = new AlsazoClientConfig();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public volatile boolean forceIndexAllChests = false;
    public volatile boolean ahAutoIndex = true;
    public volatile boolean syncToBridge = true;
    public volatile boolean armorHud = true;
    public volatile boolean softGlint = false;
    public volatile boolean chatTradeLog = true;
    public volatile boolean hoverTooltips = true;
    public volatile boolean ahSidePanel = true;
    public volatile boolean ahSearch = true;

    private AlsazoClientConfig() {
    }

    /**
     * Missing keys keep their values; a missing file is written with the defaults. The bridge is
     * asked off the client thread, since fetchToggles blocks for seconds when it is down.
     */
    public void load() {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("alsazo");
            Files.createDirectories(dir);
            Path file = dir.resolve("client.json");
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file)) {
                    apply(JsonParser.parseReader(r).getAsJsonObject());
                }
            } else {
                try (Writer w = Files.newBufferedWriter(file)) {
                    GSON.toJson(this, w);
                }
            }
        } catch (Exception e) {
            AlsazoMod.LOGGER.warn("Client config load failed: {}", e.toString());
        }
        Thread t = new Thread(() -> {
            JsonObject toggles = MarketBridge.INSTANCE.fetchToggles();
            // A null answer (no bridge) changes nothing.
            if (toggles != null) apply(toggles);
        }, "alsazo-toggles");
        t.setDaemon(true);
        t.start();
    }

    /** Each boolean whose key names a toggle sets it; other keys and values are ignored. */
    private void apply(JsonObject o) {
        for (Field f : AlsazoClientConfig.class.getFields()) {
            JsonElement v = o.get(f.getName());
            if (f.getType() != boolean.class || v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) {
                continue;
            }
            try {
                f.setBoolean(this, v.getAsBoolean());
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
