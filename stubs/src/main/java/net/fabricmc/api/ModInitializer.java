// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: only what the Alsazo mod and the host use.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
