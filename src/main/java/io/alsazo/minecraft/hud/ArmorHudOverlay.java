/*
 * Draws the player's worn armor as a column of item icons just right of the screen's bottom
 * centre, with each damageable piece's remaining durability beside it. The text is coloured by how
 * much durability is left. Nothing is drawn when the config toggle is off, there is no player, the
 * HUD is hidden or any screen is open.
 */
package io.alsazo.minecraft.hud;

import io.alsazo.minecraft.ClientGui;
import io.alsazo.minecraft.AlsazoClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class ArmorHudOverlay {
	public static final ArmorHudOverlay INSTANCE = new ArmorHudOverlay();

	private ArmorHudOverlay() {}

	public void render(Minecraft client, GuiGraphicsExtractor g) {
		if (!AlsazoClientConfig.INSTANCE.armorHud) return;
		if (client == null || client.player == null || ClientGui.hudHidden(client)) return;
		if (ClientGui.screen(client) != null) return; // vanilla HUD only
		int sw = client.getWindow().getGuiScaledWidth();
		int sh = client.getWindow().getGuiScaledHeight();
		// The column starts 95 scaled pixels right of centre and 74 above the bottom. Rows step 18
		// pixels, so four rows span 72.
		int x = sw / 2 + 95;
		int y = sh - 74;
		// Head → feet; empty slots still keep their row.
		EquipmentSlot[] slots = {
				EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET
		};
		int i = 0;
		for (EquipmentSlot slot : slots) {
			ItemStack stack = client.player.getItemBySlot(slot);
			if (stack.isEmpty()) {
				i++;
				continue;
			}
			int iy = y + i * 18;
			g.item(stack, x, iy);
			if (stack.isDamageableItem()) {
				int max = stack.getMaxDamage();
				int dmg = stack.getDamageValue();
				int left = max - dmg;
				float pct = max > 0 ? (float) left / max : 1f;
				// Red below 15% left, orange below 40%, otherwise green; e.g. max 250 with damage
				// 220 leaves 30, which is 0.12 and so red.
				int col = pct < 0.15f ? 0xFFFF_5555 : pct < 0.4f ? 0xFFFF_AA00 : 0xFF55_FF55;
				g.text(client.font, String.valueOf(left), x + 18, iy + 4, col, true);
			}
			i++;
		}
	}
}
