// Stand-in for Minecraft 26.2's net.minecraft.world.scores.Scoreboard: only what the Alsazo mod and the host use.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Objectives and which one each display slot shows (no scores are kept). */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /**
     * Takes only a name and a display name, whereas Minecraft's addObjective also requires the
     * objective's criteria and render type.
     */
    public Objective addObjective(String name, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }

    public Collection<Objective> getObjectives() {
        return Collections.unmodifiableCollection(objectives.values());
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayObjectives.remove(slot);
        else displayObjectives.put(slot, objective);
    }

    @Override
    public String toString() {
        return "Scoreboard";
    }
}
