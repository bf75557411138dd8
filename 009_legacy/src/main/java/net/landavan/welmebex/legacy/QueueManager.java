/*
 * Drives matchmaking and duel requests against a remote queue service. join, challenge, respond
 * and invitations first check their input, then run the network call on one worker thread and hand
 * the JSON result to method_6635. There the generation number and session captured at request time
 * are compared with the current ones, so answers to superseded requests are dropped and any ticket
 * they carried is released remotely. tick must be called repeatedly: it clears state when the
 * session changes or the connection drops outside an FFA transfer window, connects a deferred
 * match, and polls the ticket status. All state lives in static fields shared by these paths.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1600;
import net.minecraft.class_1989;
import net.minecraft.class_355;
import net.minecraft.class_472;
import net.minecraft.class_485;

public final class QueueManager {
    private static final QueueTransport API = new QueueTransport(LegacyConfig.apiBase("https://queue.example"));
    private static final DuelRematch LAST_DUEL = new DuelRematch();
    /**
     * A single thread runs every remote call in submission order, so a leave for an old ticket
     * runs after any request queued before it. Being a daemon thread, it does not keep the JVM
     * alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread th = new Thread(task, "welmebex-legacy-queue");
        th.setDaemon(true);
        return th;
    });
    /**
     * Ticket id from the service, set after a queue join or a sent duel invitation. It is cleared
     * on match found, decline, expiry, leave or session loss.
     */
    private static String ticket;
    private static String status = "Not queued";
    private static long queueStartedAt;
    private static String queueLabel = "";
    /**
     * True while a join, challenge or accepted response is in flight; join, challenge and respond
     * refuse to start another while it is set.
     */
    private static boolean joining;
    /**
     * True while a status request is outstanding, so tick never stacks a second poll on top of it.
     */
    private static boolean polling;
    private static long nextPoll;
    /**
     * Bumped on every reset or state transition. Callbacks compare it with the value captured when
     * their request started and do nothing if it changed.
     */
    private static long generation;
    /**
     * Session that owns the current queue state; tick wipes everything once the current session
     * differs from it.
     */
    private static class_355 owner;
    /**
     * Epoch-millisecond deadline of an FFA transfer, during which a disconnect does not clear
     * queue state; 0 means no transfer.
     */
    private static long transferUntil;
    /**
     * A match_found response that arrived while disconnected; tick connects it once the connection
     * is back.
     */
    private static JsonObject deferredMatch;

    private QueueManager() {
    }

    public static String status() {
        return status;
    }

    /**
     * Needs both a ticket and a start time. A challenge sets the ticket but leaves queueStartedAt
     * at 0, so a pending duel invitation does not count as queuing.
     */
    public static boolean isQueuing() {
        return ticket != null && queueStartedAt > 0L;
    }

    public static boolean isJoining() {
        return joining;
    }

    public static long queueStartedAt() {
        return queueStartedAt;
    }

    public static String queueLabel() {
        return queueLabel;
    }
    /**
     * One mode ("sumo", ranked) gives "sumo | Ranked"; three modes mixing both kinds give "3 modes
     * | Ranked + Unranked".
     */
    private static String describeQueue(List<QueueSelection.Mode> modes) {
        if (modes.size() == 1) {
            QueueSelection.Mode mode = modes.get(0);
            return mode.kit + " | " + (mode.ranked ? "Ranked" : "Unranked");
        }
        boolean ranked = false;
        boolean unranked = false;
        for (QueueSelection.Mode mode : modes) {
            ranked |= mode.ranked;
            unranked |= !mode.ranked;
        }
        String type = ranked && unranked ? "Ranked + Unranked" : ranked ? "Ranked" : "Unranked";
        return modes.size() + " modes | " + type;
    }
    public static void join(String kit, boolean ranked) {
        // The kit is lowercased before the pattern check, so "Sumo" is accepted and sent as
        // "sumo".
        if (kit != null && kit.toLowerCase(Locale.ROOT).matches("[a-z0-9_-]{1,24}")) {
            join(Collections.singletonList(new QueueSelection.Mode(kit.toLowerCase(Locale.ROOT), ranked)));
        } else {
            say("Invalid queue kit.");
        }
    }

    static void join(List<QueueSelection.Mode> requested) {
        // Duplicates are detected by Mode's own equality: a HashSet smaller than the list means
        // two entries matched.
        if (requested == null || requested.isEmpty() || requested.size() > 24 || requested.contains(null) || new HashSet<>(requested).size() != requested.size()) {
            say("Select 1 to 24 queue modes.");
            return;
        }
        // The worker works on this snapshot, so later changes to the caller's list cannot affect
        // the request.
        List<QueueSelection.Mode> modes = new ArrayList<>(requested);
        // An existing ticket blocks a join, whether it came from a queue or from a duel
        // invitation.
        if (joining || ticket != null) {
            say("Already in queue.");
            return;
        }
        String token = SessionAuth.validToken();
        if (token == null) {
            say("Minecraft verification is not ready. Connect with a valid account and try again.");
            return;
        }
        String selected = modes.size() == 1 ? modes.get(0).kit : modes.size() + " modes";
        class_355 session = class_1600.method_2965().method_5568();
        // Returns without a message here; say would print nothing anyway when field_10310 is null.
        if (session == null || class_1600.method_2965().field_10310 == null) return;
        owner = session;
        long attempt = ++generation;
        joining = true;
        status = "Joining " + selected + "...";
        say(status);
        WORKER.execute(() -> {
            try {
                JsonObject result = API.join(modes, token);
                String received = text(result, "ticket_id");
                // An empty or oversized ticket is thrown as an IOException so it takes the same
                // failure path as a transport error.
                if (received.isEmpty() || received.length() > 256) throw new IOException("Missing ticket");
                class_1600.method_2965().method_6635(() -> {
                    // The service has already issued a ticket that will not be kept. State is
                    // reset only if nothing else bumped generation meanwhile, and the ticket is
                    // released remotely.
                    if (!current(session, attempt)) {
                        if (generation == attempt) {
                            joining = false;
                            status = "Not queued";
                        }
                        WORKER.execute(() -> leaveRemote(received));
                        return;
                    }
                    joining = false;
                    ticket = received;
                    queueStartedAt = System.currentTimeMillis();
                    queueLabel = describeQueue(modes);
                    nextPoll = 0L;
                    // One ranked mode gives "Searching: sumo ranked"; several modes give
                    // "Searching: 3 modes" with no suffix.
                    status = "Searching: " + selected + (modes.size() == 1 ? modes.get(0).ranked ? " ranked" : " unranked" : "");
                    say(status);
                });
            } catch (Exception e) {
                class_1600.method_2965().method_6635(() -> {
                    // Failures of superseded attempts are dropped silently.
                    if (!current(session, attempt)) return;
                    joining = false;
                    status = "Queue join failed" + errorSuffix(e);
                    say(status);
                });
            }
        });
    }

    /**
     * Resets unconditionally and bumps generation, so an in-flight join later finds itself stale
     * and releases its own ticket; owner is kept.
     */
    public static void leave() {
        String old = ticket;
        ++generation;
        ticket = null;
        queueStartedAt = 0L;
        queueLabel = "";
        joining = false;
        polling = false;
        transferUntil = 0L;
        deferredMatch = null;
        status = "Not queued";
        if (old != null) WORKER.execute(() -> leaveRemote(old));
        say("Left queue.");
    }

    /**
     * Errors are swallowed because local state has already been cleared before this runs.
     */
    private static void leaveRemote(String ticketId) {
        try {
            API.leave(ticketId);
        } catch (IOException ignored) {
        }
    }

    /**
     * The order matters: session loss is handled first, then a deferred match, and only then a
     * status poll.
     */
    public static void tick() {
        MatchPayloadSender.tick();
        class_1600 client = class_1600.method_2965();
        boolean disconnected = client.field_10310 == null || client.field_3803 == null;
        // Example: after beginFfaTransfer sets transferUntil to now+60000, a disconnect within
        // that minute keeps the ticket; after it, or with no transfer, state is wiped.
        if (owner != null && (client.method_5568() != owner || (disconnected && !transferActive(transferUntil, System.currentTimeMillis())))) {
            String old = ticket;
            ++generation;
            owner = null;
            ticket = null;
            queueStartedAt = 0L;
            queueLabel = "";
            joining = false;
            polling = false;
            transferUntil = 0L;
            deferredMatch = null;
            status = "Not queued";
            if (old != null) WORKER.execute(() -> leaveRemote(old));
        }
        // The generation bump discards any callbacks still pending, and the return skips polling
        // for this tick.
        if (!disconnected && deferredMatch != null) {
            JsonObject result = deferredMatch;
            deferredMatch = null;
            ++generation;
            connectMatch(result);
            return;
        }
        if (ticket == null || polling || System.currentTimeMillis() < nextPoll) return;
        String id = ticket;
        class_355 session = owner;
        long attempt = generation;
        polling = true;
        // Scheduled 2000 ms ahead before the request completes, so polls are spaced at least two
        // seconds apart even when they fail.
        nextPoll = System.currentTimeMillis() + 2000L;
        WORKER.execute(() -> {
            try {
                JsonObject result = API.status(id);
                class_1600.method_2965().method_6635(() -> {
                    // Ignored if the attempt was superseded, the session changed, or the ticket
                    // was replaced while the request ran.
                    if (!sameAttempt(session, attempt) || !id.equals(ticket)) return;
                    polling = false;
                    String state = text(result, "status");
                    if ("match_found".equals(state)) {
                        ticket = null;
                        queueStartedAt = 0L;
                        queueLabel = "";
                        // A match found while disconnected is parked in deferredMatch for tick
                        // instead of being lost.
                        if (class_1600.method_2965().field_10310 == null || class_1600.method_2965().field_3803 == null) {
                            deferredMatch = result;
                        } else {
                            ++generation;
                            connectMatch(result);
                        }
                    } else if ("challenge_declined".equals(state) || "challenge_expired".equals(state)) {
                        ticket = null;
                        queueStartedAt = 0L;
                        queueLabel = "";
                        ++generation;
                        status = "challenge_declined".equals(state) ? "Duel declined." : "Duel invitation expired.";
                        say(status);
                    }
                });
            } catch (Exception e) {
                class_1600.method_2965().method_6635(() -> {
                    if (!sameAttempt(session, attempt) || !id.equals(ticket)) return;
                    polling = false;
                    // 404 or 410 means the ticket no longer exists, so queue state is cleared. Any
                    // other error keeps the ticket, and the next poll retries.
                    if (e instanceof QueueTransport.QueueException && (((QueueTransport.QueueException) e).status == 404 || ((QueueTransport.QueueException) e).status == 410)) {
                        ticket = null;
                        queueStartedAt = 0L;
                        queueLabel = "";
                        ++generation;
                        status = "Queue ticket expired. Join again.";
                        say(status);
                    } else status = "Still searching; status temporarily unavailable.";
                });
            }
        });
    }
    static long generation() {
        return generation;
    }

    /**
     * Refuses while a join is running, when the session is not the current connected one, or when
     * the queue belongs to another session. On success it opens a 60-second window that
     * finishFfaTransfer closes.
     */
    static boolean beginFfaTransfer(class_355 session) {
        class_1600 client = class_1600.method_2965();
        if (joining || session == null || client.method_5568() != session || client.field_10310 == null || client.field_3803 == null) return false;
        if (owner != null && owner != session) return false;
        transferUntil = System.currentTimeMillis() + 60000L;
        return true;
    }

    static void finishFfaTransfer() {
        transferUntil = 0L;
    }

    /**
     * until = 0 means no transfer. With until = 1000, now = 999 is active and now = 1000 is not.
     */
    static boolean transferActive(long until, long now) {
        return until > 0L && now < until;
    }
    private static boolean sameAttempt(class_355 session, long attempt) {
        return generation == attempt && owner == session && class_1600.method_2965().method_5568() == session;
    }

    /**
     * Same as sameAttempt but also requires a live connection; the request callbacks use it, while
     * polling uses sameAttempt.
     */
    private static boolean current(class_355 session, long attempt) {
        class_1600 client = class_1600.method_2965();
        return sameAttempt(session, attempt) && client.field_10310 != null && client.field_3803 != null;
    }
    /**
     * Reads server, payload and signature from the response; when they fail validation, nothing is
     * armed and only the status is reported.
     */
    private static void connectMatch(JsonObject result) {
        queueStartedAt = 0L;
        queueLabel = "";
        String address = text(result, "server");
        String payload = text(result, "payload");
        String signature = text(result, "signature");
        if (!validMatch(address, payload, signature)) {
            status = "Match response was incomplete or invalid";
            say(status);
            return;
        }
        status = "Match found. Connecting...";
        LegacyNotifications.show("match_found", "MATCH FOUND", "Connecting to " + address, status);
        class_1600 client = class_1600.method_2965();
        LAST_DUEL.rememberMatch(client.method_5568(), result);
        // Payload and signature are joined with a '.', which validMatch keeps out of both parts,
        // so the separator stays unambiguous.
        MatchPayloadSender.arm(address, payload + "." + signature, client.method_2960());
        client.method_2928(new class_472(client.field_3816, client, new class_485("WelmeBex match", address, false)));
    }

    /**
     * Returns null unless both connection fields and a session are present; otherwise it defers to
     * SessionAuth.
     */
    private static String verifiedToken() {
        class_1600 client = class_1600.method_2965();
        if (client.field_10310 == null || client.field_3803 == null || client.method_5568() == null) return null;
        return SessionAuth.validToken();
    }

    /**
     * Drops any current ticket, releasing it remotely, and marks a new request in flight for the
     * session. It returns the new generation for the caller to capture; transferUntil and
     * deferredMatch are left as they are.
     */
    private static long beginReplacement(class_355 session) {
        String old = ticket;
        ++generation;
        ticket = null;
        queueStartedAt = 0L;
        queueLabel = "";
        polling = false;
        owner = session;
        joining = true;
        if (old != null) WORKER.execute(() -> leaveRemote(old));
        return generation;
    }

    /**
     * Unlike join, an existing ticket does not block a challenge: beginReplacement releases it.
     * The kit "all" is rejected even though it matches the pattern.
     */
    public static void challenge(String player, String kit) {
        String token = verifiedToken();
        if (token == null) {
            say("Minecraft verification is not ready.");
            return;
        }
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}") || kit == null || !kit.matches("[a-z0-9_-]{1,24}") || "all".equals(kit)) {
            say("Use /welmebex duel <player> <kit>.");
            return;
        }
        if (joining) {
            say("A queue request is already running.");
            return;
        }
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        long attempt = beginReplacement(session);
        status = "Sending duel invitation...";
        WORKER.execute(() -> {
            try {
                JsonObject value = API.challenge(player, kit, token);
                String received = text(value, "ticket_id");
                if (received.isEmpty() || received.length() > 256) throw new IOException("Invalid ticket");
                client.method_6635(() -> {
                    // A stale reply's ticket is released remotely so it is not left open on the
                    // service.
                    if (!current(session, attempt)) {
                        WORKER.execute(() -> leaveRemote(received));
                        return;
                    }
                    joining = false;
                    ticket = received;
                    nextPoll = 0L;
                    // Recorded per session so rematch can repeat this player and kit.
                    LAST_DUEL.remember(session, player, kit);
                    status = "Duel invitation sent to " + player;
                    say(status);
                });
            } catch (Exception e) {
                client.method_6635(() -> {
                    if (!current(session, attempt)) return;
                    joining = false;
                    status = "Duel invitation failed" + errorSuffix(e);
                    say(status);
                });
            }
        });
    }

    /**
     * Accepting replaces the current ticket like a challenge does. Declining keeps the current
     * generation, so the reply is only discarded if state changes while it is pending.
     */
    public static void respond(String inviteId, boolean accept) {
        String token = verifiedToken();
        if (token == null) {
            say("Minecraft verification is not ready.");
            return;
        }
        if (inviteId == null || !inviteId.matches("[a-fA-F0-9]{32}")) {
            say("Invalid duel invitation ID.");
            return;
        }
        if (joining) {
            say("A queue request is already running.");
            return;
        }
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        // Adopting the session as owner when none is set lets sameAttempt pass for this reply.
        if (owner == null) owner = session;
        long attempt = accept ? beginReplacement(session) : generation;
        WORKER.execute(() -> {
            try {
                JsonObject value = API.respond(inviteId, accept, token);
                client.method_6635(() -> {
                    // A stale reply may still carry a ticket, which is released remotely.
                    if (!current(session, attempt)) {
                        String received = text(value, "ticket_id");
                        if (!received.isEmpty()) WORKER.execute(() -> leaveRemote(received));
                        return;
                    }
                    if (accept) {
                        joining = false;
                        // The bump discards other pending callbacks before a match connection is
                        // started.
                        ++generation;
                        if ("match_found".equals(text(value, "status"))) connectMatch(value);
                        else {
                            status = "Invalid duel response.";
                            say(status);
                        }
                    } else say("Duel invitation declined.");
                });
            } catch (Exception e) {
                client.method_6635(() -> {
                    if (!current(session, attempt)) return;
                    if (accept) joining = false;
                    status = "Duel response failed" + errorSuffix(e);
                    say(status);
                });
            }
        });
    }

    /**
     * Goes through challenge, so all of its checks and the replacement of any current ticket
     * apply.
     */
    public static void rematch() {
        class_355 session = class_1600.method_2965().method_5568();
        String target = LAST_DUEL.target(session);
        String kit = LAST_DUEL.kit(session);
        if (target == null || kit == null) {
            say("No previous duel available.");
            return;
        }
        challenge(target, kit);
    }

    public static void invitations() {
        String token = verifiedToken();
        if (token == null) {
            say("Minecraft verification is not ready.");
            return;
        }
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        if (owner == null) owner = session;
        long attempt = generation;
        WORKER.execute(() -> {
            try {
                JsonObject value = API.invitations(token);
                client.method_6635(() -> {
                    if (!current(session, attempt)) return;
                    int count = 0;
                    // Incoming entries are listed before outgoing ones. Once 20 have been printed,
                    // every later entry is skipped, including all outgoing ones.
                    for (String side : new String[]{"incoming", "outgoing"}) {
                        if (!value.has(side) || !value.get(side).isJsonArray()) continue;
                        for (JsonElement element : value.getAsJsonArray(side)) {
                            if (!element.isJsonObject() || count >= 20) continue;
                            JsonObject invite = element.getAsJsonObject();
                            String id = text(invite, "invite_id");
                            // The other party is "from" for incoming and "to" for outgoing; names
                            // and kits pass through SocialManager.safeText with limits 16 and 24.
                            String name = SocialManager.safeText(text(invite, "incoming".equals(side) ? "from" : "to"), 16);
                            String kit = SocialManager.safeText(text(invite, "gamemode"), 24);
                            if (!id.matches("[a-fA-F0-9]{32}")) continue;
                            ++count;
                            say(side + ": " + name + " (" + kit + ") ID " + id);
                        }
                    }
                    if (count == 0) say("No duel invitations.");
                });
            } catch (Exception e) {
                client.method_6635(() -> {
                    if (current(session, attempt)) say("Could not load duel invitations.");
                });
            }
        });
    }

    /**
     * The address pattern admits ':' and brackets, so a host with a port or a bracketed literal
     * passes; payload and signature exclude '.'.
     */
    static boolean validMatch(String address, String payload, String signature) {
        return address != null && address.length() <= 255 && address.matches("[A-Za-z0-9.\\-:_\\[\\]]{1,255}") &&
                payload != null && payload.matches("[A-Za-z0-9_-]{1,8192}") && signature != null && signature.matches("[A-Za-z0-9_-]{1,1024}");
    }

    /**
     * A missing key or a non-primitive value (object, array or JSON null) yields "", which the
     * callers treat as absent.
     */
    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /**
     * A QueueException with status 503 turns "Queue join failed" into "Queue join failed (HTTP
     * 503)"; any other exception gives "Queue join failed.".
     */
    private static String errorSuffix(Exception e) {
        return e instanceof QueueTransport.QueueException ? " (HTTP " + ((QueueTransport.QueueException) e).status + ")" : ".";
    }

    /**
     * Nothing is shown when field_10310 is null.
     */
    private static void say(String message) {
        class_1600 client = class_1600.method_2965();
        if (client.field_10310 != null) client.field_10310.method_8428(new class_1989("[WelmeBex] " + message));
    }
}
