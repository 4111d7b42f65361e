package io.alsazo.minecraft.market;

/** One parsed row from the AH chest GUI for a single page. */
public final class AhPageListing {
	public final int slotIndex;
	public final String itemId;
	public final String name;
	public final int count;
	public final int maxStack;
	public final double unitPrice;
	public final double totalPrice;
	public final boolean shulker;
	/** True when the shulker is (nearly) filled to the brim — not half-empty. */
	public final boolean shulkerFilled;
	/** Distinct item types inside a shulker. */
	public final int contentKinds;
	/** Total items counted in a shulker preview. */
	public final int contentCount;
	/** Space-separated item ids from shulker preview — for name search e.g. "diamond". */
	public final String contentIds;

	public AhPageListing(int slotIndex, String itemId, String name, int count, int maxStack,
			double unitPrice, double totalPrice, boolean shulker, boolean shulkerFilled,
			int contentKinds, int contentCount) {
		this(slotIndex, itemId, name, count, maxStack, unitPrice, totalPrice, shulker, shulkerFilled,
				contentKinds, contentCount, "");
	}

	public AhPageListing(int slotIndex, String itemId, String name, int count, int maxStack,
			double unitPrice, double totalPrice, boolean shulker, boolean shulkerFilled,
			int contentKinds, int contentCount, String contentIds) {
		this.slotIndex = slotIndex;
		this.itemId = itemId;
		this.name = name;
		this.count = count;
		this.maxStack = maxStack;
		this.unitPrice = unitPrice;
		this.totalPrice = totalPrice;
		this.shulker = shulker;
		this.shulkerFilled = shulkerFilled;
		this.contentKinds = contentKinds;
		this.contentCount = contentCount;
		// contentIds is never null after construction.
		this.contentIds = contentIds == null ? "" : contentIds;
	}

	public boolean fullStack() {
		// A maxStack of 0 or below is treated as 64; 16 of a 16-stack item is full.
		int cap = maxStack > 0 ? maxStack : 64;
		return count >= cap;
	}

	public boolean partialStack() {
		// Shulkers and zero-count rows never count as partial.
		return count > 0 && !fullStack() && !shulker;
	}

	public boolean priced() {
		// Either price being positive is enough.
		return unitPrice > 0 || totalPrice > 0;
	}

	/** Unit price more than 8% under the going unit rate, else under the book unit price. */
	public boolean underBook() {
		if (unitPrice <= 0 || !MoneyFmt.isSaneUnit(unitPrice)) return false;
		double going = MarketLocalDb.INSTANCE.goingUnit(itemId);
		// Going rate wins; the book price is used only when the going rate fails the sanity check.
		// With going 100, the unit must be under 92.
		if (MoneyFmt.isSaneUnit(going)) return unitPrice < going * 0.92;
		Double book = MarketLocalDb.INSTANCE.unit(itemId);
		if (book != null && MoneyFmt.isSaneUnit(book)) return unitPrice < book * 0.92;
		return false;
	}
}
