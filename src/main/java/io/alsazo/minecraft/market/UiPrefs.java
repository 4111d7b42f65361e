/*
 * Holds one shared set of UI preferences and mirrors it to a JSON file. init must run first: it
 * creates the directory, sets the path and loads, and until then load and save return at once.
 * Most setters write the file straight away. Filter changes only schedule a save 250 ms ahead,
 * which tick performs, so quick toggles end in a single write.
 */
package io.alsazo.minecraft.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.alsazo.minecraft.AlsazoMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Process-wide UI preferences, saved as alsazo/ui-prefs.json in the Fabric config directory.
 */
public final class UiPrefs {

	public static final UiPrefs INSTANCE = new UiPrefs();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * cycleHighlight steps this value through borders, dim and none.
	 */
	public String highlightMode = "borders";
	public final EnumSet<AhFilters> filters = AhFilters.none();

	public boolean panelsLocked = true;

	public int accentColor = 0xFFC47A96;

	/**
	 * cycleAccent walks these values in array order and wraps from the last back to the first.
	 */
	public static final int[] ACCENT_PRESETS = {
			0xFFC47A96, 0xFF7C9CFF, 0xFF6BCB8A, 0xFFE8C46A,
			0xFFB48CFF, 0xFFFF8D6B, 0xFF5EEAD4, 0xFFF472B6,
			0xFF1E1B2E, 0xFF0F172A, 0xFF1A1A2E, 0xFF2D1B2E,
			0xFF0B1F1A, 0xFF1C1917, 0xFF3B0D11, 0xFF111827
	};

	/**
	 * -1 is the unset value that resetPositions and resetEffectsPos write back.
	 */
	public int searchX = -1, searchY = -1;
	public int marketX = -1, marketY = -1;
	public boolean searchMinimized = false;
	public boolean marketMinimized = false;

	public boolean effectsLocked = true;
	public int effectsToastX = -1, effectsToastY = -1;
	public int effectsAccent = 0xFFFF9EC0;

	private Path file;
	/**
	 * Deadline in epoch milliseconds for a pending filter save; 0 means nothing is pending.
	 */
	private long filterSaveAt;

	private UiPrefs() {
	}

	public void init() {
		try {
			Path dir = FabricLoader.getInstance().getConfigDir().resolve("alsazo");
			Files.createDirectories(dir);
			file = dir.resolve("ui-prefs.json");
			load();
		} catch (Exception e) {
			AlsazoMod.LOGGER.warn("UiPrefs init failed: {}", e.toString());
		}
	}

	/**
	 * Keys missing from the file keep their current values. Filters are cleared and rebuilt once
	 * the scalar keys are read, and unknown filter names are skipped one at a time. A parse or
	 * type error stops reading, leaving fields read before it in place.
	 */
	public void load() {
		if (file == null || !Files.exists(file)) {
			return;
		}
		try (Reader r = Files.newBufferedReader(file)) {
			JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
			if (o.has("highlightMode")) highlightMode = o.get("highlightMode").getAsString();
			if (o.has("panelsLocked")) panelsLocked = o.get("panelsLocked").getAsBoolean();
			if (o.has("accentColor")) accentColor = o.get("accentColor").getAsInt();
			if (o.has("searchX")) searchX = o.get("searchX").getAsInt();
			if (o.has("searchY")) searchY = o.get("searchY").getAsInt();
			if (o.has("marketX")) marketX = o.get("marketX").getAsInt();
			if (o.has("marketY")) marketY = o.get("marketY").getAsInt();
			if (o.has("searchMinimized")) searchMinimized = o.get("searchMinimized").getAsBoolean();
			if (o.has("marketMinimized")) marketMinimized = o.get("marketMinimized").getAsBoolean();
			if (o.has("effectsLocked")) effectsLocked = o.get("effectsLocked").getAsBoolean();
			if (o.has("effectsToastX")) effectsToastX = o.get("effectsToastX").getAsInt();
			if (o.has("effectsToastY")) effectsToastY = o.get("effectsToastY").getAsInt();
			if (o.has("effectsAccent")) effectsAccent = o.get("effectsAccent").getAsInt();
			filters.clear();
			if (o.has("filters") && o.get("filters").isJsonArray()) {
				for (JsonElement el : o.getAsJsonArray("filters")) {
					try {
						filters.add(AhFilters.valueOf(el.getAsString()));
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Exception e) {
			AlsazoMod.LOGGER.debug("UiPrefs load failed: {}", e.toString());
		}
	}

	/**
	 * Rewrites every field to the file. Filters are stored by enum name so load can map them back
	 * with valueOf.
	 */
	public void save() {
		if (file == null) return;
		try {
			JsonObject o = new JsonObject();
			o.addProperty("highlightMode", highlightMode);
			o.addProperty("panelsLocked", panelsLocked);
			o.addProperty("accentColor", accentColor);
			o.addProperty("searchX", searchX);
			o.addProperty("searchY", searchY);
			o.addProperty("marketX", marketX);
			o.addProperty("marketY", marketY);
			o.addProperty("searchMinimized", searchMinimized);
			o.addProperty("marketMinimized", marketMinimized);
			o.addProperty("effectsLocked", effectsLocked);
			o.addProperty("effectsToastX", effectsToastX);
			o.addProperty("effectsToastY", effectsToastY);
			o.addProperty("effectsAccent", effectsAccent);
			JsonArray arr = new JsonArray();
			for (AhFilters f : filters) arr.add(f.name());
			o.add("filters", arr);
			try (Writer w = Files.newBufferedWriter(file)) {
				GSON.toJson(o, w);
			}
		} catch (Exception e) {
			AlsazoMod.LOGGER.debug("UiPrefs save failed: {}", e.toString());
		}
	}

	/**
	 * Each call pushes the deadline out again. Toggles at t and t + 100 ms give one save, on the
	 * first tick at or after t + 350 ms.
	 */
	public void saveFiltersSoon() {
		filterSaveAt = System.currentTimeMillis() + 250L;
	}

	/**
	 * Must be called regularly for scheduled filter saves to happen. The deadline is cleared
	 * before saving, so each schedule triggers one write.
	 */
	public void tick() {
		if (filterSaveAt > 0 && System.currentTimeMillis() >= filterSaveAt) {
			filterSaveAt = 0;
			save();
		}
	}

	/**
	 * If the current colour is not a preset, for instance after setAccent, it jumps to the second
	 * preset rather than the first.
	 */
	public void cycleAccent() {
		for (int i = 0; i < ACCENT_PRESETS.length; i++) {
			if (ACCENT_PRESETS[i] == accentColor) {
				accentColor = ACCENT_PRESETS[(i + 1) % ACCENT_PRESETS.length];
				save();
				return;
			}
		}
		accentColor = ACCENT_PRESETS[1];
		save();
	}

	public void setAccent(int argb) {
		// Keeps the low 24 RGB bits and forces full alpha, e.g. 0x123456 becomes 0xFF123456.
		accentColor = 0xFF000000 | (argb & 0xFFFFFF);
		save();
	}

	/**
	 * Turning a filter on first removes its paired opposite, so FULL_STACK/PARTIAL,
	 * SHULKER_FILLED/SHULKER_EMPTY and PRICED/UNDER_BOOK never end up set together through this
	 * method.
	 */
	public void toggleFilter(AhFilters f) {
		if (filters.contains(f)) {
			filters.remove(f);
		} else {
			switch (f) {
				case FULL_STACK:
					filters.remove(AhFilters.PARTIAL);
					break;
				case PARTIAL:
					filters.remove(AhFilters.FULL_STACK);
					break;
				case SHULKER_FILLED:
					filters.remove(AhFilters.SHULKER_EMPTY);
					break;
				case SHULKER_EMPTY:
					filters.remove(AhFilters.SHULKER_FILLED);
					break;
				case PRICED:
					filters.remove(AhFilters.UNDER_BOOK);
					break;
				case UNDER_BOOK:
					filters.remove(AhFilters.PRICED);
					break;
				default:
					break;
			}
			filters.add(f);
		}
		saveFiltersSoon();
	}

	public void clearFilters() {
		filters.clear();
		saveFiltersSoon();
	}

	/**
	 * A null or unrecognised mode restarts at borders.
	 */
	public void cycleHighlight() {
		String m = highlightMode == null ? "borders" : highlightMode;
		highlightMode = switch (m) {
			case "borders" -> "dim";
			case "dim" -> "none";
			default -> "borders";
		};
		if ("hide".equals(highlightMode)) highlightMode = "borders";
		save();
	}

	public void toggleLock() {
		panelsLocked = !panelsLocked;
		save();
	}

	public void setSearchPos(int x, int y) {
		searchX = x;
		searchY = y;
		save();
	}

	public void setMarketPos(int x, int y) {
		marketX = x;
		marketY = y;
		save();
	}

	public void resetPositions() {
		searchX = -1;
		searchY = -1;
		marketX = -1;
		marketY = -1;
		save();
	}

	public void toggleEffectsLock() {
		effectsLocked = !effectsLocked;
		save();
	}

	public void setEffectsPos(int x, int y) {
		effectsToastX = x;
		effectsToastY = y;
		save();
	}

	/**
	 * Same alpha forcing as setAccent, applied to the effects toast colour.
	 */
	public void setEffectsAccent(int argb) {
		effectsAccent = 0xFF000000 | (argb & 0xFFFFFF);
		save();
	}

	public void resetEffectsPos() {
		effectsToastX = -1;
		effectsToastY = -1;
		save();
	}
}
