/*
 * Tracks the local player's health, food and experience level plus session counters, updated once
 * per client tick and read as JSON by the stats endpoint. tick, toJson and resetSession all lock
 * the same instance, so a reader sees one tick's values together. resetSession zeroes the counters
 * and restarts the session clock without touching the live stats.
 */
package io.alsazo.minecraft;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** The player's live stats and the session counters that GET /v1/stats reports. */
public final class PlayerStatsTracker {
    public static final PlayerStatsTracker INSTANCE = new PlayerStatsTracker();

    private boolean inWorld;
    private String playerName = "";
    private float health;
    private int food;
    private int level;
    private long sessionStartedAt = System.currentTimeMillis();
    /** Client ticks spent in a world since the last reset; 20 a second. */
    private long inWorldTicks;
    private int worldJoins;

    private PlayerStatsTracker() {
    }

    /** Client thread; the HTTP threads read through the synchronized toJson. */
    public synchronized void tick(Minecraft client) {
        LocalPlayer player = client.player;
        boolean now = player != null && client.level != null;
        // Counts only the tick where the state goes from out of a world to in one, so join, leave,
        // join gives 2.
        if (now && !inWorld) worldJoins++;
        inWorld = now;
        if (!now) return;
        playerName = player.getName().getString();
        health = player.getHealth();
        food = player.getFoodData().getFoodLevel();
        level = player.experienceLevel;
        inWorldTicks++;
    }

    public synchronized JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("inWorld", inWorld);
        // Player fields are written only while in a world, so after leaving they are left out
        // rather than showing stale values.
        if (inWorld) {
            o.addProperty("playerName", playerName);
            o.addProperty("health", health);
            o.addProperty("food", food);
            o.addProperty("level", level);
        }
        o.addProperty("sessionStartedAt", sessionStartedAt);
        // Integer division at 20 ticks a second: 1,210 ticks report 60 seconds, and partial
        // seconds are dropped.
        o.addProperty("sessionSeconds", inWorldTicks / 20L);
        o.addProperty("worldJoins", worldJoins);
        return o;
    }

    public synchronized void resetSession() {
        sessionStartedAt = System.currentTimeMillis();
        inWorldTicks = 0;
        worldJoins = 0;
    }
}
