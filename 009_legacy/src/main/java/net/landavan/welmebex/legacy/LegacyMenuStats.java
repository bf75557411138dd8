/*
 * Polls a queue endpoint and a social endpoint in the background and keeps the latest counts in
 * static fields that menu code reads through the getters and badgeCount. poll and
 * pollDuelInvitations reset every cached value when the session object changes, then submit at
 * most one refresh per endpoint at a time, spaced at least 5 s apart for the queue and 20 s apart
 * for social. Each refresh makes its transport calls on a one-thread worker, runs the replies
 * through the strict static parsers below, and passes an apply step to client.method_6635. That
 * step writes only values that parsed, and only if the generation and session still match. A count
 * of -1 means unknown.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1600;
import net.minecraft.class_355;

final class LegacyMenuStats {
    private static final QueueTransport QUEUE_API = new QueueTransport(LegacyConfig.apiBase("https://tiers-api.example"));
    private static final SocialTransport SOCIAL_API =
            new SocialTransport(LegacyConfig.apiBase("https://tiers-api.example"));
    /**
     * Each worker has one thread and room for two waiting tasks, so a task submitted while one
     * runs and two wait is rejected, which enqueue reports as false.
     */
    private static final ThreadPoolExecutor QUEUE_WORKER = worker("welmebex-legacy-menu-queue");
    private static final ThreadPoolExecutor SOCIAL_WORKER = worker("welmebex-legacy-menu-social");
    /**
     * These counts are -1 until a refresh succeeds and again after reset; the getters return -1 as
     * is, while badgeCount clamps it to 0.
     */
    private static volatile int queueTotal = -1;
    private static volatile int duelInvites = -1;
    /**
     * Always replaced as a whole and never changed in place, so a reader holding an older list
     * keeps a consistent view; every list stored here comes from emptyList or unmodifiableList.
     */
    private static volatile List<DuelInvite> duelInviteSnapshot = Collections.emptyList();
    private static volatile int friendsOnline = -1;
    private static volatile int incomingRequests = -1;
    private static volatile int clanOnline = -1;
    private static volatile int clanInvites = -1;
    /**
     * The session the cached values belong to; compared by identity, so a new session object
     * triggers reset even if it looks the same.
     */
    private static class_355 owner;
    /**
     * Incremented on every reset; each refresh captures it so its apply step can drop results from
     * a request that started before the reset.
     */
    private static long generation;
    /**
     * Times of the last submitted refresh; reset sets them to 0 so the next poll submits at once.
     */
    private static long lastQueue;
    private static long lastSocial;
    /**
     * Set when a refresh is submitted and cleared by its apply step or by reset, so a second
     * refresh of the same kind is never queued while one is outstanding.
     */
    private static boolean queuePending;
    private static boolean socialPending;

    private LegacyMenuStats() {}

    /**
     * Threads are daemon threads, so an unfinished refresh does not keep the JVM running.
     */
    private static ThreadPoolExecutor worker(String name) {
        return new ThreadPoolExecutor(
                1,
                1,
                30,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(2),
                task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * Without a session this only clears state. The queue refresh is submitted even when the token
     * is null, because counts need no token, while the social refresh needs one.
     */
    static void poll() {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        if (session == null) {
            reset(null);
            return;
        }
        if (owner != session) reset(session);
        String token = SessionAuth.validToken();
        long now = System.currentTimeMillis();
        pollQueue(client, session, token, now);
        // Example: after reset lastSocial is 0, so the first poll submits; a later poll at
        // lastSocial + 19_999 ms skips, and one at lastSocial + 20_000 submits.
        if (token != null && !socialPending && now - lastSocial >= 20_000L) {
            socialPending = true;
            lastSocial = now;
            long attempt = generation;
            // lastSocial was already updated, so after a rejection the next attempt still waits a
            // full 20 s.
            if (!enqueue(SOCIAL_WORKER,
                    () -> refreshSocial(client, session, attempt, token))) {
                socialPending = false;
            }
        }
    }

    /**
     * Same session handling as poll, but refreshes only the queue and only with a valid token;
     * social counts are left as they are.
     */
    static void pollDuelInvitations() {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        if (session == null) {
            reset(null);
            return;
        }
        if (owner != session) reset(session);
        String token = SessionAuth.validToken();
        if (token != null) {
            pollQueue(client, session, token, System.currentTimeMillis());
        }
    }

    private static void pollQueue(
            class_1600 client, class_355 session, String token, long now) {
        // lastQueue is stamped before submitting, so a rejected submit also waits the full 5 s
        // before the next try.
        if (!queuePending && now - lastQueue >= 5_000L) {
            queuePending = true;
            lastQueue = now;
            long attempt = generation;
            if (!enqueue(QUEUE_WORKER,
                    () -> refreshQueue(client, session, attempt, token))) {
                queuePending = false;
            }
        }
    }

    /**
     * Rejection is turned into false so callers can clear their pending flag instead of leaving it
     * stuck.
     */
    private static boolean enqueue(ThreadPoolExecutor worker, Runnable task) {
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * The two calls fail independently: a failed counts call leaves total at -1 and the apply step
     * keeps the old queueTotal, while the invitation list can still update.
     */
    private static void refreshQueue(
            class_1600 client, class_355 session, long attempt, String token) {
        int total = -1;
        List<DuelInvite> invites = null;
        try {
            total = parseQueueTotal(QUEUE_API.counts());
        } catch (Exception ignored) {}
        if (token != null) try {
            invites = parseDuelInviteSnapshot(QUEUE_API.invitations(token));
        } catch (Exception ignored) {}
        final int loadedTotal = total;
        final List<DuelInvite> loadedInvites = invites;
        client.method_6635(() -> {
            if (!current(client, session, attempt)) return;
            if (loadedTotal >= 0) queueTotal = loadedTotal;
            if (loadedInvites != null) {
                // Keeps the existing list reference when the contents are equal, and replaces it
                // only when something changed.
                if (!sameDuelInvites(duelInviteSnapshot, loadedInvites)) duelInviteSnapshot = loadedInvites;
                duelInvites = loadedInvites.size();
            }
            queuePending = false;
        });
    }

    /**
     * The four requests are independent: each failure leaves only its own value at -1, which the
     * apply step skips, so the old value stays.
     */
    private static void refreshSocial(
            class_1600 client, class_355 session, long attempt, String token) {
        int onlineFriends = -1;
        int friendRequests = -1;
        int onlineClan = -1;
        int pendingClanInvites = -1;
        try {
            JsonObject body = action("status");
            onlineFriends = parseOnlineCount(SOCIAL_API.post("friends", body, token), "friends");
        } catch (Exception ignored) {}
        try {
            JsonObject body = action("list");
            friendRequests = parseIncomingRequests(SOCIAL_API.post("friends", body, token));
        } catch (Exception ignored) {}
        try {
            JsonObject body = action("status");
            onlineClan = parseOnlineCount(
                    SOCIAL_API.post("clan", body, token),
                    "members",
                    session == null ? null : session.method_5583());
        } catch (SocialTransport.SocialException e) {
            // A 404 from the clan endpoint is stored as 0 online instead of unknown; any other
            // status leaves the value at -1.
            if (e.status == 404) onlineClan = 0;
        } catch (Exception ignored) {}
        try {
            JsonObject body = action("pending_invites");
            pendingClanInvites = parseClanInvites(SOCIAL_API.post("clan", body, token));
        } catch (Exception ignored) {}
        final int loadedFriends = onlineFriends;
        final int loadedRequests = friendRequests;
        final int loadedClan = onlineClan;
        final int loadedClanInvites = pendingClanInvites;
        client.method_6635(() -> {
            if (!current(client, session, attempt)) return;
            if (loadedFriends >= 0) friendsOnline = loadedFriends;
            if (loadedRequests >= 0) incomingRequests = loadedRequests;
            if (loadedClan >= 0) clanOnline = loadedClan;
            if (loadedClanInvites >= 0) clanInvites = loadedClanInvites;
            socialPending = false;
        });
    }

    private static JsonObject action(String action) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        return body;
    }

    /**
     * Compares element by element in order, so the same invites in a different order count as
     * different and cause the list to be replaced.
     */
    private static boolean sameDuelInvites(
            List<DuelInvite> left, List<DuelInvite> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            DuelInvite a = left.get(i);
            DuelInvite b = right.get(i);
            if (!a.id.equals(b.id) || !a.from.equals(b.from)
                    || !a.gamemode.equals(b.gamemode)
                    || a.expiresIn != b.expiresIn) return false;
        }
        return true;
    }

    /**
     * A result applies only if no reset happened since it was submitted and both the stored owner
     * and the current session are still the submitting session.
     */
    private static boolean current(
            class_1600 client, class_355 session, long attempt) {
        return generation == attempt && owner == session && client.method_5568() == session;
    }

    /**
     * Raising generation makes every in-flight apply step stale, and clearing the pending flags
     * allows new refreshes to start at once.
     */
    private static void reset(class_355 session) {
        generation += 1L;
        owner = session;
        queueTotal = -1;
        duelInvites = -1;
        duelInviteSnapshot = Collections.emptyList();
        friendsOnline = -1;
        incomingRequests = -1;
        clanOnline = -1;
        clanInvites = -1;
        lastQueue = 0L;
        lastSocial = 0L;
        queuePending = false;
        socialPending = false;
    }

    static int queueTotal() {
        return queueTotal;
    }

    static int duelInviteCount() {
        return duelInvites;
    }

    static List<DuelInvite> duelInviteSnapshot() {
        return duelInviteSnapshot;
    }

    static int friendsOnline() {
        return friendsOnline;
    }

    static int clanOnline() {
        return clanOnline;
    }

    /**
     * Removes the invite only locally. If the server still returns it, the next queue refresh sees
     * a different list and restores it.
     */
    static void dismissDuelInvite(String inviteId) {
        List<DuelInvite> current = duelInviteSnapshot;
        List<DuelInvite> remaining = new ArrayList<>();
        for (DuelInvite invite : current) {
            if (!invite.id.equals(inviteId)) remaining.add(invite);
        }
        duelInviteSnapshot = Collections.unmodifiableList(remaining);
        duelInvites = remaining.size();
    }

    /**
     * Button 0 shows duel invites, 1 incoming friend requests and 2 clan invites. Unknown counts
     * of -1 become 0, and everything is 0 when menus is null or badges are off.
     */
    static int badgeCount(int button) {
        LegacyConfig.Menus menus = LegacyConfig.get().menus;
        if (menus == null || !menus.badges) return 0;
        switch (button) {
            case 0: return Math.max(0, duelInvites);
            case 1: return Math.max(0, incomingRequests);
            case 2: return Math.max(0, clanInvites);
            default: return 0;
        }
    }

    /**
     * Accepts only a numeric total from 0 to 100_000. Example: 250 gives 250, while 100_001, a
     * string "250" or a missing key give -1.
     */
    static int parseQueueTotal(JsonObject root) {
        if (root == null || !root.has("total") || !root.get("total").isJsonPrimitive()
                || !root.get("total").getAsJsonPrimitive().isNumber()) return -1;
        try {
            int value = root.get("total").getAsInt();
            return value >= 0 && value <= 100_000 ? value : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    static int parseDuelInvites(JsonObject root) {
        List<DuelInvite> invites = parseDuelInviteSnapshot(root);
        return invites == null ? -1 : invites.size();
    }

    /**
     * All or nothing: one malformed entry, or more than 128 entries, makes the whole reply null,
     * so the apply step keeps the previous snapshot. Each id must be 32 hex characters. A missing
     * or non-string from becomes "?", and a missing gamemode becomes "sword".
     */
    static List<DuelInvite> parseDuelInviteSnapshot(JsonObject root) {
        if (root == null || !root.has("incoming") || !root.get("incoming").isJsonArray())
            return null;
        JsonArray array = root.getAsJsonArray("incoming");
        if (array.size() > 128) return null;
        List<DuelInvite> invites = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) return null;
            JsonObject item = element.getAsJsonObject();
            JsonElement idValue = item.get("invite_id");
            if (idValue == null || !idValue.isJsonPrimitive()
                    || !idValue.getAsJsonPrimitive().isString()
                    || !idValue.getAsString().matches("[a-fA-F0-9]{32}")) return null;
            String from = string(item, "from");
            if (from.isEmpty()) {
                from = "?";
            } else if (!from.matches("[A-Za-z0-9_]{1,16}")) {
                return null;
            }
            String gamemode = string(item, "gamemode");
            if (gamemode.isEmpty()) {
                gamemode = "sword";
            } else if (!gamemode.matches("[a-z0-9_-]{1,24}")) {
                return null;
            }
            // A missing or null expires_in means 0. Otherwise it must be a whole number of seconds
            // from 0 to 86_400. Example: 30.0 gives 30, while 30.5 or -1 reject the reply.
            int expiresIn = 0;
            JsonElement expiry = item.get("expires_in");
            if (expiry != null && !expiry.isJsonNull()) {
                if (!expiry.isJsonPrimitive()
                        || !expiry.getAsJsonPrimitive().isNumber()) return null;
                try {
                    double seconds = expiry.getAsDouble();
                    if (seconds < 0.0D || seconds > 86_400.0D
                            || seconds != Math.floor(seconds)) return null;
                    expiresIn = (int) seconds;
                } catch (RuntimeException ignored) {
                    return null;
                }
            }
            invites.add(new DuelInvite(idValue.getAsString(), from, gamemode, expiresIn));
        }
        return Collections.unmodifiableList(invites);
    }

    /**
     * Immutable value with no equals of its own; sameDuelInvites compares its fields directly.
     */
    static final class DuelInvite {
        final String id;
        final String from;
        final String gamemode;
        final int expiresIn;

        DuelInvite(String id, String from, String gamemode, int expiresIn) {
            this.id = id;
            this.from = from;
            this.gamemode = gamemode;
            this.expiresIn = expiresIn;
        }
    }

    static int parseOnlineCount(JsonObject root, String key) {
        return parseOnlineCount(root, key, null);
    }

    /**
     * Requires success to be true and at most 512 entries. Every entry needs a 1 to 16 character
     * word-character name and a boolean online, or the result is -1. Example: A online, B offline
     * and Me online with self "me" gives 1.
     */
    static int parseOnlineCount(
            JsonObject root, String key, String self) {
        if (!successful(root) || !root.has(key) || !root.get(key).isJsonArray()) return -1;
        JsonArray array = root.getAsJsonArray(key);
        if (array.size() > 512) return -1;
        int count = 0;
        for (JsonElement element : array) {
            if (!element.isJsonObject()) return -1;
            JsonObject item = element.getAsJsonObject();
            JsonElement name = item.get("name");
            JsonElement online = item.get("online");
            if (name == null || !name.isJsonPrimitive()
                    || !name.getAsJsonPrimitive().isString()
                    || !name.getAsString().matches("[A-Za-z0-9_]{1,16}")
                    || online == null || !online.isJsonPrimitive()
                    || !online.getAsJsonPrimitive().isBoolean()) return -1;
            if (online.getAsBoolean() && (self == null
                    || !self.equalsIgnoreCase(name.getAsString()))) count++;
        }
        return count;
    }

    /**
     * Entries whose status is not pending are skipped without checks. A pending entry with a bad
     * name, or a direction other than incoming or outgoing, makes the result -1. Only incoming
     * requests are counted.
     */
    static int parseIncomingRequests(JsonObject root) {
        if (!successful(root) || !root.has("friends") || !root.get("friends").isJsonArray())
            return -1;
        JsonArray array = root.getAsJsonArray("friends");
        if (array.size() > 512) return -1;
        int count = 0;
        for (JsonElement element : array) {
            if (!element.isJsonObject()) return -1;
            JsonObject item = element.getAsJsonObject();
            String status = string(item, "status");
            if (!"pending".equalsIgnoreCase(status)) continue;
            String direction = string(item, "direction");
            String name = string(item, "name");
            if (!name.matches("[A-Za-z0-9_]{1,16}")
                    || (!"incoming".equalsIgnoreCase(direction)
                    && !"outgoing".equalsIgnoreCase(direction))) return -1;
            if ("incoming".equalsIgnoreCase(direction)) count++;
        }
        return count;
    }

    /**
     * Only IllegalArgumentException is turned into -1 here; other exceptions propagate to the
     * catch in refreshSocial.
     */
    static int parseClanInvites(JsonObject root) {
        if (!successful(root) || !root.has("invites")) return -1;
        try {
            return ClanInvitations.parse(root.get("invites")).size();
        } catch (IllegalArgumentException ignored) {
            return -1;
        }
    }

    /**
     * success must be a JSON boolean true; the string "true" or a missing key fails.
     */
    private static boolean successful(JsonObject root) {
        return root != null && root.has("success") && root.get("success").isJsonPrimitive()
                && root.get("success").getAsJsonPrimitive().isBoolean()
                && root.get("success").getAsBoolean();
    }

    /**
     * Returns "" for a missing key, a JSON null or a non-string value, and callers treat "" as
     * absent.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }
}
