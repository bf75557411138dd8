/*
 * Everything hinges on tick, which is given whether a world is loaded. In a world, it sends the
 * friend and clan status requests together and handles the pair on the game thread once both have
 * answered. Outside one, it drops the baselines and invalidates any answer still in flight. parse
 * turns each reply into a name-to-online map, and update compares that map with the previous one
 * and keeps it. The state is static and shared between tick and that callback, so at most one pair
 * of requests is ever pending.
 */
package net.landavan.welmebex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.landavan.welmebex.client.notify.Notifications;
import net.minecraft.client.Minecraft;

/**
 * Friend and clan-mate online/offline notices: while in a world, every 45 s it asks for the friend
 * status and the clan status and announces who changed since the last answer. The first answer
 * after joining only sets the baseline.
 */
public final class FriendPresenceWatcher {
    private static final long POLL_MS = 45_000L;

    private static boolean pending;
    private static long nextPoll;
    /** Bumped on leaving the world, so an answer that arrives afterwards is dropped. */
    private static long generation;
    private static Map<String, Boolean> friends;
    private static Map<String, Boolean> clan;
    private static String clanTag = "";

    private FriendPresenceWatcher() {
    }

    public static void tick(boolean inWorld) {
        if (!inWorld) {
            // The reset runs only when something is set, so generation is bumped once per leave
            // rather than on every tick outside a world.
            if (friends != null || clan != null || pending) {
                generation++;
                pending = false;
                nextPoll = 0L;
                friends = null;
                clan = null;
            }
            return;
        }
        ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
        long now = System.currentTimeMillis();
        if (!WelmebexClientMod.isFriendsEnabled() || store == null || store.validToken().isEmpty()
                || pending || now < nextPoll) return;
        pending = true;
        // nextPoll is set when the requests go out, so a request at t=0 allows the next one at
        // t=45000 however late the reply comes.
        nextPoll = now + POLL_MS;
        long attempt = generation;
        Minecraft client = Minecraft.getInstance();
        AccountLinkClient.friendsAction("status", null).thenCombine(
                AccountLinkClient.clanAction("status", null, null, null, null, null),
                (friendReply, clanReply) -> {
                    client.execute(() -> {
                        // An answer whose attempt predates the last leave is ignored without
                        // touching pending, which the leave already cleared.
                        if (attempt != generation) return;
                        pending = false;
                        // A failed reply keeps the old map, so the next successful one is still
                        // compared with the last known states.
                        if (friendReply.success()) {
                            friends = update(friends, parse(friendReply.body(), "friends"), false);
                        }
                        if (clanReply.success()) {
                            clan = update(clan, parse(clanReply.body(), "members"), true);
                        }
                    });
                    return null;
                });
    }

    /** Name to online, from the reply's array; the player's own name is left out. */
    private static Map<String, Boolean> parse(String body, String array) {
        Map<String, Boolean> online = new HashMap<>();
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("clan") && json.get("clan").isJsonObject() && json.getAsJsonObject("clan").has("tag")) {
                // Any parsed reply that carries a clan object updates the tag used in clan-mate
                // notices, and the tag is kept across worlds.
                clanTag = json.getAsJsonObject("clan").get("tag").getAsString();
            }
            for (JsonElement item : json.getAsJsonArray(array)) {
                JsonObject entry = item.getAsJsonObject();
                String name = entry.get("name").getAsString();
                if (name.matches("[A-Za-z0-9_]{1,16}") && !name.equalsIgnoreCase(Minecraft.getInstance().getUser().getName())) {
                    // A missing "online" field reads as offline.
                    online.put(name, entry.has("online") && entry.get("online").getAsBoolean());
                }
            }
        } catch (RuntimeException ignored) {
            // A reply without the list changes nothing.
            return null;
        }
        return online;
    }

    private static Map<String, Boolean> update(Map<String, Boolean> previous, Map<String, Boolean> next, boolean clanMates) {
        if (next == null) return previous;
        // With no previous map, as on the first answer after joining, the new map becomes the
        // baseline and no notice is posted.
        if (previous != null) {
            for (Map.Entry<String, Boolean> entry : next.entrySet()) {
                Boolean was = previous.get(entry.getKey());
                // Only names present in both maps can trigger a notice. For example, previous
                // {Alex=false} and next {Alex=true, Sam=true} give one notice, Alex online, while
                // Sam only enters the baseline.
                if (was != null && !was.equals(entry.getValue())) {
                    Notifications.presence(entry.getKey(), clanMates, entry.getValue(), clanMates ? clanTag : null);
                }
            }
        }
        return next;
    }
}
