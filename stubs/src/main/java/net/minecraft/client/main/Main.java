// Stand-in for Minecraft 26.2's net.minecraft.client.main.Main: the host launcher, doing Fabric Loader's and the game's part.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

import com.google.gson.*;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.fabricmc.api.*;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.*;
import net.fabricmc.fabric.api.client.screen.v1.*;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.*;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.*;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.*;
import net.minecraft.world.item.component.*;
import net.minecraft.world.item.enchantment.*;
import net.minecraft.world.scores.*;
import org.lwjgl.glfw.GLFW;

/**
 * Starts the mods as Fabric does (every fabric.mod.json's main entrypoints, then the client ones),
 * runs the client thread at 20 ticks a second and plays commands on it, one a line from standard
 * input. What the game would show or send is printed as one {@code [kind] ...} line each.
 * In-process tests use {@link #boot}, {@link #run}, {@link #OUTPUT}, {@link #lastShot}, {@link #shutdown}.
 */
public final class Main {
    /** Every printed line, in order. */
    public static final List<String> OUTPUT = new CopyOnWriteArrayList<>();

    private static final LinkedBlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();
    private static final long TICK = 50_000_000L;
    private static final Object PRINT_LOCK = new Object(), BOOT_LOCK = new Object();
    private static volatile Thread clientThread;
    private static volatile boolean running;
    /** Ticks completed; a command returns once the tick after it is done. */
    private static volatile long ticks;
    private static volatile GuiGraphicsExtractor lastShot;
    private static boolean initialized;
    private static double mouseX = -1, mouseY = -1;
    private static int nextContainerId = 1;
    private static String lastTickError;

    private Main() {}

    /**
     * Takes only --gameDir from the arguments (default "run") and then plays text commands from
     * standard input until end of input or a "quit" line. The game's own Main instead parses its
     * whole option set with jopt-simple, including username, window size, and asset and game
     * directories, and opens the game window.
     */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) dir = Path.of(args[++i]);
        try {
            boot(dir);
        } catch (RuntimeException e) {
            print("[host] error: " + describe(e));
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) run(line);
        shutdown();
        System.exit(0);
    }

    /** Prints one line and keeps it in {@link #OUTPUT}. */
    public static void print(String line) {
        String l = line.replace("\r", "").replace('\n', ' ');
        synchronized (PRINT_LOCK) {
            OUTPUT.add(l);
            System.out.println(l);
        }
    }

    /** The extractor of the last {@code shot}, or null. */
    public static GuiGraphicsExtractor lastShot() {
        return lastShot;
    }

    /** Sets the game dir, starts the client thread and (once) runs the entrypoints on it; returns after them. */
    public static Minecraft boot(Path gameDir) {
        synchronized (BOOT_LOCK) {
            Minecraft mc = Minecraft.getInstance();
            if (running) return mc;
            if (!initialized) {
                Path dir = gameDir.toAbsolutePath().normalize();
                FabricLoaderImpl.INSTANCE.setGameDir(dir);
                mc.gameDirectory = dir.toFile();
                dir.toFile().mkdirs();
            }
            running = true;
            FutureTask<Void> init = new FutureTask<>(() -> {
                if (!initialized) loadEntrypoints();
                initialized = true;
                return null;
            });
            clientThread = new Thread(() -> clientLoop(mc, init), "Render thread");
            clientThread.start();
            try {
                init.get();
            } catch (Exception e) {
                running = false;
                Throwable c = e.getCause() != null ? e.getCause() : e;
                throw c instanceof RuntimeException r ? r : new IllegalStateException("entrypoint failed: " + c, c);
            }
            return mc;
        }
    }

    /** Runs one command as if typed, on the client thread, and waits for it. */
    public static void run(String commandLine) {
        String line = commandLine.stripLeading().replace("\r", "").replace("\n", "");
        if (line.isBlank() || line.startsWith("#")) return;
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toLowerCase(Locale.ROOT);
        String rest = sp < 0 ? "" : line.substring(sp + 1);
        if (cmd.equals("quit")) {
            shutdown();
        } else if (cmd.equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(rest.trim()) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                print("[host] error: usage: wait SECONDS");
            }
        } else {
            long[] at = {Long.MAX_VALUE};
            onClientThread(() -> {
                Minecraft mc = Minecraft.getInstance();
                try {
                    command(mc, cmd, rest);
                } catch (Exception e) {
                    print("[host] error: " + describe(e));
                }
                try {
                    frame(mc);
                } catch (RuntimeException e) {
                    print("[host] error: frame: " + describe(e));
                }
                at[0] = ticks;
            });
            // As in the game, what a command sets off (a key mapping's click, a join) happens on the next tick.
            while (running && ticks <= at[0] && Thread.currentThread() != clientThread) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs CLIENT_STOPPING on the client thread, then stops it (no exit). */
    public static void shutdown() {
        Thread t = clientThread;
        if (t == null || !running) return;
        onClientThread(() -> {
            try {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(Minecraft.getInstance());
            } catch (RuntimeException e) {
                print("[host] error: " + describe(e));
            }
        });
        running = false;
        try {
            if (Thread.currentThread() != t) t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        clientThread = null;
    }

    private static void onClientThread(Runnable r) {
        Thread t = clientThread;
        if (!running || t == null || Thread.currentThread() == t) {
            r.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(r, null);
        TASKS.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            print("[host] error: " + describe(e.getCause()));
        }
    }

    /** The client thread: entrypoints, then host commands as they come and a tick every 50 ms. */
    private static void clientLoop(Minecraft mc, FutureTask<Void> init) {
        init.run();
        long next = System.nanoTime() + TICK;
        while (running) {
            long wait = next - System.nanoTime();
            Runnable r;
            try {
                r = wait > 0 ? TASKS.poll(wait, TimeUnit.NANOSECONDS) : TASKS.poll();
            } catch (InterruptedException e) {
                break;
            }
            if (r != null) {
                r.run();
            } else if (System.nanoTime() >= next) {
                tick(mc);
                next = Math.max(next + TICK, System.nanoTime() - 5 * TICK);
            }
        }
        for (Runnable r; (r = TASKS.poll()) != null; ) r.run();
    }

    /** One tick: queued execute() tasks, the screen's tick, END_CLIENT_TICK, then a frame. */
    private static void tick(Minecraft mc) {
        // A tick here only runs the queued execute() tasks, the open screen's tick and the
        // END_CLIENT_TICK listeners, then extracts one frame. The game's client tick also advances
        // the level, entities and connection, and fires Fabric's START_CLIENT_TICK before all of
        // that; this host never fires it.
        try {
            mc.runAllTasks();
            if (mc.gui.screen() != null) mc.gui.screen().tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            frame(mc);
            lastTickError = null;
        } catch (Throwable e) {
            String msg = describe(e);
            if (!msg.equals(lastTickError)) print("[host] error: tick: " + msg);
            lastTickError = msg;
        }
        ticks++;
    }

    /**
     * One frame, as the game extracts one continuously (the host does after every tick and command):
     * the open screen then its afterExtract listeners, or with no screen every HUD element in order.
     */
    private static GuiGraphicsExtractor frame(Minecraft mc) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.extractRenderState(g, (int) mouseX, (int) mouseY, 0.0F);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, (int) mouseX, (int) mouseY, 0.0F);
        } else {
            for (HudElement e : HudElementRegistry.elements().values()) e.extractRenderState(g, DeltaTracker.ONE);
        }
        return g;
    }

    /** Fabric's part: each mod id's fabric.mod.json on the class path; all main entrypoints, then all client ones. */
    private static void loadEntrypoints() throws Exception {
        // Mods are found only as fabric.mod.json resources on the class path, and only the first
        // one per id is kept. Each entrypoint value is loaded with Class.forName and built through
        // its no-argument constructor. Fabric Loader also reads the mods folder and checks
        // dependencies. It also accepts Class::member references, which Class.forName here would
        // reject.
        Map<String, JsonObject> mods = new LinkedHashMap<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                mods.putIfAbsent(mod.has("id") ? mod.get("id").getAsString() : url.toString(), mod);
            }
        }
        if (mods.isEmpty()) print("[host] no fabric.mod.json on the class path");
        for (String kind : new String[] {"main", "client"}) {
            for (JsonObject mod : mods.values()) {
                JsonObject eps = mod.getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(kind)) continue;
                for (JsonElement e : eps.getAsJsonArray(kind)) {
                    String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    print("[host] entrypoint " + kind + " " + cls);
                    Object o = Class.forName(cls, true, Main.class.getClassLoader()).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) ((ModInitializer) o).onInitialize();
                    else ((ClientModInitializer) o).onInitializeClient();
                }
            }
        }
    }

    private static void command(Minecraft mc, String cmd, String raw) throws Exception {
        String rest = raw.trim();
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Screen screen = mc.gui.screen();
        switch (cmd) {
            case "join" -> {
                need(a.length >= 1, "usage: join NAME [SERVER]");
                if (mc.player != null) leave(mc);
                // join creates the connection, level, game mode and player directly, without
                // contacting any server. The game instead fills these from the login and level
                // packets it receives. The optional second word becomes both the name and the
                // address of the ServerData; without it the join counts as single player.
                ClientPacketListener connection = new ClientPacketListener(a.length > 1 ? new ServerData(a[1], a[1]) : null);
                mc.level = new ClientLevel();
                mc.gameMode = new MultiPlayerGameMode();
                mc.player = new LocalPlayer(mc.level, connection, a[0]);
            }
            case "leave" -> leave(mc);
            case "chat" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            case "sidebar" -> {
                inWorld(mc);
                Scoreboard sb = mc.level.getScoreboard();
                Objective o = sb.getObjective("sidebar");
                if (o == null) o = sb.addObjective("sidebar", Component.literal(rest));
                o.setDisplayName(Component.literal(rest));
                sb.setDisplayObjective(DisplaySlot.SIDEBAR, o);
            }
            case "equip" -> {
                need(a.length >= 2, "usage: equip head|chest|legs|feet ITEM [DAMAGE]");
                inWorld(mc);
                ItemStack stack = stack(a[1], 1);
                if (a.length > 2) stack.setDamageValue(Integer.parseInt(a[2]));
                mc.player.setItemSlot(EquipmentSlot.valueOf(a[0].toUpperCase(Locale.ROOT)), stack);
            }
            case "open" -> {
                int sp = Math.max(rest.lastIndexOf(' '), rest.lastIndexOf('\t'));
                need(sp > 0, "usage: open TITLE FILE.json");
                inWorld(mc);
                ChestMenu menu = ChestMenu.sixRows(nextContainerId);
                nextContainerId = nextContainerId % 100 + 1;
                for (JsonElement e : JsonParser.parseString(Files.readString(Path.of(rest.substring(sp + 1)))).getAsJsonArray()) {
                    int slot = e.getAsJsonObject().get("slot").getAsInt();
                    need(slot >= 0 && slot < menu.slots.size(), "slot " + slot + " is outside 0.." + (menu.slots.size() - 1));
                    menu.slots.get(slot).set(stack(e.getAsJsonObject()));
                }
                mc.player.containerMenu = menu;
                mc.gui.setScreen(new ContainerScreen(menu, Component.literal(rest.substring(0, sp).trim())));
            }
            case "close" -> {
                if (screen != null) screen.onClose();
            }
            case "key" -> {
                need(a.length == 1, "usage: key KEY");
                int key = keyCode(a[0]);
                KeyEvent ev = new KeyEvent(key, 0, 0);
                if (screen != null) {
                    if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, ev)) screen.keyPressed(ev);
                } else if (key == GLFW.GLFW_KEY_F1) {
                    mc.options.hideGui = !mc.options.hideGui;
                } else {
                    KeyMapping.click(key);
                }
            }
            case "type" -> {
                for (int cp : raw.codePoints().toArray()) {
                    Screen s = mc.gui.screen();
                    CharacterEvent ev = new CharacterEvent(cp, 0);
                    if (s != null && ScreenKeyboardEvents.allowCharType(s).invoker().allowCharType(s, ev)) s.charTyped(ev);
                }
            }
            case "click" -> {
                need(a.length >= 2, "usage: click X Y [BUTTON]");
                int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                press(mc, Double.parseDouble(a[0]), Double.parseDouble(a[1]), button);
                release(mc, button);
            }
            case "drag" -> {
                need(a.length == 4, "usage: drag X0 Y0 X1 Y1");
                double x0 = Double.parseDouble(a[0]), y0 = Double.parseDouble(a[1]);
                double x1 = Double.parseDouble(a[2]), y1 = Double.parseDouble(a[3]);
                press(mc, x0, y0, 0);
                for (int i = 1; i <= 4; i++) {
                    double nx = x0 + (x1 - x0) * i / 4, ny = y0 + (y1 - y0) * i / 4, dx = nx - mouseX, dy = ny - mouseY;
                    moveMouse(mc, nx, ny);
                    Screen s = mc.gui.screen();
                    MouseButtonEvent ev = new MouseButtonEvent(nx, ny, new MouseButtonInfo(0, 0));
                    if (s != null && ScreenMouseEvents.allowMouseDrag(s).invoker().allowMouseDrag(s, ev, dx, dy)) s.mouseDragged(ev, dx, dy);
                }
                release(mc, 0);
            }
            case "scroll" -> {
                need(a.length == 1, "usage: scroll AMOUNT");
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[0]));
            }
            case "hover" -> {
                need(a.length == 2, "usage: hover X Y");
                moveMouse(mc, Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            }
            case "tooltip" -> {
                need(a.length == 1, "usage: tooltip SLOT");
                inWorld(mc);
                ItemStack stack = mc.player.containerMenu.slots.get(Integer.parseInt(a[0])).getItem();
                need(!stack.isEmpty(), "slot " + a[0] + " is empty");
                TooltipFlag flag = mc.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL;
                for (Component line : stack.getTooltipLines(Item.TooltipContext.of(mc.level), mc.player, flag))
                    print("[tooltip] " + line.getString());
            }
            case "shot" -> {
                need(a.length == 1, "usage: shot FILE.png");
                GuiGraphicsExtractor g = frame(mc);
                lastShot = g;
                g.writePng(Path.of(a[0]));
                print("[shot] " + a[0]);
            }
            default -> throw new IllegalArgumentException("unknown command: " + cmd);
        }
    }

    private static void leave(Minecraft mc) {
        mc.gui.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
    }

    private static void moveMouse(Minecraft mc, double x, double y) {
        mouseX = x;
        mouseY = y;
        if (mc.gui.screen() != null) mc.gui.screen().mouseMoved(x, y);
    }

    /** allowMouseClick listeners, then the screen's mouseClicked. */
    private static void press(Minecraft mc, double x, double y, int button) {
        moveMouse(mc, x, y);
        Screen s = mc.gui.screen();
        MouseButtonEvent ev = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        if (s != null && ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, ev)) s.mouseClicked(ev, false);
    }

    /** allowMouseRelease listeners, then the (now open) screen's mouseReleased. */
    private static void release(Minecraft mc, int button) {
        Screen s = mc.gui.screen();
        MouseButtonEvent ev = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
        if (s != null && ScreenMouseEvents.allowMouseRelease(s).invoker().allowMouseRelease(s, ev)) s.mouseReleased(ev);
    }

    /** {@code {id,count,name,lore:[…],damage,contents:[…],enchants:[{id,level}]}} to a stack. */
    private static ItemStack stack(JsonObject o) {
        ItemStack st = stack(o.get("id").getAsString(), o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("name")) st.set(DataComponents.CUSTOM_NAME, Component.literal(o.get("name").getAsString()));
        if (o.has("lore")) {
            List<Component> lore = new ArrayList<>();
            for (JsonElement l : o.getAsJsonArray("lore")) lore.add(Component.literal(l.getAsString()));
            st.set(DataComponents.LORE, new ItemLore(lore));
        }
        if (o.has("damage")) st.setDamageValue(o.get("damage").getAsInt());
        if (o.has("contents")) {
            List<ItemStack> items = new ArrayList<>();
            for (JsonElement c : o.getAsJsonArray("contents")) items.add(stack(c.getAsJsonObject()));
            st.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        }
        if (o.has("enchants")) {
            Object2IntOpenHashMap<Holder<Enchantment>> map = new Object2IntOpenHashMap<>();
            for (JsonElement x : o.getAsJsonArray("enchants")) {
                Identifier id = Identifier.parse(x.getAsJsonObject().get("id").getAsString());
                StringBuilder name = new StringBuilder();
                for (String w : id.getPath().split("_"))
                    if (!w.isEmpty()) name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                Enchantment value = new Enchantment(Component.literal(name.toString()));
                map.put(new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, id), value), x.getAsJsonObject().get("level").getAsInt());
            }
            boolean book = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath().equals("enchanted_book");
            st.set(book ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, new ItemEnchantments(map));
        }
        return st;
    }

    private static ItemStack stack(String id, int count) {
        Identifier key = Identifier.parse(id);
        Item item = BuiltInRegistries.ITEM.get(key).map(Holder.Reference::value)
            .orElseThrow(() -> new IllegalArgumentException("unknown item: " + key));
        return new ItemStack(item, count);
    }

    /** A key name (A, 7, F1, ENTER, LEFT, KP_ENTER, …) or number, to the key code. */
    static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT).replaceFirst("^GLFW_KEY_", "");
        if (n.matches("[A-Z]")) return GLFW.GLFW_KEY_A + n.charAt(0) - 'A';
        if (n.matches("[0-9]")) return GLFW.GLFW_KEY_0 + n.charAt(0) - '0';
        if (n.matches("F([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        if (n.matches("\\d+")) return Integer.parseInt(n);
        return switch (n) {
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "KP_ENTER" -> GLFW.GLFW_KEY_KP_ENTER;
            case "ESCAPE", "ESC" -> GLFW.GLFW_KEY_ESCAPE;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "DELETE" -> GLFW.GLFW_KEY_DELETE;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            case "PAGE_UP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGE_DOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "LEFT_SHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "LEFT_CONTROL" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            default -> throw new IllegalArgumentException("unknown key: " + name);
        };
    }

    private static void inWorld(Minecraft mc) {
        need(mc.player != null && mc.level != null, "not in a world (join NAME first)");
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    private static String describe(Throwable e) {
        boolean own = e instanceof IllegalArgumentException && !(e instanceof NumberFormatException) && e.getMessage() != null;
        return own ? e.getMessage() : e.toString();
    }
}
