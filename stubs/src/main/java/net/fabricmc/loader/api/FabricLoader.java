// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only what the Alsazo mod and the host use.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The game directory's {@code config} folder, created on first use. */
    Path getConfigDir();

    Path getGameDir();
}
