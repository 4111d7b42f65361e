/*
 * Builds short tooltip lines of market prices for an item stack, reading going and book prices
 * from MarketLocalDb and formatting them with MoneyFmt. forStack is the entry point: it drops
 * empty or auction-UI stacks and sends shulker boxes to shulkerLines. For other stacks it first
 * derives missing unit, stack and shulker prices from each other, then adds the best flip ROI, a
 * craft line from CraftSimple and an enchantment summary. Errors are caught and dropped, so the
 * list can come back empty or partly filled.
 */
package io.alsazo.minecraft.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class SimplePriceLines {

	private SimplePriceLines() {}

	public static List<Component> forStack(ItemStack stack) {
		List<Component> lines = new ArrayList<>();
		if (stack == null || stack.isEmpty()) {
			return lines;
		}
		try {
			String id = ItemStacks.idOf(stack);
			String pretty = ItemStacks.prettyName(stack);
			if (ItemStacks.isAhUiJunk(id, pretty)) {
				return lines;
			}

			if (ItemStacks.isShulker(stack)) {
				return shulkerLines(stack, lines);
			}

			// Missing prices are filled in a fixed order: unit from the book price, then stack
			// from unit, then unit from stack. For example, only a book unit of 2.5 gives a stack
			// of 160 and, with no going shulker price, a shulk of 160 * 27 = 4320.
			double stackVal = MarketLocalDb.INSTANCE.goingStack(id);
			double unitVal = MarketLocalDb.INSTANCE.goingUnit(id);
			// fall back to the book unit price when the going unit price is unusable
			if (!MoneyFmt.isSaneUnit(unitVal)) {
				Double book = MarketLocalDb.INSTANCE.unit(id);
				if (book != null && MoneyFmt.isSaneUnit(book)) {
					unitVal = book;
				}
			}
			if (!MoneyFmt.isSaneUnit(stackVal) && MoneyFmt.isSaneUnit(unitVal)) {
				stackVal = unitVal * 64.0;
			}
			if (!MoneyFmt.isSaneUnit(unitVal) && MoneyFmt.isSaneUnit(stackVal)) {
				unitVal = stackVal / 64.0;
			}
			// With neither price usable, only the enchantment line is shown and no shulker, ROI or
			// craft line is added.
			if (!MoneyFmt.isSaneUnit(unitVal) && !MoneyFmt.isSaneUnit(stackVal)) {
				appendEnchantsShort(stack, lines);
				return lines;
			}

			double shulkVal = MarketLocalDb.INSTANCE.goingShulk(id);
			if (!MoneyFmt.isSaneUnit(shulkVal) && MoneyFmt.isSaneUnit(stackVal)) {
				shulkVal = stackVal * 27.0;
			}

			if (MoneyFmt.isSaneUnit(unitVal)) {
				lines.add(Component.literal("§d" + MoneyFmt.format(unitVal) + " §7/ea §8going"));
			}
			if (MoneyFmt.isSaneUnit(stackVal)) {
				lines.add(Component.literal("§d" + MoneyFmt.format(stackVal) + " §7/64 §8going"));
			}
			if (MoneyFmt.isSaneUnit(shulkVal)) {
				lines.add(Component.literal("§d" + MoneyFmt.format(shulkVal) + " §7/shulk §8going"));
			}

			// Picks the flip with the largest absolute percentage, skipping any whose size is
			// under 1% or over 250%. Because the comparison is strict, the earlier entry wins on
			// ties.
			MarketLocalDb.FlipRoi best = null;
			for (MarketLocalDb.FlipRoi r : MarketLocalDb.INSTANCE.flipRois(id)) {
				if (Math.abs(r.pnlPct()) < 1.0 || Math.abs(r.pnlPct()) > 250.0) continue;
				if (best == null || Math.abs(r.pnlPct()) > Math.abs(best.pnlPct())) {
					best = r;
				}
			}
			if (best != null) {
				// Colour follows pnl: green at zero or above, red below. The figure shown is
				// pnlPct.
				String sign = best.pnl() >= 0 ? "§a" : "§c";
				String lab = shortRoiLabel(best.label());
				lines.add(Component.literal("§8" + lab + " " + sign + MoneyFmt.formatPct(best.pnlPct())
						+ " §8" + MoneyFmt.format(best.cost()) + "→" + MoneyFmt.format(best.sell())));
			}

			// Passes the already derived stackVal and unitVal, so the craft cost uses the same
			// fallbacks as the price lines.
			appendCraftShort(lines, id, stackVal, unitVal);
			appendEnchantsShort(stack, lines);
		} catch (Throwable ignored) {
		}
		return lines;
	}

	/**
	 * Substring tests run in order, and the first is a narrower case of the second. So a label
	 * like "buy stack ... /ea" gives stk→ea, and other labels with both /ea and stack give ea→stk.
	 * Unmatched labels over 12 characters are cut to 11 plus an ellipsis.
	 */
	private static String shortRoiLabel(String label) {
		if (label == null) return "ROI";
		if (label.contains("stack") && label.contains("/ea") && label.startsWith("buy stack")) {
			return "stk→ea";
		}
		if (label.contains("/ea") && label.contains("stack")) return "ea→stk";
		if (label.startsWith("buy shulk")) return "box→stk";
		if (label.contains("stack") && label.contains("shulk")) return "stk→box";
		return label.length() > 12 ? label.substring(0, 11) + "…" : label;
	}

	/**
	 * Values a box from its id-to-count contents map. A box holding one kind of item gets an item
	 * line, a box value and possibly a craft line. A mixed box lists up to three priced entries
	 * and a grand total.
	 */
	private static List<Component> shulkerLines(ItemStack stack, List<Component> lines) {
		Map<String, Integer> contents;
		try {
			contents = ItemStacks.containerContents(stack);
		} catch (Throwable t) {
			lines.add(Component.literal("§8box (preview unavailable)"));
			return lines;
		}
		if (contents.isEmpty()) {
			lines.add(Component.literal("§8empty / sealed box"));
			return lines;
		}
		if (contents.size() == 1) {
			Map.Entry<String, Integer> e = contents.entrySet().iterator().next();
			String cid = e.getKey();
			int c = e.getValue();
			double sh = MarketLocalDb.INSTANCE.goingShulk(cid);
			double tot = MarketLocalDb.INSTANCE.valueAmount(cid, c);
			// a nearly full box is valued from the shulker price
			if (c >= 1536 && MoneyFmt.isSaneUnit(sh) && sh > 0) {
				if (c >= 1664) tot = sh;
				else tot = sh * (c / 1728.0);
			}
			// A negative total shows as 0 on the item line, but the box val line appears only when
			// tot passes isSaneUnit.
			lines.add(Component.literal("§7" + shortName(cid) + " §f×" + c + " §d" + MoneyFmt.format(tot > 0 ? tot : 0)));
			if (MoneyFmt.isSaneUnit(tot)) {
				lines.add(Component.literal("§d" + MoneyFmt.format(tot) + " §7box val"));
			}

			CraftSimple.Edge edge = CraftSimple.edge(cid);
			if (edge != null && c >= 64 && MoneyFmt.isSaneUnit(tot)) {
				int out = CraftSimple.outCount(edge, c);
				double outU = MarketLocalDb.INSTANCE.goingUnit(edge.toId());
				double outS = MarketLocalDb.INSTANCE.goingStack(edge.toId());
				if (!MoneyFmt.isSaneUnit(outS) && MoneyFmt.isSaneUnit(outU)) {
					outS = outU * 64.0;
				}
				if (out > 0 && (MoneyFmt.isSaneUnit(outU) || MoneyFmt.isSaneUnit(outS))) {
					// Whole stacks of output are priced at the stack price and the remainder per
					// unit (or stack / 64). For example, out 100, outS 64 and outU 1.5 give 1 * 64
					// + 36 * 1.5 = 118.
					double sell = MoneyFmt.isSaneUnit(outS) && out >= 64
							? ((out / 64) * outS + (out % 64) * (MoneyFmt.isSaneUnit(outU) ? outU : outS / 64.0))
							: (MoneyFmt.isSaneUnit(outU) ? outU : outS / 64.0) * out;
					double pnl = sell - tot;
					lines.add(Component.literal("§7→" + edge.toLabel() + " "
							+ (pnl >= 0 ? "§a" : "§c") + MoneyFmt.formatPct(tot > 0 ? pnl / tot * 100.0 : 0)
							+ " §8" + MoneyFmt.format(pnl)));
				}
			}
			return lines;
		}
		double grand = 0;
		int show = 0;
		// Entries valued at zero or below add nothing and are not listed, so the "more" count
		// covers both unlisted priced entries and unpriced ones.
		for (Map.Entry<String, Integer> e : contents.entrySet()) {
			double tot = MarketLocalDb.INSTANCE.valueAmount(e.getKey(), e.getValue());
			if (tot > 0) {
				grand += tot;
				if (show < 3) {
					lines.add(Component.literal("§7" + shortName(e.getKey()) + "×" + e.getValue() + " §d" + MoneyFmt.format(tot)));
					show++;
				}
			}
		}
		if (contents.size() > show) {
			lines.add(Component.literal("§8+" + (contents.size() - show) + " more"));
		}
		if (grand > 0) {
			lines.add(Component.literal("§d" + MoneyFmt.format(grand) + " §7total"));
		}
		return lines;
	}

	/**
	 * Prices crafting one stack of 64 input items into the CraftSimple edge's output. The cost is
	 * stackVal, or unitVal * 64 when stackVal is unusable.
	 */
	private static void appendCraftShort(List<Component> lines, String id, double stackVal, double unitVal) {
		CraftSimple.Edge edge = CraftSimple.edge(id);
		if (edge == null) return;
		double outU = MarketLocalDb.INSTANCE.goingUnit(edge.toId());
		double outS = MarketLocalDb.INSTANCE.goingStack(edge.toId());
		// The output's unit price falls back to its book price, else to 0.
		if (!MoneyFmt.isSaneUnit(outU)) {
			Double book = MarketLocalDb.INSTANCE.unit(edge.toId());
			outU = book != null && MoneyFmt.isSaneUnit(book) ? book : 0;
		}
		if (!MoneyFmt.isSaneUnit(outS) && MoneyFmt.isSaneUnit(outU)) {
			outS = outU * 64.0;
		}
		if (!MoneyFmt.isSaneUnit(outU) && !MoneyFmt.isSaneUnit(outS)) return;
		int outFromStack = CraftSimple.outCount(edge, 64);
		if (outFromStack <= 0) return;
		double cost = MoneyFmt.isSaneUnit(stackVal) ? stackVal : unitVal * 64.0;
		double sell;
		// Splits the output into whole stacks and a remainder, the same way as in shulkerLines.
		if (MoneyFmt.isSaneUnit(outS) && outFromStack >= 64) {
			sell = (outFromStack / 64) * outS + (outFromStack % 64) * (MoneyFmt.isSaneUnit(outU) ? outU : outS / 64.0);
		} else {
			sell = (MoneyFmt.isSaneUnit(outU) ? outU : outS / 64.0) * outFromStack;
		}
		double pnl = sell - cost;
		String sign = pnl >= 0 ? "§a" : "§c";
		// The percentage is 0 when cost is not positive, which avoids dividing by zero.
		lines.add(Component.literal("§7craft→" + edge.toLabel() + " " + sign + MoneyFmt.formatPct(cost > 0 ? pnl / cost * 100.0 : 0) + " §8" + MoneyFmt.format(cost) + "→" + MoneyFmt.format(sell)));
	}

	/**
	 * All labels share one line, which is cut to 26 characters plus an ellipsis when it runs over
	 * 28.
	 */
	private static void appendEnchantsShort(ItemStack stack, List<Component> lines) {
		List<String> ench = enchantLabels(stack);
		if (ench.isEmpty()) return;
		String joined = String.join(", ", ench);
		if (joined.length() > 28) joined = joined.substring(0, 26) + "…";
		lines.add(Component.literal("§b" + joined));
	}

	/**
	 * Reads applied enchantments, then stored ones. A throw stops collection but keeps the labels
	 * gathered so far.
	 */
	private static List<String> enchantLabels(ItemStack stack) {
		List<String> out = new ArrayList<>();
		try {
			collectEnchants(stack.get(DataComponents.ENCHANTMENTS), out);
			collectEnchants(stack.get(DataComponents.STORED_ENCHANTMENTS), out);
		} catch (Throwable ignored) {
		}
		return out;
	}

	/**
	 * Each entry has its own try, so one bad holder is skipped without losing the others.
	 */
	private static void collectEnchants(ItemEnchantments ench, List<String> out) {
		if (ench == null || ench.isEmpty()) {
			return;
		}
		try {
			ench.entrySet().forEach(e -> {
				try {
					Holder<Enchantment> holder = e.getKey();
					int lvl = e.getIntValue();
					String key = null;
					try {
						key = holder.getRegisteredName();
					} catch (Throwable ignored) {
					}
					// Falls back to the path of the holder's resource key when the registered name
					// is missing or blank.
					if (key == null || key.isBlank()) {
						try {
							key = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
						} catch (Throwable ignored) {
						}
					}
					if (key == null) return;
					// Drops the namespace and turns underscores into spaces; a level above 1 is
					// appended. For example, "minecraft:fire_aspect" at level 2 becomes "fire
					// aspect 2".
					if (key.contains(":")) {
						key = key.substring(key.indexOf(':') + 1);
					}
					key = key.replace('_', ' ');
					if (key.length() > 14) key = key.substring(0, 12) + "…";
					if (lvl > 1) key = key + " " + lvl;
					out.add(key);
				} catch (Throwable ignored) {
				}
			});
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Underscores become spaces, and names over 14 characters are cut to 12 plus an ellipsis. No
	 * namespace is stripped here.
	 */
	private static String shortName(String id) {
		if (id == null) return "?";
		String s = id.replace('_', ' ');
		if (s.length() > 14) s = s.substring(0, 12) + "…";
		return s;
	}
}
