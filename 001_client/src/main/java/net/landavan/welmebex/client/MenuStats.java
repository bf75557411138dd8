package net.landavan.welmebex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.landavan.welmebex.client.config.WelmebexConfigData;

/** Live numbers for the main menu: queue size, online friends/clan members, and pending duel invites. Refreshed
 *  on a slow background poll; the widgets read these fields directly, so everything stays cheap. */
public final class MenuStats {
    private static final long SOCIAL_MS = 20_000;
    private static final long QUEUE_MS = 5_000;

    /**
     * -1 means unknown: not fetched yet, or the last fetch could not be read.
     */
    private static volatile int queueTotal = -1;
    private static volatile int friendsOnline = -1;
    private static volatile int clanOnline = -1;
    private static volatile int duelInvites;
    /**
     * Plain fields, read and written only inside poll().
     */
    private static long lastSocial;
    private static long lastQueue;
    private static volatile String ownName;

    private MenuStats() {}

    public static int queueTotal() {
        return queueTotal;
    }

    public static int friendsOnline() {
        return friendsOnline;
    }

    public static int clanOnline() {
        return clanOnline;
    }

    /** Button visibility per the user's menu customization. Unknown indexes follow the settings button. */
    public static boolean buttonVisible(int index) {
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        if (config == null || config.menus == null) {
            return true;
        }
        WelmebexConfigData.Menus m = config.menus;
        // Index 4 and any unknown index fall back to the settings button's visibility.
        return switch (index) {
            case 0 -> m.button_queue;
            case 1 -> m.button_friends;
            case 2 -> m.button_clan;
            case 3 -> m.button_lookup;
            default -> m.button_settings;
        };
    }

    /** Pending-invite badge count for a button (0 = none or the badge setting is off). 0: duel challenges,
     *  1: friend requests, 2: clan invites; other buttons never show a badge. */
    public static int badgeCount(int index) {
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        // With no config or menus, badges stay enabled. Only an explicit badges=false hides them.
        if (config != null && config.menus != null && !config.menus.badges) {
            return 0;
        }
        return switch (index) {
            case 0 -> duelInvites;
            case 1 -> SocialClient.getIncomingFriendRequests().size();
            case 2 -> SocialClient.getPendingClanInvites().size();
            default -> 0;
        };
    }

    /** Issues at most one poll per interval and returns immediately otherwise. */
    public static void poll() {
        long now = System.currentTimeMillis();
        // Both timestamps start at 0, so the first call always fetches.
        if (now - lastQueue > QUEUE_MS) {
            lastQueue = now;
            var manager = WelmebexClientMod.getMatchmakingManager();
            if (manager != null) {
                // The callbacks write volatile fields, so the widgets reading the getters see the
                // latest values.
                manager.fetchQueueInfo(info -> queueTotal = info.total());
                manager.fetchChallenges(list -> duelInvites = list.size());
            }
        }
        if (now - lastSocial > SOCIAL_MS) {
            lastSocial = now;
            if (WelmebexClientMod.isFriendsEnabled()) {
                // If the friends call fails, friendsOnline keeps its previous value.
                AccountLinkClient.friendsAction("status", null).whenComplete((result, error) -> {
                    if (error == null && result != null && result.success()) {
                        friendsOnline = countOnline(result.body(), "friends", null);
                    }
                });
            }
            AccountLinkClient.clanAction("status", null, null, null, null, null).whenComplete((result, error) -> {
                if (error == null && result != null) {
                    // An unsuccessful clan reply resets the count to -1, while a transport error
                    // leaves the old value. Only the clan list excludes the player's own name.
                    clanOnline = result.success() ? countOnline(result.body(), "members", ownName()) : -1;
                }
            });
        }
    }

    public static void setOwnName(String name) {
        ownName = name;
    }

    private static String ownName() {
        return ownName;
    }

    /** Counts entries in members[]/friends[] with online:true, skipping the entry named like the requesting
     *  player. -1 = unknown. */
    static int countOnline(String body, String key, String self) {
        // Any parse or shape problem, such as a non-object entry or a non-boolean "online", yields
        // -1 instead of a partial count.
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonArray array = root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : null;
            if (array == null) {
                return -1;
            }
            int online = 0;
            for (int i = 0; i < array.size(); i++) {
                JsonObject entry = array.get(i).getAsJsonObject();
                // The name is compared case-insensitively, and a missing or non-primitive name
                // never counts as self.
                boolean me = self != null && entry.has("name") && entry.get("name").isJsonPrimitive()
                        && self.equalsIgnoreCase(entry.get("name").getAsString());
                if (!me && entry.has("online") && entry.get("online").getAsBoolean()) {
                    online++;
                }
            }
            return online;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
