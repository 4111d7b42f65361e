/*
 * Fabric entry point that only logs a load message when initialized, and holds the mod id, the
 * shared logger and a port number.
 */
package io.alsazo.minecraft;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AlsazoMod implements ModInitializer {
    public static final String MOD_ID = "alsazo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final int BRIDGE_PORT = 8790;

    @Override
    public void onInitialize() {
        LOGGER.info("Alsazo loaded — in-game market + co-play");
    }
}
