// Stand-in for Minecraft 26.2's net.minecraft.world.entity.player.Player: only what the Alsazo mod and the host use.
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final String name;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final FoodData foodData = new FoodData();
    /**
     * Health stays 20 in this stub; the game's Player loses and regains it.
     */
    private final float health = 20.0F;
    public int experienceLevel;
    /** The player's own inventory menu (container id 0). */
    public final InventoryMenu inventoryMenu;
    /** The open container's menu, or {@link #inventoryMenu}. */
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, String name) {
        this.name = name;
        this.inventoryMenu = new InventoryMenu(this);
        this.containerMenu = inventoryMenu;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Component getDisplayName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public float getHealth() {
        return health;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Also shows armour and the off hand in the inventory menu's slots. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
        int menuSlot = switch (slot) {
            case HEAD -> InventoryMenu.ARMOR_SLOT_START;
            case CHEST -> InventoryMenu.ARMOR_SLOT_START + 1;
            case LEGS -> InventoryMenu.ARMOR_SLOT_START + 2;
            case FEET -> InventoryMenu.ARMOR_SLOT_START + 3;
            case OFFHAND -> InventoryMenu.SHIELD_SLOT;
            // Unlike the game, where the main hand is the selected hotbar slot, the main hand
            // shows in no menu slot here.
            default -> -1;
        };
        if (menuSlot >= 0) inventoryMenu.slots.get(menuSlot).set(getItemBySlot(slot));
    }
}
