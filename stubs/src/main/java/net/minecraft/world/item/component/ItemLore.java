// Stand-in for Minecraft 26.2's net.minecraft.world.item.component.ItemLore: only what the Alsazo mod and the host use.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }
}
