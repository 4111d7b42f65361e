package io.alsazo.minecraft.hud;

import io.alsazo.minecraft.AlsazoClientConfig;

/**
 * Simple mode: subtle tint on slot-board items.
 * <p>OFF = white BL highlight. HOT (1) = tinted wash.
 */
public final class SimpleGlintStyle {
	public static final SimpleGlintStyle INSTANCE = new SimpleGlintStyle();

	private SimpleGlintStyle() {}

	/** 0 = OFF (white bottom-left), 1 = HOT (tinted wash), 2 = legacy (ignored — same as 1). */
	public int mode = 0;

	public boolean softTintEnabled() {
		// Tint needs both the config flag and a non-zero mode; modes 1 and 2 behave alike.
		return AlsazoClientConfig.INSTANCE.softGlint && mode != 0;
	}

	/** Accent ARGB for Simple mode HUD text. */
	public int hudAccent() {
		return softTintEnabled() ? 0xFFFF_B3C6 : 0xFFC0_C0FF;
	}
}
