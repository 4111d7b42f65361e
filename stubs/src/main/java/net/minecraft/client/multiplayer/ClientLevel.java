// Stand-in for Minecraft 26.2's net.minecraft.client.multiplayer.ClientLevel: only what the Alsazo mod and the host use.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
