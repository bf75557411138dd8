/*
 * Client-side matchmaking for the mod. It talks to a matchmaking web service over HTTP to join and
 * leave queues, send and answer 1:1 duel invites, fetch counts and server preferences, and join
 * FFA servers. After a queue join or a sent invite succeeds, a ticket id is stored. A daemon
 * scheduler then polls that ticket every 500 ms until a match is found, the ticket is lost or the
 * player leaves. A found match arms the signed handshake payload and then connects on the
 * Minecraft thread. All of this shares one set of volatile fields (isQueuing, ticketId,
 * challengeTarget, statusMessage) that the UI reads. FFA joins work in three stages: joinFfa
 * stores pending steps, onJoinServer promotes them once the matching server is reached, and
 * tickFfa plays them one per client tick.
 */
package net.landavan.welmebex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.landavan.welmebex.client.gui.ui.UiScreen;
import net.landavan.welmebex.client.kits.KitCatalog;
import net.landavan.welmebex.client.notify.Notifications;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one player's queue or invite at a time. Most network work runs on CompletableFuture's
 * default pool or on the polling thread, so every field the UI reads is volatile.
 */
public class MatchmakingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex/Matchmaking");
    /**
     * Shared by every request; the 5 s limit covers only connecting, and each request sets its own
     * overall timeout of 3 or 5 s.
     */
    private final HttpClient httpClient;
    /**
     * Read again on every request, so a changed base URL takes effect from the next call without
     * rebuilding the manager.
     */
    private final java.util.function.Supplier<String> baseUrlSupplier;
    /**
     * Created by startPolling and nulled by stopPolling; a fresh single-thread executor exists
     * only while a ticket is being polled.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pollingTask;

    /**
     * Set from a successful queue join or sent invite and cleared when the queue or invite ends;
     * the polling loop puts it into the status URL and stops itself when it is null.
     */
    private volatile String ticketId = null;
    private volatile boolean isQueuing = false;
    /**
     * Epoch milliseconds of the first successful join; a later successful join while still queuing
     * keeps the older value.
     */
    private volatile long queueStartedAt = 0L;
    private volatile String queuedGamemode = null;
    private volatile boolean queuedRanked = false;
    /**
     * Copy of the kit ids from the last joinQueueModes call; it only feeds getQueueKitText and is
     * not cleared when the queue ends.
     */
    private volatile List<String> queuedKits = List.of();
    /**
     * Together with queuedRankedToo this decides the mode label; both are set before the join
     * request, so the "Joining" text already shows the chosen modes.
     */
    private volatile boolean queuedUnranked = true;
    private volatile boolean queuedRankedToo = false;
    /**
     * Shown by the UI. Several exact values are compared literally in clearTransientStatus and in
     * the polling loop, so wording changes must be made in both places.
     */
    private volatile String statusMessage = "Ready to queue.";
    /**
     * True from the start of joinQueueModes until its background work ends; it blocks a second
     * join and turns an early leaveQueue into a deferred leave.
     */
    private volatile boolean joinPending = false;
    /**
     * Set by leaveQueue while a join is still in flight; once the ticket arrives the join thread
     * leaves right away instead of starting to poll.
     */
    private volatile boolean leaveRequested = false;

    /**
     * Uses a fixed default service address for the base URL.
     */
    public MatchmakingManager() {
        this(() -> "https://matchmaking.example");
    }

    public MatchmakingManager(java.util.function.Supplier<String> baseUrlSupplier) {
        this.baseUrlSupplier = baseUrlSupplier;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public boolean isQueuing() {
        return isQueuing;
    }

    public long getQueueStartedAt() {
        return queueStartedAt;
    }

    public String getQueuedGamemode() {
        return queuedGamemode;
    }

    /**
     * Builds the display text from queuedKits: "all" becomes "Any kit", and other ids use the
     * catalog name, or the raw id when no catalog is loaded. For example, ["all","sword"] gives
     * "Any kit, " plus the catalog name of sword. With no kits it falls back to queuedGamemode,
     * and with neither it returns an empty string.
     */
    public String getQueueKitText() {
        KitCatalog catalog = WelmebexClientMod.getKitCatalog();
        List<String> names = new ArrayList<>();
        for (String kit : queuedKits) {
            names.add("all".equals(kit) ? "Any kit" : catalog == null ? kit : catalog.nameOf(kit));
        }
        if (names.isEmpty() && queuedGamemode != null) {
            names.add(queuedGamemode);
        }
        return String.join(", ", names);
    }

    /**
     * Both flags give "Unranked + Ranked"; otherwise only queuedRankedToo decides, so a
     * ranked-only join reads "Ranked" and an unranked-only join reads "Unranked".
     */
    public String getQueueModeText() {
        if (queuedUnranked && queuedRankedToo) return "Unranked + Ranked";
        return queuedRankedToo ? "Ranked" : "Unranked";
    }

    public boolean isQueuedRanked() {
        return queuedRanked;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Resets end-of-queue or end-of-invite messages to the default. The endsWith checks catch
     * texts that contain a player name, such as "X declined your duel." or "Your duel invite to X
     * expired.". Messages for errors or searching stay as they are.
     */
    public void clearTransientStatus() {
        if ("Match found. Connecting...".equals(statusMessage)
                || "Queue left.".equals(statusMessage)
                || "Duel invite canceled.".equals(statusMessage)
                || statusMessage.endsWith("declined your duel.")
                || statusMessage.endsWith("expired.")
                || "The duel invite is gone.".equals(statusMessage)
                || "Queue expired. Join again.".equals(statusMessage)) {
            statusMessage = "Ready to queue.";
        }
    }

    /**
     * Single-kit shortcut that wants exactly one mode: ranked=true becomes wantUnranked=false and
     * wantRanked=true.
     */
    public void joinQueue(String gamemode, boolean ranked) {
        joinQueueModes(List.of(gamemode), !ranked, ranked);
    }

    public void joinQueueModes(List<String> kits, boolean wantUnranked, boolean wantRanked) {
        // The call is ignored while already queuing or joining, for a null or empty kit list, or
        // when neither mode is wanted.
        if (isQueuing || joinPending || kits == null || kits.isEmpty() || (!wantUnranked && !wantRanked)) {
            return;
        }

        // The first kit and the ranked flag fill the single-mode fields of the payload. ranked is
        // true only when unranked is not wanted, so a mixed selection reports ranked=false while
        // "modes" carries both.
        String gamemode = kits.get(0);
        boolean ranked = !wantUnranked;
        // Copied so the display does not follow later changes to the caller's list.
        this.queuedKits = new ArrayList<>(kits);
        this.queuedUnranked = wantUnranked;
        this.queuedRankedToo = wantRanked;
        // Set on the calling thread before any network work, so the UI shows progress at once.
        this.statusMessage = "Joining " + getQueueKitText() + " (" + getQueueModeText().toLowerCase() + ")...";
        refreshDiscordActivity();
        // Set before runAsync so a second call made right away already sees the pending join.
        // leaveRequested is reset so a leave from an earlier attempt cannot cancel this one.
        this.joinPending = true;
        this.leaveRequested = false;

        // Runs on the common fork-join pool. Every early return below still reaches the finally
        // block that clears joinPending.
        CompletableFuture.runAsync(() -> {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client.getUser() == null) {
                    statusMessage = "Cannot queue without a Minecraft session.";
                    refreshDiscordActivity();
                    return;
                }

                UUID sessionUuid = client.getUser().getProfileId();
                String username = client.getUser().getName();
                
                // Offline or incomplete sessions have no profile id or name. The service needs
                // both, so the join stops here with no request sent.
                if (sessionUuid == null || username == null || username.isBlank()) {
                    LOGGER.error("Cannot join queue without an authenticated Minecraft session.");
                    statusMessage = "Cannot queue without an authenticated Minecraft session.";
                    refreshDiscordActivity();
                    return;
                }

                JsonObject payload = new JsonObject();
                payload.addProperty("uuid", sessionUuid.toString());
                payload.addProperty("name", username);
                payload.addProperty("gamemode", gamemode);
                payload.addProperty("ranked", ranked);
                // Empty string when Fabric reports no "minecraft" mod container.
                payload.addProperty("mc_version", FabricLoader.getInstance().getModContainer("minecraft")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""));
                // One entry per kit for each wanted mode. For example, kits [a,b] with both modes
                // give four entries in this order: a/false, a/true, b/false, b/true.
                JsonArray modes = new JsonArray();
                for (String kit : kits) {
                    if (wantUnranked) {
                        JsonObject mode = new JsonObject();
                        mode.addProperty("kit", kit);
                        mode.addProperty("ranked", false);
                        modes.add(mode);
                    }
                    if (wantRanked) {
                        JsonObject mode = new JsonObject();
                        mode.addProperty("kit", kit);
                        mode.addProperty("ranked", true);
                        modes.add(mode);
                    }
                }
                payload.add("modes", modes);

                // A valid auth token is required. Without one, sign-in starts and this join is
                // abandoned, and the player has to queue again. When sign-in finishes, an empty
                // error string means success and changes the message to invite a retry.
                ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
                Optional<String> token = store == null ? Optional.empty() : store.validToken();
                token.ifPresent(value -> payload.addProperty("auth_token", value));
                if (token.isEmpty()) {
                    statusMessage = "WelmeBex is still signing you in with your Minecraft account. Try again in a few seconds.";
                    AccountLinkClient.signInNow().thenAccept(error -> statusMessage = error.isEmpty()
                            ? "Signed in with WelmeBex, try again now." : error);
                    refreshDiscordActivity();
                    return;
                }

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrlSupplier.get() + "/api/v2/queue/join"))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();

                // Blocks this pool thread for up to 5 s; timeouts and I/O errors land in the catch
                // below.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A 200 reply without ticket_id changes nothing here, so the status keeps its
                    // "Joining ..." text.
                    if (json.has("ticket_id")) {
                        this.ticketId = json.get("ticket_id").getAsString();
                        if (this.isQueuing) {
                            // Keep the earlier start time if already queuing.
                        } else {
                        this.queueStartedAt = System.currentTimeMillis();
                        }
                        this.isQueuing = true;
                        this.queuedGamemode = gamemode;
                        this.queuedRanked = ranked;
                        this.statusMessage = "Searching: " + getQueueKitText() + " (" + getQueueModeText().toLowerCase() + ")...";
                        
                        LOGGER.info("Joined matchmaking queue for {} (Ranked: {}). Ticket: {}", gamemode, ranked, this.ticketId);
                        refreshDiscordActivity();
                        // A leave asked for during the join is carried out only now, because the
                        // server ticket id was not known until this point.
                        if (leaveRequested) leaveQueue(); else startPolling();
                    }
                } else {
                    LOGGER.error("Failed to join queue. Status {}: {}", response.statusCode(), response.body());
                    // Prefers the service's "error" text and falls back to a message with the
                    // status code.
                    this.statusMessage = queueErrorMessage(response.statusCode(), response.body());
                    refreshDiscordActivity();
                }
            } catch (Exception e) {
                LOGGER.error("Error joining queue", e);
                this.statusMessage = "Queue join failed. Check your connection.";
                refreshDiscordActivity();
            } finally {
                // Runs on every path, including the early returns and exceptions, so a failed join
                // never blocks later joins.
                this.joinPending = false;
            }
        });
    }

    /** Pulls the human "error" field out of an error JSON body, falling back to
     *  a generic message with the status code. */
    private String queueErrorMessage(int statusCode, String body) {
        // For example, a 403 body of {"error":"Queue closed"} yields "Queue closed", while a
        // non-JSON body with 503 throws, is ignored, and yields "Queue join failed (503).".
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("error")) return json.get("error").getAsString();
        } catch (Exception ignored) {}
        return "Queue join failed (" + statusCode + ").";
    }

    /**
     * Three cases apply: a join still in flight only gets a deferred leave, nothing happens when
     * there is no ticket, and otherwise local state is cleared before the server is told.
     */
    public void leaveQueue() {
        if (!isQueuing && joinPending) {
            leaveRequested = true;
            return;
        }
        // Also covers a pending join that has already finished without a ticket, where there is
        // nothing to leave.
        if (!isQueuing || ticketId == null) return;
        
        // Copied before the field is cleared so the background request still knows which ticket to
        // drop.
        String tId = ticketId;
        // Local state is cleared on the calling thread, so the UI and polling stop at once whether
        // or not the leave request later reaches the server. The message checks challengeTarget
        // before it is cleared two lines below.
        this.isQueuing = false;
        this.ticketId = null;
        this.queuedGamemode = null;
        this.queuedRanked = false;
        this.statusMessage = challengeTarget != null ? "Duel invite canceled." : "Queue left.";
        this.challengeTarget = null;
        this.stopPolling();
        refreshDiscordActivity();

        // Fire-and-forget: the response body is discarded and a failure is only logged; the local
        // queue is already gone either way.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("ticket_id", tId);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrlSupplier.get() + "/api/v2/queue/leave"))
                        .timeout(Duration.ofSeconds(3))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                        .build();

                httpClient.send(request, HttpResponse.BodyHandlers.discarding());
                LOGGER.info("Left the queue.");
            } catch (Exception e) {
                LOGGER.error("Error leaving queue", e);
            }
        });
    }

    /**
     * stopPolling runs first so at most one scheduler and task exist at a time. Each call builds a
     * new single-thread executor whose daemon thread does not keep the JVM alive on exit.
     */
    private void startPolling() {
        stopPolling();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Welmebex-");
            t.setDaemon(true);
            return t;
        });

        // Poll every 500ms for quick match detection
        pollingTask = scheduler.scheduleAtFixedRate(() -> {
            // Stops the loop when the queue was ended elsewhere, for example by leaveQueue or a
            // respondChallenge that won.
            if (!isQueuing || ticketId == null) {
                stopPolling();
                return;
            }

            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrlSupplier.get() + "/api/matchmaking/status?ticket_id=" + ticketId))
                        .timeout(Duration.ofSeconds(3))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A missing status becomes "", which falls through to the last branch and
                    // keeps polling.
                    String status = json.has("status") ? json.get("status").getAsString() : "";
                    if ("match_found".equals(status)) {
                        String serverIp = json.get("server").getAsString();
                        LOGGER.info("Match found! Connecting to {}", serverIp);
                        
                        // Reset state
                        this.isQueuing = false;
                        this.ticketId = null;
                        this.challengeTarget = null;
                        this.statusMessage = "Match found. Connecting...";
                        net.landavan.welmebex.client.notify.Notifications.matchFound(
                                "Connecting to " + serverIp);
                        this.stopPolling();
                        refreshDiscordActivity();
                        
                        // Connect to match on main Minecraft thread
                        armMatchPayload(json);
                        connectToServer(serverIp);
                    } else if (status.startsWith("challenge_")) {
                        handleChallengeStatus(json, status);
                    } else if (challengeTarget == null
                            && "Still searching. Status check failed once.".equals(statusMessage)) {
                        this.statusMessage = "Searching: " + getQueueKitText() + " (" + getQueueModeText().toLowerCase() + ")...";
                        refreshDiscordActivity();
                    }
                } else if (response.statusCode() == 404 || response.statusCode() == 410) {
                    // Our ticket is gone server-side — stop so we never poll a
                    // dead ticket forever.
                    ticketLost();
                }
            } catch (Exception e) {
                // Caught inside the task on purpose: an exception escaping a fixed-rate task would
                // stop all its later runs. A single failure therefore only changes the message,
                // and the next successful poll puts the searching text back.
                LOGGER.error("Error polling queue status", e);
                this.statusMessage = "Still searching. Status check failed once.";
                refreshDiscordActivity();
            }
        }, 250, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * One incoming invite as read from the challenges endpoint; fetchChallenges fills missing
     * fields with "?", "sword" and 0.
     */
    public record DuelInvite(String id, String from, String gamemode, int expiresIn) {}
    /**
     * Filled by fetchChallenges and read by respondChallenge, so accepting an invite can record
     * who sent it and which kit it uses.
     */
    private final java.util.Map<String, DuelInvite> knownInvites = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Remembered from the last invite sent or accepted, kept for callers through the getters
     * below.
     */
    private volatile String lastDuelTarget;
    private volatile String lastDuelKit;
    public String getLastDuelTarget() { return lastDuelTarget; }
    public String getLastDuelKit() { return lastDuelKit; }

    // The player we're waiting on during a 1:1 challenge (null when queuing normally).
    private volatile String challengeTarget = null;

    /** Steps queued by /ffa join, played one by one after reaching the server. */
    private volatile List<FfaStep> pendingFfaSteps;
    /** Window (ms time) during which the queued FFA run applies; guards leftovers. */
    private volatile long pendingFfaUntil;
    /** The server address the queued FFA run belongs to. */
    private volatile String pendingFfaServer;
    /** The live FFA run: a list of timed steps (timing lives in the data, not hardcoded). */
    private List<FfaStep> ffaRun;
    /**
     * Index of the next step to play in ffaRun; it advances before the step runs.
     */
    private int ffaIndex;
    /**
     * Epoch milliseconds before which tickFfa plays no further step.
     */
    private long ffaWaitUntil;
    /** While a wait_switch runs, holds the world we're leaving from. A real
     *  dimension switch changes client.level, which ends the wait immediately. */
    private Object ffaSwitchFrom;
    /**
     * Latest time a wait_switch keeps waiting for the world to change.
     */
    private long ffaSwitchDeadline;
    /** When we started having no player; only abandon the FFA flow after a
     *  sustained absence. */
    private long ffaNoPlayerSince;

    /**
     * True only while a sent invite is pending; the same field also chooses the messages in
     * leaveQueue and ticketLost.
     */
    public boolean isChallenge() {
        return challengeTarget != null;
    }

    public String getChallengeTarget() {
        return challengeTarget;
    }

    /** The caller's identity envelope: auth token plus the MC version. Returns
     *  null — and, unless quiet, starts sign-in — when there's no valid token. */
    private JsonObject identityPayload(boolean quiet) {
        // quiet=true is used by background fetches so they never start sign-in or overwrite
        // statusMessage. Callers that get null must treat statusMessage as the reason.
        JsonObject payload = new JsonObject();
        ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
        Optional<String> token = store == null ? Optional.empty() : store.validToken();
        token.ifPresent(value -> payload.addProperty("auth_token", value));
        if (token.isEmpty()) {
            if (!quiet) {
                statusMessage = "WelmeBex is still signing you in with your Minecraft account. Try again in a few seconds.";
                AccountLinkClient.signInNow().thenAccept(error -> statusMessage = error.isEmpty()
                        ? "Signed in with WelmeBex, try again now." : error);
                refreshDiscordActivity();
            }
            return null;
        }
        // Only added once a token exists, so a null return always means no token.
        payload.addProperty("mc_version", FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""));
        return payload;
    }

    /**
     * Returns every status code without checking it, so each caller decides how to read non-200
     * replies. Exceptions from send reach the caller.
     */
    private HttpResponse<String> postJson(String path, JsonObject payload) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrlSupplier.get() + path))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(),
                        java.nio.charset.StandardCharsets.UTF_8))
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Lets callers pass a null feedback consumer.
     */
    private static void tell(java.util.function.Consumer<String> feedback, String message) {
        if (feedback != null) feedback.accept(message);
    }

    /**
     * Blank targets are ignored. The last target and kit are recorded before the request, even if
     * it later fails. An active queue or invite is left first, both locally and on the server, so
     * only one ticket is ever polled.
     */
    public void challenge(String target, String kit, java.util.function.Consumer<String> feedback) {
        if (target == null || target.isBlank()) return;
        this.lastDuelTarget = target; this.lastDuelKit = kit;
        // Opening a fresh invite ends any older invite/queue.
        if (isQueuing) {
            leaveQueue();
        }
        this.statusMessage = "Challenging " + target + "...";
        refreshDiscordActivity();
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = identityPayload(false);
                if (payload == null) {
                    // identityPayload has already written the reason into statusMessage, so the
                    // same text goes back to the caller.
                    tell(feedback, statusMessage);
                    return;
                }
                payload.addProperty("target", target);
                payload.addProperty("gamemode", kit);

                HttpResponse<String> response = postJson("/api/matchmaking/challenge", payload);
                if (response.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // Prefers the name the service returns and falls back to the name that was
                    // typed.
                    String name = json.has("target") ? json.get("target").getAsString() : target;
                    this.ticketId = json.get("ticket_id").getAsString();
                    this.queuedGamemode = kit;
                    this.queuedRanked = false;
                    this.challengeTarget = name;
                    // The start time is kept only when a queue is still marked active; after the
                    // leaveQueue above it is normally reset.
                    if (!this.isQueuing) this.queueStartedAt = System.currentTimeMillis();
                    this.isQueuing = true;
                    this.statusMessage = "Waiting for " + name + " to accept your " + kit + " duel...";
                    refreshDiscordActivity();
                    // Uses the same polling loop as queues; replies with challenge_ statuses go to
                    // handleChallengeStatus.
                    startPolling();
                    tell(feedback, statusMessage);
                } else {
                    this.statusMessage = queueErrorMessage(response.statusCode(), response.body());
                    refreshDiscordActivity();
                    tell(feedback, statusMessage);
                }
            } catch (Exception e) {
                LOGGER.error("Error sending duel invite", e);
                this.statusMessage = "Could not send the duel invite. Check your connection.";
                refreshDiscordActivity();
                tell(feedback, statusMessage);
            }
        });
    }

    /** Answer a duel invite from the invite banner (no queue involved). */
    public void respondChallenge(String inviteId, boolean accept,
                                 java.util.function.Consumer<String> feedback) {
        // The banner is resolved before the network call, so it closes whatever the result. The
        // last duel target and kit update only on accept and only for an invite that
        // fetchChallenges has already seen.
        DuelInvite known = knownInvites.get(inviteId);
        net.landavan.welmebex.client.notify.Notifications.resolve(inviteId);
        if (accept && known != null) {
            this.lastDuelTarget = known.from();
            this.lastDuelKit = known.gamemode();
        }
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = identityPayload(false);
                if (payload == null) {
                    tell(feedback, statusMessage);
                    return;
                }
                payload.addProperty("invite_id", inviteId);
                payload.addProperty("accept", accept);
                HttpResponse<String> response = postJson("/api/matchmaking/challenge/respond", payload);
                // Failures are reported only through feedback; statusMessage and the queue are not
                // touched.
                if (response.statusCode() != 200) {
                    tell(feedback, queueErrorMessage(response.statusCode(), response.body()));
                    return;
                }
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                // An accept reply without a server is reported as a decline.
                if (accept && json.has("server")) {
                    // Drop any queue we were in — the match wins.
                    if (this.isQueuing) {
                        this.isQueuing = false; this.ticketId = null;
                        this.queuedGamemode = null; this.challengeTarget = null;
                        this.stopPolling();
                    }
                    this.statusMessage = "Match found. Connecting...";
                    refreshDiscordActivity();
                    tell(feedback, "Duel accepted. Connecting...");
                    // Same order as in the polling loop: the signed payload is armed before the
                    // connection starts.
                    armMatchPayload(json);
                    connectToServer(json.get("server").getAsString());
                } else {
                    tell(feedback, "Duel declined.");
                }
            } catch (Exception e) {
                LOGGER.error("Error answering duel invite", e);
                tell(feedback, "Could not answer the duel invite. Check your connection.");
            }
        });
    }

    /** Fetch active incoming 1:1 invites without disturbing the current state. */
    public void fetchChallenges(java.util.function.Consumer<java.util.List<DuelInvite>> callback) {
        // Silent background fetch: a missing token, a non-200 reply or any exception means the
        // callback is never called.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = identityPayload(true);
                if (payload == null) return;

                HttpResponse<String> response = postJson("/api/matchmaking/challenges", payload);
                if (response.statusCode() != 200) return;
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                java.util.List<DuelInvite> list = new java.util.ArrayList<>();
                if (json.has("incoming") && json.get("incoming").isJsonArray()) {
                    for (com.google.gson.JsonElement element : json.getAsJsonArray("incoming")) {
                        JsonObject item = element.getAsJsonObject();
                        // invite_id is required. An item without it throws, ends the whole fetch
                        // through the catch, and no list is delivered.
                        list.add(new DuelInvite(
                                item.get("invite_id").getAsString(),
                                item.has("from") ? item.get("from").getAsString() : "?",
                                item.has("gamemode") ? item.get("gamemode").getAsString() : "sword",
                                item.has("expires_in") ? item.get("expires_in").getAsInt() : 0));
                    }
                }
                // Recorded before the callback so an invite the UI shows can be found again by
                // respondChallenge.
                for (DuelInvite invite : list) this.knownInvites.put(invite.id(), invite);
                callback.accept(list);
            } catch (Exception ignored) {
                // Keep the current state; invites are optional here.
            }
        });
    }

    /**
     * Chooses the player name for messages: "by" wins when present, not JSON null and not blank;
     * otherwise the challenge target is used, or "the player" when none is set. For example,
     * challenge_pending with expires_in 42 shows "Waiting for X to accept... 42s".
     */
    private void handleChallengeStatus(JsonObject json, String status) {
        String target = challengeTarget == null ? "the player" : challengeTarget;
        String by = json.has("by") && !json.get("by").isJsonNull()
                && !json.get("by").getAsString().isBlank() ? json.get("by").getAsString() : target;
        switch (status) {
            case "challenge_pending" -> {
                int left = json.has("expires_in") ? json.get("expires_in").getAsInt() : 0;
                this.statusMessage = "Waiting for " + target + " to accept... " + left + "s";
            }
            // Declined and expired end the ticket and stop polling; pending only rewrites the text
            // and keeps polling.
            case "challenge_declined" -> endTicket(by + " declined your duel.");
            case "challenge_expired" -> endTicket("Your duel invite to " + target + " expired.");
            default -> { /* other statuses are informational */ }
        }
    }

    /**
     * Shared end state for a queue or invite the server closed. It is called from the polling
     * thread, where stopPolling cancels its own task without interrupting the current run.
     */
    private void endTicket(String message) {
        this.isQueuing = false;
        this.ticketId = null;
        this.queuedGamemode = null;
        this.challengeTarget = null;
        this.statusMessage = message;
        this.stopPolling();
        refreshDiscordActivity();
    }

    /**
     * Called on a 404 or 410. The message depends on whether an invite or a queue was being
     * polled.
     */
    private void ticketLost() {
        endTicket(challengeTarget != null
                ? "The duel invite is gone." : "Queue expired. Join again.");
    }

    private void refreshDiscordActivity() {
        WelmebexClientMod.refreshDiscordActivity();
    }

    /**
     * cancel(false) lets a poll already in progress finish. Both fields are nulled so the next
     * startPolling builds a fresh executor instead of reusing a shut-down one.
     */
    private void stopPolling() {
        if (pollingTask != null) {
            pollingTask.cancel(false);
            pollingTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Screen changes and connecting must happen on the client thread, so the work is handed over
     * with execute. The entry is named "Match", with its resource pack status set to enabled.
     */
    private void connectToServer(String ip) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            ServerAddress address = ServerAddress.parseString(ip);
            ServerData info = new ServerData("Match", ip, ServerData.Type.OTHER);
            info.setResourcePackStatus(ServerData.ServerPackStatus.ENABLED);
            net.minecraft.client.gui.screens.ConnectScreen.startConnecting(client.gui.screen(), client, address, info, false, null);
        });
    }

    /** One step of a timed FFA join sequence. Types: chat (sent as the player),
     *  command ("/cmd" sent without the "/" on the client connection), wait (a
     *  fixed pause in ms), and wait_switch (wait until the world reference
     *  changes, with a timeout as fallback). */
    private record FfaStep(String type, String value, int ms) {}

    /** /ffa join — asks for an FFA server for the kit and connects to it. The
     *  response carries either "steps" (type/value/ms rows) or "commands" (each
     *  run after a 500 ms pause). {player} in a step is replaced with the own
     *  name when it runs. */
    public void joinFfa(String kit, java.util.function.Consumer<String> feedback) {
        // Unlike the queue calls, this request carries no auth token, only kit and mc_version. The
        // body is parsed before the status is checked so the service's "error" text can be shown;
        // a non-JSON body throws and produces the generic connection message.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("kit", kit);
                payload.addProperty("mc_version", FabricLoader.getInstance().getModContainer("minecraft")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""));
                HttpResponse<String> response = postJson("/api/v2/ffa/join", payload);
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                if (response.statusCode() != 200 || !json.has("server")) {
                    tell(feedback, str(json, "error", "No FFA server is online right now."));
                    return;
                }

                java.util.List<FfaStep> steps = new java.util.ArrayList<>();
                // "steps" wins when both fields exist. Each "commands" entry becomes a 500 ms wait
                // plus a command step; for example ["/spawn","/kit x"] becomes wait 500, /spawn,
                // wait 500, /kit x. Commands still need their leading "/" for tickFfa to send
                // them.
                if (json.has("steps") && json.get("steps").isJsonArray()) {
                    for (com.google.gson.JsonElement e : json.getAsJsonArray("steps")) {
                        JsonObject step = e.getAsJsonObject();
                        steps.add(new FfaStep(str(step, "type", ""), str(step, "value", ""), num(step, "ms", 0)));
                    }
                } else if (json.has("commands") && json.get("commands").isJsonArray()) {
                    for (com.google.gson.JsonElement c : json.getAsJsonArray("commands")) {
                        steps.add(new FfaStep("wait", "", 500));
                        steps.add(new FfaStep("command", c.getAsString(), 0));
                    }
                }
                // Kept for 60 s. onJoinServer compares this address with the current server's ip,
                // which connectToServer fills from the same string.
                this.pendingFfaServer = json.get("server").getAsString();
                this.pendingFfaSteps = steps;
                this.pendingFfaUntil = System.currentTimeMillis() + 60_000L;
                tell(feedback, "Joining " + str(json, "name", "the FFA server") + "...");
                connectToServer(json.get("server").getAsString());
            } catch (Exception e) {
                LOGGER.error("Error joining FFA", e);
                tell(feedback, "Could not reach WelmeBex. Check your connection.");
            }
        });
    }

    /** Called when a fresh server connection is established. If an FFA join was
     *  armed recently, start playing its steps. */
    public void onJoinServer() {
        // The pending steps are taken and cleared on every join, so a later unrelated join can
        // never replay them. They only start inside the time window and on the same address.
        java.util.List<FfaStep> steps = this.pendingFfaSteps;
        this.pendingFfaSteps = null;
        ServerData current = Minecraft.getInstance().getCurrentServer();
        if (steps != null && System.currentTimeMillis() < pendingFfaUntil
                && current != null && current.ip.equals(pendingFfaServer)) {
            // Copied and the cursor reset, so a new run always starts from the first step with no
            // leftover waits.
            this.ffaRun = new java.util.ArrayList<>(steps);
            this.ffaIndex = 0;
            this.ffaWaitUntil = 0L;
            this.ffaSwitchFrom = null;
            this.ffaNoPlayerSince = 0L;
        }
    }

    /** Called every client tick: plays the pending FFA steps in order. */
    public void tickFfa() {
        // Plays at most one step per tick. Waits are stored as deadlines, so a tick that is still
        // waiting returns early.
        java.util.List<FfaStep> run = this.ffaRun;
        if (run == null) return;
        Minecraft client = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // Transient null-player gaps (timeouts, dimension transits) must not kill
        // the remaining steps — only give up after a sustained absence.
        if (client.player == null) {
            // The first tick without a player records the time, any tick with a player resets it,
            // and the run is dropped after more than 20 s of continuous absence.
            if (this.ffaNoPlayerSince == 0L) this.ffaNoPlayerSince = now;
            else if (now - this.ffaNoPlayerSince > 20_000L) this.ffaRun = null;
            return;
        }
        this.ffaNoPlayerSince = 0L;
        // A wait_switch ends when client.level is a different object or the deadline passes. A 500
        // ms pause follows so the next step does not fire mid-transition.
        if (this.ffaSwitchFrom != null) {
            if (client.level == ffaSwitchFrom && now < ffaSwitchDeadline) return;
            this.ffaSwitchFrom = null;
            this.ffaWaitUntil = now + 500L;
        }
        if (now < ffaWaitUntil) return;
        // Clearing the run after the last step makes later ticks return at once.
        if (ffaIndex >= run.size()) {
            this.ffaRun = null;
            return;
        }
        // The index advances before the step runs, so a step that throws is skipped rather than
        // retried on every tick.
        FfaStep step = run.get(ffaIndex++);
        // {player} is replaced in every step type, including ones that ignore the text.
        String text = step.value().replace("{player}", net.landavan.welmebex.client.gui.ui.UiScreen.selfName());
        try {
            switch (step.type()) {
                // Clamped to 0..60000 ms; for example, ms 90000 waits 60 s and ms -5 does not
                // wait.
                case "wait" -> ffaWaitUntil = now + Math.max(0, Math.min(60_000, step.ms()));
                case "wait_switch" -> {
                    ffaSwitchFrom = client.level;
                    // Clamped to 1000..60000 ms, so ms 0 still allows the world one second to
                    // change.
                    ffaSwitchDeadline = now + Math.max(1000, Math.min(60_000, step.ms()));
                }
                case "chat" -> {
                    // Blank chat is skipped, but the 150 ms gap is still kept before the next
                    // step.
                    if (!text.isBlank()) client.player.connection.sendChat(text);
                    ffaWaitUntil = now + 150L;
                }
                case "command" -> {
                    // Only text starting with "/" and longer than it is sent; the slash is removed
                    // first.
                    if (text.startsWith("/") && text.length() > 1) {
                        client.player.connection.sendCommand(text.substring(1));
                    }
                    ffaWaitUntil = now + 150L;
                }
                // Unknown types use up a step with no delay.
                default -> { }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("FFA join step failed: {} {}", step.type(), text, e);
        }
    }

    /** A pickable server from the queue server list. */
    public record ServerPref(String id, String name, int priority, boolean online,
                             int waiting, String city, String country, String mode) {}

    /** The public queue status (GET /api/v2/queue/counts) — per-kit counts
     *  split by ranked/unranked, the server list, per-kit open flags, the kit
     *  list version and FFA availability. */
    public record QueueInfo(boolean open, int total, int welmebex, int partners,
                            java.util.Map<String, Integer> unranked,
                            java.util.Map<String, Integer> ranked,
                            java.util.List<ServerPref> servers,
                            java.util.Map<String, Boolean> kitOpen,
                            String kitsVersion,
                            boolean ffaAvailable,       // an FFA server can start right now
                            java.util.Map<String, Integer> ffaPlayers) {}

    /** Result of a server/queue request: the list plus the queue-open flag. */
    public record PrefsResult(java.util.List<ServerPref> servers, boolean queueOpen, int unfavoredAfter,
                              String error /* null on success */) {}

    /**
     * Missing keys and JSON null give def. A number or boolean value comes back as its string
     * form.
     */
    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    /**
     * Missing keys and JSON null give def; a value that is not a number throws to the caller.
     */
    private static int num(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    /**
     * A null array gives an empty list. Missing fields fall back to "Server", priority 100,
     * waiting 0 and mode "normal", and online is true only when present and true.
     */
    private static java.util.List<ServerPref> parseServers(com.google.gson.JsonArray array) {
        java.util.List<ServerPref> list = new java.util.ArrayList<>();
        if (array == null) return list;
        for (com.google.gson.JsonElement e : array) {
            JsonObject s = e.getAsJsonObject();
            list.add(new ServerPref(str(s, "id", ""), str(s, "name", "Server"),
                    num(s, "priority", 100), s.has("online") && s.get("online").getAsBoolean(),
                    num(s, "waiting", 0), str(s, "city", ""), str(s, "country", ""),
                    str(s, "mode", "normal")));
        }
        return list;
    }

    /** The public counts with the servers list — the one queue-status fetch. */
    public void fetchQueueInfo(java.util.function.Consumer<QueueInfo> callback) {
        // Public endpoint with no auth. A non-200 reply or any exception means the callback is
        // never called. For example, {"kits":{"sword":{"unranked":3}}} gives unranked sword=3,
        // ranked sword=0 and kitOpen sword=true, because a missing "open" counts as open.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrlSupplier.get() + "/api/v2/queue/counts"))
                        .timeout(Duration.ofSeconds(3)).GET().build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) return;
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                java.util.Map<String, Integer> unranked = new java.util.HashMap<>();
                java.util.Map<String, Integer> ranked = new java.util.HashMap<>();
                java.util.Map<String, Boolean> kitOpen = new java.util.HashMap<>();
                if (json.has("kits") && json.get("kits").isJsonObject()) {
                    JsonObject kits = json.getAsJsonObject("kits");
                    for (String kit : kits.keySet()) {
                        JsonObject k = kits.getAsJsonObject(kit);
                        unranked.put(kit, num(k, "unranked", 0));
                        ranked.put(kit, num(k, "ranked", 0));
                        kitOpen.put(kit, !k.has("open") || k.get("open").getAsBoolean());
                    }
                }
                // FFA is unavailable unless the service says "available": true; player counts
                // default to 0 per kit.
                boolean ffaAvailable = false;
                java.util.Map<String, Integer> ffaPlayers = new java.util.HashMap<>();
                if (json.has("ffa") && json.get("ffa").isJsonObject()) {
                    JsonObject ffa = json.getAsJsonObject("ffa");
                    ffaAvailable = ffa.has("available") && ffa.get("available").getAsBoolean();
                    if (ffa.has("kits") && ffa.get("kits").isJsonObject()) {
                        JsonObject kits = ffa.getAsJsonObject("kits");
                        for (String kit : kits.keySet()) {
                            ffaPlayers.put(kit, num(kits.getAsJsonObject(kit), "players", 0));
                        }
                    }
                }
                // A missing queue_open reads as closed; missing totals read as 0.
                callback.accept(new QueueInfo(
                        json.has("queue_open") && json.get("queue_open").getAsBoolean(),
                        num(json, "total", 0), num(json, "welmebex", 0), num(json, "partners", 0),
                        unranked, ranked,
                        parseServers(json.has("servers") ? json.getAsJsonArray("servers") : null),
                        kitOpen, str(json, "kits_version", ""), ffaAvailable, ffaPlayers));
            } catch (Exception ignored) {
                // Keep the current state; indicators are cosmetic.
            }
        });
    }

    /** Load the pickable server list. */
    public void fetchServerPrefs(java.util.function.Consumer<PrefsResult> callback) {
        // Null id and mode make sendServerPrefs ask for the list instead of changing a preference.
        sendServerPrefs(null, null, callback);
    }

    /** Set one server's preference, then return the fresh list. */
    public void setServerPref(String serverId, String mode,
                              java.util.function.Consumer<PrefsResult> callback) {
        // The service replies with the updated list, so the callback gets fresh data after the
        // change.
        sendServerPrefs(serverId, mode, callback);
    }

    private void sendServerPrefs(String serverId, String mode,
                                 java.util.function.Consumer<PrefsResult> callback) {
        // Unlike the other fetchers, this one always calls the callback. Failures arrive as a
        // PrefsResult with an empty list, queueOpen false, 60 s and an error text. With no token,
        // that text is the sign-in message identityPayload placed in statusMessage.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = identityPayload(false);
                if (payload == null) {
                    callback.accept(new PrefsResult(java.util.List.of(), false, 60, statusMessage));
                    return;
                }
                // The same endpoint serves both reads and writes; "action" selects which one.
                payload.addProperty("action", serverId == null ? "list" : "set");
                if (serverId != null) {
                    payload.addProperty("server_id", serverId);
                    payload.addProperty("mode", mode);
                }
                HttpResponse<String> response = postJson("/api/v2/queue/servers", payload);
                if (response.statusCode() != 200) {
                    callback.accept(new PrefsResult(java.util.List.of(), false, 60,
                            queueErrorMessage(response.statusCode(), response.body())));
                    return;
                }
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                callback.accept(new PrefsResult(
                        parseServers(json.has("servers") ? json.getAsJsonArray("servers") : null),
                        json.has("queue_open") && json.get("queue_open").getAsBoolean(),
                        num(json, "unfavored_after_s", 60), null));
            } catch (Exception e) {
                LOGGER.error("Error loading the server list", e);
                callback.accept(new PrefsResult(java.util.List.of(), false, 60, "Could not reach WelmeBex."));
            }
        });
    }

    /** Arm the join handshake from a ticket response: forwards the signed match
     *  payload as "payload.signature". */
    private void armMatchPayload(JsonObject json) {
        // Both fields must be present and not JSON null, or nothing is armed. For example, payload
        // "abc" with signature "xyz" arms "abc.xyz".
        if (!json.has("payload") || !json.has("signature")
                || json.get("payload").isJsonNull() || json.get("signature").isJsonNull()) return;
        MatchPayloadSender.arm(json.get("payload").getAsString()
                + "." + json.get("signature").getAsString());
    }

    /**
     * Fetch current queue counts for each gamemode
     */
    public void fetchQueueCounts(java.util.function.Consumer<java.util.Map<String, Integer>> callback) {
        // Flat kit-to-count map from a separate counts endpoint. The callback runs only for a 200
        // reply that has "counts". A non-numeric value throws and is swallowed, so no partial map
        // is delivered.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrlSupplier.get() + "/api/matchmaking/counts"))
                        .timeout(Duration.ofSeconds(3))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (json.has("counts")) {
                        JsonObject countsObj = json.getAsJsonObject("counts");
                        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
                        for (String key : countsObj.keySet()) {
                            counts.put(key, countsObj.get(key).getAsInt());
                        }
                        callback.accept(counts);
                    }
                }
            } catch (Exception ignored) {
                // Ignore errors for background queue counts fetch
            }
        });
    }
}
