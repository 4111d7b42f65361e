// Stand-in for Minecraft 26.2's net.minecraft.world.food.FoodData: only what the Alsazo mod and the host use.
package net.minecraft.world.food;

public class FoodData {
    private final int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
