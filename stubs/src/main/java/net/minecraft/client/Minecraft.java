// Stand-in for Minecraft 26.2's net.minecraft.client.Minecraft: only what the Alsazo mod and the host use.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

/** The client. The host launcher fills player/level/gameMode on join and clears them on leave. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public File gameDirectory = new File("run").getAbsoluteFile();
    private final Window window = new Window();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** The connection to the server, or null when not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** The server's entry, or null in single player or out of a world. */
    public ServerData getCurrentServer() {
        ClientPacketListener c = getConnection();
        return c == null ? null : c.getServerData();
    }

    public boolean hasSingleplayerServer() {
        return getConnection() != null && getCurrentServer() == null;
    }

    /** Queues a task for the client thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Host side: runs the queued tasks (on the client thread). */
    public void runAllTasks() {
        for (Runnable r; (r = pendingRunnables.poll()) != null; ) r.run();
    }
}
