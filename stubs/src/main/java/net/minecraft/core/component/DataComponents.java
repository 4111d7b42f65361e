// Stand-in for Minecraft 26.2's net.minecraft.core.component.DataComponents: only what the Alsazo mod and the host use.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ItemLore> LORE = register("lore");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");

    /**
     * Types here are bare markers with no codec and no registry entry, unlike vanilla's registered
     * component types.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<T>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
