/*
 * Tracks one live trading session per world visit: tick notices entering and leaving a world to
 * start and end a SessionSnapshot, and recordTrade adds buy and sell totals plus per-item sale
 * tallies. About every five seconds, tick gathers scoreboard, tab list, boss bar and player-name
 * text into one dump. parseBalance picks an amount from that dump, and noteBalance keeps it as the
 * opening and current wallet balance. refreshDerived recomputes P/L, the percentage and the top
 * three sold items after each change, and upload posts a copy to MarketBridge when sync is
 * enabled. Ended sessions are copied into a newest-first history capped at 40 entries and written
 * as JSON under the Fabric config directory, whose path init must set first.
 */
package io.alsazo.minecraft.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.alsazo.minecraft.MarketBridge;
import io.alsazo.minecraft.AlsazoClientConfig;
import io.alsazo.minecraft.AlsazoMod;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class TradeSessionTracker {

    /**
     * Single shared tracker; the private constructor means all callers go through this instance
     * and its state.
     */
    public static final TradeSessionTracker INSTANCE = new TradeSessionTracker();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson needs the TypeToken to keep the element type of the generic list, so loaded entries
     * come back as SessionSnapshot objects rather than plain maps.
     */
    private static final Type HIST_TYPE = new TypeToken<List<SessionSnapshot>>() {}.getType();
    private static final int  MAX_HISTORY     = 40;
    /**
     * tick uploads once at least this many milliseconds have passed since the last post;
     * recordTrade uses its own shorter five-second gap.
     */
    private static final long UPLOAD_EVERY_MS = 25_000L;

    /* ── balance sniping ─────────────────────────────────────────────────────── */
    private static final java.util.regex.Pattern BALANCE_LINE = java.util.regex.Pattern.compile(
            "(?i)(?:balance|bal(?:ance)?|money|wallet|purse|coins?|cash|eco(?:nomy)?)\\s*[:=\\-–—]?\\s*\\$?\\s*([\\d.,]+\\s*[kmbKMB]?)");
    /** $123.45, $72,695 or $1.2m style amounts */
    private static final java.util.regex.Pattern DOLLAR_MONEY = java.util.regex.Pattern.compile(
            "(?i)[$＄]\\s*([\\d]{1,3}(?:[.,]\\d{3})*(?:[.,]\\d+)?|[\\d]+(?:[.,]\\d+)?)\\s*([kmbKMB])?");
    /** An objective named for money ("Balance", "Coins", "$"): only its score is a balance. */
    private static final java.util.regex.Pattern MONEY_OBJECTIVE = java.util.regex.Pattern.compile(
            "(?i)\\b(?:bal(?:ance)?|money|wallet|purse|coins?|cash|eco(?:nomy)?)\\b|[$＄]");
    /** Standalone big numbers in scoreboard/tab (e.g. 72,695,697) */
    private static final java.util.regex.Pattern BIG_NUMBER = java.util.regex.Pattern.compile(
            "(?i)(?<!\\w)([\\d]{1,3}(?:,\\d{3})+(?:\\.\\d+)?|[\\d]+(?:\\.\\d+)?)\\s*([kmb])?(?!\\w)");

    /* ── model ───────────────────────────────────────────────────────────────── */
    public static final class SoldItem { public String name; public double total; public int count; }

    /**
     * Mutable record that Gson serializes both into the history file and for uploads. The boxed
     * Double fields stay null while no balance has been read.
     */
    public static final class SessionSnapshot {
        public String sessionId;
        public String playerName;
        public long   startedAt;
        public long   endedAt;
        public long   updatedAt;
        public boolean live;
        public double boughtTotal;
        public double soldTotal;
        /** Session trade P/L (sold − bought), not full wallet Δ. */
        public double tradePnl;
        /**
         * Set from the first reading that noteBalance accepts in this session and never changed
         * after that.
         */
        public Double openBalance;
        public Double closeBalance;
        public Double balanceDelta;
        public Double currentBalance;
        /** Delta % vs opening balance when known, else vs spent. */
        public Double balanceDeltaPct;
        public int tradeCount;
        public int buyCount;
        public int sellCount;
        public String server;
        /**
         * Holds at most three entries, copied from soldByItem by refreshDerived and sorted by
         * descending total.
         */
        public List<SoldItem> topSold;
    }

    /* ── state ───────────────────────────────────────────────────────────────── */
    private Path historyFile;
    /**
     * Ordered newest first: endSession inserts at index 0 and drops entries from the tail.
     */
    private final List<SessionSnapshot> history = new ArrayList<>();
    /**
     * Null between sessions; endSession clears it right after archiving, so a non-null value is
     * normally live.
     */
    private SessionSnapshot active;
    /**
     * Edge flag that lets tick start a session on entering a world and end it exactly once on
     * leaving.
     */
    private boolean wasInWorld;
    /**
     * Set only when upload actually posts. startSession resets it to 0 so the next throttle check
     * passes.
     */
    private long lastUploadAt;
    private long lastBalanceProbeAt;
    private String lastPlayerName = "";
    /**
     * Per-item sale tallies for the active session, keyed by the normalized item hint; cleared
     * whenever a session starts or ends.
     */
    private final Map<String, SoldItem> soldByItem = new ConcurrentHashMap<>();

    public volatile String lastBalanceSource = "";

    private TradeSessionTracker() { }

    /**
     * Must run before history can persist. It creates config/alsazo, points historyFile at
     * trade-sessions.json and loads any earlier sessions.
     */
    public void init() {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("alsazo");
            Files.createDirectories(dir);
            historyFile = dir.resolve("trade-sessions.json");
            loadHistory();
        } catch (Exception e) {
            // On failure historyFile may stay null, and loadHistory and saveHistory then do
            // nothing, so sessions live only in memory.
            AlsazoMod.LOGGER.warn("Trade session history init failed: {}", e.toString());
        }
    }

    /* ── lifecycle ───────────────────────────────────────────────────────────── */
    public void tick(Minecraft client) {
        // The client is in a world only when both the player and the level exist; anything else
        // counts as having left.
        LocalPlayer player = client.player;
        boolean inWorld = player != null && client.level != null;

        if (!inWorld) {
            // Ends the session only on the first tick after leaving, because wasInWorld is cleared
            // here.
            if (wasInWorld) { endSession("leave"); wasInWorld = false; }
            return;
        }

        String name = player.getName().getString();
        // Blank names become "Player" so sessions always carry a non-empty name.
        if (name == null || name.isBlank()) name = "Player";
        lastPlayerName = name;

        // Also restarts tracking when the session was ended while still in the world, for example
        // by an outside call to endSession.
        if (!wasInWorld || active == null) {
            startSession(name, serverLabel(client));
            wasInWorld = true;
        } else if (active.playerName != null && !active.playerName.equalsIgnoreCase(name) && active.tradeCount == 0) {
            active.playerName = name;
        }

        long now = System.currentTimeMillis();
        // Throttles the reflective UI scrape to at most once per five seconds.
        if (now - lastBalanceProbeAt > 5_000L) {
            lastBalanceProbeAt = now;
            probeBalance(client);
        }

        // Runs on every tick so topSold and updatedAt stay current even when nothing was traded.
        refreshDerived(active);

        if (now - lastUploadAt >= UPLOAD_EVERY_MS) {
            upload(false);
        }
    }

    /**
     * Returns the server address for a remote connection, "singleplayer" for an integrated server,
     * and "unknown" when neither applies or a lookup throws.
     */
    private static String serverLabel(Minecraft client) {
        try {
            if (client.getCurrentServer() != null && client.getCurrentServer().ip != null)
                return client.getCurrentServer().ip;
            if (!client.hasSingleplayerServer()) return "unknown";
            return "singleplayer";
        } catch (Exception e) { return "unknown"; }
    }

    /**
     * A live session is first ended with reason "restart" so it is archived, not lost. The id
     * joins "s_", the current milliseconds in hex, and the first six characters of a random UUID.
     */
    private synchronized void startSession(String playerName, String server) {
        if (active != null && active.live) endSession("restart");
        SessionSnapshot s = new SessionSnapshot();
        s.sessionId = "s_" + Long.toHexString(System.currentTimeMillis()) + "_" + UUID.randomUUID().toString().substring(0, 6);
        s.playerName = playerName;
        s.startedAt = System.currentTimeMillis();
        s.updatedAt = s.startedAt;
        s.live = true;
        s.boughtTotal = 0;
        s.soldTotal = 0;
        s.tradePnl = 0;
        s.tradeCount = 0;
        s.buyCount = 0;
        s.sellCount = 0;
        s.server = server == null ? "" : server;
        s.topSold = new ArrayList<>();
        s.balanceDeltaPct = null;
        active = s;
        // Clears item tallies so sales from the previous session cannot show up in this one's
        // topSold.
        soldByItem.clear();
        lastUploadAt = 0L;
        AlsazoMod.LOGGER.info("Trade session start · {} · {}", playerName, s.sessionId);
        // Posts the empty new session right away, provided sync is enabled.
        upload(false);
    }

    /**
     * Does nothing unless a live session exists, so repeated calls, such as leaving after a
     * restart, archive a session only once.
     */
    public synchronized void endSession(String reason) {
        if (active == null || !active.live) return;
        active.live = false;
        active.endedAt = System.currentTimeMillis();
        active.updatedAt = active.endedAt;
        // The last known balance becomes the closing balance. If no balance was ever read,
        // closeBalance stays null.
        if (active.currentBalance != null) active.closeBalance = active.currentBalance;
        refreshDerived(active);
        // Archives a copy, because active is cleared and may be reused by uploads below.
        history.add(0, copyOf(active));
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
        // Rewrites the whole history file each time a session ends.
        saveHistory();
        AlsazoMod.LOGGER.info("Trade session end ({}) · {} · bought {} sold {} pnl {}",
                reason, active.playerName, MoneyFmt.format(active.boughtTotal),
                MoneyFmt.format(active.soldTotal), MoneyFmt.format(active.tradePnl));
        // Must run before active is cleared, because upload returns early when active is null.
        upload(true);
        active = null;
        soldByItem.clear();
    }

    /* ── trade recording ─────────────────────────────────────────────────────── */
    public synchronized void recordTrade(boolean buy, double total, String itemHint) {
        // A trade with no live session starts one for the current player. If there is no player,
        // the trade is dropped.
        if (active == null || !active.live) {
            Minecraft c = Minecraft.getInstance();
            if (c.player == null) return;
            startSession(c.player.getName().getString(), serverLabel(c));
            wasInWorld = true;
        }
        // Zero, negative, NaN and infinite totals are rejected only after the session check, so
        // such a call can still start a session.
        if (total <= 0 || !Double.isFinite(total)) return;
        // Totals above 500 billion are ignored as implausible, the same ceiling the balance
        // readers use.
        if (total > 500_000_000_000.0) return;

        if (buy) {
            active.boughtTotal += total;
            active.buyCount++;
        } else {
            active.soldTotal += total;
            active.sellCount++;
            // Hints are lower-cased, trimmed and have spaces turned into underscores. For example,
            // " Diamond Sword" becomes key "diamond_sword", so spellings that differ only in case
            // share one tally.
            String key = itemHint == null || itemHint.isBlank()
                    ? "unknown" : itemHint.toLowerCase(Locale.ROOT).trim().replace(' ', '_');
            SoldItem si = soldByItem.computeIfAbsent(key, k -> {
                SoldItem n = new SoldItem();
                // The display name is the trimmed hint seen first for this key. Later hints with
                // other casing add to the total but keep this name.
                n.name = itemHint == null || itemHint.isBlank() ? k : itemHint.trim();
                n.total = 0; n.count = 0;
                return n;
            });
            si.total += total;
            si.count++;
        }
        active.tradeCount = active.buyCount + active.sellCount;
        active.updatedAt = System.currentTimeMillis();

        // Derived fields are refreshed before the balance estimate below changes, so that change
        // shows up at the next refresh.
        refreshDerived(active);

        // Once a balance is known, it is estimated locally between readings: a 2,500 buy on 10,000
        // leaves 7,500 (never below 0), and a sale adds its total. A later accepted reading
        // overwrites the estimate.
        if (active.currentBalance != null) {
            if (buy) active.currentBalance = Math.max(0, active.currentBalance - total);
            else active.currentBalance = active.currentBalance + total;
            active.closeBalance = active.currentBalance;
        }

        if (itemHint != null && !itemHint.isBlank())
            AlsazoMod.LOGGER.debug("Session trade {} {} for {}", buy ? "buy" : "sell", itemHint, MoneyFmt.format(total));

        // Trades post at most every five seconds. If sync is disabled, upload returns before
        // touching lastUploadAt.
        if (System.currentTimeMillis() - lastUploadAt > 5_000L) upload(false);
    }

    /* ── balance sniping (tab / scoreboard / boss bar / chat) ──────────────── */
    public void onChatLine(String plain, boolean overlay) {
        // Chat lines go through the same parseBalance tiers as the scraped UI text.
        if (plain == null || plain.isBlank()) return;
        Double bal = parseBalance(plain);
        if (bal != null) noteBalance(bal);
    }

    /**
     * A reading must be positive, finite, between 100 and 500 billion, and arrive while a session
     * is live. Nothing is buffered for a later session.
     */
    public synchronized void noteBalance(double bal) {
        if (bal <= 0 || !Double.isFinite(bal)) return;
        /* Reject sidebar / tab totals that are clearly not wallet balance. */
        if (bal > 500_000_000_000.0) return;
        if (active == null || !active.live) return;
        /* Ignore implausibly small readings (e.g. "1" / timer digits). */
        if (bal < 100.0) return;
        // The first accepted reading sets openBalance before the drop check. Later, with current
        // at 1,000,000, a reading of 40,000 (below one twentieth) is ignored, while 60,000 is
        // accepted.
        boolean first = active.openBalance == null;
        if (first) active.openBalance = bal;
        /* Ignore sudden drops to near-zero vs last read (tab junk). */
        if (!first && active.currentBalance != null
                && active.currentBalance >= 50_000.0 && bal < active.currentBalance / 20.0)
            return;
        active.currentBalance = bal;
        active.closeBalance = bal;
        active.updatedAt = System.currentTimeMillis();
        refreshDerived(active);
        // Logs only when the opening balance is set.
        if (first) AlsazoMod.LOGGER.info("Session balance open · {} · {}", active.playerName, MoneyFmt.format(bal));
    }

    /** Scrapes sidebar scoreboard + tab list + boss bars for wallet amounts. */
    private void probeBalance(Minecraft client) {
        // Each source is scraped in its own try, so a failure in one still lets the others and the
        // player names reach the dump.
        StringBuilder dump = new StringBuilder();
        try { scrapeScoreboard(client, dump); } catch (Exception ignored) { }
        try { scrapeTabList(client, dump); } catch (Exception ignored) { }
        try { scrapeBossBars(client, dump); } catch (Exception ignored) { }
        try {
            if (client.player != null) {
                dump.append(' ').append(client.player.getDisplayName().getString());
                dump.append(' ').append(client.player.getName().getString());
                try { dump.append(' ').append(client.player.getScoreboardName()); } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }

        // The whole dump is parsed at once, so the largest amount in the best-matching tier wins
        // across all sources.
        Double bal = parseBalance(dump.toString());
        if (bal != null) noteBalance(bal);
    }

    /**
     * Finds the scoreboard reflectively, first on the level and then on the connection, trying
     * each method name until one returns non-null. Without one, nothing is added.
     */
    private void scrapeScoreboard(Minecraft client, StringBuilder dump) {
        if (client.level == null || client.player == null) return;
        Object sb = null;
        for (String m : new String[] {"getScoreboard", "scoreboard"}) {
            try {
                sb = client.level.getClass().getMethod(m).invoke(client.level);
                if (sb != null) break;
            } catch (Exception ignored) { }
        }
        if (sb == null && client.getConnection() != null) {
            for (String m : new String[] {"getScoreboard", "scoreboard"}) {
                try {
                    sb = client.getConnection().getClass().getMethod(m).invoke(client.getConnection());
                    if (sb != null) break;
                } catch (Exception ignored) { }
            }
        }
        if (sb == null) return;
        dump.append(' ').append(sb);

        try {
            // For every objective, its string form, display name and the local player's score are
            // appended.
            Object objectives = invokeAny(sb, "getObjectives", "getKnownObjectives");
            if (objectives instanceof Iterable<?> it) {
                for (Object o : it) {
                    if (o == null) continue;
                    dump.append(' ').append(o);
                    appendComponent(dump, invokeAny(o, "getDisplayName", "getName", "getCriterionName"));
                    tryReadPlayerScore(sb, o, client.player.getScoreboardName(), dump);
                }
            }
        } catch (Exception ignored) { }

        // Every listed accessor that resolves is used, so the same players may be appended more
        // than once. That is harmless because parseBalance keeps the largest value.
        for (String m : new String[] {"getTrackedPlayers", "getKnownPlayers", "getPlayers", "getScoreHolders"}) {
            try {
                Object players = sb.getClass().getMethod(m).invoke(sb);
                if (players instanceof Iterable<?> it) {
                    for (Object p : it) {
                        if (p == null) continue;
                        dump.append(' ').append(p);
                        appendComponent(dump, p);
                        try {
                            Object scores = sb.getClass().getMethod("getPlayerScores", String.class)
                                    .invoke(sb, p.toString());
                            if (scores != null) dump.append(' ').append(scores);
                        } catch (Exception ignored) { }
                    }
                } else if (players instanceof Collection<?> col) {
                    for (Object p : col) if (p != null) dump.append(' ').append(p);
                }
            } catch (Exception ignored) { }
        }

        /* Every display slot: getDisplayObjective(slot) */
        try {
            // The first display-slot class that loads is used. Its enum constants are each passed
            // to getDisplayObjective, covering every slot.
            Class<?> slotCl = null;
            for (String cn : new String[] {
                    "net.minecraft.world.scores.DisplaySlot",
                    "net.minecraft.class_8646",
                    "net.minecraft.scoreboard.ScoreboardDisplaySlot" }) {
                try { slotCl = Class.forName(cn); break; } catch (ClassNotFoundException ignored) { }
            }
            if (slotCl != null && slotCl.isEnum()) {
                for (Object slot : slotCl.getEnumConstants()) {
                    try {
                        Object obj = sb.getClass().getMethod("getDisplayObjective", slotCl).invoke(sb, slot);
                        if (obj != null) {
                            appendComponent(dump, invokeAny(obj, "getDisplayName", "getName"));
                            tryReadPlayerScore(sb, obj, client.player.getScoreboardName(), dump);
                        }
                    } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Tab header and footer are read twice: first through fields searched up the class chain
     * (private ones made accessible), then through the listed getters.
     */
    private void scrapeTabList(Minecraft client, StringBuilder dump) {
        if (client.getConnection() == null) return;
        Object conn = client.getConnection();
        /* Header/footer fields on the connection, read reflectively. */
        for (String f : new String[] { "tabListHeader", "tabListFooter", "header", "footer" }) {
            try {
                Field field = findField(conn.getClass(), f);
                if (field != null) {
                    field.setAccessible(true);
                    Object v = field.get(conn);
                    appendComponent(dump, v);
                }
            } catch (Exception ignored) { }
        }
        for (String m : new String[] { "getTabListHeader", "getTabListFooter", "getHeader", "getFooter" }) {
            try {
                Object v = conn.getClass().getMethod(m).invoke(conn);
                appendComponent(dump, v);
            } catch (Exception ignored) { }
        }
        try {
            // Player info may come back as an Iterable or a Map. Each entry adds its tab display
            // name, and for the Iterable form also its profile text.
            Object infos = invokeAny(conn, "getListedOnlinePlayers", "getOnlinePlayers", "getPlayerInfoMap");
            if (infos instanceof Iterable<?> it) {
                for (Object info : it) {
                    if (info == null) continue;
                    appendComponent(dump, invokeAny(info, "getTabListDisplayName", "getDisplayName"));
                    try {
                        Object profile = invokeAny(info, "getProfile");
                        if (profile != null) dump.append(' ').append(profile);
                    } catch (Exception ignored) { }
                }
            } else if (infos instanceof Map<?, ?> map) {
                for (Object info : map.values()) {
                    if (info != null) appendComponent(dump, invokeAny(info, "getTabListDisplayName", "getDisplayName"));
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Boss bar names are read from the overlay's events, whether they come as a map or a list. The
     * overlay's own string form is appended at the end.
     */
    private void scrapeBossBars(Minecraft client, StringBuilder dump) {
        try {
            Object gui = client.gui;
            if (gui == null) return;
            Object overlay = invokeAny(gui, "getBossOverlay", "getBossBarOverlay");
            if (overlay == null) return;
            Object events = invokeAny(overlay, "getEvents", "getBossBars", "bossBars");
            if (events instanceof Map<?, ?> map) {
                for (Object v : map.values()) {
                    if (v == null) continue;
                    appendComponent(dump, invokeAny(v, "getName", "getTitle", "name"));
                }
            } else if (events instanceof Iterable<?> it) {
                for (Object v : it) if (v != null) appendComponent(dump, invokeAny(v, "getName", "getTitle"));
            }
            dump.append(' ').append(overlay);
        } catch (Exception ignored) { }
    }

    /**
     * Tries three score lookups taking the player name and the objective's runtime class, stopping
     * after the first one that invokes without throwing, even if it returns null. The Object-typed
     * lookup runs only when all three throw.
     */
    private static void tryReadPlayerScore(Object sb, Object objective, String player, StringBuilder dump) {
        if (sb == null || objective == null || player == null) return;
        for (String m : new String[] { "getOrCreatePlayerScore", "getPlayerScore", "getScore" }) {
            try {
                Object score = sb.getClass().getMethod(m, String.class, objective.getClass()).invoke(sb, player, objective);
                if (score != null) {
                    dump.append(' ').append(score);
                    Object val = invokeAny(score, "getScore", "value", "getValue");
                    StringBuilder label = new StringBuilder();
                    appendComponent(label, invokeAny(objective, "getDisplayName", "getName"));
                    // A positive score on an objective whose label looks like money becomes the
                    // text " balance:<n>". For example, a "Coins" score of 72695 gives
                    // "balance:72695", which parseBalance's labeled tier then prefers.
                    if (val instanceof Number n && n.longValue() > 0 && MONEY_OBJECTIVE.matcher(label).find())
                        dump.append(" balance:").append(n.longValue());
                }
                return;
            } catch (Exception ignored) { }
        }
        try {
            Object score = sb.getClass().getMethod("getPlayerScore", Object.class, objective.getClass())
                    .invoke(sb, player, objective);
            if (score != null) dump.append(' ').append(score);
        } catch (Exception ignored) { }
    }

    /**
     * Returns the result of the first public no-argument method that invokes without throwing,
     * even a null one, so later names are not tried. Returns null if the target is null or every
     * name fails.
     */
    private static Object invokeAny(Object target, String... methods) {
        if (target == null) return null;
        for (String m : methods) {
            try { return target.getClass().getMethod(m).invoke(target); } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Walks from the class up through its superclasses so inherited private fields are found too;
     * null if none matches.
     */
    private static Field findField(Class<?> cl, String name) {
        Class<?> c = cl;
        while (c != null) {
            try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) { }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Every append is prefixed with a space so values from different sources stay separate tokens
     * for the regex word boundaries.
     */
    private static void appendComponent(StringBuilder dump, Object v) {
        if (v == null) return;
        try {
            if (v instanceof net.minecraft.network.chat.Component comp) {
                dump.append(' ').append(comp.getString());
                return;
            }
        } catch (Exception ignored) { }
        try {
            Object s = invokeAny(v, "getString", "getContents", "toString");
            if (s != null) dump.append(' ').append(s);
            else dump.append(' ').append(v);
        } catch (Exception e) {
            dump.append(' ').append(v);
        }
    }

    /**
     * Removes section-sign codes (the sign plus the next character) and ampersand colour or format
     * codes, and turns non-breaking spaces and pipes into spaces.
     */
    private static String stripFormatting(String s) {
        if (s == null) return "";
        return s.replaceAll("§.", "").replaceAll("(?i)&[0-9a-fk-or]", "").replace('\u00a0', ' ').replace('|', ' ');
    }

    /**
     * Tries four tiers in order and returns from the first one that yields a value: labeled lines,
     * dollar tokens, a plain "balance: digits" form, then bare big numbers. Within a tier, the
     * largest qualifying value wins.
     */
    private static Double parseBalance(String plain) {
        if (plain == null || plain.isBlank()) return null;
        String s = stripFormatting(plain);

        /* Labeled wallet lines are most reliable (Balance: $72,69x). */
        java.util.regex.Matcher m = BALANCE_LINE.matcher(s);
        Double bestLabeled = null;
        while (m.find()) {
            // Inner spaces are removed so a split amount like "1.2 m" reaches MoneyFmt.parse as
            // "$1.2m".
            Double n = MoneyFmt.parse("$" + m.group(1).replace(" ", ""));
            if (n != null && n >= 1.0 && (bestLabeled == null || n > bestLabeled)) bestLabeled = n;
        }
        if (bestLabeled != null) return bestLabeled;

        /* $amount tokens. */
        java.util.regex.Matcher d = DOLLAR_MONEY.matcher(s);
        Double bestDollar = null;
        while (d.find()) {
            String tok = d.group(1) + (d.group(2) != null ? d.group(2) : "");
            Double n = MoneyFmt.parse("$" + tok.replace(" ", ""));
            // Dollar tokens count only between 1,000 and 500 billion, which keeps small prices
            // out.
            if (n != null && !(n < 1_000.0) && !(n > 500_000_000_000.0)
                    && (bestDollar == null || n > bestDollar)) bestDollar = n;
        }
        if (bestDollar != null) return bestDollar;

        /* Short labeled numbers (balance: 72696977) */
        java.util.regex.Matcher sc = java.util.regex.Pattern.compile(
                "(?i)balance\\s*[:=]\\s*([\\d.]+)").matcher(s);
        // The plain form is parsed with Double.parseDouble, so it takes only digits and dots, with
        // no separators or suffixes.
        if (sc.find()) {
            try {
                double n = Double.parseDouble(sc.group(1));
                if (n >= 1 && n <= 500_000_000_000.0) return n;
            } catch (Exception ignored) { }
        }

        /* Big plain numbers in sidebar/tab (>= 10k) */
        java.util.regex.Matcher bn = BIG_NUMBER.matcher(s);
        Double bestBig = null;
        while (bn.find()) {
            // Commas are dropped before parsing, so "72,695,697" becomes 72695697. Anything under
            // 10,000 is skipped to avoid timers and counters.
            String raw = bn.group(1).replace(",", "");
            String suf = bn.group(2);
            Double n = MoneyFmt.parse("$" + raw + (suf != null ? suf : ""));
            if (n == null || n < 10_000.0 || n > 500_000_000_000.0) continue;
            if (bestBig == null || n > bestBig) bestBig = n;
        }
        // Null when no tier finds a usable amount, and callers then leave the balance unchanged.
        return bestBig;
    }

    /** Recompute derived P/L fields (trade P/L + wallet Δ vs open balance). */
    private void refreshDerived(SessionSnapshot s) {
        // balanceDelta prefers close minus open, then current minus open, and falls back to
        // tradePnl when no opening balance exists. Open 10,000 and close 12,500 give 2,500, which
        // is 25%. With no opening balance, buying 4,000 and selling 5,000 gives a pnl of 1,000,
        // which is also 25%.
        if (s == null) return;
        /* Trade-only P/L — this is "how much money I made in this session". */
        s.tradePnl = s.soldTotal - s.boughtTotal;
        /* Wallet Δ uses opening balance so player earnings are visible. */
        if (s.openBalance != null && s.closeBalance != null)
            s.balanceDelta = s.closeBalance - s.openBalance;
        else if (s.openBalance != null && s.currentBalance != null)
            s.balanceDelta = s.currentBalance - s.openBalance;
        else s.balanceDelta = s.tradePnl;

        if (s.openBalance != null && s.openBalance > 0 && s.balanceDelta != null
                && Double.isFinite(s.balanceDelta))
            s.balanceDeltaPct = (s.balanceDelta / s.openBalance) * 100.0;
        else if (s.boughtTotal > 0 && Double.isFinite(s.tradePnl))
            s.balanceDeltaPct = (s.tradePnl / s.boughtTotal) * 100.0;
        else s.balanceDeltaPct = null;

        // topSold gets copies, because recordTrade keeps mutating the live tallies in soldByItem.
        List<SoldItem> top = new ArrayList<>(soldByItem.values());
        top.sort((a, b) -> Double.compare(b.total, a.total));
        if (top.size() > 3) top = top.subList(0, 3);
        List<SoldItem> copyTop = new ArrayList<>();
        for (SoldItem t : top) {
            SoldItem c = new SoldItem();
            c.name = t.name; c.total = t.total; c.count = t.count;
            copyTop.add(c);
        }
        s.topSold = copyTop;
        // updatedAt moves on every refresh, including each tick, not only on trades or readings.
        s.updatedAt = System.currentTimeMillis();
    }

    /* ── upload ──────────────────────────────────────────────────────────────── */
    private void upload(boolean forceEnd) {
        // Posts only while a session exists and syncing is enabled; lastUploadAt changes only when
        // a post really happens.
        if (active == null) return;
        if (!AlsazoClientConfig.INSTANCE.syncToBridge) return;
        lastUploadAt = System.currentTimeMillis();
        refreshDerived(active);
        // The bridge receives a copy. With forceEnd, that copy is marked finished and given an end
        // time if it has none.
        SessionSnapshot snap = copyOf(active);
        if (forceEnd) {
            snap.live = false;
            if (snap.endedAt <= 0) snap.endedAt = System.currentTimeMillis();
        }
        MarketBridge.INSTANCE.postTradeSession(snap);
    }

    /* ── public accessors ────────────────────────────────────────────────────── */
    public synchronized SessionSnapshot current() { return active == null ? null : copyOf(active); }

    /**
     * The live session comes first, then archived sessions newest first, all as copies that
     * callers may change freely.
     */
    public synchronized List<SessionSnapshot> history() {
        List<SessionSnapshot> out = new ArrayList<>();
        if (active != null && active.live) out.add(copyOf(active));
        for (SessionSnapshot h : history) out.add(copyOf(h));
        return out;
    }

    /**
     * Falls back to the last name seen by tick, which is an empty string until the player first
     * enters a world.
     */
    public String playerName() {
        if (active != null && active.playerName != null) return active.playerName;
        return lastPlayerName;
    }

    /* ── deep copy ───────────────────────────────────────────────────────────── */
    private static SessionSnapshot copyOf(SessionSnapshot s) {
        // Deep copy: topSold entries are duplicated, and a null topSold becomes an empty list so
        // readers never get null.
        SessionSnapshot c = new SessionSnapshot();
        c.sessionId = s.sessionId;
        c.playerName = s.playerName;
        c.startedAt = s.startedAt;
        c.endedAt = s.endedAt;
        c.updatedAt = s.updatedAt;
        c.live = s.live;
        c.boughtTotal = s.boughtTotal;
        c.soldTotal = s.soldTotal;
        c.tradePnl = s.tradePnl;
        c.openBalance = s.openBalance;
        c.closeBalance = s.closeBalance;
        c.balanceDelta = s.balanceDelta;
        c.balanceDeltaPct = s.balanceDeltaPct;
        c.currentBalance = s.currentBalance;
        c.tradeCount = s.tradeCount;
        c.buyCount = s.buyCount;
        c.sellCount = s.sellCount;
        c.server = s.server;
        if (s.topSold != null) {
            c.topSold = new ArrayList<>();
            for (SoldItem t : s.topSold) {
                SoldItem x = new SoldItem();
                x.name = t.name; x.total = t.total; x.count = t.count;
                c.topSold.add(x);
            }
        } else c.topSold = new ArrayList<>();
        return c;
    }

    /* ── persistence ─────────────────────────────────────────────────────────── */
    private void loadHistory() {
        // A read or parse failure is logged at debug level, leaves the in-memory history unchanged
        // and moves the file aside (trade-sessions.json.bad-<ms>), so the next save cannot
        // overwrite it.
        if (historyFile == null || !Files.exists(historyFile)) return;
        // A successful load replaces the in-memory history, and a null result from an empty file
        // leaves it empty. The 40-entry cap is applied only when the next session ends.
        try (Reader r = Files.newBufferedReader(historyFile)) {
            List<SessionSnapshot> list = GSON.fromJson(r, HIST_TYPE);
            history.clear();
            if (list != null) history.addAll(list);
        } catch (Exception e) {
            AlsazoMod.LOGGER.debug("trade session history load: {}", e.toString());
            try {
                Files.move(historyFile, historyFile.resolveSibling("trade-sessions.json.bad-" + System.currentTimeMillis()));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Rewrites the whole file from the in-memory history. A write failure is only logged at debug
     * level, so earlier sessions stay in memory.
     */
    private void saveHistory() {
        if (historyFile == null) return;
        try (Writer w = Files.newBufferedWriter(historyFile)) {
            GSON.toJson(history, HIST_TYPE, w);
        } catch (Exception e) {
            AlsazoMod.LOGGER.debug("trade session history save: {}", e.toString());
        }
    }
}
