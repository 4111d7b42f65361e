/*
 * Turns a remote action id and its optional JSON params into a client-side reaction: an overlay
 * message, a layered sound, or an effect event passed to ClientLiveEffects. execute returns a
 * short tag naming the branch it took. It throws IllegalStateException when there is no player or
 * when no branch matches, so callers read a return as success and an exception as failure.
 * World-changing ids never touch the world; they become the same kind of effect event plus a quiet
 * sound. Params may be null, and every key lookup then falls back to a default.
 */
package io.alsazo.minecraft;

import com.google.gson.JsonObject;

import io.alsazo.minecraft.hud.ClientLiveEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public final class ActionExecutor {
  private ActionExecutor() {}

  /**
   * Branches are tried in order: ping, play_sound, the message ids, the effect ids, then the
   * world-changing set. A null actionId matches none of them and ends at the unknown-action throw.
   */
  public static String execute(Minecraft client, String actionId, JsonObject params) {
    if (client == null || client.player == null) {
      throw new IllegalStateException("Not in a world — join a world first");
    }
    if ("ping".equals(actionId)) return "pong";
    if ("play_sound".equals(actionId)) {
      playAlertSound(client, params);
      return "sound";
    }
    if ("say".equals(actionId) || "title".equals(actionId) || "toast".equals(actionId)) {
      // The first present key wins: "message", then "text", else "Alsazo". A key holding an object
      // or JSON null makes getAsString throw, which fails the action.
      String msg = params != null && params.has("message") ? params.get("message").getAsString()
          : (params != null && params.has("text") ? params.get("text").getAsString() : "Alsazo");
      client.player.sendOverlayMessage(Component.literal("§d" + msg));
      ClientLiveEffects.INSTANCE.onEvent("toast", "Alsazo", msg);
      return "toast";
    }
    if ("client_effect".equals(actionId) || "gift_fx".equals(actionId) || "follow_fx".equals(actionId)
        || "sub_fx".equals(actionId) || "simulate_gift".equals(actionId)) {
      // Visual effect only, no sound.
      String kind = params != null && params.has("kind") ? params.get("kind").getAsString()
          : (actionId.contains("follow") ? "follow" : actionId.contains("sub") ? "subscribe" : "gift");
      String user = params != null && params.has("user") ? params.get("user").getAsString()
          : (params != null && params.has("userName") ? params.get("userName").getAsString() : "Viewer");
      // detail takes the first key present among giftName, gift, detail, message and name, else
      // the empty string.
      String detail = params != null && params.has("giftName") ? params.get("giftName").getAsString()
          : (params != null && params.has("gift") ? params.get("gift").getAsString()
              : (params != null && params.has("detail") ? params.get("detail").getAsString()
                  : (params != null && params.has("message") ? params.get("message").getAsString()
                      : (params != null && params.has("name") ? params.get("name").getAsString() : ""))));
      ClientLiveEffects.INSTANCE.onEvent(kind, user, detail);
      return "client_fx";
    }
    if (isWorldChaos(actionId)) {
      // World-changing actions are shown as client-side effects only.
      String user = params != null && params.has("user") ? params.get("user").getAsString()
          : (params != null && params.has("userName") ? params.get("userName").getAsString() : "Viewer");
      String detail = chaosDetail(actionId, params);
      String kind = guessKind(params, actionId);
      ClientLiveEffects.INSTANCE.onEvent(kind, user, detail);
      // The sound is fixed and does not depend on the kind, unlike play_sound.
      client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 1.3f);
      return "client_fx_safe";
    }
    throw new IllegalStateException("Unknown action: " + actionId);
  }

  /** Plays a layered alert sound for the given sound kind. */
  private static void playAlertSound(Minecraft client, JsonObject params) {
    // The id comes from soundId, then sound, lowercased, with "alert" as the default. "alert" and
    // any unlisted id play the default two-sound layer.
    String id = params != null && params.has("soundId") ? params.get("soundId").getAsString().toLowerCase()
        : (params != null && params.has("sound") ? params.get("sound").getAsString().toLowerCase() : "alert");
    switch (id) {
      case "gift" -> {
        client.player.playSound(SoundEvents.PLAYER_LEVELUP, 0.32f, 1.28f);
        client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 1.42f);
        client.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.55f);
      }
      case "follow" -> {
        client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.52f, 1.22f);
        client.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.48f);
      }
      case "sub", "subscribe" -> {
        client.player.playSound(SoundEvents.PLAYER_LEVELUP, 0.42f, 0.98f);
        client.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.42f, 1.12f);
        client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.38f, 1.08f);
      }
      case "like" -> client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.45f, 1.55f);
      default -> {
        client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.4f, 1.15f);
        client.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.25f, 1.3f);
      }
    }
  }

  /**
   * Besides the listed ids, any id prefixed "chaos_" or "world_" counts, e.g. "world_border".
   */
  private static boolean isWorldChaos(String actionId) {
    if (actionId == null) return false;
    return switch (actionId) {
      case "give_item", "spawn_mob", "spawn", "mob", "summon_tnt", "tnt", "time_set", "weather",
          "clear_mobs", "lightning" -> true;
      default -> actionId.startsWith("chaos_") || actionId.startsWith("world_");
    };
  }

  /**
   * With {"mob":"zombie"} this gives "zombie". With params that hold none of the keys,
   * "summon_tnt" becomes "summon tnt". With null params the raw id is returned unchanged.
   */
  private static String chaosDetail(String actionId, JsonObject params) {
    if (params == null) return actionId;
    if (params.has("mob")) return params.get("mob").getAsString();
    if (params.has("item")) return params.get("item").getAsString();
    if (params.has("giftName")) return params.get("giftName").getAsString();
    if (params.has("detail")) return params.get("detail").getAsString();
    return actionId.replace('_', ' ');
  }

  /**
   * The order is: an explicit kind, then "gift" when giftName is present, then "follow" when the
   * id contains follow. Anything else is "gift", e.g. "spawn_mob" with no params.
   */
  private static String guessKind(JsonObject params, String actionId) {
    if (params != null && params.has("kind")) return params.get("kind").getAsString();
    if (params != null && params.has("giftName")) return "gift";
    if (actionId != null && actionId.contains("follow")) return "follow";
    return "gift";
  }
}
