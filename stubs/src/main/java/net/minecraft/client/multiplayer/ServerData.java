// Stand-in for Minecraft 26.2's net.minecraft.client.multiplayer.ServerData: only what the Alsazo mod and the host use.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
