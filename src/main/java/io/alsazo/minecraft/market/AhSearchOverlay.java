/*
 * Draws a search panel beside auction-house container screens and routes that screen's keyboard,
 * mouse and drag input to it. Each render recomputes the layout from the window size and the
 * container's position, storing hit rectangles in fields that onClick, onKey and onChar then read
 * along with the shared query and focus state. The query and the filter set kept in UiPrefs decide
 * which listings on the last indexed page are counted and tinted, while Enter, the AH button or a
 * suggestion click sends an "ah search" command to the server. Input handlers return false to
 * consume an event and true to leave it to the screen. Clicks and drags are ignored until render
 * has run once on an auction screen.
 */
package io.alsazo.minecraft.market;

import io.alsazo.minecraft.AhGuiIndexer;
import io.alsazo.minecraft.ClientGui;
import io.alsazo.minecraft.AlsazoClientConfig;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import org.lwjgl.glfw.GLFW;

/**
 * AH search — single panel with filters first.
 */
public final class AhSearchOverlay {
    /**
     * One shared instance; query, focus and layout persist in its fields across frames and
     * screens.
     */
    public static final AhSearchOverlay INSTANCE = new AhSearchOverlay();

    /**
     * Width in GUI-scaled pixels, used for drawing, hit tests and the default placement left of
     * the container.
     */
    private static final int PANEL_W = 156;
    private static final int BAR_H = 18;
    private static final int CHIP_H = 16;
    private static final int SUG_H = 17;
    private static final int MAX_SUG = 7;
    /**
     * Caps both typed input in onChar and the length of the command text sent to the server.
     */
    private static final int MAX_QUERY = 48;

    /**
     * Typed text shared by the field, suggestions, slot highlighting and matchCount.
     */
    private String query = "";
    private boolean focused;
    /**
     * -1 means no suggestion selected; otherwise an index into suggestions.
     */
    private int selectedSug = -1;
    /**
     * Cached result of the last rebuildSuggestions call, which render repeats every frame while
     * suggestions show.
     */
    private List<AhItemSuggest.Hit> suggestions = List.of();

    private int panelX;
    private int panelY;
    private int panelH;

    private int searchX;
    private int searchY;
    private int searchW;

    /**
     * Chip rectangles, indexed by position in AhFilters.values(); filled by layout and read by
     * render and onClick.
     */
    private final int[] chipX = new int[AhFilters.values().length];
    private final int[] chipY = new int[AhFilters.values().length];
    private final int[] chipW = new int[AhFilters.values().length];

    private int modeBtnX;
    private int modeBtnY;
    private int modeBtnW;

    private int ahBtnX;
    private int ahBtnY;
    private int ahBtnW;

    private int pageBtnX;
    private int pageBtnY;
    private int pageBtnW;

    private int sugX;
    private int sugY;
    private int sugW;
    private int clearX;

    /**
     * Becomes true after the first render on an auction screen; before that every rectangle is
     * still zero, so onClick and onDrag pass input through.
     */
    private boolean layoutValid;
    /**
     * Reset at the start of each render; later controls overwrite it, so the last hovered control
     * in drawing order supplies the tooltip.
     */
    private String hoverTip = "";
    private int tipX;
    private int tipY;
    /**
     * Time of the last sent search, used to drop repeats within 500 ms.
     */
    private long lastServerSearchMs;
    /**
     * Filled by AhPanelChrome.drawTitle and read by its hit tests and click handler.
     */
    private final int[] lockRect = new int[12];

    private int clearBtnX;
    private int clearBtnY;
    private int clearBtnW;

    /**
     * Cursor position from the latest render, read by highlightSlots, which receives no mouse
     * coordinates itself.
     */
    private int lastMouseX;
    private int lastMouseY;

    private AhSearchOverlay() {}

    public int panelX() { return panelX; }
    public int panelY() { return panelY; }
    public int panelW() { return PANEL_W; }
    /**
     * Reports 14 while minimized so callers see the same height as the drawn strip.
     */
    public int panelH() {
        return AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH) ? 14 : panelH;
    }

    /**
     * Returns the live set from UiPrefs, so changes made through it change the stored preferences.
     */
    public EnumSet<AhFilters> activeFilters() {
        return UiPrefs.INSTANCE.filters;
    }

    public String query() {
        return query;
    }

    public boolean isFocused() {
        return focused;
    }

    /** Paints the search panel, suggestions, slot highlights and the hover tooltip. */
    public void render(Minecraft client, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // With the feature off nothing is drawn and no layout is computed.
        if (!AlsazoClientConfig.INSTANCE.ahSearch) {
            return;
        }
        if (client == null) {
            return;
        }
        Screen s = ClientGui.screen(client);
        if (!(s instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        if (!AhGuiIndexer.isAhScreen(screen)) {
            return;
        }

        // Layout is redone every frame because the window size, container position or dragged
        // panel position can change between frames.
        layout(client, screen);
        layoutValid = true;
        hoverTip = "";
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        EnumSet<AhFilters> filters = UiPrefs.INSTANCE.filters;
        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH);
        int drawH = minimized ? 14 : panelH;
        int accentBar = UiPrefs.INSTANCE.accentColor;
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + drawH, 0xE8101018);
        if (!minimized) {
            g.fill(panelX, panelY, panelX + 3, panelY + drawH, accentBar);
        }
        AhPanelChrome.drawTitle(g, client, AhPanelChrome.Id.SEARCH, panelX, panelY, PANEL_W, "Search", lockRect);
        // Title-bar tooltips take precedence in this order: minimize button, color button, then
        // the title itself only while panels are unlocked.
        if (AhPanelChrome.hitMinimize(mouseX, mouseY, lockRect)) {
            hoverTip = minimized ? "Expand panel" : "Minimize panel";
            tipX = mouseX + 10;
            tipY = mouseY + 10;
        } else if (AhPanelChrome.hitColor(mouseX, mouseY, lockRect)) {
            hoverTip = "Color wheel · pick accent";
            tipX = mouseX + 10;
            tipY = mouseY + 10;
        } else if (!UiPrefs.INSTANCE.panelsLocked && AhPanelChrome.hitTitle(mouseX, mouseY, panelX, panelY, PANEL_W)) {
            hoverTip = "Drag to move · L lock · – minimize";
            tipX = mouseX + 10;
            tipY = mouseY + 10;
        }
        // A minimized panel shows only its strip and any title tooltip, then stops.
        if (minimized) {
            if (!hoverTip.isEmpty()) {
                int tw = Math.min(196, client.font.width(hoverTip) + 8);
                g.fill(tipX - 2, tipY - 2, tipX + tw, tipY + 12, 0xF0000000);
                g.text(client.font, hoverTip, tipX + 2, tipY + 2, 0xFFFFFFFF, false);
            }
            return;
        }

        // Search field
        int fieldBg = focused ? 0xFF1A1A28 : 0xFF14141E;
        g.fill(searchX, searchY, searchX + searchW, searchY + BAR_H, fieldBg);
        g.fill(searchX, searchY, searchX + searchW, searchY + 1, focused ? 0xFFFFB3C6 : 0xFF555566);
        // Shows a grey placeholder when empty and unfocused; when focused a cursor glyph is
        // appended on alternating 400 ms intervals.
        String shown = query.isEmpty() && !focused ? "Item name…" : query + (focused && blink() ? "▌" : "");
        int textCol = query.isEmpty() && !focused ? 0xFF777788 : 0xFFFFFFFF;
        // Text is cut to 22 px less than the field width so it never runs under the × drawn at the
        // right edge.
        g.text(client.font, client.font.plainSubstrByWidth(shown, searchW - 22), searchX + 4, searchY + 5, textCol, false);
        // Stored here for onClick, which tests the × before the field because it sits inside the
        // field rectangle.
        clearX = searchX + searchW - 14;
        g.text(client.font, "×", clearX + 2, searchY + 4, 0xFFAAAAAA, false);

        boolean ahHover = inside(mouseX, mouseY, ahBtnX, ahBtnY, ahBtnW, BAR_H);
        g.fill(ahBtnX, ahBtnY, ahBtnX + ahBtnW, ahBtnY + CHIP_H + 2, ahHover ? 0xFFC47A96 : 0xFF5A3040);
        g.text(client.font, "AH", ahBtnX + 6, ahBtnY + 3, 0xFFFFFFFF, false);
        if (ahHover) {
            hoverTip = "Search real AH (sends /ah search …) · flip pages with server buttons";
            tipX = mouseX + 10;
            tipY = mouseY + 10;
        }

        // Filter chips
        int accent = UiPrefs.INSTANCE.accentColor;
        AhFilters[] all = AhFilters.values();
        // Chips use the accent color when on; a hovered chip's tooltip overrides the earlier AH
        // tooltip.
        for (int i = 0; i < all.length; i++) {
            AhFilters f = all[i];
            boolean on = filters.contains(f);
            boolean hover = inside(mouseX, mouseY, chipX[i], chipY[i], chipW[i], CHIP_H);
            int bg = on ? accent : (hover ? 0xFF2A2A3A : 0xFF1A1A28);
            g.fill(chipX[i], chipY[i], chipX[i] + chipW[i], chipY[i] + CHIP_H, bg);
            if (on) {
                g.fill(chipX[i], chipY[i], chipX[i] + 2, chipY[i] + CHIP_H, 0xFFFFFFFF);
            }
            g.text(client.font, f.chip, chipX[i] + 5, chipY[i] + 4, on ? 0xFFFFFFFF : 0xFFCCCCDD, false);
            if (hover) {
                hoverTip = f.label + " — " + f.desc + " (click again to clear)";
                tipX = mouseX + 10;
                tipY = mouseY + 10;
            }
        }

        // Clear filters button
        clearBtnW = client.font.width("Clear") + 10;
        boolean clearHover = inside(mouseX, mouseY, clearBtnX, clearBtnY, clearBtnW, CHIP_H);
        g.fill(clearBtnX, clearBtnY, clearBtnX + clearBtnW, clearBtnY + CHIP_H, clearHover ? 0xFF3A2A34 : 0xFF1A1A28);
        // Label turns grey when no filter is active.
        g.text(client.font, "Clear", clearBtnX + 5, clearBtnY + 4, filters.isEmpty() ? 0xFF555566 : 0xFFFFAAAA, false);

        // Highlight mode button
        String mode = highlightLabel();
        // Width follows the current label, so the button's hit area changes as the mode cycles.
        modeBtnW = client.font.width(mode) + 10;
        boolean modeHover = inside(mouseX, mouseY, modeBtnX, modeBtnY, modeBtnW, CHIP_H);
        g.fill(modeBtnX, modeBtnY, modeBtnX + modeBtnW, modeBtnY + CHIP_H, modeHover ? 0xFF3A2A34 : 0xFF1A1A28);
        g.text(client.font, mode, modeBtnX + 5, modeBtnY + CHIP_H - 12, 0xFFCCFFDD, false);
        if (modeHover) {
            hoverTip = "Highlight: edge (green) ↔ soft dim. No hide (covers text).";
            tipX = mouseX + 10;
            tipY = mouseY + 10;
        }

        // Stats
        int matchN = matchCount();
        int pageN = pageCount();
        int ty = modeBtnY + CHIP_H + 6;
        g.text(client.font, matchN + "/" + pageN + " on page", panelX + 8, ty, 0xFF88FFAA, false);
        ty += 11;
        g.text(client.font, AhGuiIndexer.INSTANCE.lastScanSummary(), panelX + 8, ty, 0xFF8888AA, false);
        ty += 12;
        g.text(client.font, "Type filters this GUI", panelX + 8, ty, 0xFF666677, false);
        ty += 10;
        g.text(client.font, "Enter/AH = server search", panelX + 8, ty, 0xFF555566, false);

        // Suggestions
        if (focused || !query.isBlank()) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                int sh = suggestions.size() * SUG_H + 4;
                g.fill(sugX, sugY, sugX + sugW, sugY + sh, 0xF0181824);
                for (int i = 0; i < suggestions.size(); i++) {
                    AhItemSuggest.Hit hit = suggestions.get(i);
                    int y = sugY + 2 + i * SUG_H;
                    // A row is highlighted for either keyboard selection or mouse hover, so two
                    // rows can be highlighted at once.
                    boolean sel = i == selectedSug || inside(mouseX, mouseY, sugX, y, sugW, SUG_H);
                    if (sel) {
                        g.fill(sugX, y, sugX + sugW, y + SUG_H, 0xFF2A2030);
                    }
                    if (!hit.icon().isEmpty()) {
                        g.item(hit.icon(), sugX + 2, y + 1);
                    }
                    String label = hit.label();
                    // Labels over 14 characters keep their first 12 plus an ellipsis; a
                    // 20-character name shows as 13 characters.
                    if (label.length() > 14) {
                        label = label.substring(0, 12) + "…";
                    }
                    g.text(client.font, label, sugX + 20, y + 4, 0xFFEDEDF5, false);
                    // The price is drawn right-aligned only for a positive value.
                    if (hit.bookUnit() != null && hit.bookUnit() > 0) {
                        String p = MoneyFmt.format(hit.bookUnit());
                        g.text(client.font, p, sugX + sugW - client.font.width(p) - 3, y + 4, 0xFFFFB3C6, false);
                    }
                }
            }
        }

        // Drawn after the panel and before the tooltip so the tooltip stays on top.
        highlightSlots(client, g, screen);

        if (!hoverTip.isEmpty()) {
            int tw = Math.min(196, client.font.width(hoverTip) + 8);
            String tip = hoverTip;
            // A tooltip wider than 176 px and longer than 28 characters splits at the last space
            // at or before index 28; if that space is before index 8, or absent (-1), it cuts at
            // 28, giving a two-line box 22 px tall.
            if (client.font.width(tip) > 176 && tip.length() > 28) {
                int cut = tip.lastIndexOf(' ', 28);
                if (cut < 8) {
                    cut = 28;
                }
                String a = tip.substring(0, cut);
                String b = tip.substring(cut).trim();
                tw = Math.max(client.font.width(a), client.font.width(b)) + 8;
                g.fill(tipX - 2, tipY - 2, tipX + tw, tipY + 22, 0xF0000000);
                g.text(client.font, a, tipX + 2, tipY + 2, 0xFFFFFFFF, false);
                g.text(client.font, b, tipX + 2, tipY + 12, 0xFFDDDDFF, false);
                return;
            }
            g.fill(tipX - 2, tipY - 2, tipX + tw, tipY + 12, 0xF0000000);
            g.text(client.font, tip, tipX + 2, tipY + 2, 0xFFFFFFFF, false);
        }
    }

    private String highlightLabel() {
        // A null mode counts as "borders"; any unrecognized value also shows the edge label.
        return switch (UiPrefs.INSTANCE.highlightMode == null ? "borders" : UiPrefs.INSTANCE.highlightMode) {
            case "dim" -> "HL:soft";
            case "none" -> "HL:off";
            default -> "HL:edge";
        };
    }

    /**
     * Tints matching slots green; in "dim" mode also darkens the rest. Skipped under the cursor.
     */
    private void highlightSlots(Minecraft client, GuiGraphicsExtractor g, AbstractContainerScreen<?> screen) {
        List<AhPageListing> page = AhGuiIndexer.INSTANCE.lastPage();
        if (page.isEmpty()) {
            return;
        }
        EnumSet<AhFilters> filters = UiPrefs.INSTANCE.filters;
        // With no filter and no query nothing is tinted, so an idle search leaves the container
        // untouched.
        boolean filterOn = !filters.isEmpty() || (query != null && !query.isBlank());
        if (!filterOn) {
            return;
        }
        String mode = UiPrefs.INSTANCE.highlightMode == null ? "borders" : UiPrefs.INSTANCE.highlightMode;
        // "none" draws nothing, while "hide" is drawn the same as "borders".
        if ("none".equals(mode) || "hide".equals(mode)) {
            if (!"hide".equals(mode)) {
                return;
            }
            mode = "borders";
        }
        // If either field cannot be read, both fall back to centering a 176 x 166 container in the
        // scaled window.
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) {
            int sw = client.getWindow().getGuiScaledWidth();
            int sh = client.getWindow().getGuiScaledHeight();
            left = (sw - 176) / 2;
            top = (sh - 166) / 2;
        }
        AbstractContainerMenu menu = screen.getMenu();
        int mouseX = lastMouseX;
        int mouseY = lastMouseY;
        for (AhPageListing row : page) {
            boolean ok = AhFilters.passes(row, filters, query);
            // Listings whose slot index falls outside the menu's slot list are skipped.
            if (row.slotIndex < 0 || row.slotIndex >= menu.slots.size()) {
                continue;
            }
            Slot slot = menu.slots.get(row.slotIndex);
            int sx = left + slot.x;
            int sy = top + slot.y;
            // The 16 x 16 slot under the cursor gets no tint, leaving the hovered item unobscured.
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
                continue;
            }
            if (ok) {
                // Matches get a translucent green fill in every drawn mode; non-matches are
                // darkened only in "dim".
                g.fill(sx, sy, sx + 16, sy + 16, 0x1600FF66);
            } else if ("dim".equals(mode)) {
                g.fill(sx, sy, sx + 16, sy + 16, 0x28000000);
            }
        }
    }

    /**
     * Recomputes every panel and control position from the scaled window size and the container's
     * top-left corner.
     */
    private void layout(Minecraft client, AbstractContainerScreen<?> screen) {
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        // Each coordinate falls back separately to a centered 176 x 166 container.
        if (left == Integer.MIN_VALUE) {
            left = (sw - 176) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (sh - 166) / 2;
        }

        // Panel height fills the space below the container top, clamped to 150..200; with a scaled
        // height of 240 and top 37 it is 240 - 37 - 8 = 195, and with 300 and 67 it caps at 200.
        panelH = Math.min(200, Math.max(150, sh - top - 8));
        // The default spot is 8 px left of the container, kept at least 2 px from the edge;
        // AhPanelChrome.resolvedX and resolvedY are given these defaults and decide the final
        // position.
        int autoX = left - PANEL_W - 8;
        if (autoX < 2) {
            autoX = 2;
        }
        int autoY = Math.max(4, top - 4);
        panelX = AhPanelChrome.resolvedX(AhPanelChrome.Id.SEARCH, autoX);
        panelY = AhPanelChrome.resolvedY(AhPanelChrome.Id.SEARCH, autoY);

        searchX = panelX + 8;
        searchY = panelY + 18;
        searchW = PANEL_W - 16;

        pageBtnX = panelX + 8;
        pageBtnY = searchY + BAR_H + 4;
        pageBtnW = 0;
        ahBtnX = panelX + 8;
        ahBtnY = pageBtnY;
        ahBtnW = 28;

        // Chips flow left to right and wrap when the next one would pass 8 px before the panel's
        // right edge; with panelX 0 and 40 px chips they land at 8, 52, 96, and the next, ending
        // at 180 > 148, starts a new row.
        int cx = panelX + 8;
        int cy = ahBtnY + CHIP_H + 6;
        int rowMax = panelX + PANEL_W - 8;
        AhFilters[] all = AhFilters.values();
        for (int i = 0; i < all.length; i++) {
            int w = client.font.width(all[i].chip) + 12;
            if (cx + w > rowMax) {
                cx = panelX + 8;
                cy += CHIP_H + 4;
            }
            chipX[i] = cx;
            chipY[i] = cy;
            chipW[i] = w;
            cx += w + 4;
        }

        clearBtnX = panelX + 8;
        clearBtnY = cy + CHIP_H + 5;
        // Places the mode button 6 px right of the Clear button, whose width is the text width
        // plus 10.
        modeBtnX = clearBtnX + client.font.width("Clear") + 16;
        modeBtnY = clearBtnY;

        sugX = panelX + 6;
        // Suggestions begin at a fixed offset below the mode button row and are drawn over the
        // panel.
        sugY = modeBtnY + CHIP_H + 36;
        sugW = PANEL_W - 12;
    }

    /**
     * When the list shrinks below the selection, the selection moves to 0, or -1 if empty; with
     * selection 5 and 3 new hits it becomes 0.
     */
    private void rebuildSuggestions() {
        suggestions = AhItemSuggest.suggest(query, MAX_SUG);
        if (selectedSug >= suggestions.size()) {
            selectedSug = suggestions.isEmpty() ? -1 : 0;
        }
    }

    /**
     * Passes characters through when disabled, unfocused or off an auction screen; while focused
     * every character is consumed, even rejected ones.
     */
    public boolean onChar(Screen screen, CharacterEvent event) {
        if (!AlsazoClientConfig.INSTANCE.ahSearch) {
            return true;
        }
        if (!focused || !AhGuiIndexer.isAhScreen(screen)) {
            return true;
        }
        if (!event.isAllowedChatCharacter()) {
            return false;
        }
        if (query.length() >= MAX_QUERY) {
            return false;
        }
        // Any edit drops the suggestion selection because the list will change.
        query = query + event.codepointAsString();
        selectedSug = -1;
        return false;
    }

    /**
     * Unfocused, only F and the arrow keys are handled here; focused, every key is consumed so
     * typing never triggers screen shortcuts.
     */
    public boolean onKey(Screen screen, KeyEvent event) {
        if (!AlsazoClientConfig.INSTANCE.ahSearch) {
            return true;
        }
        if (!AhGuiIndexer.isAhScreen(screen)) {
            return true;
        }
        int key = event.key();
        // F focuses the field when it is unfocused and its panel is not minimized, and the key is
        // consumed so the screen never sees it.
        if (!focused && key == GLFW.GLFW_KEY_F && !AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH)) {
            focused = true;
            return false;
        }
        // Left and right flip pages; the key is consumed only when AhPageNav reports the step
        // happened.
        if (!focused && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            Minecraft mc = Minecraft.getInstance();
            return !(key == GLFW.GLFW_KEY_LEFT ? AhPageNav.INSTANCE.prev(mc) : AhPageNav.INSTANCE.next(mc));
        }
        if (!focused) {
            return true;
        }
        // Escape only drops focus, and because it is consumed the screen does not receive it.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            focused = false;
            selectedSug = -1;
            return false;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            selectedSug = -1;
            runServerSearch(Minecraft.getInstance());
            return false;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!query.isEmpty()) {
                query = query.substring(0, query.length() - 1);
                selectedSug = -1;
            }
            return false;
        }
        // Down wraps around; with 3 suggestions, -1 goes to 0 and 2 goes to 0.
        if (key == GLFW.GLFW_KEY_DOWN) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                selectedSug = (selectedSug + 1) % suggestions.size();
            }
            return false;
        }
        if (key == GLFW.GLFW_KEY_UP) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                // Up from no selection or the first row goes to the last row.
                selectedSug = selectedSug <= 0 ? suggestions.size() - 1 : selectedSug - 1;
            }
            return false;
        }
        // Tab fills the query from the selected suggestion, or the first one, without sending a
        // search.
        if (key == GLFW.GLFW_KEY_TAB) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                int i = selectedSug >= 0 ? selectedSug : 0;
                applyHit(suggestions.get(i));
            }
            return false;
        }
        // While focused, all other keys are swallowed.
        return false;
    }

    /**
     * Only the left button is handled; the order of hit tests matters because the × lies inside
     * the field rectangle.
     */
    public boolean onClick(Screen screen, MouseButtonEvent event) {
        if (!AlsazoClientConfig.INSTANCE.ahSearch) {
            return true;
        }
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) {
            return true;
        }
        double mx = event.x();
        double my = event.y();
        if (event.button() != 0) {
            return true;
        }

        // Title bar controls such as drag, lock, minimize and color are handled first.
        if (AhPanelChrome.onClick(AhPanelChrome.Id.SEARCH, mx, my, panelX, panelY, PANEL_W, lockRect)) {
            return false;
        }
        // While minimized the controls below are not drawn, so only the 14 px strip takes the click.
        if (AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH)) {
            focused = false;
            return !inside(mx, my, panelX, panelY, PANEL_W, 14);
        }

        // Clear ×
        if (inside(mx, my, clearX, searchY, 14, BAR_H)) {
            query = "";
            selectedSug = -1;
            focused = true;
            return false;
        }
        if (inside(mx, my, searchX, searchY, searchW, BAR_H)) {
            focused = true;
            return false;
        }
        if (inside(mx, my, ahBtnX, ahBtnY, ahBtnW, BAR_H)) {
            selectedSug = -1;
            runServerSearch(Minecraft.getInstance());
            return false;
        }
        if (inside(mx, my, clearBtnX, clearBtnY, clearBtnW, CHIP_H)) {
            UiPrefs.INSTANCE.clearFilters();
            return false;
        }
        if (inside(mx, my, modeBtnX, modeBtnY, modeBtnW, CHIP_H)) {
            UiPrefs.INSTANCE.cycleHighlight();
            return false;
        }
        AhFilters[] all = AhFilters.values();
        for (int i = 0; i < all.length; i++) {
            if (inside(mx, my, chipX[i], chipY[i], chipW[i], CHIP_H)) {
                UiPrefs.INSTANCE.toggleFilter(all[i]);
                return false;
            }
        }

        // A suggestion click fills the query, marks that row selected, and sends the search at
        // once.
        if (focused || !query.isBlank()) {
            rebuildSuggestions();
            for (int i = 0; i < suggestions.size(); i++) {
                int y = sugY + 2 + i * SUG_H;
                if (inside(mx, my, sugX, y, sugW, SUG_H)) {
                    applyHit(suggestions.get(i));
                    selectedSug = i;
                    runServerSearch(Minecraft.getInstance());
                    return false;
                }
            }
        }

        // Other clicks on the panel drop focus but are consumed, so they never reach container
        // slots underneath. A minimized panel has already returned above.
        if (inside(mx, my, panelX, panelY, PANEL_W, panelH)) {
            focused = false;
            return false;
        }

        focused = false;
        // Let chest clicks through — we only consume panel/suggestions handled above.
        return true;
    }

    /**
     * Returns false when AhPanelChrome takes the drag, passing the scaled window size and the
     * expanded panel size.
     */
    public boolean onDrag(Screen screen, double mx, double my) {
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) {
            return true;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return true;
        }
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.SEARCH, mx, my, sw, sh, PANEL_W, panelH)) {
            return false;
        }
        return true;
    }

    /**
     * Forwarded so a drag in progress ends.
     */
    public void onRelease() {
        AhPanelChrome.onRelease();
    }

    /**
     * Turns an item id into search text by replacing underscores, so "diamond_sword" becomes
     * "diamond sword".
     */
    private void applyHit(AhItemSuggest.Hit hit) {
        if (hit == null) {
            return;
        }
        query = hit.itemId().replace('_', ' ');
    }

    /**
     * An empty query shows a hint and sends nothing; a call within 500 ms of the last accepted one
     * is dropped.
     */
    private void runServerSearch(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) {
            client.player.sendOverlayMessage(Component.literal("§dAlsazo §7type an item, then AH"));
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastServerSearchMs < 500L) {
            return;
        }
        // The timestamp is taken before sanitizing, so a query that sanitizes to nothing still
        // starts the 500 ms wait.
        lastServerSearchMs = now;
        // Keeps only ASCII letters, digits, space, underscore and hyphen, then caps the result at
        // MAX_QUERY characters. For example, "Dragon's Egg!" becomes "Dragons Egg".
        String clean = q.replaceAll("[^A-Za-z0-9 _\\-]", "").trim();
        if (clean.isEmpty()) {
            return;
        }
        if (clean.length() > MAX_QUERY) {
            clean = clean.substring(0, MAX_QUERY);
        }
        try {
            // Without a connection nothing is sent and no message is shown, though focus is still
            // cleared below.
            if (client.getConnection() != null) {
                client.getConnection().sendCommand("ah search " + clean);
                client.player.sendOverlayMessage(Component.literal("§dAlsazo §fAH search §e" + clean));
            }
        } catch (Exception e) {
            client.player.sendOverlayMessage(Component.literal("§cAlsazo search failed"));
        }
        // Focus drops after any attempt that passed the throttle and sanitizing, so typing no
        // longer goes to the field.
        focused = false;
    }

    private static boolean blink() {
        // True for 400 ms, then false for 400 ms, giving the cursor blink.
        return (System.currentTimeMillis() / 400L) % 2L == 0L;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Reads a field declared on AbstractContainerScreen by reflection; any failure returns
     * Integer.MIN_VALUE, which callers treat as "unknown".
     */
    private static int readInt(Object obj, String name) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Uses the same test as highlightSlots, but counts every listing, including those whose slot
     * index is out of range.
     */
    public int matchCount() {
        List<AhPageListing> page = AhGuiIndexer.INSTANCE.lastPage();
        int n = 0;
        EnumSet<AhFilters> filters = UiPrefs.INSTANCE.filters;
        for (AhPageListing row : page) {
            if (AhFilters.passes(row, filters, query)) {
                n++;
            }
        }
        return n;
    }

    public int pageCount() {
        return AhGuiIndexer.INSTANCE.lastPage().size();
    }

    /**
     * Drops focus, selection and any drag while keeping the query and filters for the next visit.
     */
    public void clearWhenClosed() {
        focused = false;
        selectedSug = -1;
        AhPanelChrome.onRelease();
    }
}
