// Stand-in for Minecraft 26.2's net.minecraft.core.DefaultedMappedRegistry: only what the Alsazo mod and the host use.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedMappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public DefaultedMappedRegistry(Identifier defaultKey, ResourceKey<? extends Registry<T>> key) {
        this.defaultKey = defaultKey;
        this.key = key;
    }

    /**
     * A duplicate id silently replaces the earlier entry here, unlike vanilla's mapped registry,
     * which throws on adding a duplicate key.
     */
    public Holder.Reference<T> register(Identifier id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        keys.put(value, id);
        return ref;
    }

    @Override
    public Identifier getDefaultKey() {
        return defaultKey;
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = keys.get(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null) ref = byId.get(defaultKey);
        return ref == null ? null : ref.value();
    }
}
