package net.landavan.welmebex.qol.modules;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.landavan.welmebex.qol.core.Category;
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
 * Shows the HomeRoot join address after you open a world to LAN, so a friend can
 * join with one copy.
 *
 * While the integrated server is published to LAN, the address is read through
 * HomeRoot's API by reflection. When that API is missing, the chat line HomeRoot
 * prints is parsed instead.
 *
 * The current address is also written to a state file in the config folder, by
 * atomic rename, so a reader never sees half a file.
 */
public final class WorldShare extends net.landavan.welmebex.qol.core.Module {

    /** What a join address looks like, a DNS label under homeroot.top or welmebex.top. */
    static final Pattern ADDRESS = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?\\.(?:homeroot|elotiers)\\.top");

    /** The address preceded by a boundary, so a longer domain never matches one short. */
    private static final Pattern IN_TEXT = Pattern.compile(
            "(?<![A-Za-z0-9.-])(" + ADDRESS.pattern() + ")(?![A-Za-z0-9.-])");

    /**
     * Looked up by name at run time, so HomeRoot is not needed to load this class.
     */
    private static final String HOMEROOT = "dev.homeroot.mod.HomeRootMod";

    private static WorldShare instance;

    public final Setting.Bool announce = add(new Setting.Bool("announce", "Join address in chat", true));
    public final Setting.Bool pauseButton = add(new Setting.Bool("pause_button", "Copy button in the pause menu", true));

    /**
     * An empty string means no address. Volatile, so a write on one thread is seen by readers on
     * others.
     */
    private static volatile String address = "";
    /** Set only while the server is published, so chat lines cannot resurrect it. */
    private static volatile String fromChat = "";
    private static volatile boolean watching;
    /**
     * Null until first asked, then cached for the session.
     */
    private static Boolean loaded;
    /**
     * The lookup runs at most once per session, even when it fails.
     */
    private static boolean looked;
    private static Method mOnline, mAddress, mSetShare, mStart, mStop, mLanPort;

    private int ticks;

    public WorldShare() {
        super("world_share", "World Sharing",
                "Open to LAN puts your world online with HomeRoot: the join address shows in chat and as a Copy button in the pause menu.",
                Category.HUD, "WS", true);
        restoreEnabled(true);
        instance = this;
    }

    /** True when a HomeRoot address may be trusted: the right shape, and short. */
    public static boolean valid(String candidate) {
        // Null-safe, so a bridge result or a chat capture can be passed straight in. matches()
        // requires the whole string to be an address.
        return candidate != null && candidate.length() <= 60 && ADDRESS.matcher(candidate).matches();
    }

    static boolean homeRootLoaded() {
        if (loaded == null) loaded = FabricLoader.getInstance().isModLoaded("homeroot");
        return loaded;
    }

    private static void lookUp() {
        if (looked) return;
        looked = true;
        // Developer escape: force the chat fallback so it stays testable by hand.
        if (Boolean.getBoolean("welmebex.qol.dev.worldshare.chat")) return;
        try {
            Class<?> homeRoot = Class.forName(HOMEROOT);
            mOnline = homeRoot.getMethod("isOnline");
            mAddress = homeRoot.getMethod("address");
            mSetShare = homeRoot.getMethod("setShareOnLan", boolean.class);
            mStart = homeRoot.getMethod("start");
            mStop = homeRoot.getMethod("stop");
            mLanPort = homeRoot.getMethod("lanPort");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // A HomeRoot without the API: fall back to its chat lines.
            mAddress = null;
            mOnline = null;
        }
    }

    /** The live answer, or null when this HomeRoot has no usable API. */
    private static String bridgeAddress() {
        lookUp();
        if (mOnline == null || mAddress == null) return null;
        try {
            // Offline returns "", not null, so always() does not fall back to chat lines while
            // HomeRoot reports offline.
            return Boolean.TRUE.equals(mOnline.invoke(null)) ? String.valueOf(mAddress.invoke(null)) : "";
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing mOnline makes every later call return null, so the chat fallback takes
            // over. Since looked stays true, there is no retry.
            mOnline = null; // its shape changed, stop trusting it this session
            return null;
        }
    }

    @Override
    public void always(Minecraft mc) {
        // Only check every 10 ticks.
        if (++ticks % 10 != 0) return;

        IntegratedServer server = mc.getSingleplayerServer();
        boolean published = isEnabled() && homeRootLoaded()
                && server != null && server.isPublished();
        watching = published;
        if (!published) {
            // Dropping the chat capture keeps an address from an earlier session from coming back
            // after republishing.
            fromChat = "";
            update(mc, "");
            return;
        }
        String addr = bridgeAddress();
        if (addr == null) addr = fromChat; // no API: chat lines are all we have
        // Anything invalid, including the empty string, is stored as "", which means offline.
        update(mc, valid(addr) ? addr : "");
    }

    private void update(Minecraft mc, String next) {
        // Only a change writes the state file or announces, so the same address seen every 10
        // ticks is posted once.
        if (next.equals(address)) return;
        address = next;
        writeState(next);
        if (!next.isEmpty() && announce.value && mc.player != null) {
            mc.player.sendSystemMessage(message(next));
        }
    }

    /** Chat line with the address as a click-to-copy link. */
    static Component message(String addr) {
        MutableComponent link = Component.literal(addr).withStyle(s -> s
                .withColor(ChatFormatting.GREEN).withUnderlined(true)
                .withClickEvent(new ClickEvent.CopyToClipboard(addr))
                .withHoverEvent(new HoverEvent.ShowText(
                        Component.literal("Click to copy. Friends add it in Multiplayer > Add Server."))));
        return Component.literal("[WelmeBex] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Join address: ").withStyle(ChatFormatting.GRAY))
                .append(link)
                .append(Component.literal("  (click to copy, also in the pause menu)")
                        .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Reads what HomeRoot prints into chat, for bridges without the API. Only
     * lines with HomeRoot's prefix count, never any message that merely contains
     * an address.
     */
    public static void observeChat(Component message) {
        if (!watching || message == null) return;
        String text = message.getString();
        if (!text.startsWith("[HomeRoot]")) return;

        Matcher m = IN_TEXT.matcher(text);
        if (m.find()) {
            // always() picks this up on its next pass.
            fromChat = m.group(1);
        }
    }

    /** The pause menu reads this every frame, so keep it to one cheap check. */
    public static boolean offered() {
        WorldShare m = instance;
        // The address is revalidated on every call, and it is offered only while the world is
        // being watched as published.
        return m != null && m.isEnabled() && m.pauseButton.value && watching && valid(address);
    }

    public static String address() {
        return address;
    }

    public static boolean copy() {
        String addr = address;
        if (!valid(addr)) return false;
        Minecraft.getInstance().keyboardHandler.setClipboard(addr);
        return true;
    }

    private static void writeState(String addr) {
        try {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("welmebex").resolve("world-share.json");
            Files.createDirectories(file.getParent());
            // addr is always empty or has passed valid(), so it holds no quotes and needs no
            // escaping in this JSON.
            String json = "{\"online\":" + (!addr.isEmpty()) + ",\"address\":\"" + addr
                    + "\",\"updated\":" + System.currentTimeMillis() + "}";
            // Rename, never overwrite: a reader must not see a half-written file.
            Path tmp = file.resolveSibling("world-share.json.tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Some file systems cannot rename atomically, so this falls back to a plain
                // replacing move.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {}
    }

    public static void shutdown() {
        // A file is written only if an address was being shown.
        if (!address.isEmpty()) {
            address = "";
            writeState("");
        }
    }

    @Override
    protected void onEnable() {
        shareOnLan(true);
    }

    @Override
    protected void onDisable() {
        shareOnLan(false);
    }

    /**
     * Tells HomeRoot whether to share on LAN. Turning it off also stops HomeRoot;
     * turning it on starts it again when a LAN port is open and it is offline.
     */
    private static void shareOnLan(boolean on) {
        if (!homeRootLoaded()) return;
        lookUp();
        try {
            // Sharing is set before the stop or start, so HomeRoot sees the new choice first.
            if (mSetShare != null) mSetShare.invoke(null, on);
            if (!on && mStop != null) mStop.invoke(null);
            // HomeRoot is started only when a LAN port is open and it is not already online, so it
            // is never started twice. A non-Number port fails with ClassCastException, which the
            // catch below absorbs.
            if (on && mStart != null && mLanPort != null && mOnline != null
                    && ((Number) mLanPort.invoke(null)).intValue() > 0
                    && !Boolean.TRUE.equals(mOnline.invoke(null))) {
                mStart.invoke(null);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }
}
