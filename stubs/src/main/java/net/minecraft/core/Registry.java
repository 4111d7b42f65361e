// Stand-in for Minecraft 26.2's net.minecraft.core.Registry: only what the Alsazo mod and the host use.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Set<Identifier> keySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    Identifier getKey(T value);

    T getValue(Identifier id);
}
