// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer: only what the Alsazo mod and the host use.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
