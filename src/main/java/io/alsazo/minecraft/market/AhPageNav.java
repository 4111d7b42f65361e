/*
 * Moves between auction house pages from the client. It first tries to click a recognised arrow
 * button in the open chest screen, and otherwise sends /ah next or /ah prev; /ah <n> jumps to an
 * absolute page. A single timestamp enforces a 350 ms cooldown shared by every navigation call. A
 * 1-based page counter follows each successful move and any title given to parseTitle. Each move
 * shows a short action-bar message.
 */
package io.alsazo.minecraft.market;

import io.alsazo.minecraft.AhGuiIndexer;
import io.alsazo.minecraft.ClientGui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side page flipping — prev/next clicks the chest's arrow, or falls back to /ah commands.
 * The {@link #knownPage} is best-effort, tracked from navigation and the GUI title.
 */
public final class AhPageNav {
	public static final AhPageNav INSTANCE = new AhPageNav();

	private long lastNavMs;
	private int knownPage = 1;

	private AhPageNav() {}

	public int knownPage() {
		return Math.max(1, knownPage);
	}

	public void setKnownPage(int page) {
		knownPage = Math.max(1, page);
	}

	/** Parse {@code AH Page #2} / {@code Page 3} from a title. */
	public void parseTitle(String title) {
		if (title == null || title.isBlank()) return;
		// Strips § colour codes, each being the section sign plus one character, so a title like
		// §7Page §f3 reads as Page 3.
		String t = title.replaceAll("§.", "");
		// The first match wins, so AH Page #12 gives 12. Digits too large for an int throw
		// NumberFormatException and leave the counter unchanged.
		Matcher m = Pattern
				.compile("(?i)page\\s*[#:]?\\s*(\\d+)")
				.matcher(t);
		if (m.find()) {
			try {
				knownPage = Math.max(1, Integer.parseInt(m.group(1)));
			} catch (NumberFormatException ignored) {
			}
		}
	}

	public boolean prev(Minecraft client) {
		return navigate(client, false);
	}

	public boolean next(Minecraft client) {
		return navigate(client, true);
	}

	/** Jump to absolute {@code page} (1-based) by sending {@code /ah &lt;n&gt;}. */
	public boolean goPage(Minecraft client, int page) {
		if (client == null || client.player == null) return false;
		int target = Math.max(1, page);
		long now = System.currentTimeMillis();
		// The timestamp is updated before the command is sent, so even an attempt that fails still
		// starts a new 350 ms cooldown.
		if (now - lastNavMs < 350) return false;
		lastNavMs = now;
		// The counter is set to the target before sending and is not rolled back if the connection
		// is missing or the send throws.
		knownPage = target;
		try {
			if (client.getConnection() == null) return false;
			client.getConnection().sendCommand("ah " + target);
			client.player.sendOverlayMessage(Component.literal(
					"§dAlsazo §7AH page §f" + target));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean navigate(Minecraft client, boolean forward) {
		if (client == null || client.player == null) return false;
		long now = System.currentTimeMillis();
		// As in goPage, the cooldown starts before the screen checks, so a call made with no
		// auction screen open still blocks the next call for 350 ms.
		if (now - lastNavMs < 350) return false;
		lastNavMs = now;
		if (!(ClientGui.screen(client) instanceof AbstractContainerScreen<?> screen)) return false;
		if (!AhGuiIndexer.isAhScreen(screen)) return false;
		int slot = findNavSlot(screen, forward);
		// The counter moves only after a click was actually issued; the server's response isn't
		// awaited, and the counter never drops below 1.
		if (slot >= 0 && clickSlot(client, screen, slot)) {
			knownPage = Math.max(1, knownPage + (forward ? 1 : -1));
			client.player.sendOverlayMessage(Component.literal(
					"§dAlsazo §7" + (forward ? "next" : "prev") + " page §8· §f" + knownPage));
			return true;
		}
		// The command fallback covers both the case where no button was found and the case where
		// the click failed.
		try {
			if (client.getConnection() != null) {
				String cmd = forward ? "ah next" : "ah prev";
				client.getConnection().sendCommand(cmd);
				knownPage = Math.max(1, knownPage + (forward ? 1 : -1));
				client.player.sendOverlayMessage(Component.literal(
						"§dAlsazo §7" + cmd + " §8· page ~" + knownPage));
				return true;
			}
		} catch (Exception ignored) {
		}
		// Reached only when there is no connection or sending the command threw.
		client.player.sendOverlayMessage(Component.literal(
				"§cAlsazo §7couldn't find AH " + (forward ? "next" : "prev") + " button"));
		return false;
	}

	/**
	 * Best-guess nav arrow slot: a named button first, then an unnamed arrow item on the matching side
	 * (x &gt; 80 for next, x &lt; 80 for prev), else the last soft name match.
	 */
	private int findNavSlot(AbstractContainerScreen<?> screen, boolean forward) {
		// Returns the first slot whose name clearly means next or previous. Otherwise it remembers
		// the last loosely matching slot and returns -1 when nothing matched.
		AbstractContainerMenu menu = screen.getMenu();
		int best = -1;
		for (int i = 0; i < menu.slots.size(); i++) {
			Slot slot = menu.slots.get(i);
			ItemStack stack = slot.getItem();
			if (stack == null || stack.isEmpty()) continue;
			String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase();
			String id = ItemStacks.idOf(stack);
			boolean isNext = name.contains("next page") || name.equals("next")
					|| (name.contains("next") && name.contains("page"));
			boolean isPrev = name.contains("previous page") || name.contains("prev page")
					|| name.equals("previous") || name.equals("prev") || name.equals("back")
					|| (name.contains("previous") && name.contains("page"));
			// Plain arrow items: left arrow = prev, right = next.
			if (!isNext && !isPrev && (id.contains("arrow") || id.equals("spectral_arrow"))) {
				// Arrow items are assigned by slot x position in screen coordinates: an arrow at x
				// 152 counts as next, one at x 8 as previous. An arrow at exactly 80 counts as
				// neither.
				if (forward && slot.x > 80) isNext = true;
				if (!forward && slot.x < 80) isPrev = true;
			}
			if (forward && isNext) return i;
			if (!forward && isPrev) return i;
			// Fallback when only soft matches; the last one wins
			if (forward && name.contains("next")) best = i;
			if (!forward && (name.contains("prev") || name.contains("back"))) best = i;
		}
		return best;
	}

	private boolean clickSlot(Minecraft client, AbstractContainerScreen<?> screen, int slotIndex) {
		try {
			AbstractContainerMenu menu = screen.getMenu();
			if (slotIndex < 0 || slotIndex >= menu.slots.size()) return false;
			if (client.gameMode == null || client.player == null) return false;
			// Sends a left-click pickup (button 0) on the slot through the game mode, as a real
			// click would. Any Throwable is turned into false so navigate can try the command
			// fallback.
			client.gameMode.handleContainerInput(menu.containerId, slotIndex, 0,
					ContainerInput.PICKUP, client.player);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
