package net.landavan.welmebex.qol.modules;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.core.Setting;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Tell friends how to join what you are playing.
 *
 * <p>Opening a singleplayer world to LAN with HomeRoot puts it online under a
 * public tunnel address. This module resolves that address, prints it to chat,
 * puts a Copy button in the pause menu, and writes it to a small JSON file in
 * the config directory.
 *
 * <p>There are two paths to the address:
 * <ol>
 *   <li><b>Direct</b> - reflect {@code dev.homeroot.mod.HomeRootMod.address()}.
 *       Cheap and exact, but HomeRoot can rename or remove it.</li>
 *   <li><b>Chat</b> - watch for HomeRoot's own chat message, used whenever the
 *       direct path gives no answer.</li>
 * </ol>
 *
 * <p>Both need HomeRoot to be installed and the world to be open to LAN.
 */
public final class WorldShare extends net.landavan.welmebex.qol.core.Module {
    /** Only a tunnel address counts; anything else is ignored. */
    static final Pattern ADDRESS = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?\\.(?:homeroot\\.top|share\\.example)");

    /** Address inside HomeRoot's own chat line, never another mod's link. */
    private static final Pattern IN_TEXT = Pattern.compile(
            "(?<![A-Za-z0-9.-])(" + ADDRESS.pattern() + ")(?![A-Za-z0-9.-])");

    private static final String HOMEROOT = "dev.homeroot.mod.HomeRootMod";

    private static WorldShare instance;

    /** Chat-announce defaults on. */
    public final Setting.Bool announce = add(new Setting.Bool("announce", "Join address in chat", true));
    public final Setting.Bool pauseButton = add(new Setting.Bool("pause_button", "Copy button in the pause menu", true));

    /** Current address for this session, or empty. Read by the pause-screen button. */
    private static volatile String address = "";
    /** Last address HomeRoot printed in chat. */
    private static volatile String fromChat = "";
    /** True while a published world is being watched. */
    private static volatile boolean watching;

    /**
     * null means not yet asked; after the first call the answer is fixed for the session.
     */
    private static Boolean loaded;
    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private static boolean looked;
    private static Method mOnline, mAddress, mSetShare, mStart, mStop, mLanPort;
    private int ticks;

    /** Turns HomeRoot's LAN sharing on with this module and off without it.
     *  Needs the bridge; chat-only leaves it. */
    @Override
    protected void onEnable() {
        shareOnLan(true);
    }

    @Override
    protected void onDisable() {
        shareOnLan(false);
    }

    private static void shareOnLan(boolean on) {
        if (!homeRootLoaded()) {
            return;
        }
        lookUp();
        try {
            if (mSetShare != null) {
                // Order: the flag is set first; on disable, the tunnel is then stopped.
                mSetShare.invoke(null, on);
            }
            if (!on && mStop != null) {
                mStop.invoke(null);
            }
            // Announce a world that is already open right away, without a rejoin.
            if (on && mStart != null && mLanPort != null && mOnline != null
                    && ((Number) mLanPort.invoke(null)).intValue() > 0
                    && !Boolean.TRUE.equals(mOnline.invoke(null))) {
                mStart.invoke(null);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    public WorldShare() {
        super("world_share", "World Sharing",
                "Open to LAN puts your world online with HomeRoot: the join address shows in chat and as a Copy button in the pause menu.",
                Category.HUD, "WS", true);
        restoreEnabled(true);
        instance = this;
    }

    /** True when HomeRoot is installed; checked once. */
    static boolean homeRootLoaded() {
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("homeroot");
        }
        return loaded;
    }

    /** True for a well-formed tunnel address (rejects foreign domains). */
    public static boolean valid(String candidate) {
        return candidate != null && candidate.length() <= 60 && ADDRESS.matcher(candidate).matches();
    }

    private static void lookUp() {
        if (looked) {
            return;
        }
        looked = true;
        // Dev only: force the chat path even where the bridge exists.
        if (Boolean.getBoolean("welmebex.qol.dev.worldshare.chat")) {
            return;
        }
        try {
            Class<?> c = Class.forName(HOMEROOT);
            mOnline = c.getMethod("isOnline");
            mAddress = c.getMethod("address");
            mSetShare = c.getMethod("setShareOnLan", boolean.class);
            mStart = c.getMethod("start");
            mStop = c.getMethod("stop");
            mLanPort = c.getMethod("lanPort");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // No bridge: the chat path is still here.
            mAddress = null;
            mOnline = null;
        }
    }

    /** Null while the bridge is unavailable, "" while it is available but offline. */
    private static String bridgeAddress() {
        lookUp();
        if (mOnline == null || mAddress == null) {
            return null;
        }
        try {
            // Online returns the address. Offline returns "", which fails valid and clears the
            // stored address.
            return Boolean.TRUE.equals(mOnline.invoke(null)) ? String.valueOf(mAddress.invoke(null)) : "";
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failing call drops the bridge for the rest of the session, since lookUp never
            // runs again.
            mOnline = null;
            return null;
        }
    }

    @Override
    public void always(Minecraft mc) {
        // Every 10th tick, twice a second at 20 ticks per second.
        if (++ticks % 10 != 0) {
            return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        boolean published = isEnabled() && homeRootLoaded() && server != null && server.isPublished();
        // observeChat reads this flag, so chat lines are ignored unless a published world is being
        // watched.
        watching = published;
        if (!published) {
            // A new world starts from nothing: an old address says nothing about it.
            fromChat = "";
            update(mc, "");
            return;
        }
        // Authoritative when it answers, the HomeRoot chat line otherwise.
        String bridged = bridgeAddress();
        // An answering bridge wins even with "". The chat address is used only when the bridge is
        // unavailable.
        String next = bridged != null ? bridged : fromChat;
        update(mc, valid(next) ? next : "");
    }

    /**
     * Store the address, persist it, and announce it once when it first appears.
     */
    private void update(Minecraft mc, String next) {
        // An unchanged address writes nothing and announces nothing, so each new address is
        // announced once.
        if (next.equals(address)) {
            return;
        }
        address = next;
        writeState(next);
        if (!next.isEmpty() && announce.value && mc.player != null) {
            // Without a player the address is still stored, so this address is never announced
            // later.
            mc.player.sendSystemMessage(message(next));
        }
    }

    /** The green, copyable "join here" line. */
    static Component message(String join) {
        MutableComponent link = Component.literal(join)
                .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.CopyToClipboard(join))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.literal("Click to copy. Friends add it in Multiplayer > Add Server."))));
        return Component.literal("[WelmeBex] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Join address: ").withStyle(ChatFormatting.GRAY))
                .append(link)
                .append(Component.literal("  (click to copy, also in the pause menu)")
                        .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Chat lines the local player receives. Only HomeRoot's own line is read; the
     * address inside it is kept.
     */
    public static void observeChat(Component message) {
        if (!watching || message == null) {
            return;
        }
        String text = message.getString();
        // Lines without this prefix are ignored, even if they contain an address.
        if (!text.startsWith("[HomeRoot]")) {
            return;
        }
        // An address touching a letter, digit, dot or hyphen is skipped. The latest matching line
        // replaces the earlier one.
        Matcher m = IN_TEXT.matcher(text);
        if (m.find()) {
            fromChat = m.group(1);
        }
    }

    /** True when the pause screen should offer the Copy button. */
    public static boolean offered() {
        WorldShare self = instance;
        return self != null && self.isEnabled() && self.pauseButton.value && watching && valid(address);
    }

    public static String address() {
        return address;
    }

    /** Copies the address; false when there is nothing valid to copy. */
    public static boolean copy() {
        // Read once, so the check and the clipboard use the same value.
        String current = address;
        if (!valid(current)) {
            return false;
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(current);
        return true;
    }

    /*
     * Disk mirror for external tools, written only on change.
     */

    private static void writeState(String value) {
        try {
            // Exceptions are dropped so a disk error never interrupts the tick.
            QolConfig.writeLater(stateFile(), stateJson(value));
        } catch (Exception ignored) {
        }
    }

    private static Path stateFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("welmebex").resolve("world-share.json");
    }

    private static String stateJson(String value) {
        // Values reach here only as a valid address or empty, whose characters need no JSON
        // escaping. Example: {"online":true,"address":"…","updated":<ms>}.
        return "{\"online\":" + (!value.isEmpty())
                + ",\"address\":\"" + value
                + "\",\"updated\":" + System.currentTimeMillis() + "}";
    }

    /** Clears the address and writes the empty state at once. */
    public static void shutdown() {
        // Writes only when something was set, and at once rather than deferred.
        if (!address.isEmpty()) {
            address = "";
            try {
                QolConfig.writeNow(stateFile(), stateJson(""));
            } catch (Exception ignored) {
            }
        }
    }
}
