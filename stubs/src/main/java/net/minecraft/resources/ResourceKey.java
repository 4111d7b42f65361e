// Stand-in for Minecraft 26.2's net.minecraft.resources.ResourceKey: only what the Alsazo mod and the host use.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** The key of an entry: which registry, and the entry's id. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), registryName);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
