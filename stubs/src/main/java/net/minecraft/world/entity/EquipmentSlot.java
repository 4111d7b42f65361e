// Stand-in for Minecraft 26.2's net.minecraft.world.entity.EquipmentSlot: only what the Alsazo mod and the host use.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
