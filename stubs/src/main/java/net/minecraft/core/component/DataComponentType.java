// Stand-in for Minecraft 26.2's net.minecraft.core.component.DataComponentType: only what the Alsazo mod and the host use.
package net.minecraft.core.component;

/** The type of a data component an item stack can carry. */
public interface DataComponentType<T> {
}
