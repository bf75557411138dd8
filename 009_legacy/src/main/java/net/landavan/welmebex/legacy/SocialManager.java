/*
 * Keeps one client-wide social state in static fields and talks to a remote social API through a
 * single background worker thread. tick drives everything: it detects session changes, polls
 * friends, messages and invites every 5 seconds, fetches friend presence and the clan roster every
 * 45 seconds, and handles API failures. Every request captures the generation counters first, and
 * its callback, handed to client.method_6635, checks them through current() and the accept
 * helpers, so replies that started before a reset or a settings toggle are dropped. The other
 * methods send commands or read the cached state.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_1600;
import net.minecraft.class_1989;
import net.minecraft.class_355;

/** Shared legacy social/presence state and helpers. */
public final class SocialManager {
    /**
     * One transport serves every request; its base comes from LegacyConfig.apiBase with a built-in
     * default.
     */
    private static final SocialTransport API = new SocialTransport(LegacyConfig.apiBase("https://social-hub.example"));
    /**
     * One daemon thread works through a queue of at most 64 tasks; when the queue is full, execute
     * throws RejectedExecutionException, which enqueue turns into false so callers can report a
     * busy queue.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), task -> {
                Thread thread = new Thread(task, "welmebex-legacy-social-actions");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Session whose data is loaded; it is compared by identity, so any new session object clears
     * everything.
     */
    private static class_355 owner;
    /**
     * Bumped only by reset; every request captures it and current() drops callbacks whose captured
     * value no longer matches.
     */
    private static long generation;
    /**
     * Wall-clock time in milliseconds before which tick won't start another poll; 0 means the next
     * tick may poll.
     */
    private static long nextPoll;
    /**
     * True from the moment a poll is queued until its reply or failure is handled, so at most one
     * poll is outstanding.
     */
    private static boolean polling;
    /**
     * Bumped on reset and whenever the social feature group flips on or off, so replies to polls
     * sent before that are ignored.
     */
    private static long socialPollGeneration;
    /** Avoid resetting an active request when an adjacent setting remains enabled. */
    private static boolean socialPollEnabled = true;
    /**
     * The presence fields mirror the poll fields above: a pending flag, a 45-second deadline and
     * their own generation.
     */
    private static boolean presencePending;
    private static long nextPresence;
    private static long presenceGeneration;
    /**
     * Set once friends are turned off, so pollPresence doesn't rerun friendPresenceSettingChanged
     * on every tick.
     */
    private static boolean presenceDisabled;
    private static long nextClanRefresh;
    private static boolean clanPending;
    private static ClanRoster clanRoster;
    private static List<ClanInvitations.Invite> clanInvites = Collections.emptyList();
    /**
     * Human-readable clan status, empty once a roster has loaded.
     */
    private static String clanState = "Not loaded";
    private static final FriendPresenceTracker PRESENCE = new FriendPresenceTracker();
    /**
     * Remembered so an offline notice can still be sent after the session is gone.
     */
    private static String lastToken;
    /**
     * Sent with every poll and replaced only from a valid friends snapshot.
     */
    private static String friendsHash = "";
    /**
     * Name of the last private message sender, used by reply.
     */
    private static String lastReply = "";
    private static Set<UUID> friends = Collections.emptySet();
    private static List<String> friendNames = Collections.emptyList();
    private static List<FriendRequests.Entry> friendRequests = Collections.emptyList();
    /**
     * Holds at most 20 cleaned lines; say drops the oldest.
     */
    private static final List<String> recentMessages = new ArrayList<>();

    private SocialManager() {}

    /**
     * Meant to be called repeatedly; each call does only the work whose deadline has passed.
     */
    public static void tick() {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        // Losing the session resets once, because reset clears owner, and then sends one offline
        // notice with the token captured beforehand.
        if (client.field_10310 == null || client.field_3803 == null || session == null) {
            if (owner != null) {
                // Must be read before reset, which sets lastToken to null.
                String token = lastToken;
                reset();
                if (token != null) {
                    enqueue(() -> {
                        try {
                            JsonObject body = new JsonObject();
                            body.addProperty("action", "offline");
                            API.post("presence", body, token);
                        } catch (Exception ignored) {}
                    });
                }
            }
            return;
        }

        if (owner != session) {
            reset();
            owner = session;
        }
        // Called on every tick, since it does nothing unless the combined feature switch has
        // changed.
        socialSettingsChanged();

        String token = SessionAuth.validToken();
        // Without a token nothing runs, and lastToken keeps the value from the last tick that had
        // one.
        if (token == null) return;
        lastToken = token;
        long now = System.currentTimeMillis();
        pollPresence(client, session, token, now);
        refreshClan();
        if (!socialPollEnabled || polling || now < nextPoll) return;
        // The deadline is set before sending: a success leaves the next poll 5 seconds after this
        // start, and a failure pushes it to 15 seconds after the failure.
        nextPoll = now + 5_000L;
        polling = true;
        // These values are captured now, because the worker reads them later while the fields may
        // change.
        long attempt = generation;
        long pollAttempt = socialPollGeneration;
        String hash = friendsHash;
        String server = client.method_6625() != null ? client.method_6625().field_1687
                : client.method_2908() ? "Singleplayer" : "";
        // If the queue rejects the task, polling is cleared at once, so the poll is retried once
        // the 5-second deadline has passed.
        if (!enqueue(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("friends_hash", hash);
                body.addProperty("server", server);
                JsonObject response = API.post("poll", body, token);
                client.method_6635(() -> {
                    // Dropped replies leave polling alone; a reset or settings change that bumps
                    // the counters also clears it.
                    if (!current(client, session, attempt)) return;
                    boolean enabled = socialFeaturesEnabled();
                    if (!acceptsSocialPollResult(pollAttempt, socialPollGeneration, enabled)) return;
                    polling = false;
                    applyPoll(response);
                });
            } catch (Exception ignored) {
                client.method_6635(() -> {
                    // A failure from an older generation is ignored, so it can't push back the
                    // deadline of a newer poll.
                    if (current(client, session, attempt) && pollAttempt == socialPollGeneration) {
                        polling = false;
                        nextPoll = System.currentTimeMillis() + 15_000L;
                    }
                });
            }
        })) polling = false;
    }

    /**
     * Fetches friend presence at most every 45 seconds while the friends option is on, and turns
     * each change from PRESENCE into an online or offline notification.
     */
    private static void pollPresence(class_1600 client, class_355 session, String token, long now) {
        if (!LegacyConfig.get().friends) {
            // When friends are off, friendPresenceSettingChanged(false) runs once; after that it
            // runs again only if a fetch was still pending.
            if (presenceDisabled && !presencePending) return;
            friendPresenceSettingChanged(false);
            return;
        }
        presenceDisabled = false;
        if (presencePending || now < nextPresence) return;
        presencePending = true;
        nextPresence = now + 45_000L;
        long attempt = generation;
        long presenceAttempt = presenceGeneration;
        if (!enqueue(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", "status");
                JsonObject response = API.post("friends", body, token);
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    boolean enabled = LegacyConfig.get().friends;
                    if (!acceptsPresenceResult(presenceAttempt, presenceGeneration, enabled)) {
                        // A reply that is still current but arrives after friends were switched
                        // off triggers the same teardown that pollPresence would.
                        if (presenceAttempt == presenceGeneration && !enabled)
                            friendPresenceSettingChanged(false);
                        return;
                    }
                    presencePending = false;
                    for (FriendPresenceTracker.Transition change : PRESENCE.updateTransitions(response)) {
                        String event = change.online ? "friend_online" : "friend_offline";
                        String state = change.online ? "is now online" : "went offline";
                        LegacyNotifications.show(event,
                                change.online ? "FRIEND ONLINE" : "FRIEND OFFLINE",
                                change.name + " " + state, change.name + " " + state + ".");
                    }
                });
            } catch (Exception ignored) {
                client.method_6635(() -> {
                    // A failure clears the pending flag only for the current generation, and the
                    // 45-second deadline still applies before the next try.
                    if (current(client, session, attempt) && presenceAttempt == presenceGeneration)
                        presencePending = false;
                });
            }
        })) presencePending = false;
    }

    /**
     * A result counts only while friends are on and no invalidation has happened since the
     * request, e.g. request 3 against current 4 is rejected.
     */
    static boolean acceptsPresenceResult(long requestGeneration, long currentGeneration, boolean friendsEnabled) {
        return friendsEnabled && requestGeneration == currentGeneration;
    }

    /** Invalidate pending presence fetches and immediately stop consuming presence data. */
    static void friendPresenceSettingChanged(boolean enabled) {
        presenceGeneration++;
        presenceDisabled = !enabled;
        presencePending = false;
        nextPresence = 0L;
        PRESENCE.reset();
        // Friends is one of the three options behind the general poll, so that switch is checked
        // again too.
        socialSettingsChanged();
    }

    /**
     * The general poll runs while any one of the three options is on.
     */
    static boolean shouldPollSocial(boolean friendsEnabled, boolean clanTagsEnabled, boolean clanGlowEnabled) {
        return friendsEnabled || clanTagsEnabled || clanGlowEnabled;
    }

    static boolean acceptsSocialPollResult(long requestGeneration, long currentGeneration, boolean enabled) {
        return enabled && requestGeneration == currentGeneration;
    }

    private static boolean socialFeaturesEnabled() {
        LegacyConfig config = LegacyConfig.get();
        return shouldPollSocial(config.friends, config.clanTags, config.glow);
    }

    /** Invalidate requests that started before the social-feature group was toggled. */
    static void socialSettingsChanged() {
        boolean enabled = socialFeaturesEnabled();
        // Only a real change bumps the generation; repeated calls with an unchanged result leave
        // an outstanding poll alone.
        if (socialPollEnabled == enabled) return;
        socialPollEnabled = enabled;
        socialPollGeneration++;
        polling = false;
        // Clearing the deadline lets a re-enabled feature poll on the next tick.
        nextPoll = 0L;
    }

    /**
     * A callback applies only if no reset happened, the same session is still owned and active,
     * and both client fields are still present.
     */
    private static boolean current(class_1600 client, class_355 session, long attempt) {
        return generation == attempt
                && owner == session
                && client.method_5568() == session
                && client.field_10310 != null
                && client.field_3803 != null;
    }

    /**
     * Bumps every generation counter, so all queued or in-flight callbacks are dropped, and clears
     * all cached social data.
     */
    private static void reset() {
        generation++;
        LegacyNotifications.clear();
        owner = null;
        lastToken = null;
        friendsHash = "";
        lastReply = "";
        friends = Collections.emptySet();
        friendNames = Collections.emptyList();
        friendRequests = Collections.emptyList();
        recentMessages.clear();
        polling = false;
        socialPollGeneration++;
        // Set back to true so the next socialSettingsChanged call compares against a known state
        // and bumps again if the options are off.
        socialPollEnabled = true;
        presencePending = false;
        nextPresence = 0L;
        presenceGeneration++;
        presenceDisabled = false;
        nextClanRefresh = 0L;
        clanPending = false;
        clanRoster = null;
        clanInvites = Collections.emptyList();
        clanState = "Not loaded";
        PRESENCE.reset();
        nextPoll = 0L;
    }

    /**
     * Runs from tick as well as on its own; it reloads the roster at most every 45 seconds, and
     * clanState shows progress or the reason it stopped.
     */
    static void refreshClan() {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        String token = SessionAuth.validToken();
        long now = System.currentTimeMillis();
        // This path reports not ready but keeps the cached roster and the pending flag.
        if (client.field_10310 == null || client.field_3803 == null || session == null || token == null) {
            clanState = "Verification not ready";
            return;
        }
        if (clanPending || now < nextClanRefresh) return;
        clanPending = true;
        nextClanRefresh = now + 45_000L;
        long attempt = generation;
        // Loading is shown only when nothing is cached, so an existing roster stays visible during
        // a refresh.
        if (clanRoster == null) clanState = "Loading...";
        // If the queue is full, the pending flag is cleared, but the 45-second deadline is already
        // set, so the next attempt waits.
        if (!enqueue(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", "status");
                ClanRoster roster = ClanRoster.parse(API.post("clan", body, token), System.currentTimeMillis());
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    clanPending = false;
                    // Compared against the old roster before it is replaced, so members who
                    // changed state get notified.
                    notifyClanTransitions(clanRoster, roster);
                    clanRoster = roster;
                    clanState = "";
                });
            } catch (Exception e) {
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    clanPending = false;
                    // A 404 status means no clan and clears the roster; any other failure keeps
                    // the last roster.
                    if (e instanceof SocialTransport.SocialException
                            && ((SocialTransport.SocialException) e).status == 404) {
                        clanRoster = null;
                        clanState = "No clan";
                    } else {
                        clanState = "Clan refresh failed";
                    }
                });
            }
        })) {
            clanPending = false;
            clanState = "Social queue busy";
        }
    }

    private static void notifyClanTransitions(ClanRoster previous, ClanRoster next) {
        // Notify only when the previous snapshot is of the same clan and recent
        // enough to compare, so a first load never produces notifications.
        if (previous == null || next == null
                || !previous.tag.equalsIgnoreCase(next.tag)
                || next.updatedAt < previous.updatedAt
                || next.updatedAt - previous.updatedAt >= 135_000L) return;
        // Names are lowercased with Locale.ROOT so case-only differences still match; members
        // present in only one snapshot produce nothing.
        Map<String, Boolean> old = new HashMap<>();
        for (ClanRoster.Member member : previous.members)
            old.put(member.name.toLowerCase(Locale.ROOT), member.online);
        for (ClanRoster.Member member : next.members) {
            Boolean was = old.get(member.name.toLowerCase(Locale.ROOT));
            // For example, with previous updatedAt 1_000 and next 100_000, the gap of 99_000 is
            // under the 135_000 limit, so a member going from false to true is announced.
            if (was == null || was == member.online) continue;
            String event = member.online ? "clan_online" : "clan_offline";
            String state = member.online ? "is now online" : "went offline";
            LegacyNotifications.show(event,
                    member.online ? "CLAN MEMBER ONLINE" : "CLAN MEMBER OFFLINE",
                    member.name + " " + state, "Clan member " + member.name + " " + state + ".");
        }
    }

    /**
     * These return the current references; the fields are replaced as a whole rather than changed
     * in place.
     */
    static ClanRoster clanRoster() { return clanRoster; }
    static List<ClanInvitations.Invite> clanInvites() { return clanInvites; }
    static String clanState() { return clanState; }

    /**
     * A null UUID is never a friend.
     */
    public static boolean isFriend(UUID uuid) { return uuid != null && friends.contains(uuid); }
    public static List<String> friendNames() { return friendNames; }
    static List<FriendRequests.Entry> friendRequests() { return friendRequests; }
    public static Boolean friendOnline(String name) { return PRESENCE.status(name, System.currentTimeMillis()); }
    static String friendServer(String name) { return PRESENCE.server(name, System.currentTimeMillis()); }

    /**
     * Returns an address from SocialJump.eligible, or an empty string when the name is malformed,
     * unknown or has no data.
     */
    static String jumpAddress(String name, boolean clan) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return "";
        long now = System.currentTimeMillis();
        if (clan) {
            ClanRoster roster = clanRoster;
            if (roster == null) return "";
            // For example, a roster with updatedAt 10_000 read at 150_000 is 140_000 old, so it
            // isn't fresh, and neither is a timestamp in the future.
            boolean fresh = now >= roster.updatedAt && now - roster.updatedAt < 135_000L;
            for (ClanRoster.Member member : roster.members)
                if (member.name.equalsIgnoreCase(name))
                    return SocialJump.eligible(member.server, member.online, fresh);
            return "";
        }
        // Friend lookups require the name to be in friendNames; an unknown presence status (null)
        // is passed as offline and not fresh.
        boolean member = false;
        for (String friend : friendNames)
            if (friend.equalsIgnoreCase(name)) { member = true; break; }
        if (!member) return "";
        Boolean online = PRESENCE.status(name, now);
        return SocialJump.eligible(PRESENCE.server(name, now), Boolean.TRUE.equals(online), online != null);
    }
    /**
     * Returns a copy, so callers can't change the stored list.
     */
    public static List<String> recentMessages() { return new ArrayList<>(recentMessages); }

    /**
     * The label shown in replies is the body's action value, or empty if it has none.
     */
    public static void action(String endpoint, JsonObject body) {
        action(endpoint, body, value(body, "action"));
    }

    /**
     * Each callback runs only if the request is still current; a full queue calls onFailure
     * immediately from the calling thread.
     */
    static void requestClanScreen(JsonObject body, Consumer<JsonObject> onSuccess, Consumer<String> onFailure) {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        String token = SessionAuth.validToken();
        if (client.field_10310 == null || client.field_3803 == null || token == null || session == null) {
            onFailure.accept("Minecraft verification is not ready.");
            return;
        }
        long attempt = generation;
        if (!enqueue(() -> {
            try {
                JsonObject response = API.post("clan", body, token);
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    String action = body.has("action") ? body.get("action").getAsString() : "";
                    // Read-only actions leave the schedule alone; every other action clears
                    // nextClanRefresh so the next refreshClan reloads the roster.
                    if (!"status".equals(action) && !"relations".equals(action)
                            && !"pending_invites".equals(action) && !"info".equals(action))
                        nextClanRefresh = 0L;
                    onSuccess.accept(response);
                });
            } catch (Exception e) {
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    // Messages from SocialException are shown, cleaned and cut to 160 characters;
                    // other exceptions get a generic text.
                    String message = e instanceof SocialTransport.SocialException ? safeText(e.getMessage(), 160)
                            : "Clan request failed.";
                    onFailure.accept(message);
                });
            }
        })) onFailure.accept("Too many social requests. Please try again.");
    }

    /**
     * Sends a command and prints each formatted line of the reply as chat.
     */
    static void action(String endpoint, JsonObject body, String displayAction) {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        String token = SessionAuth.validToken();
        if (client.field_10310 == null || token == null || session == null) {
            say("Minecraft verification is not ready.");
            return;
        }
        long attempt = generation;
        if (!enqueue(() -> {
            try {
                JsonObject response = API.post(endpoint, body, token);
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    for (String message : SocialCommandResponse.format(displayAction, response)) say(message);
                    // Clearing the deadlines makes the next tick poll again, and for clan commands
                    // also reload the roster, so the results appear at once.
                    nextPoll = 0L;
                    if ("clan".equals(endpoint)) nextClanRefresh = 0L;
                });
            } catch (Exception e) {
                client.method_6635(() -> {
                    if (!current(client, session, attempt)) return;
                    say(e instanceof SocialTransport.SocialException
                            ? safeText(e.getMessage(), 160)
                            : "Social request failed.");
                });
            }
        })) say("Too many social requests. Please try again.");
    }

    public static void reply(String message) {
        // lastReply is set only by applyPoll from an incoming private message with a valid name.
        if (lastReply.isEmpty()) { say("No recent private message to reply to."); return; }
        JsonObject body = new JsonObject();
        body.addProperty("action", "pm");
        body.addProperty("player", lastReply);
        body.addProperty("message", message);
        action("chat", body);
    }

    /**
     * Returns false instead of throwing when the worker's queue is full.
     */
    private static boolean enqueue(Runnable task) {
        try {
            WORKER.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private static void applyPoll(JsonObject response) {
        // A missing or false success flag leaves all state unchanged.
        if (!response.has("success") || !response.get("success").getAsBoolean()) return;
        // The whole friends array must pass validFriendSnapshot; otherwise the hash, requests,
        // friend set and names all keep their old values.
        if (response.has("friends") && response.get("friends").isJsonArray()
                && validFriendSnapshot(response.getAsJsonArray("friends"))) {
            if (response.has("friends_hash") && response.get("friends_hash").isJsonPrimitive()
                    && response.get("friends_hash").getAsJsonPrimitive().isString()) {
                String hash = response.get("friends_hash").getAsString();
                // A hash over 128 characters is ignored and the previous one is kept.
                if (hash.length() <= 128) friendsHash = hash;
            }
            friendRequests = FriendRequests.parse(response.getAsJsonArray("friends"));
            Set<UUID> updated = new HashSet<>();
            List<String> names = new ArrayList<>();
            for (JsonElement item : response.getAsJsonArray("friends")) {
                if (!item.isJsonObject()) continue;
                JsonObject friend = item.getAsJsonObject();
                // Only accepted entries become friends; other statuses reach the UI only through
                // friendRequests.
                if (!"accepted".equalsIgnoreCase(value(friend, "status"))) continue;
                try {
                    updated.add(UUID.fromString(value(friend, "uuid")));
                    String name = value(friend, "name");
                    if (name.matches("[A-Za-z0-9_]{1,16}")) names.add(name);
                } catch (IllegalArgumentException ignored) {}
            }
            friends = Collections.unmodifiableSet(updated);
            // Names are sorted case-insensitively, e.g. alex, Bob, carl.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            friendNames = Collections.unmodifiableList(names);
        }
        // Invites are replaced only when the key is present; an IllegalArgumentException from
        // parsing keeps the previous list.
        if (response.has("pending_invites"))
            try {
                clanInvites = ClanInvitations.parse(response.get("pending_invites"));
            } catch (IllegalArgumentException ignored) {}

        if (response.has("messages") && response.get("messages").isJsonArray()) {
            for (JsonElement item : response.getAsJsonArray("messages")) {
                if (!item.isJsonObject()) continue;
                JsonObject message = item.getAsJsonObject();
                String type = value(message, "type");
                // Sender names are cleaned and cut to 16 characters and texts to 256 before any
                // use.
                String name = safeText(value(message, "from_name"), 16);
                String text = safeText(value(message, "message"), 256);
                if ("pm".equals(type)) {
                    // The message is printed even if the name fails the pattern, but only a valid
                    // name becomes the reply target.
                    if (name.matches("[A-Za-z0-9_]{1,16}")) lastReply = name;
                    say("[PM] " + name + ": " + text);
                }
                else if ("clan".equals(type)) say("[Clan] " + name + ": " + text);
                else if ("friend_request".equals(type)) LegacyNotifications.show(type,
                        "FRIEND REQUEST", "From " + name + ". Open chat to accept or deny.",
                        "Friend request from " + name + ". Use /welmebex friend accept "
                                + name + " or deny " + name + ".");
                else if ("friend_accept".equals(type)) LegacyNotifications.show(type,
                        "FRIEND ACCEPTED", name + " accepted your request.",
                        name + " accepted your friend request.");
                else if ("clan_invite".equals(type)) LegacyNotifications.show(type,
                        "CLAN INVITE", "From " + name + ": " + text,
                        "Clan invitation from " + name + ": " + text
                                + ". Open /welmebex social to respond.");
                else if ("duel_invite".equals(type)) {
                    String id = value(message, "invite_id");
                    String kit = safeText(value(message, "gamemode"), 24);
                    // Without a 32-character hex id no notification is shown, so the accept and
                    // decline commands always carry a well-formed id.
                    if (id.matches("[a-fA-F0-9]{32}"))
                        LegacyNotifications.show(type, "DUEL INVITE",
                                name + " (" + kit + "). Open /welmebex duel list.",
                                "Duel invitation from " + name + " (" + kit + "). Use /welmebex duel accept "
                                        + id + " or decline " + id + ".");
                }
                else if ("duel_declined".equals(type) || "duel_accepted".equals(type)) {
                    String action = "duel_accepted".equals(type) ? "accepted" : "declined";
                    LegacyNotifications.show(type, "DUEL " + action.toUpperCase(Locale.ROOT),
                            name + " " + action + " the duel.", name + " " + action + " the duel.");
                }
            }
        }
    }

    /** Reject contradictory trusted-friend state before it overwrites the valid social roster. */
    static boolean validFriendSnapshot(JsonArray array) {
        // An array of 513 or more entries fails at once; so does a single bad entry, since one
        // invalid element rejects the whole snapshot.
        if (array == null || array.size() > 512) return false;
        for (JsonElement element : array) {
            if (!element.isJsonObject()) return false;
            JsonObject friend = element.getAsJsonObject();
            String status = value(friend, "status");
            String name = value(friend, "name");
            String uuid = value(friend, "uuid");
            if (status.isEmpty() || !name.matches("[A-Za-z0-9_]{1,16}")) return false;
            try { UUID.fromString(uuid); }
            catch (IllegalArgumentException ignored) { return false; }
            // Pending entries must state a direction, either incoming or outgoing, in any case.
            if ("pending".equalsIgnoreCase(status)) {
                String direction = value(friend, "direction");
                if (!"incoming".equalsIgnoreCase(direction)
                        && !"outgoing".equalsIgnoreCase(direction)) return false;
            }
        }
        return true;
    }

    static String safeText(String input, int max) {
        if (input == null || max <= 0) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < input.length() && out.length() < max; i++) {
            char c = input.charAt(i);
            // Skip formatting codes together with the character that follows them.
            if (c == '\u00a7') i++;
            else if (!Character.isISOControl(c)) out.append(c);
        }
        return out.toString();
    }

    /**
     * Absent keys and non-primitive values, including JSON null, objects and arrays, become an
     * empty string.
     */
    private static String value(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /** Keep the same client-local chat channel as notification actions. */
    static void notificationChat(String message) {
        say(message);
    }

    /**
     * Does nothing while field_10310 is null; otherwise it stores the cleaned text without the
     * prefix and shows it with the prefix.
     */
    private static void say(String message) {
        class_1600 client = class_1600.method_2965();
        if (client.field_10310 != null) {
            String safe = safeText(message, 256);
            recentMessages.add(safe);
            if (recentMessages.size() > 20) recentMessages.remove(0);
            client.field_10310.method_8428(new class_1989("[WelmeBex] " + safe));
        }
    }

}
