/*
 * Pulls market data out of item stacks: registry ids without namespace, lore text, a listing price
 * chosen from lore lines, and item counts inside shulker boxes. Text comes from a light pass over
 * the name, lore and custom-name components, or a full pass that builds the vanilla tooltip with
 * the client level. Container counts read the CONTAINER component first and fall back to "name x
 * count" text. Bulk checks then fall back to summing counts found in the lore. A separate filter
 * drops AH navigation items by id and display name.
 */
package io.alsazo.minecraft.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

/** Item helpers for AH listings. */
public final class ItemStacks {
	private ItemStacks() {}

	/**
	 * Returns "" for a null or empty stack. If the registry lookup throws, it uses the item's
	 * toString, lowercased and without the minecraft: prefix.
	 */
	public static String idOf(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return "";
		try {
			return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		} catch (Exception e) {
			return stack.getItem().toString().toLowerCase().replace("minecraft:", "");
		}
	}

	/** Strings only — safe on background thread (no client/tooltip ops). */
	public static List<String> lightLoreLines(ItemStack stack) {
		// Lines are added in this order: hover name, each lore line, then the custom name. Each
		// step catches its own errors, so a bad component skips only that part.
		List<String> out = new ArrayList<>();
		if (stack == null || stack.isEmpty()) return out;
		try {
			out.add(stack.getHoverName().getString());
		} catch (Throwable ignored) {
		}
		try {
			ItemLore lore = stack.get(DataComponents.LORE);
			if (lore != null) {
				for (Component line : lore.lines()) {
					if (line != null) out.add(line.getString());
				}
			}
		} catch (Throwable ignored) {
		}
		try {
			Component custom = stack.get(DataComponents.CUSTOM_NAME);
			// getHoverName already returns the custom name when one is set, so the contains check
			// normally skips it as a duplicate.
			if (custom != null && !out.contains(custom.getString())) out.add(custom.getString());
		} catch (Throwable ignored) {
		}
		return out;
	}

	/** Full vanilla tooltip — main/render thread only. */
	public static List<String> loreLines(Minecraft client, ItemStack stack) {
		// Starts from the light lines, so callers still get text when there is no client, no
		// level, or the tooltip build throws.
		List<String> out = lightLoreLines(stack);
		if (client == null || stack == null || stack.isEmpty()) return out;
		try {
			if (client.level == null) return out;
			Item.TooltipContext ctx = Item.TooltipContext.of(client.level);
			List<Component> tips = stack.getTooltipLines(
				ctx,
				client.player,
				client.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL
			);
			// The list is cleared only after getTooltipLines succeeds. The tooltip already holds
			// the name and lore, so it replaces the light lines instead of being merged with them.
			out.clear();
			for (Component t : tips) {
				if (t != null) out.add(t.getString());
			}
		} catch (Throwable ignored) {
		}
		return out;
	}

	/** Fast path — safe from any thread. */
	public static Double listingPriceFromLore(Minecraft client, ItemStack stack) {
		return listingPriceFromLines(lightLoreLines(stack));
	}

	/** Render-thread enrichment pass (slower, richer). */
	public static Double listingPriceFromLoreFull(Minecraft client, ItemStack stack) {
		return listingPriceFromLines(loreLines(client, stack));
	}

	/**
	 * Prefers the first sane price on a line that has a keyword such as price, bin, buy, cost or
	 * each. Otherwise it keeps a running best. A non-junk value replaces junk, and otherwise it
	 * replaces the best only when higher but under 50,000 times the best. For example, with sane
	 * non-junk values 100, 900, 50,000,000, the best moves 100 → 900 and stays there, because
	 * 50,000,000 is not below 900 × 50,000 = 45,000,000.
	 */
	private static Double listingPriceFromLines(List<String> lines) {
		Double firstPriceLine = null;
		Double bestAny = null;
		for (String line : lines) {
			String s = stripFormatting(line).toLowerCase(Locale.ROOT);
			Double p = MoneyFmt.parse(line);
			if (p == null || !MoneyFmt.isSaneUnit(p)) continue;
			boolean priceLine = s.contains("price") || s.contains("buy it now") || s.contains("bin")
				|| s.matches(".*\\bbuy\\b.*") || s.contains("cost") || s.contains("each");
			if (priceLine && firstPriceLine == null) firstPriceLine = p;
			if (bestAny == null) {
				bestAny = p;
			} else if (MoneyFmt.isMicroJunk(bestAny) && !MoneyFmt.isMicroJunk(p)) {
				bestAny = p;
			} else if (!MoneyFmt.isMicroJunk(p) && p > bestAny && p < bestAny * 50_000) {
				bestAny = p;
			}
		}
		Double best = firstPriceLine != null ? firstPriceLine : bestAny;
		// If no single line gave a sane price, all lines are joined and parsed as one string. That
		// result must still pass the sanity check below, or null is returned.
		if (best == null && !lines.isEmpty()) best = MoneyFmt.parse(String.join(" ", lines));
		if (best != null && !MoneyFmt.isSaneUnit(best)) return null;
		return best;
	}

	public static boolean isShulker(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		return idOf(stack).contains("shulker_box");
	}

	/** Filter AH UI chrome out of the live cache so it never reaches the price DB / overlay. */
	public static boolean isAhUiJunk(String itemId, String displayName) {
		String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
		String n = displayName == null ? ""
			: displayName.replaceAll("§.", "")
			.toLowerCase(Locale.ROOT).trim();
		if (n.contains("next page") || n.contains("previous page") || n.contains("prev page")) return true;
		if (n.contains("your items") || n.contains("go back") || n.contains("main menu")) return true;
		if (n.contains("refresh") || n.contains("sort by") || n.contains("filter")) return true;
		if (n.equals("next") || n.equals("back") || n.equals("info")) return true;
		if (n.matches("page\\s*\\d+.*") || n.matches(".*\\bpage\\s*\\d+.*")) return true;
		// Items commonly used as buttons are rejected only when the name is under four characters
		// or contains a navigation word. An arrow named "arrow" still passes.
		if (id.equals("arrow") || id.equals("hopper") || id.equals("chest") || id.equals("ender_chest")
			|| id.equals("barrier") || id.contains("glass_pane") || id.equals("nether_star")
			|| id.equals("compass") || id.equals("paper")) {
			if (n.length() < 4 || n.contains("page") || n.contains("menu") || n.contains("back") || n.contains("next")
				|| n.contains("your") || n.contains("sort") || n.contains("search")) {
				return true;
			}
		}
		return false;
	}

	/** Removes § color codes and trims. */
	public static String stripFormatting(String s) {
		if (s == null) return "";
		return s.replaceAll("§.", "").trim();
	}

	/** Shulker with any contents. */
	public static boolean isShulkerNonEmpty(ItemStack stack) {
		if (!isShulker(stack)) return false;
		return totalContents(stack) > 0;
	}

	/**
	 * A shulker counts as "filled" when it carries a bulk lot:
	 * ≥1664 total items or ≥26 stacks; the lore count is only used if that fails.
	 */
	public static boolean isShulkerBulkFilled(ItemStack stack) {
		if (!isShulker(stack)) return false;
		Map<String, Integer> c = containerContents(stack);
		int total = 0;
		int stacks = 0;
		for (int n : c.values()) {
			total += n;
			// Counts are rounded up to stacks of 64, with a minimum of one, so 130 items count as
			// 3 stacks. A full 27-slot box holds 1728, so 1664 (26 × 64) or 26 stacks means at
			// most one slot is missing.
			stacks += Math.max(1, (n + 63) / 64);
		}
		if (total >= 1664 || stacks >= 26) return true;
		return loreBulkCount(stack) >= 1664;
	}

	/** Count of items matching contentId inside the container. */
	public static int contentCountOf(ItemStack stack, String contentId) {
		if (stack == null || contentId == null || contentId.isBlank()) return 0;
		// Matching is loose. Either string may contain the other, but the reverse case needs an id
		// of at least 3 characters. So "diamond" also counts diamond_block.
		String want = contentId.toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_');
		int n = 0;
		for (Map.Entry<String, Integer> e : containerContents(stack).entrySet()) {
			String id = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "");
			if (id.equals(want) || id.contains(want) || (want.contains(id) && id.length() >= 3)) {
				n += e.getValue();
			}
		}
		return n;
	}

	/** Same as {@link #isShulkerBulkFilled}. */
	public static boolean isShulkerFilled(ItemStack stack) {
		return isShulkerBulkFilled(stack);
	}

	/** Total item count inside; falls back to the lore count when the container is empty. */
	public static int totalContents(ItemStack stack) {
		int t = 0;
		for (int n : containerContents(stack).values()) t += n;
		if (t > 0) return t;
		return loreBulkCount(stack);
	}

	/** Sums counts like {@code ×256} or {@code x64} from lore/display (listing tiles). */
	private static int loreBulkCount(ItemStack stack) {
		int total = 0;
		try {
			for (String line : lightLoreLines(stack)) {
				String s = stripFormatting(line).toLowerCase(Locale.ROOT);
				// Adds every ×N or xN found on every line: "×256" and "x64" give 320. Six digits
				// at most keeps parseInt within range.
				java.util.regex.Matcher m = java.util.regex.Pattern
					.compile("×\\s*(\\d{1,6})|[xX]\\s*(\\d{1,6})").matcher(s);
				while (m.find()) {
					String g = m.group(1) != null ? m.group(1) : m.group(2);
					try {
						total += Integer.parseInt(g);
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return total;
	}

	/** id -> total count inside a shulker. Multiple fallbacks so listing tiles still resolve. */
	public static Map<String, Integer> containerContents(ItemStack stack) {
		Map<String, Integer> map = new LinkedHashMap<>();
		if (stack == null || stack.isEmpty()) return map;
		try {
			ItemContainerContents box = stack.get(DataComponents.CONTAINER);
			if (box != null) {
				try {
					// Slots are merged per id, so two slots of 64 give 128. allItemsCopyStream is
					// read only when this pass leaves the map empty.
					box.nonEmptyItemCopyStream().forEach(inner -> {
						try {
							if (inner == null || inner.isEmpty()) return;
							map.merge(idOf(inner), inner.getCount(), Integer::sum);
						} catch (Throwable ignored) {
						}
					});
				} catch (Throwable ignored) {
				}
				if (map.isEmpty()) {
					try {
						box.allItemsCopyStream().forEach(inner -> {
							try {
								if (inner == null || inner.isEmpty()) return;
								map.merge(idOf(inner), inner.getCount(), Integer::sum);
							} catch (Throwable ignored) {
							}
						});
					} catch (Throwable ignored) {
					}
				}
			}
		} catch (Throwable ignored) {
		}

		// Fallback: parse "name x count" entries (e.g. "Diamond x64") from custom-name/lore.
		if (map.isEmpty()) {
			try {
				for (String line : lightLoreLines(stack)) {
					String s = stripFormatting(line).toLowerCase(Locale.ROOT).trim();
					java.util.regex.Matcher m = java.util.regex.Pattern
						.compile("([a-z][a-z0-9_ ]{2,32}?)\\s*[×x]\\s*(\\d{1,6})").matcher(s);
					// Only the first match on each line is used. The name part is lazy and 3 to 33
					// characters long, and spaces become underscores, so "iron ingot ×16" gives
					// iron_ingot=16. Names containing price or $ are skipped.
					if (m.find()) {
						String name = m.group(1).trim().replace(' ', '_');
						int qty = Integer.parseInt(m.group(2));
						if (qty > 0 && !name.contains("price") && !name.contains("$")) {
							map.merge(name, qty, Integer::sum);
						}
					}
				}
			} catch (Throwable ignored) {
			}
		}
		return map;
	}

	public static String prettyName(ItemStack stack) {
		// Returns "?" for a null or empty stack. Otherwise returns the display name, which is the
		// custom name when one is set.
		if (stack == null || stack.isEmpty()) return "?";
		return stack.getHoverName().getString();
	}
}
