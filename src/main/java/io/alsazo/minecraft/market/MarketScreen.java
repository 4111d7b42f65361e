/*
 * Shows a live summary of the local market book held by the MarketLocalDb singleton inside a
 * centred panel. The summary covers book size, last scan, hot items, recent items and a
 * unit/stack/shulker price sample. The text lines are rebuilt on every frame, so the panel follows
 * the book as it changes. Each frame also recomputes the swatch and button geometry, and
 * mouseClicked hit-tests against those stored values, so clicks depend on at least one frame
 * having been drawn. Button actions report through a status line that shows for four seconds.
 */
package io.alsazo.minecraft.market;

import io.alsazo.minecraft.ClientGui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class MarketScreen extends Screen {
    /** Accent presets shown as colour swatches in the header row. */
    private static final int[] PRESETS = {0xFFC47A96, 0xFF7C9CFF, 0xFF6BCB8A, 0xFFE8C46A, 0xFFB48CFF, 0xFFFF8D6B};

    /**
     * Vertical pixel offset of the text list; mouseScrolled keeps it at zero or above, but nothing
     * caps it at the list length.
     */
    private int scroll;
    private final List<String> lines = new ArrayList<>();
    /**
     * Panel, swatch and button geometry is written by extractRenderState and read by mouseClicked;
     * until the first frame all of it is zero.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int colorBtnX;
    private int exportBtnX;
    private int importBtnX;
    private int linkBtnX;
    private int btnY;
    private int btnH = 14;
    private String statusMsg = "";
    /**
     * Epoch millisecond time until which statusMsg is drawn.
     */
    private long statusUntil;

    public MarketScreen() {
        super(Component.literal("Alsazo Market"));
    }

    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Clears and refills the whole line list, so calling it repeatedly never duplicates entries.
     */
    private void rebuild() {
        lines.clear();
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        lines.add("\u00a7d\u00a7lAlsazo Market (M)");
        lines.add("\u00a77Live local book \u2014 stack-primary \u00b7 not official API");
        lines.add("\u00a78config/alsazo/market-local.json");
        lines.add("");
        lines.add("\u00a7fBook: \u00a7e" + db.size() + " \u00a7fitems");
        if (db.lastScanAt > 0L) {
            // Elapsed seconds are clamped at zero, so a scan time ahead of the clock shows "0s
            // ago"; 90,500 ms elapsed shows 90s.
            long ago = Math.max(0L, (System.currentTimeMillis() - db.lastScanAt) / 1000L);
            lines.add("\u00a77Last scan: \u00a7f" + db.lastScanPriced + " priced / " + db.lastScanSeen
                + " seen \u00a78(" + ago + "s ago)");
        } else {
            lines.add("\u00a7cNo scan yet \u2014 open /ah");
        }
        lines.add("");
        lines.add("\u00a7f\u00a7lHot (stack / ea going)");

        List<MarketLocalDb.PriceRow> hot = db.hot(8);
        if (hot.isEmpty()) lines.add(" \u00a78\u2014 empty \u2014");
        for (MarketLocalDb.PriceRow row : hot) {
            String name = row.name != null ? row.name : row.itemId;
            double stack = db.goingStack(row.itemId);
            double unit = db.goingUnit(row.itemId);
            // Prefers the sane stack price, then the unit price, and labels it /64 or /ea to
            // match. The per-unit suffix appears only when both are sane, e.g. stack 6400 and unit
            // 100 give "$6,400 /64 · $100/ea".
            double live = MoneyFmt.isSaneUnit(stack) ? stack : unit;
            lines.add(" \u00a7e" + shortName(name) + " \u00a7f" + MoneyFmt.format(live)
                + (MoneyFmt.isSaneUnit(stack) ? " \u00a78/64" : " \u00a78/ea")
                + (MoneyFmt.isSaneUnit(unit) && MoneyFmt.isSaneUnit(stack)
                    ? " \u00a77\u00b7 " + MoneyFmt.format(unit) + "/ea" : ""));
        }

        lines.add("");
        lines.add("\u00a7f\u00a7lRecent");
        for (MarketLocalDb.PriceRow row : db.recent(6)) {
            String name = row.name != null ? row.name : row.itemId;
            double stack = db.goingStack(row.itemId);
            double unit = db.goingUnit(row.itemId);
            double live = MoneyFmt.isSaneUnit(stack) ? stack : unit;
            // Falls back to the row's lowestUnit when neither going price is positive.
            lines.add(" \u00a77" + shortName(name) + " \u00a7f" + MoneyFmt.format(live > 0.0 ? live : row.lowestUnit)
                + (MoneyFmt.isSaneUnit(stack) ? " \u00a78/64" : ""));
        }

        lines.add("");
        lines.add("");
        lines.add("\u00a7f\u00a7lQuick calc (live going)");
        // The most recent row serves as the calculation sample.
        List<MarketLocalDb.PriceRow> sample = db.recent(1);
        if (!sample.isEmpty()) {
            MarketLocalDb.PriceRow row = sample.get(0);
            double unit = db.goingUnit(row.itemId);
            double stack = db.goingStack(row.itemId);
            double shulk = db.goingShulk(row.itemId);
            // Fill missing tiers from the ones that are known
            if (!MoneyFmt.isSaneUnit(stack) && MoneyFmt.isSaneUnit(unit)) stack = unit * 64.0;
            if (!MoneyFmt.isSaneUnit(unit) && MoneyFmt.isSaneUnit(stack)) unit = stack / 64.0;
            // Stack is filled before shulk, so a unit-only item still gets all tiers: unit 10
            // gives stack 640, then shulk 17,280, shown as "$17.3K".
            if (!MoneyFmt.isSaneUnit(shulk) && MoneyFmt.isSaneUnit(stack)) shulk = stack * 27.0;
            lines.add(" \u00a77" + shortName(row.name != null ? row.name : row.itemId) + " \u00a7f"
                + MoneyFmt.format(unit) + " \u00a78/ea \u00b7 " + MoneyFmt.format(stack) + " /64 \u00b7 "
                + MoneyFmt.format(shulk) + " shulk");
        } else {
            lines.add(" \u00a78scan /ah for calc sample");
        }

        lines.add("");
        lines.add("\u00a78Color \u00b7 Export \u00b7 Import \u00b7 B=export book key");
        lines.add("\u00a78Donut-safe \u00b7 no auto-buy \u00b7 Esc closes");
    }

    /**
     * Null becomes "?" and underscores become spaces. Names over 18 characters keep their first 16
     * plus an ellipsis, so an 18-character name is kept whole.
     */
    private static String shortName(String s) {
        if (s == null) return "?";
        s = s.replace('_', ' ');
        return s.length() > 18 ? s.substring(0, 16) + "\u2026" : s;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Rebuilding here keeps counts and prices current while the screen stays open.
        rebuild();

        // The panel is at most 360 by 280 and otherwise leaves a 20 pixel margin on each side,
        // then is centred.
        panelW = Math.min(360, width - 40);
        panelH = Math.min(280, height - 40);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        int accent = UiPrefs.INSTANCE.accentColor;

        // Background with a 2 pixel border, then the accent-coloured header strip drawn over its
        // top.
        graphics.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xF0101018);
        graphics.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + 14, accent);
        graphics.text(font, "Market book", panelX + 8, panelY + 3, 0xFFFFFFFF, false);

        btnY = panelY + 18;
        colorBtnX = panelX + 8;
        // Swatches are 14 pixels wide on a 16 pixel pitch; a white top bar marks the current
        // accent.
        for (int i = 0; i < PRESETS.length; i++) {
            int sx = colorBtnX + i * 16;
            graphics.fill(sx, btnY, sx + 14, btnY + 14, PRESETS[i]);
            if (PRESETS[i] == accent) graphics.fill(sx, btnY, sx + 14, btnY + 2, 0xFFFFFFFF);
        }

        // Each button is its label width plus 10, and buttons are spaced 6 pixels apart (16 minus
        // 10).
        exportBtnX = colorBtnX + PRESETS.length * 16 + 8;
        importBtnX = exportBtnX + font.width("Export") + 16;
        linkBtnX = importBtnX + font.width("Import") + 16;
        boolean expH = inside(mouseX, mouseY, exportBtnX, btnY, font.width("Export") + 10, btnH);
        boolean impH = inside(mouseX, mouseY, importBtnX, btnY, font.width("Import") + 10, btnH);
        boolean linkH = inside(mouseX, mouseY, linkBtnX, btnY, font.width("Link") + 10, btnH);
        graphics.fill(exportBtnX, btnY, exportBtnX + font.width("Export") + 10, btnY + btnH, expH ? 0xFF3A2A34 : 0xFF1A1A28);
        graphics.fill(importBtnX, btnY, importBtnX + font.width("Import") + 10, btnY + btnH, impH ? 0xFF3A2A34 : 0xFF1A1A28);
        graphics.fill(linkBtnX, btnY, linkBtnX + font.width("Link") + 10, btnY + btnH, linkH ? 0xFF3A2A34 : 0xFF1A1A28);
        graphics.text(font, "Export", exportBtnX + 5, btnY + 3, 0xFFCCFFDD, false);
        graphics.text(font, "Import", importBtnX + 5, btnY + 3, 0xFFCCFFDD, false);
        graphics.text(font, "Link", linkBtnX + 5, btnY + 3, 0xFFCCFFDD, false);

        // Lines sit 11 pixels apart. Lines outside the window between listTop and 20 pixels above
        // the panel bottom are skipped rather than clipped, which leaves room for the status line.
        int listTop = btnY + btnH + 6;
        int ty = listTop - scroll;
        for (String line : lines) {
            if (ty > listTop - 2 && ty < panelY + panelH - 20) graphics.text(font, line, panelX + 10, ty, 0xFFFFFFFF, false);
            ty += 11;
        }

        if (System.currentTimeMillis() < statusUntil && !statusMsg.isEmpty()) {
            graphics.text(font, statusMsg, panelX + 8, panelY + panelH - 14, 0xFF88FFAA, false);
        }

        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only the left button (0) is handled here; other buttons go straight to the superclass.
        if (event.button() != 0) return super.mouseClicked(event, doubled);
        double mx = event.x();
        double my = event.y();

        // Uses the same swatch geometry as rendering, saves the chosen accent through UiPrefs and
        // consumes the click.
        for (int i = 0; i < PRESETS.length; i++) {
            int sx = colorBtnX + i * 16;
            if (inside(mx, my, sx, btnY, 14, 14)) {
                UiPrefs.INSTANCE.accentColor = PRESETS[i];
                UiPrefs.INSTANCE.save();
                status("color set");
                return true;
            }
        }

        // Any exception from exportBook is reported as "export failed"; the click is consumed
        // either way.
        if (inside(mx, my, exportBtnX, btnY, font.width("Export") + 10, btnH)) {
            try {
                Path p = MarketLocalDb.INSTANCE.exportBook();
                status("exported " + p.getFileName());
                if (this.minecraft != null && this.minecraft.player != null) {
                    this.minecraft.player.sendOverlayMessage(Component.literal("\u00a7dAlsazo \u00a7fexported \u00a7e"
                        + p.getFileName()));
                }
            } catch (Exception e) {
                status("export failed");
            }
            return true;
        }

        if (inside(mx, my, importBtnX, btnY, font.width("Import") + 10, btnH)) {
            String msg = MarketLocalDb.INSTANCE.importLatestExport();
            status(msg);
            // Rebuilding right away makes the list show the imported data without waiting for the
            // next frame.
            rebuild();
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.sendOverlayMessage(Component.literal("\u00a7dAlsazo \u00a7f" + msg));
            }
            return true;
        }

        if (inside(mx, my, linkBtnX, btnY, font.width("Link") + 10, btnH)) {
            // Passes this screen into CloudLinkScreen while switching to it.
            if (this.minecraft != null) ClientGui.setScreen(this.minecraft, new CloudLinkScreen(this));
            return true;
        }

        return super.mouseClicked(event, doubled);
    }

    /**
     * A new status replaces the previous one and restarts the four-second window.
     */
    private void status(String s) {
        statusMsg = "\u00a7a" + s;
        statusUntil = System.currentTimeMillis() + 4000L;
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive, so a 14-wide swatch at x=8
     * covers 8 up to but not including 22.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel-up (positive scrollY) lowers the offset by 12 pixels per notch, with fractions
        // truncated; e.g. scroll 20 with scrollY -1 becomes 32.
        scroll = Math.max(0, scroll - (int) (scrollY * 12));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
