// Stand-in for Minecraft 26.2's net.minecraft.world.inventory.ChestMenu: only what the Alsazo mod and the host use.
package net.minecraft.world.inventory;

/** A chest of rows×9 slots (at 8 + col*18, 18 + row*18), then the player's 36. */
public class ChestMenu extends AbstractContainerMenu {
    private final int containerRows;

    public ChestMenu(int containerId, int rows) {
        super(containerId);
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        addStandardInventorySlots(8, 32 + rows * 18);
    }

    public static ChestMenu sixRows(int containerId) {
        return new ChestMenu(containerId, 6);
    }

    public int getRowCount() {
        return containerRows;
    }
}
