/*
 * Draws a fixed-width market summary panel beside the auction-house container screen and handles
 * clicks and drags on it. render first checks the config flag and the screen type. It then calls
 * layout, which recomputes the panel's position every frame. Rows are stacked downward with a
 * running y cursor: book size, scan summary, order count, page totals, search matches, price lines
 * for the hovered item, and the top local-database items. x, y and h are shared by render,
 * onClick, onDrag and the geometry getters. The click and drag handlers do nothing until a render
 * has set layoutValid. They return false when the panel takes the event and true to let it pass
 * on.
 */
package io.alsazo.minecraft.market;

import io.alsazo.minecraft.AhGuiIndexer;
import io.alsazo.minecraft.ClientGui;
import io.alsazo.minecraft.AlsazoClientConfig;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Compact market panel drawn beside the AH screen.
 *
 * <p>Shows: order/book totals, page totals, hovered-item prices and hot items.
 * Kept compact (140 px wide) so it floats beside the AH panel.</p>
 */
public final class AhSidePanel {
    /**
     * Single shared instance, so geometry computed during render is the same geometry that click
     * and drag routing reads later.
     */
    public static final AhSidePanel INSTANCE = new AhSidePanel();

    private static final int PANEL_W = 140;
    /**
     * layout clamps the actual height h between 140 and this value.
     */
    private static final int PANEL_H = 180; // maximum height; actual height fits the screen

    /**
     * Written only by layout; the getters and handlers read the values from the most recent frame.
     */
    private int x, y, h;
    /**
     * Set after the first layout so onClick and onDrag never hit-test with the zeroed starting
     * geometry.
     */
    private boolean layoutValid;
    /**
     * Filled by AhPanelChrome.drawTitle during render and passed back to AhPanelChrome.onClick, so
     * clicks are tested against the areas drawn in the title bar.
     */
    private final int[] lockRect = new int[12];

    private AhSidePanel() {}

    /* ── public geometry for HUD click routing ── */
    public int panelX() { return x; }
    public int panelY() { return y; }
    public int panelW() { return PANEL_W; }
    public int panelH() {
        // Matches the 14-pixel collapsed height that render draws, so click routing and drawing
        // agree.
        return AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET) ? 14 : h;
    }

    public void render(Minecraft client, GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (!AlsazoClientConfig.INSTANCE.ahSidePanel) return;
        if (client == null) return;
        if (!(ClientGui.screen(client) instanceof AbstractContainerScreen<?> screen)) return;
        if (!AhGuiIndexer.isAhScreen(screen)) return;

        // Runs every frame so the panel follows window resizes and positions stored by
        // AhPanelChrome.
        layout(client, screen);
        layoutValid = true;

        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET);
        int drawH = minimized ? 14 : h;

        int accent = UiPrefs.INSTANCE.accentColor;
        ctx.fill(x, y, x + PANEL_W, y + drawH, 0xE8101018);
        // The accent strip is drawn only when expanded; a minimized panel is just the title bar.
        if (!minimized) ctx.fill(x, y, x + 3, y + drawH, accent);

        AhPanelChrome.drawTitle(ctx, client, AhPanelChrome.Id.MARKET, x, y, PANEL_W, "Market", lockRect);
        if (minimized) return;
        // The text cursor starts 18 pixels down to clear the title bar.
        int ty = y + 18;

        /* ── Book stats ── */
        ctx.text(client.font, MarketLocalDb.INSTANCE.size() + " in book", x + 6, ty, 0xFF8888AA, false);
        ty += 11;
        ctx.text(client.font, AhGuiIndexer.INSTANCE.lastScanSummary(), x + 6, ty, 0xFF88AACC, false);
        ty += 11;
        String orders = MarketLocalDb.INSTANCE.activeOrdersLabel();
        // An order count at the AH limit draws red, a negative count grey, anything else green.
        int oCol = MarketLocalDb.INSTANCE.activeOrders >= MarketLocalDb.AH_ORDER_LIMIT ? 0xFFFF8888
                : MarketLocalDb.INSTANCE.activeOrders < 0 ? 0xFF8888AA : 0xFF88FFAA;
        ctx.text(client.font, orders, x + 6, ty, oCol, false);
        ty += 12;

        /* ── Page totals ── */
        ctx.text(client.font, "Page", x + 6, ty, 0xFFAAAAAA, false);
        ty += 11;
        ctx.text(client.font,
                MoneyFmt.format(MarketLocalDb.INSTANCE.lastPageTotal) + " · "
                        + MarketLocalDb.INSTANCE.lastPageItems + "$", x + 6, ty, 0xFFFFFFFF, false);
        ty += 11;
        int pageN = AhSearchOverlay.INSTANCE.pageCount();
        int matchN = AhSearchOverlay.INSTANCE.matchCount();
        // The match row appears only while the search overlay reports at least one page, so the
        // rows below move up otherwise.
        if (pageN > 0) {
            ctx.text(client.font, matchN + "/" + pageN + " match", x + 6, ty, 0xFF88FFAA, false);
            ty += 12;
        }

        /* ── Hovered item quick stats ── */
        ItemStack hovered = findHovered(client, screen);
        if (hovered != null && !hovered.isEmpty()) {
            String hid = ItemStacks.idOf(hovered);
            if (!ItemStacks.isAhUiJunk(hid, ItemStacks.prettyName(hovered))) {
                ctx.text(client.font, "Looking", x + 6, ty, 0xFFAAAAAA, false);
                ty += 11;
                String name = ItemStacks.prettyName(hovered);
                // Names over 16 characters become 14 characters plus an ellipsis, e.g. a
                // 20-character name is drawn as 15 characters.
                if (name.length() > 16) name = name.substring(0, 14) + "…";
                ctx.text(client.font, name, x + 6, ty, 0xFFFFFFAA, false);
                ty += 11;
                int lookingLines = 0;
                for (Component line : SimplePriceLines.forStack(hovered)) {
                    // Strips legacy formatting codes (a section sign plus the following character)
                    // before measuring and drawing.
                    String s = line.getString().replaceAll("§.", "");
                    if (s.length() > 20) s = s.substring(0, 19) + "…";
                    ctx.text(client.font, s, x + 6, ty, 0xFFE8B4C8, false);
                    ty += 10;
                    // Stops after six price lines or once the cursor passes 52 pixels above the
                    // bottom (y + 128 when h is 180), leaving room for the Hot section.
                    if (++lookingLines >= 6 || ty > y + h - 52) break;
                }
                ty += 4;
            }
        }

        /* ── Hot items from local DB (skipping AH UI junk) ── */
        if (ty < y + h - 40) {
            ctx.text(client.font, "Hot", x + 6, ty, 0xFFAAAAAA, false);
            ty += 11;
            // Five rows are requested, but junk rows are skipped below, so fewer may be drawn.
            java.util.List<MarketLocalDb.PriceRow> hot = MarketLocalDb.INSTANCE.hot(5);
            for (MarketLocalDb.PriceRow row : hot) {
                if (ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
                String label = row.name != null ? row.name : row.itemId;
                label = label.replace('_', ' ');
                if (label.length() > 11) label = label.substring(0, 10) + "…";
                double stack = MarketLocalDb.INSTANCE.goingStack(row.itemId);
                double unit = MarketLocalDb.INSTANCE.goingUnit(row.itemId);
                // Prefers the going stack price when MoneyFmt.isSaneUnit accepts it, else the
                // going unit price. If the chosen value is not positive (the negated test also
                // catches NaN), it falls back to the row's lowest unit price.
                double live = MoneyFmt.isSaneUnit(stack) ? stack : unit;
                if (!(live > 0)) live = row.lowestUnit;
                ctx.text(client.font, label + " " + MoneyFmt.format(live), x + 6, ty, 0xFFDDDDFF, false);
                ty += 10;
                // Stops before reaching the bottom 14 pixels, where the empty-database hint is
                // drawn.
                if (ty > y + h - 14) break;
            }
        }

        if (MarketLocalDb.INSTANCE.size() == 0) {
            ctx.text(client.font, "Flip /ah pages", x + 6, y + h - 14, 0xFF888888, false);
        }
    }

    /**
     * When the leftPos/topPos fields cannot be read, readInt returns Integer.MIN_VALUE and the
     * container is assumed to be a centered 176x166 box. The height is sh - top - 8 clamped to
     * 140..180; e.g. sh 200 and top 17 give 175. The panel sits 8 pixels right of the container.
     * If it would pass sw - 4, it is pinned at sw - 146 but never left of 4; e.g. sw 427, left 125
     * gives 309, which overflows, so 281. AhPanelChrome may then replace either coordinate.
     */
    private void layout(Minecraft client, AbstractContainerScreen<?> screen) {
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        if (left == Integer.MIN_VALUE) left = (sw - 176) / 2;
        if (top == Integer.MIN_VALUE) top = (sh - 166) / 2;
        h = Math.min(PANEL_H, Math.max(140, sh - top - 8));
        int autoX = left + 176 + 8;
        if (autoX + PANEL_W > sw - 4) autoX = Math.max(4, sw - PANEL_W - 6);
        int autoY = Math.max(8, top);
        x = AhPanelChrome.resolvedX(AhPanelChrome.Id.MARKET, autoX);
        y = AhPanelChrome.resolvedY(AhPanelChrome.Id.MARKET, autoY);
    }

    /**
     * Only the left button is handled. Title-bar chrome is checked first, and any other click
     * inside the drawn bounds is swallowed so it does not reach the container.
     */
    public boolean onClick(Screen screen, MouseButtonEvent event) {
        if (!AlsazoClientConfig.INSTANCE.ahSidePanel) return true;
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) return true;
        if (event.button() != 0) return true;
        double mx = event.x(), my = event.y();
        if (AhPanelChrome.onClick(AhPanelChrome.Id.MARKET, mx, my, x, y, PANEL_W, lockRect)) {
            return false;
        }
        int drawH = AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET) ? 14 : h;
        if (mx >= x && mx < x + PANEL_W && my >= y && my < y + drawH) return false;
        return true;
    }

    /**
     * Screen size is passed so AhPanelChrome can keep a dragged panel on screen; it returns true
     * when it handled the drag.
     */
    public boolean onDrag(Screen screen, double mx, double my) {
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) return true;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return true;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.MARKET, mx, my, sw, sh, PANEL_W, h)) {
            return false;
        }
        return true;
    }

    /**
     * Three field names are tried in turn on AbstractContainerScreen, and the first slot holding
     * an item wins. Any reflection failure is ignored and ItemStack.EMPTY is returned, which
     * render treats as nothing hovered.
     */
    private static ItemStack findHovered(Minecraft client, AbstractContainerScreen<?> screen) {
        try {
            // The carried stack wins over the slot under the cursor.
            if (client.player != null && !client.player.containerMenu.getCarried().isEmpty()) {
                return client.player.containerMenu.getCarried();
            }
            // Read the screen's hovered slot via reflection (best-effort for overlay display)
            for (String fieldName : new String[]{"hoveredSlot", "focusedSlot", "touchHoveredSlot"}) {
                try {
                    Field f = AbstractContainerScreen.class.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object slot = f.get(screen);
                    if (slot instanceof Slot s && s.hasItem()) {
                        return s.getItem();
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }

    /**
     * Integer.MIN_VALUE is the failure sentinel that layout checks to switch to centered defaults.
     */
    private static int readInt(Object obj, String name) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception e) { return Integer.MIN_VALUE; }
    }
}
