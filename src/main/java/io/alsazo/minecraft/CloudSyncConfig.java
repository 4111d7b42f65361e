/*
 * Holds the cloud endpoint, the agent token and a short status text that the intent poller and
 * market bridge read. reload rebuilds the values from the game directory's config folder, and
 * saveToken stores a new token. Every accessor is synchronized, so callers on the background
 * threads read values set by the game thread.
 */
package io.alsazo.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Cloud bot control — cloud URL with agent token. */
public final class CloudSyncConfig {
    public static final CloudSyncConfig INSTANCE = new CloudSyncConfig();

    private static final String DEFAULT_URL = "https://app.cloud-sync.example";

    private String cloudUrl = DEFAULT_URL;
    private String agentToken = "";
    private String status = "no token";

    private CloudSyncConfig() {
    }

    public synchronized void reload(Path gameDir) {
        try {
            Path dir = gameDir.resolve("config").resolve("alsazo");
            Files.createDirectories(dir);
            Path tokenFile = dir.resolve(".alsazo-agent-token");
            Path jsonFile = dir.resolve("cloud.json");
            // Resets to defaults first, so a key removed from the files since the last reload does
            // not keep its old value.
            cloudUrl = DEFAULT_URL;
            agentToken = "";
            if (Files.isRegularFile(jsonFile)) {
                String raw = Files.readString(jsonFile, StandardCharsets.UTF_8);
                String url = extractJsonString(raw, "cloudUrl");
                if (url != null && !url.isBlank()) {
                    // Removes one trailing slash so that paths starting with "/api/" can be
                    // appended without doubling it.
                    cloudUrl = url.trim().replaceAll("/$", "");
                }
                String tok = extractJsonString(raw, "agentToken");
                if (tok != null && !tok.isBlank()) {
                    agentToken = tok.trim();
                }
            }
            // The token file is read after cloud.json, so a non-blank token there overrides the
            // JSON one.
            if (Files.isRegularFile(tokenFile)) {
                String tok = Files.readString(tokenFile, StandardCharsets.UTF_8).trim();
                if (!tok.isBlank()) {
                    agentToken = tok;
                }
            }
            status = hasToken() ? "linked" : "no token";
        } catch (Exception e) {
            // The defaults set above may stay in effect, since the failure can happen after the
            // reset.
            status = "error";
            AlsazoMod.LOGGER.warn("cloud config reload failed: {}", e.toString());
        }
    }

    public synchronized boolean hasToken() {
        // A token of 8 characters or fewer counts as absent, and the poller and cloud pushes then
        // do nothing.
        return agentToken != null && agentToken.length() > 8;
    }

    public synchronized String cloudUrl() {
        return cloudUrl;
    }

    public synchronized String agentToken() {
        return agentToken;
    }

    public synchronized String status() {
        return status;
    }

    /**
     * The market bridge calls this from its pool thread to report "synced", "HTTP <code>" or
     * "error" after a cloud push.
     */
    public synchronized void setStatus(String s) {
        this.status = s;
    }

    public synchronized void saveToken(Path gameDir, String token) throws IOException {
        Path dir = gameDir.resolve("config").resolve("alsazo");
        Files.createDirectories(dir);
        // The token goes into the same file reload reads first, so it survives a reload and takes
        // priority over cloud.json.
        Files.writeString(dir.resolve(".alsazo-agent-token"), token.trim(), StandardCharsets.UTF_8);
        agentToken = token.trim();
        status = "linked";
    }

    /**
     * Finds the first quoted key, then the next colon, and returns the text between the next two
     * double quotes. For {"agentToken": "abc123"} with key agentToken it returns abc123. It
     * returns null if any of those markers is missing.
     */
    private static String extractJsonString(String json, String key) {
        String needle = "\"" + key + "\"";
        int pos = json.indexOf(needle);
        if (pos < 0) {
            return null;
        }
        pos = json.indexOf(':', pos);
        if (pos < 0) {
            return null;
        }
        pos = json.indexOf('"', pos + 1);
        if (pos < 0) {
            return null;
        }
        int end = json.indexOf('"', pos + 1);
        if (end < 0) {
            return null;
        }
        return json.substring(pos + 1, end);
    }
}
