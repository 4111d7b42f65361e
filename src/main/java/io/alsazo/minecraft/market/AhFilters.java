package io.alsazo.minecraft.market;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shared filter chips for Buy All / Undercut UI.
 * <p><b>Important:</b> {@link #PRICED} means the listing's lore/price path parsed a <i>number</i>.
 * We **do not** reject rows just because no price was parsed.
 * Only {@link #PRICED} and {@link #UNDER_BOOK} require a price.
 */
public enum AhFilters {
	FULL_STACK("64", "Full stacks", "Only max-stack listings (usually 64)"),
	PARTIAL("1-63", "Partial stacks", "Non-full stacks · not shulkers"),
	SHULKER_FILLED("Fill", "Full shulkers", "Nearly full box (≥26 stacks / 1664 items), not half-empty"),
	SHULKER_EMPTY("Phony", "Empty / near-empty shulkers", "Empty or <1 stack inside"),
	PRICED("$", "Has price lore", "Lore had a parseable $ price"),
	UNDER_BOOK("Deal", "Under going rate", "Unit under your going rate (~8%+)");

	public final String chip;
	public final String label;
	public final String desc;

	AhFilters(String chip, String label, String desc) {
		this.chip = chip;
		this.label = label;
		this.desc = desc;
	}

	/** True if this atom alone keeps the row (may be true with zero price). */
	public boolean matches(AhPageListing row) {
		if (row == null) return false;
		return switch (this) {
			case FULL_STACK -> row.fullStack();
			case PARTIAL -> row.partialStack();
			case SHULKER_FILLED -> row.shulker && row.shulkerFilled;
			// Fewer than 64 items counted inside, so under one full stack.
			case SHULKER_EMPTY -> row.shulker && row.contentCount < 64;
			case PRICED -> row.priced(); // only when user opts in
			case UNDER_BOOK -> row.underBook();
		};
	}

	/**
	 * AND all active filters. Empty set = no filter.
	 * Never requires a price unless {@link #PRICED} or {@link #UNDER_BOOK} is selected.
	 */
	public static boolean passes(AhPageListing row, Set<AhFilters> active) {
		if (row == null) return false;
		// A null or empty filter set keeps every non-null row.
		if (active == null || active.isEmpty()) return true;
		for (AhFilters f : active) {
			if (!f.matches(row)) return false;
		}
		return true;
	}

	/** Filters + item name/type match (word tokens, exact id, or shulker contents). */
	public static boolean passes(AhPageListing row, Set<AhFilters> active, String query) {
		if (!passes(row, active)) return false;
		if (!nameMatches(row, query)) return false;
		// This extra check runs only with SHULKER_FILLED active, a non-blank query and a shulker
		// row.
		if (active != null && active.contains(SHULKER_FILLED) && query != null && !query.isBlank()
				&& row.shulker) {
			// Searching for a real item (not a shulker box) must not surface every big shulker.
			// Box rows pass when the query names a shulker; otherwise contents must name the searched item.
			String q = ItemStacks.stripFormatting(query).toLowerCase(Locale.ROOT).trim();
			String id = row.itemId == null ? "" : row.itemId.toLowerCase(Locale.ROOT)
					.replace("minecraft:", "").replace(' ', '_');
			String qId = q.replace(' ', '_');
			if (id.contains("shulker") && (qId.contains("shulker") || q.contains("shulker"))) {
				return true;
			}
			// 1664 = 26 stacks × 64; a box counting fewer items is dropped here even if
			// shulkerFilled is set.
			if (row.contentCount < 1664) return false;
			if (row.contentIds != null && !row.contentIds.isBlank()) {
				String[] parts = row.contentIds.trim().split("\\s+");
				// Single content type: substring either way, in underscore or space form, so
				// "diamond" matches "diamond_block".
				if (parts.length == 1) {
					String only = parts[0].toLowerCase(Locale.ROOT).replace("minecraft:", "");
					String qn = q.replace('_', ' ');
					String on = only.replace('_', ' ');
					if (!only.contains(qId) && !qId.contains(only)
							&& !on.contains(qn) && !qn.contains(on)) {
						return false;
					}
				} else {
					// Several content types: the whole id list must contain the query.
					String contents = row.contentIds.toLowerCase(Locale.ROOT);
					if (!contents.contains(qId) && !contents.replace('_', ' ').contains(q.replace('_', ' '))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Name / type search.
	 * <ul>
	 * <li>{@code wool} — id containing {@code wool} (and contents such as {@code minecraft:wool})</li>
	 * <li>multi-word queries match when every word appears in id, name or contents</li>
	 * <li>shulker contents still match when the item isn't the box id</li>
	 * </ul>
	 */
	public static boolean nameMatches(AhPageListing row, String query) {
		if (query == null || query.isBlank()) return true;
		if (row == null) return false;
		String q = ItemStacks.stripFormatting(query).toLowerCase(Locale.ROOT).trim();
		if (q.isEmpty()) return true;
		String id = row.itemId == null ? "" : row.itemId.toLowerCase(Locale.ROOT)
				.replace("minecraft:", "").replace(' ', '_');
		String name = ItemStacks.stripFormatting(row.name == null ? "" : row.name)
				.toLowerCase(Locale.ROOT).replace('_', ' ');
		String contents = row.contentIds == null ? "" : row.contentIds.toLowerCase(Locale.ROOT)
				.replace("minecraft:", "");
		String qId = q.replace(' ', '_');
		String qName = q.replace('_', ' ');

		// Id match; a query containing the id needs an id of at least 3 chars.
		if (id.equals(qId) || id.contains(qId) || (qId.contains(id) && id.length() >= 3)) return true;
		// The same rule applies to display names, with underscores read as spaces.
		if (name.contains(qName) || (qName.contains(name) && name.length() >= 3)) return true;
		if (!contents.isEmpty()) {
			if (contents.contains(qId) || contents.replace('_', ' ').contains(qName)) return true;
			// Per-token contents match
			for (String part : contents.split("\\s+")) {
				if (part.isEmpty()) continue;
				if (part.equals(qId) || part.contains(qId) || (qId.contains(part) && part.length() >= 3)) {
					return true;
				}
				String pName = part.replace('_', ' ');
				if (pName.contains(qName) || (qName.contains(pName) && pName.length() >= 3)) return true;
			}
		}
		// Every word of a multi-word query must appear somewhere, in any order; "wool red" matches
		// id red_wool.
		String hay = (id + ' ' + name + ' ' + contents.replace('_', ' '));
		String[] tokens = qName.split("\\s+");
		if (tokens.length > 1) {
			for (String t : tokens) {
				if (t.isEmpty()) continue;
				if (!hay.contains(t) && !hay.contains(t.replace(' ', '_'))) return false;
			}
			return true;
		}
		// A one-word query that failed every check above.
		return false;
	}

	public static EnumSet<AhFilters> none() {
		return EnumSet.noneOf(AhFilters.class);
	}
}
