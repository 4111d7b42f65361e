// Stand-in for Minecraft 26.2's net.minecraft.client.player.LocalPlayer: only what the Alsazo mod and the host use.
package net.minecraft.client.player;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

/** The client's player; what it shows or plays is printed. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.connection = connection;
    }

    /** Action-bar text above the hotbar. */
    public void sendOverlayMessage(Component message) {
        Main.print("[overlay] " + message.getString());
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        Main.print("[sound] " + sound.location() + " " + volume + " " + pitch);
    }
}
