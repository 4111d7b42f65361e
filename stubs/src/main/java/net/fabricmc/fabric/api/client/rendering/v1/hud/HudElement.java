// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement: only what the Alsazo mod and the host use.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement {
    void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
