/*
 * Buffers actions in a lock-free queue so enqueue may be called from any thread. tick runs them
 * through ActionExecutor on whichever thread calls it and reports each outcome to that action's
 * own callback.
 */
package io.alsazo.minecraft;

import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;

public final class ActionQueue {
  public static final ActionQueue INSTANCE = new ActionQueue();

  @FunctionalInterface
  public interface ResultCallback {
    void onResult(boolean success, String message);
  }

  private final ConcurrentLinkedQueue<Pending> queue = new ConcurrentLinkedQueue<>();

  private ActionQueue() {
  }

  public void enqueue(String actionId, JsonObject params, ResultCallback callback) {
    queue.add(new Pending(actionId, params, callback));
  }

  public void tick(Minecraft client) {
    Pending p;
    // The loop drains until poll returns null, so actions added during the loop also run in this
    // tick. A failure gives a false result carrying the exception message, or "error" when the
    // message is null.
    while ((p = queue.poll()) != null) {
      try {
        String msg = ActionExecutor.execute(client, p.actionId, p.params);
        p.callback.onResult(true, msg);
      } catch (Exception e) {
        AlsazoMod.LOGGER.warn("Action failed: {}", e.toString());
        p.callback.onResult(false, e.getMessage() != null ? e.getMessage() : "error");
      }
    }
  }

  public int depth() {
    return queue.size();
  }

  public record Pending(String actionId, JsonObject params, ResultCallback callback) {
  }
}
