package io.alsazo.minecraft.market;

import net.minecraft.client.Minecraft;

/**
 * No-op stub — auto flip does nothing.
 */
public final class AhAutoFlip {
	public static final AhAutoFlip INSTANCE = new AhAutoFlip();

	private AhAutoFlip() {}

	/**
	 * Empty body, so calling it never changes any state.
	 */
	public void tick(Minecraft client) {
		// disabled feature
	}
}
