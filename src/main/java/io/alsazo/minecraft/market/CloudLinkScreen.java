/*
 * Asks for a short pair code, trades it over HTTP for an agent token, and saves that token to
 * CloudSyncConfig. charTyped builds code from up to six uppercase letters and digits. The sixth
 * character, Enter, or the Unlock button calls tryUnlock. tryUnlock sets busy and sends a PUT on a
 * background thread. Results are posted back with Minecraft.execute, so busy, status and code
 * change only on the client thread. extractRenderState recomputes the layout each frame and stores
 * the button positions that mouseClicked tests against. Back and Escape return to the parent
 * screen.
 */
package io.alsazo.minecraft.market;

import io.alsazo.minecraft.ClientGui;
import io.alsazo.minecraft.CloudSyncConfig;
import io.alsazo.minecraft.AlsazoMod;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Type Studio pair code → PUT /api/agent/pair → save agent token → Market unlocks.
 */
public final class CloudLinkScreen extends Screen {
    /**
     * The connect timeout is 8 seconds; each request also sets a 15-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * A single worker runs link requests one at a time; the daemon flag keeps the thread from
     * holding the JVM open on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "alsazo-cloud-link");
        t.setDaemon(true);
        return t;
    });

    private final Screen parent;
    private String code = "";
    private String status = "Type the 6-character code from Studio";
    /**
     * True from submission until the result is posted back; while set it blocks typing and further
     * tryUnlock calls.
     */
    private boolean busy;

    /**
     * These starting sizes are overwritten on every render.
     */
    private int panelX, panelY, panelW = 280, panelH = 120;
    /**
     * Set during render and read by mouseClicked, so a click before the first frame tests against
     * zeroed positions.
     */
    private int linkBtnX, linkBtnY, backBtnX;

    public CloudLinkScreen(Screen parent) {
        super(Component.literal("Link Alsazo"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Only shows the linked state; the code can still be entered and submitted again.
        if (CloudSyncConfig.INSTANCE.hasToken()) {
            status = "Already linked · " + CloudSyncConfig.INSTANCE.status();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Up to 300 pixels wide, and 40 pixels narrower than the screen on small windows.
        panelW = Math.min(300, width - 40);
        panelH = 130;
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        int accent = UiPrefs.INSTANCE.accentColor;
        g.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xF0101018);
        g.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + 14, accent);
        g.text(font, "Link / Unlock Market", panelX + 8, panelY + 3, 0xFFFFFFFF, false);
        g.text(font, "Studio → Link Minecraft → code", panelX + 10, panelY + 22, 0xFFAAAAAA, false);
        // Unfilled positions show as underscores, e.g. "AB1" is drawn as "AB1___".
        String shown = code.isEmpty() ? "______" : padCode(code);
        g.text(font, shown, panelX + 10, panelY + 42, 0xFFFFFF88, false);

        linkBtnX = panelX + 10;
        linkBtnY = panelY + 64;
        // Each button is its label width plus 12, so this offset leaves a 4-pixel gap between
        // them.
        backBtnX = linkBtnX + font.width("Unlock") + 16;
        boolean linkH = inside(mouseX, mouseY, linkBtnX, linkBtnY, font.width("Unlock") + 12, 14);
        boolean backH = inside(mouseX, mouseY, backBtnX, linkBtnY, font.width("Back") + 12, 14);
        g.fill(linkBtnX, linkBtnY, linkBtnX + font.width("Unlock") + 12, linkBtnY + 14,
                linkH ? 0xFF3A2A34 : 0xFF1A1A28);
        g.fill(backBtnX, linkBtnY, backBtnX + font.width("Back") + 12, linkBtnY + 14,
                backH ? 0xFF3A2A34 : 0xFF1A1A28);
        g.text(font, busy ? "…" : "Unlock", linkBtnX + 6, linkBtnY + 3, 0xFFCCFFDD, false);
        g.text(font, "Back", backBtnX + 6, linkBtnY + 3, 0xFFCCFFDD, false);
        g.text(font, status, panelX + 10, panelY + panelH - 18, 0xFF88FFAA, false);
        // The superclass is called last so any registered widgets draw over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private static String padCode(String c) {
        StringBuilder sb = new StringBuilder(c);
        while (sb.length() < 6) sb.append('_');
        return sb.toString();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() != 0) return super.mouseClicked(event, doubled);
        double mx = event.x(), my = event.y();
        // Uses the same label-plus-12 widths and 14-pixel height as render, so the hit area
        // matches what was drawn.
        if (inside(mx, my, linkBtnX, linkBtnY, font.width("Unlock") + 12, 14)) {
            tryUnlock();
            return true;
        }
        if (inside(mx, my, backBtnX, linkBtnY, font.width("Back") + 12, 14)) {
            ClientGui.setScreen(Minecraft.getInstance(), parent);
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            tryUnlock();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!code.isEmpty()) code = code.substring(0, code.length() - 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            ClientGui.setScreen(Minecraft.getInstance(), parent);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (busy) return true;
        if (!event.isAllowedChatCharacter()) return false;
        String raw = event.codepointAsString();
        if (raw == null || raw.isEmpty()) return false;
        // Only the first character is used, upper-cased so "a" is accepted as "A".
        char c = Character.toUpperCase(raw.charAt(0));
        if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
            if (code.length() < 6) {
                code += c;
                // Submits automatically on the sixth character; more characters are consumed but
                // ignored while the code is full.
                if (code.length() == 6) tryUnlock();
            }
            return true;
        }
        // Other allowed characters, such as punctuation, go to the superclass unused.
        return super.charTyped(event);
    }

    private void tryUnlock() {
        if (busy) return;
        // Codes under four characters are rejected, so four or five characters can still be
        // submitted with Enter or the button.
        String cleaned = code.replaceAll("[^A-Z0-9]", "");
        if (cleaned.length() < 4) {
            status = "Need the Studio pair code";
            return;
        }
        busy = true;
        status = "Contacting sync.example…";
        IO.execute(() -> {
            try {
                // cleaned holds only A-Z and 0-9, so it can be placed inside the JSON string
                // without escaping.
                String body = "{\"pairCode\":\"" + cleaned + "\"}";
                String url = CloudSyncConfig.INSTANCE.cloudUrl() + "/api/agent/pair";
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .PUT(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                String json = res.body() == null ? "" : res.body();
                // Success needs a 2xx status, an agentToken key in the body, and a token longer
                // than 8 characters; anything else falls through to the failure path below.
                if (res.statusCode() >= 200 && res.statusCode() < 300 && json.contains("agentToken")) {
                    String token = extractJsonString(json, "agentToken");
                    if (token != null && token.length() > 8) {
                        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
                        // The token is saved on the worker thread; only the screen fields are
                        // updated back on the client thread.
                        CloudSyncConfig.INSTANCE.saveToken(gameDir, token);
                        Minecraft.getInstance().execute(() -> {
                            busy = false;
                            status = "Linked ✓ · Market unlocked";
                            code = "";
                        });
                        return;
                    }
                }
                // Shows the server's "reason" string when present, else the status code, e.g.
                // "HTTP 404".
                String reason = extractJsonString(json, "reason");
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    status = reason != null ? reason : "HTTP " + res.statusCode();
                });
            } catch (Exception e) {
                // Network errors, timeouts and bad URLs all end up here, with a generic status and
                // the exception logged.
                AlsazoMod.LOGGER.warn("cloud link failed: {}", e.toString());
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    status = "Link failed — check wifi";
                });
            }
        });
    }

    /**
     * Finds the quoted key, then the next colon, then returns the text between the following pair
     * of double quotes. For example, {"agentToken":"abc123xyz"} yields abc123xyz. Returns null
     * when any of these steps finds nothing.
     */
    private static String extractJsonString(String json, String key) {
        String needle = "\"" + key + "\"";
        int p = json.indexOf(needle);
        if (p < 0) return null;
        p = json.indexOf(':', p);
        if (p < 0) return null;
        p = json.indexOf('"', p + 1);
        if (p < 0) return null;
        int q = json.indexOf('"', p + 1);
        if (q < 0) return null;
        return json.substring(p + 1, q);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }
}
