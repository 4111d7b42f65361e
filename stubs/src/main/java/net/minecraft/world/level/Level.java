// Stand-in for Minecraft 26.2's net.minecraft.world.level.Level: only what the Alsazo mod and the host use.
package net.minecraft.world.level;

import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
    public abstract Scoreboard getScoreboard();
}
