// Stand-in for Minecraft 26.2's net.minecraft.world.scores.Objective: only what the Alsazo mod and the host use.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;

    public Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Unlike the game's Objective, changing the name here does not notify the scoreboard.
     */
    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "Objective[" + name + "]";
    }
}
