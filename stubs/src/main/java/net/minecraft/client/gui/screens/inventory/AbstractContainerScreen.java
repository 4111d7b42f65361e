// Stand-in for Minecraft 26.2's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what the Alsazo mod and the host use.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/** A screen over a menu: a grey image of imageWidth×imageHeight, centred, with the menu's slots. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected Slot hoveredSlot;
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = slotAt(mouseX, mouseY);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot s : menu.slots) {
            int x = leftPos + s.x, y = topPos + s.y;
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            if (s.hasItem()) g.item(s.getItem(), x, y);
            if (s == hoveredSlot) g.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
        }
        g.text(font, title.getString(), leftPos + titleLabelX, topPos + titleLabelY, 0xFF404040, false);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** The slot whose 18×18 square holds the point, or null. */
    protected Slot slotAt(double mouseX, double mouseY) {
        for (Slot s : menu.slots) {
            double x = mouseX - leftPos, y = mouseY - topPos;
            if (x >= s.x - 1 && x < s.x + 17 && y >= s.y - 1 && y < s.y + 17) return s;
        }
        return null;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        hoveredSlot = slotAt(mouseX, mouseY);
    }

    /** Left or right click on a slot: a PICKUP container click to the server. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (super.mouseClicked(event, doubled)) return true;
        Slot slot = slotAt(event.x(), event.y());
        if (slot == null || event.button() > 1 || minecraft.gameMode == null || minecraft.player == null) return false;
        minecraft.gameMode.handleContainerInput(menu.containerId, slot.index, event.button(), ContainerInput.PICKUP, minecraft.player);
        return true;
    }

    /** ESCAPE, or E (the inventory key), closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() == 69) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The player goes back to the inventory menu if this menu is still the open one. */
    @Override
    public void removed() {
        if (minecraft != null && minecraft.player != null && minecraft.player.containerMenu == menu)
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
    }
}
