// Stand-in for Minecraft 26.2's net.minecraft.client.multiplayer.ClientPacketListener: only what the Alsazo mod and the host use.
package net.minecraft.client.multiplayer;

import net.minecraft.client.main.Main;

/** The connection to the server; what it sends is printed. */
public class ClientPacketListener {
    private final ServerData serverData;

    public ClientPacketListener(ServerData serverData) {
        this.serverData = serverData;
    }

    public ServerData getServerData() {
        return serverData;
    }

    /** Sends a command, given without its leading slash. */
    public void sendCommand(String command) {
        Main.print("[command] /" + command);
    }
}
