// Stand-in for Minecraft 26.2's net.minecraft.core.DefaultedRegistry: only what the Alsazo mod and the host use.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry that answers its default entry (air, for items) for unknown ids. */
public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
