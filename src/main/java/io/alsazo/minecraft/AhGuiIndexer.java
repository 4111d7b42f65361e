/*
 * Indexes auction-house style container screens on each client tick. It recognises them by title
 * and hashes the visible container slots to detect change. On a change, or once 2.5 s have passed,
 * it reparses each item's price from lore or display name. Results go to three places: an
 * immutable page snapshot for readers, per-item observations and page totals written into
 * MarketLocalDb, and optional posts to MarketBridge. Scans are throttled to one per 400 ms, and
 * closing the screen clears the page, the hash and the search overlay.
 */
package io.alsazo.minecraft;

import io.alsazo.minecraft.market.AhPageListing;
import io.alsazo.minecraft.market.AhPageNav;
import io.alsazo.minecraft.market.AhSearchOverlay;
import io.alsazo.minecraft.market.ItemStacks;
import io.alsazo.minecraft.market.MarketLocalDb;
import io.alsazo.minecraft.market.MoneyFmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Scans AH-style container GUIs while open and feeds {@link MarketLocalDb} (+ optional bridge sync). */
public final class AhGuiIndexer {
  public static final AhGuiIndexer INSTANCE = new AhGuiIndexer();

  /**
   * The hash covers title, slot count and the non-junk slots. It is reset to 0 on close, so the
   * first scan of a reopened screen normally counts as changed.
   */
  private int lastScreenHash = 0;
  private long lastScanMs = 0L;
  /** Last full slot parse; between parses only the slot hash is re-checked. */
  private long lastFullParseMs = 0L;
  /**
   * The volatile fields are written by tick and read through lastPage and lastScanSummary, so a
   * reader on another thread sees the latest values without locking.
   */
  private volatile List<AhPageListing> lastPage = List.of();
  private boolean wasAhOpen;
  private volatile int lastSeenSlots;
  private volatile int lastPriced;
  private volatile long lastIndexAt;
  private volatile String lastTitle = "";
  /**
   * Used only inside tick, so the plain HashMap takes no lock.
   */
  private final Map<String, Double> priceCache = new HashMap<>();
  /**
   * Time of the last full-book post; the book is resent at least once a minute while an AH screen
   * stays open.
   */
  private long lastBookPushMs;

  private AhGuiIndexer() {}

  public List<AhPageListing> lastPage() {
    return lastPage;
  }

  /**
   * Before any scan this reports waiting. Afterwards it shows priced/seen counts and seconds since
   * the last index, e.g. 12 priced of 45 seen, indexed 3 s ago, gives "12$/45 · 3s".
   */
  public String lastScanSummary() {
    if (lastIndexAt <= 0L) {
      return "waiting for /ah…";
    }
    long ago = Math.max(0L, (System.currentTimeMillis() - lastIndexAt) / 1000L);
    return lastPriced + "$/" + lastSeenSlots + " · " + ago + "s";
  }

  /** AH-like container GUIs, matched by title unless forceIndexAllChests is set. */
  public static boolean isAhScreen(Screen screen) {
    if (screen == null) return false;
    // Player inventory and creative screens are rejected before the forceIndexAllChests check, so
    // that flag never indexes them.
    if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return false;
    if (!(screen instanceof AbstractContainerScreen<?>)) return false;
    if (AlsazoClientConfig.INSTANCE.forceIndexAllChests) return true;
    String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
    String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
    if (t.isEmpty()) return false;
    // Checks run on the color-stripped, lowercased, trimmed title. The word-boundary regex matches
    // "ah" only as a whole word, so "Server AH" matches while "Ahead" does not.
    return t.contains("auction")
        || t.matches(".*\\bah\\b.*")
        || t.startsWith("ah ")
        || t.endsWith(" ah")
        || t.equals("ah")
        || t.contains("ah search")
        || t.contains("listings")
        || t.contains("black market")
        || t.contains("player shop")
        // "Your listings" pages are indexed like the AH
        || isYourListingsTitle(t)
        || (t.contains("order") && (t.contains("buy") || t.contains("sell") || t.contains("market")));
  }

  /** Whether the screen title looks like the player's own listings page. */
  public static boolean isYourListingsScreen(Screen screen) {
    if (screen == null || screen.getTitle() == null) return false;
    return isYourListingsTitle(stripColor(screen.getTitle().getString()).toLowerCase(Locale.ROOT));
  }

  /**
   * Expects lowercased text. A bare "your" matches only together with "ah", "auction" or "sale",
   * and those are substring checks here.
   */
  private static boolean isYourListingsTitle(String t) {
    if (t == null || t.isBlank()) return false;
    return t.contains("your item")
        || t.contains("your listing")
        || t.contains("your auction")
        || t.contains("my listing")
        || t.contains("my item")
        || t.contains("my auction")
        || t.contains("active listing")
        || t.contains("listed item")
        || (t.contains("your") && (t.contains("ah") || t.contains("auction") || t.contains("sale")));
  }

  /**
   * Removes each § together with the single character after it, e.g. "§6Auction" becomes
   * "Auction".
   */
  private static String stripColor(String s) {
    if (s == null) return "";
    return s.replaceAll("§.", "");
  }

  public void tick(Minecraft client) {
    if (client == null || client.player == null) return;
    Screen screen = ClientGui.screen(client);
    if (!(screen instanceof AbstractContainerScreen<?> containerScreen) || !isAhScreen(screen)) {
      // The reset happens only on the first tick after an AH screen was open, not on every tick
      // with no such screen.
      if (wasAhOpen) {
        wasAhOpen = false;
        lastScreenHash = 0;
        lastPage = List.of();
        AhSearchOverlay.INSTANCE.clearWhenClosed();
      }
      return;
    }
    // Set before the auto-index check, so closing still clears state and the overlay when indexing
    // is off.
    wasAhOpen = true;
    if (!AlsazoClientConfig.INSTANCE.ahAutoIndex) {
      return;
    }
    long now = System.currentTimeMillis();
    if (now - lastScanMs < 400L) {
      return;
    }

    String title = screen.getTitle() != null ? screen.getTitle().getString() : "";
    AbstractContainerMenu menu = containerScreen.getMenu();
    int totalSlots = menu.slots.size();
    // When the menu has at least 36 slots, the last 36 are taken as the player inventory and
    // skipped. For example, a 54-slot chest menu has 90 slots, so slots 0 to 53 are scanned.
    int playerSlots = totalSlots >= 36 ? 36 : 0;
    int containerEnd = Math.max(0, totalSlots - playerSlots);
    // Seeded with title and slot count, then folds in each non-junk stack's id, count, damage and
    // name. A page turn or a changed listing alters it, while junk UI items cannot trigger a
    // reparse.
    int hash = title.hashCode() * 31 + totalSlots;
    for (int i = 0; i < containerEnd && i < totalSlots; i++) {
      Slot slot = menu.slots.get(i);
      ItemStack stack = slot.getItem();
      if (stack == null || stack.isEmpty()) continue;
      String itemId = ItemStacks.idOf(stack);
      String display = ItemStacks.prettyName(stack);
      if (ItemStacks.isAhUiJunk(itemId, display)) continue;
      hash = 31 * hash + itemId.hashCode() + stack.getCount() * 17 + stack.getDamageValue() * 3 + display.hashCode();
    }
    boolean changed = hash != lastScreenHash;
    // Skip the full parse while the slot hash is unchanged and the last parse is under 2.5s old.
    if (!changed && now - lastFullParseMs < 2500L && !lastPage.isEmpty()) {
      // Both times advance even though nothing is reparsed. This restarts the 400 ms throttle and
      // keeps the summary's age near zero while the page is unchanged.
      lastScanMs = now;
      lastIndexAt = now;
      return;
    }

    List<MarketBridge.Listing> forBridge = new ArrayList<>();
    List<AhPageListing> page = new ArrayList<>();
    double pageTotal = 0;
    int priced = 0;
    int seen = 0;
    List<String> pageLines = new ArrayList<>();
    for (int i = 0; i < containerEnd && i < totalSlots; i++) {
      Slot slot = menu.slots.get(i);
      ItemStack stack = slot.getItem();
      if (stack == null || stack.isEmpty()) continue;
      String itemId = ItemStacks.idOf(stack);
      String display = ItemStacks.prettyName(stack);
      if (ItemStacks.isAhUiJunk(itemId, display)) continue;
      seen++;
      int count = stack.getCount();
      // Floored at 1, so the division and stack comparisons below never see zero.
      int maxStack = Math.max(1, stack.getMaxStackSize());
      boolean shulker = ItemStacks.isShulker(stack);
      // Prices are cached per id, count, name, damage and lore text, so each price is parsed once.
      // Past 400 entries the whole cache is dropped.
      String cacheKey = itemId + "|" + count + "|" + display.hashCode() + "|" + stack.getDamageValue()
          + "|" + ItemStacks.lightLoreLines(stack).hashCode();
      Double listingTotal = priceCache.get(cacheKey);
      if (listingTotal == null) {
        listingTotal = ItemStacks.listingPriceFromLore(client, stack);
        if (listingTotal == null) {
          listingTotal = MoneyFmt.parse(display);
        }
        if (listingTotal != null) {
          priceCache.put(cacheKey, listingTotal);
          if (priceCache.size() > 400) priceCache.clear();
        }
      }
      double unit = 0;
      double stackPrice = 0;
      boolean listingIsStackTotal = false;
      // Only a listing that passes isSaneUnit is interpreted. A shulker keeps the listing as both
      // unit and stack price, and other items go through resolveUnitAndStack.
      if (listingTotal != null && MoneyFmt.isSaneUnit(listingTotal)) {
        if (shulker) {
          stackPrice = listingTotal;
          unit = listingTotal; // 1 shulker per slot — do NOT divide by 27.
        } else {
          double[] unitAndStack = resolveUnitAndStack(itemId, listingTotal, count, maxStack);
          unit = unitAndStack[0];
          stackPrice = unitAndStack[1];
          listingIsStackTotal = unitAndStack[2] > 0.5;
        }
      }
      // A unit failing isSaneUnit is zeroed unless the listing was judged a stack total, in which
      // case the stack price is kept even if the divided unit fails.
      if (!MoneyFmt.isSaneUnit(unit) && !listingIsStackTotal) {
        unit = 0;
        stackPrice = 0;
      }
      // Contents count comes from containerContents. When that sums to zero for a shulker, it
      // falls back to totalContents.
      Map<String, Integer> contents = shulker ? ItemStacks.containerContents(stack) : Map.of();
      int contentKinds = contents.size();
      int contentCount = contents.values().stream().mapToInt(Integer::intValue).sum();
      if (contentCount == 0 && shulker) {
        contentCount = ItemStacks.totalContents(stack);
      }
      boolean filled = shulker && ItemStacks.isShulkerBulkFilled(stack);
      String contentIds = contents.isEmpty() ? "" : String.join(" ", contents.keySet());

      double pageUnit = unit;
      // For stack totals the page shows the price per item, e.g. 6400 for 64 items shows 100.
      if (listingIsStackTotal && count > 0 && MoneyFmt.isSaneUnit(stackPrice)) {
        pageUnit = stackPrice / count;
      }
      page.add(new AhPageListing(
          i,
          itemId,
          display,
          count,
          maxStack,
          pageUnit,
          stackPrice,
          shulker,
          filled,
          contentKinds,
          contentCount,
          contentIds));

      // Unpriced rows, and shulkers that are unfilled or unpriced, still appear in the page. They
      // are not counted as priced, add nothing to pageTotal and are not sent to the bridge.
      if (!shulker && listingTotal != null && MoneyFmt.isSaneUnit(listingTotal)) {
        if (listingIsStackTotal && count >= maxStack && maxStack >= 16) {
          // AH stack listing: lore is TOTAL for whole stack — never store as unit.
          MarketLocalDb.INSTANCE.observeStackTotal(itemId, display, stackPrice);
        } else if (MoneyFmt.isSaneUnit(unit)) {
          // A stack total is passed only for full stacks of items stacking to 16 or more, else 0.
          // E.g. 64 items at unit 100 give 6400, while 10 items give 0.
          double stackTot = count >= maxStack && maxStack >= 16 ? unit * count : 0;
          MarketLocalDb.INSTANCE.observe(itemId, display, unit, count, stackTot);
        }
        // Prefers a sane stackPrice, else unit times count. A row above 2.4e13 still counts as
        // priced but is left out of pageTotal.
        double rowTotal = (stackPrice > 0 && MoneyFmt.isSaneUnit(stackPrice)) ? stackPrice : unit * count;
        if (rowTotal > 0 && rowTotal <= 2.4e13) pageTotal += rowTotal;
        priced++;
        // At most 8 preview lines are kept, each showing the raw listing price rather than the
        // unit.
        if (pageLines.size() < 8) {
          pageLines.add(display + " " + MoneyFmt.format(listingTotal));
        }
        // When the listing is a stack total, the unit sent is listing divided by count. The stack
        // value falls back to unit times count, with count floored at 1.
        forBridge.add(new MarketBridge.Listing(itemId, display,
            listingIsStackTotal && count > 0 ? (listingTotal / count) : unit,
            stackPrice > 0 ? stackPrice : unit * Math.max(1, count), count));
      } else if (shulker && filled && stackPrice > 0 && MoneyFmt.isSaneUnit(stackPrice)) {
        // The box price is recorded against its content item only when the box holds a single kind
        // and at least 1664 of it.
        if (contentKinds == 1 && contentCount >= 1664) {
          String cid = contents.keySet().iterator().next();
          MarketLocalDb.INSTANCE.observeShulk(cid, stackPrice, contentCount);
        }
        pageTotal += stackPrice;
        priced++;
        if (pageLines.size() < 8) {
          pageLines.add(display + " " + MoneyFmt.format(stackPrice));
        }
        // A shulker is sent as one unit priced at its whole listing.
        forBridge.add(new MarketBridge.Listing(itemId, display, stackPrice, stackPrice, 1));
      }
    }

    // Wrapped unmodifiable so readers of lastPage cannot alter the published snapshot.
    lastPage = Collections.unmodifiableList(page);
    lastSeenSlots = seen;
    lastPriced = priced;
    lastIndexAt = now;
    lastTitle = stripColor(title);
    // AhPageNav receives the raw title, color codes included, and only when the slot hash changed.
    if (changed) AhPageNav.INSTANCE.parseTitle(title);
    lastScanMs = now;
    lastFullParseMs = now;
    lastScreenHash = hash;
    // On a player's own-listings page, the active order count is the number of non-junk rows,
    // priced or not, stored with the stripped title.
    if (isYourListingsTitle(lastTitle.toLowerCase(Locale.ROOT))) {
      int orders = 0;
      for (AhPageListing row : page) {
        if (row == null) continue;
        if (ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
        orders++;
      }
      MarketLocalDb.INSTANCE.setActiveOrders(orders, lastTitle);
    }
    MarketLocalDb.INSTANCE.lastPageTotal = pageTotal;
    MarketLocalDb.INSTANCE.lastPageItems = priced;
    MarketLocalDb.INSTANCE.lastPageTitle = lastTitle;
    MarketLocalDb.INSTANCE.lastPageLines = pageLines;
    MarketLocalDb.INSTANCE.lastScanAt = now;
    MarketLocalDb.INSTANCE.lastScanSeen = seen;
    MarketLocalDb.INSTANCE.lastScanPriced = priced;
    // saveIfNeeded is passed whether the page changed, and does this after all page fields above
    // are set.
    MarketLocalDb.INSTANCE.saveIfNeeded(changed);

    if (AlsazoClientConfig.INSTANCE.syncToBridge) {
      // Listings are posted only on change. The full book is posted on change, or when more than
      // 60 s have passed since the last book post.
      if (!forBridge.isEmpty() && changed) {
        MarketBridge.INSTANCE.postListings(forBridge);
      }
      if (changed || now - lastBookPushMs > 60_000L) {
        lastBookPushMs = now;
        MarketBridge.INSTANCE.postFullBook(MarketLocalDb.INSTANCE.all().values());
      }
    }

    // Logged only on change, so the 2.5 s reparses of an unchanged page stay silent.
    if (changed) {
      AlsazoMod.LOGGER.info("Alsazo AH: {} priced / {} seen · total {} · book {}",
          priced, seen, MoneyFmt.format(pageTotal), MarketLocalDb.INSTANCE.size());
    }
  }

  /**
   * Detect stack vs each listing.
   * Returns {unit, stackPrice, isStackTotal (1=yes 0=no)}.
   */
  private static double[] resolveUnitAndStack(String itemId, double listing, int count, int maxStack) {
    // Only a full stack is ambiguous: count at or above the max stack size, and both at least 16,
    // e.g. 64 of a 64-stack item.
    if (count >= maxStack && maxStack >= 16 && count >= 16) {
      double unitBook = MarketLocalDb.INSTANCE.unitSamplesGoing(itemId);
      double stackBook = MarketLocalDb.INSTANCE.stackSamplesGoing(itemId);
      // The stack-book test runs first and wins when both book figures match. A listing of 6400
      // for 64 items against a stack book of 6000 lies within 0.3 to 5 times that figure, giving
      // unit 100, stack 6400, flag 1.
      if (MoneyFmt.isSaneUnit(stackBook) && listing >= stackBook * 0.3 && listing <= stackBook * 5.0) {
        return new double[] {listing / count, listing, 1};
      }
      // Read as a per-unit price only when within 0.4 to 5 times the unit book and, if a stack
      // book exists, below 0.35 of it. E.g. unit book 100, no stack book, listing 120 gives unit
      // 120 and stack 7680.
      if (MoneyFmt.isSaneUnit(unitBook)
          && unitBook > 0
          && listing >= unitBook * 0.4
          && listing <= unitBook * 5.0
          && listing < unitBook * 20.0
          && (!MoneyFmt.isSaneUnit(stackBook) || listing < stackBook * 0.35)) {
        return new double[] {listing, listing * count, 0};
      }
      // A full stack matching neither book figure defaults to a stack total.
      return new double[] {listing / count, listing, 1};
    }
    // Partial stacks and small-stack items treat the listing as per-unit: 10 items listed at 50
    // give unit 50, stack 500, flag 0.
    return new double[] {listing, listing * Math.max(1, count), 0};
  }
}
