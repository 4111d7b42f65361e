// Stand-in for Minecraft 26.2's net.minecraft.core.registries.BuiltInRegistries: only what the Alsazo mod and the host use.
package net.minecraft.core.registries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Vanilla items from {@code stub-items.txt}: one {@code id maxStack [maxDamage]} a line. */
    public static final DefaultedRegistry<Item> ITEM = loadItems();

    /**
     * Items come from a text resource with only id, stack size and durability, whereas vanilla
     * registers items in code with full properties.
     */
    private static DefaultedRegistry<Item> loadItems() {
        DefaultedMappedRegistry<Item> reg = new DefaultedMappedRegistry<>(Identifier.withDefaultNamespace("air"), Registries.ITEM);
        try (InputStream in = BuiltInRegistries.class.getResourceAsStream("/stub-items.txt")) {
            if (in == null) throw new IllegalStateException("stub-items.txt is not on the class path");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                Identifier id = Identifier.parse(f[0]);
                reg.register(id, new Item(id, Integer.parseInt(f[1]), f.length > 2 ? Integer.parseInt(f[2]) : 0));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return reg;
    }
}
