/*
 * Watches incoming game chat on the client and hands every non-blank line to the trade session
 * tracker. When chat trade logging is enabled, it turns buy and sell lines into a per-unit price
 * observation in the local market database. register hooks the chat event once. The listener
 * filters lines by keyword, then ingestLine tries two regular expressions in turn and records the
 * trade. The raw line can also be forwarded to the local bridge.
 */
package io.alsazo.minecraft;

import io.alsazo.minecraft.market.MarketLocalDb;
import io.alsazo.minecraft.market.MoneyFmt;
import io.alsazo.minecraft.market.TradeSessionTracker;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * Passive trade log from chat.
 * Complements GUI market scan — catches BUY/SELL lines from server messages.
 */
public final class ChatTradeLogger {
    public static final ChatTradeLogger INSTANCE = new ChatTradeLogger();

    /**
     * Group 1 is the verb, group 2 an optional count, group 3 the item name and group 4 the price
     * with an optional k/m/b suffix. The item name is lazy, so it stops at the first "for", "@" or
     * "=". For "You bought 16 x Diamond for $1,600", group 1 is "You bought", 2 is "16", 3 is
     * "Diamond" and 4 is "1,600".
     */
    private static final Pattern TRADE = Pattern.compile(
        "(?i)\\b(bought|buy|purchased|sold|sell|you bought|you sold|you purchased)\\b[\\s:]*"
        + "(\\d+)?\\s*x?\\s*"
        + "([A-Za-z0-9_ \\-']+?)\\s+"
        + "(?:for|@|=)\\s*\\$?\\s*"
        + "([\\d.,]+[kmbKMB]?)"
    );

    /**
     * Tried only when TRADE finds nothing. It needs the word "for" before the price, and its
     * groups sit one place later than TRADE's because of the optional "you " group.
     */
    private static final Pattern TRADE_ALT = Pattern.compile(
        "(?i)\\b(you\\s+)?(bought|purchased|sold)\\s+"
        + "(?:(\\d+)\\s*x?\\s*)?"
        + "([A-Za-z0-9_ \\-']+?)\\s+for\\s+"
        + "\\$?\\s*([\\d.,]+[kmbKMB]?)"
    );

    private boolean registered;

    private ChatTradeLogger() {}

    public void register() {
        // Keeps repeated register calls from adding a second listener, which would log each trade
        // twice.
        if (registered) {
            return;
        }
        registered = true;
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String plain = message.getString();
            if (plain == null || plain.isBlank()) {
                return;
            }
            // The tracker gets every non-blank line before the config switch is checked, so
            // session tracking keeps running while chat logging is off.
            TradeSessionTracker.INSTANCE.onChatLine(plain, overlay);
            if (!AlsazoClientConfig.INSTANCE.chatTradeLog) {
                return;
            }
            String low = plain.toLowerCase(Locale.ROOT);
            // A cheap keyword test runs before the regexes. "balance" and "wallet" lines match
            // neither trade pattern, but they still reach the bridge forward below.
            if (!low.contains("sold") && !low.contains("bought") && !low.contains("purchased")
                && !low.contains("$") && !low.contains("sell") && !low.contains("buy")
                && !low.contains("balance") && !low.contains("wallet")) {
                return;
            }
            ingestLine(plain);
            if (AlsazoClientConfig.INSTANCE.syncToBridge) {
                MarketBridge.INSTANCE.postChatLine(plain);
            }
        });
    }

    private void ingestLine(String plain) {
        try {
            Matcher m = TRADE.matcher(plain);
            String verb;
            int qty = 1;
            String itemRaw;
            Double total;
            if (m.find()) {
                verb = m.group(1);
                if (m.group(2) != null) {
                    // A count of 0 becomes 1, which keeps the unit division below from dividing by
                    // zero. A count too large for an int throws, and the catch drops the line.
                    qty = Math.max(1, Integer.parseInt(m.group(2)));
                }
                itemRaw = m.group(3).trim();
                // The price text gets a dollar sign in front so MoneyFmt reads it the same way
                // whether or not the chat line had one.
                total = MoneyFmt.parse("$" + m.group(4));
            } else {
                Matcher m2 = TRADE_ALT.matcher(plain);
                if (!m2.find()) {
                    return;
                }
                verb = m2.group(2);
                if (m2.group(3) != null) {
                    qty = Math.max(1, Integer.parseInt(m2.group(3)));
                }
                itemRaw = m2.group(4).trim();
                total = MoneyFmt.parse("$" + m2.group(5));
            }
            // A null or non-positive total drops the line before anything is recorded.
            if (total == null || total <= 0 || itemRaw == null || verb == null) {
                return;
            }
            String v = verb.toLowerCase(Locale.ROOT);
            // "sold" and "sell" contain none of these, so those lines are recorded as sales.
            boolean buy = v.contains("buy") || v.contains("bought") || v.contains("purchas");
            TradeSessionTracker.INSTANCE.recordTrade(buy, total, itemRaw);

            // Builds the item key from the display name, so "Dragon's Breath" becomes
            // "dragons_breath".
            String id = itemRaw.toLowerCase(Locale.ROOT).replace(' ', '_').replace("'", "");
            // A total of 1600 for 16 items gives a unit price of 100.
            double unit = total / qty;
            MarketLocalDb.INSTANCE.observe(id, itemRaw, unit, qty);
            MarketLocalDb.INSTANCE.saveIfNeeded(true);
        } catch (Exception ignored) {
        }
    }
}
