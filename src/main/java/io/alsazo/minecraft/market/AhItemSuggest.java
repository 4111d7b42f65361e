/*
 * Builds ranked autocomplete hits for the auction search box. A blank query returns hot rows from
 * the local price book, topped up with a fixed list of common valuables. Any other query is scored
 * against the book's hot and recent rows, then against every registry item. Results are
 * deduplicated by id, sorted and cut to the limit. Each hit carries an icon stack, plus a book
 * price when one is known.
 */
package io.alsazo.minecraft.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Item autocomplete for AH search — local book + full registry.
 */
public final class AhItemSuggest {
	private AhItemSuggest() {}

	public record Hit(String itemId, String label, ItemStack icon, Double bookUnit, int score) {}

	public static List<Hit> suggest(String raw, int limit) {
		if (raw == null) return List.of();
		// Spaces become underscores so the query compares directly with ids; scoreAdd turns them
		// back into spaces for display-name checks.
		String q = raw.toLowerCase(Locale.ROOT).trim().replace(' ', '_');
		if (q.isEmpty()) return hotDefaults(limit);
		List<Hit> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Book first (with prices / icons)
		for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.hot(40)) {
			scoreAdd(out, seen, row.itemId, row.name, liveBookPrice(row.itemId), q);
		}
		for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.recent(40)) {
			scoreAdd(out, seen, row.itemId, row.name, liveBookPrice(row.itemId), q);
		}
		// Full game item registry
		for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
			if (id == null) continue;
			String path = id.getPath();
			if (path == null || path.isEmpty()) continue;
			scoreAdd(out, seen, path, path.replace('_', ' '), null, q);
		}
		// Highest score first; ties prefer hits with a price, because a null price maps to 1 and
		// sorts after 0, then go alphabetically by id. A priced prefix match at 85 therefore
		// outranks an unpriced one at 80.
		out.sort(Comparator.comparingInt(Hit::score).reversed()
				.thenComparing(h -> h.bookUnit == null ? 1 : 0)
				.thenComparing(Hit::itemId));
		if (out.size() > limit) return out.subList(0, limit);
		return out;
	}

	private static List<Hit> hotDefaults(int limit) {
		List<Hit> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.hot(limit)) {
			ItemStack icon = stackOf(row.itemId);
			if (icon.isEmpty()) continue;
			String label = row.name != null ? row.name : row.itemId.replace('_', ' ');
			out.add(new Hit(row.itemId, label, icon, liveBookPrice(row.itemId), 0));
			seen.add(row.itemId);
		}
		// Fallback ids are added only while the book supplied fewer than the limit, skipping ids
		// already shown and ids the registry can't resolve.
		if (out.size() < limit) {
			for (String id : new String[] { "diamond", "netherite_ingot", "elytra", "shulker_box",
					"totem_of_undying", "beacon", "spawner", "emerald", "gold_ingot", "iron_ingot" }) {
				if (seen.contains(id)) continue;
				ItemStack icon = stackOf(id);
				if (icon.isEmpty()) continue;
				out.add(new Hit(id, id.replace('_', ' '), icon, liveBookPrice(id), 0));
				if (out.size() >= limit) break;
			}
		}
		return out;
	}

	/** Going stack price, else going unit price; null when neither is known. */
	private static Double liveBookPrice(String itemId) {
		if (itemId == null) return null;
		// 1) Going stack price
		double stack = MarketLocalDb.INSTANCE.goingStack(itemId);
		// A zero stack price, or one MoneyFmt rejects, falls through to the unit price.
		if (MoneyFmt.isSaneUnit(stack) && stack > 0) return stack;
		// 2) Going unit price
		double unit = MarketLocalDb.INSTANCE.goingUnit(itemId);
		if (MoneyFmt.isSaneUnit(unit) && unit > 0) return unit;
		// treat unknown as null, not $0
		return null;
	}

	private static void scoreAdd(List<Hit> out, Set<String> seen, String itemId, String name,
			Double unit, String q) {
		if (itemId == null || itemId.isBlank()) return;
		String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
		if (seen.contains(id)) return;
		String pretty = name != null ? name.toLowerCase(Locale.ROOT) : id.replace('_', ' ');
		int score = 0;
		// Score tiers, first match wins: 100 for an exact id or lowercase-name match, 80 for an id
		// prefix, 70 for a name prefix, 50 for an id substring, 40 for a name substring. Anything
		// else is dropped. For example, query diamond_s against diamond_sword scores 80, or 85
		// with a price.
		if (id.equals(q) || pretty.equals(q.replace('_', ' '))) score = 100;
		else if (id.startsWith(q)) score = 80;
		else if (pretty.startsWith(q.replace('_', ' '))) score = 70;
		else if (id.contains(q)) score = 50;
		else if (pretty.contains(q.replace('_', ' '))) score = 40;
		else return;
		if (unit != null && unit > 0) score += 5;
		ItemStack icon = stackOf(id);
		// Ids with no registry item are dropped before being marked seen, so a later candidate
		// with the same id can still be added.
		if (icon.isEmpty()) return;
		seen.add(id);
		out.add(new Hit(id, name != null ? name : id.replace('_', ' '), icon, unit, score));
	}

	/**
	 * Looks the id up only in the minecraft namespace after stripping that prefix. Ids that don't
	 * resolve, or whose path makes Identifier throw, yield ItemStack.EMPTY, which callers treat as
	 * "skip this hit".
	 */
	public static ItemStack stackOf(String itemId) {
		if (itemId == null || itemId.isBlank()) return ItemStack.EMPTY;
		String path = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
		try {
			Optional<Holder.Reference<Item>> opt =
					BuiltInRegistries.ITEM.get(Identifier.fromNamespaceAndPath("minecraft", path));
			if (opt.isEmpty()) return ItemStack.EMPTY;
			Item item = opt.get().value();
			return item.getDefaultInstance();
		} catch (Exception ignored) {
			return ItemStack.EMPTY;
		}
	}
}
