package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.class_1600;

/**
 * Discord Rich Presence over {@link DiscordIpc}. The activity is sent when a world is joined or left,
 * every 30 s while a player exists, and on refresh(). All state is touched on the client thread.
 */
public final class LegacyDiscord {
    /** 600 ticks at 20 ticks per second is 30 seconds. */
    private static final int REFRESH_TICKS = 600;

    private static DiscordIpc.Connection connection;
    private static String lastStatus = "disabled";
    /** Set on the first activity sent and cleared when the presence is cleared, so the timer runs per session. */
    private static long startTime;
    private static int refreshTicks;
    private static boolean wasInWorld;

    private LegacyDiscord() {}

    /** Polled each client tick. */
    public static void tick() {
        class_1600 client = class_1600.method_2965();
        boolean inWorld = client.field_10310 != null && client.field_3803 != null;
        // Joining or leaving a world refreshes at once; in a world the counter refreshes every 30 s.
        if (inWorld != wasInWorld) {
            wasInWorld = inWorld;
            refreshTicks = 0;
            refresh();
        } else if (inWorld && ++refreshTicks >= REFRESH_TICKS) {
            refreshTicks = 0;
            refresh();
        }
    }

    /** Sends the current activity, or clears the presence when Discord activity is off. */
    public static void refresh() {
        LegacyConfig config = LegacyConfig.get();
        if (!config.discord) {
            clearAndClose("disabled");
            return;
        }
        // sanitize() puts the placeholder back in place of anything that is not a 17 to 20 digit id.
        if (LegacyConfig.DEFAULT_DISCORD_APPLICATION_ID.equals(config.discordApplicationId)) {
            clearAndClose("missing Discord application id");
            return;
        }
        class_1600 client = class_1600.method_2965();
        String details = "Main Menu";
        String state;
        if (QueueManager.isQueuing()) {
            details = "WelmeBex Matchmaking";
            state = "Searching " + QueueManager.queueLabel();
        } else {
            if (client.field_3803 != null) {
                if (client.method_6625() != null) details = "Playing on " + client.method_6625().field_1687;
                else if (client.method_2908()) details = "Playing Singleplayer";
                else details = "Playing Minecraft";
            }
            // For example "nethpot" gives "Viewing Nethpot rankings".
            String category = config.effectiveCategory();
            state = "Viewing " + category.substring(0, 1).toUpperCase() + category.substring(1) + " rankings";
        }
        try {
            if (connection == null) {
                connection = DiscordIpc.open();
                // The handshake (opcode 0) must be the first frame on a new connection.
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", config.discordApplicationId);
                connection.write(0, handshake.toString());
            }
            if (startTime == 0L) startTime = System.currentTimeMillis() / 1000L;
            JsonObject activity = new JsonObject();
            activity.addProperty("details", details);
            activity.addProperty("state", state);
            activity.addProperty("large_image", "welmebex");
            activity.addProperty("large_text", "WelmeBex");
            activity.addProperty("small_text", "Minecraft PvP Rankings");
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", startTime);
            activity.add("timestamps", timestamps);
            connection.write(1, setActivity(activity));
            lastStatus = "active";
        } catch (Exception e) {
            // The connection is dropped on any failure, so the next refresh reopens it and sends the
            // handshake again.
            closeQuietly();
            lastStatus = "failed: " + e.getClass().getSimpleName();
        }
    }

    /** A missing application id is reported ahead of the last send's result. */
    public static String status() {
        if (LegacyConfig.DEFAULT_DISCORD_APPLICATION_ID.equals(LegacyConfig.get().discordApplicationId)) {
            return "missing Discord application id";
        }
        return lastStatus;
    }

    private static String setActivity(JsonElement activity) {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        JsonObject payload = new JsonObject();
        payload.addProperty("cmd", "SET_ACTIVITY");
        payload.add("args", args);
        payload.addProperty("nonce", UUID.randomUUID().toString());
        return payload.toString();
    }

    /** A null activity is sent first, so the presence disappears at once instead of lingering. */
    private static void clearAndClose(String status) {
        startTime = 0L;
        if (connection != null) {
            try {
                connection.write(1, setActivity(JsonNull.INSTANCE));
            } catch (Exception ignored) {
                // The connection is closed either way.
            }
        }
        closeQuietly();
        lastStatus = status;
    }

    private static void closeQuietly() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (Exception ignored) {
            // Nothing more to release.
        }
        connection = null;
    }
}
