package net.landavan.welmebex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.landavan.welmebex.client.notify.Notifications;
import net.minecraft.client.Minecraft;

/**
 * The social poll while in a world: every 5 s (15 s after a failure) one {@code /api/social/poll}
 * brings the friend list (friend markers, incoming requests), pending clan invites and new
 * messages. Leaving the world reports the player offline and forgets it all.
 */
public final class SocialClient {
    private static final long POLL_MS = 5_000L;
    private static final long RETRY_MS = 15_000L;

    private static boolean polling;
    private static long nextPoll;
    private static boolean online;
    /** Bumped on leaving, so a poll answered after that is dropped. */
    private static long generation;
    private static String friendsHash;
    private static String lastReply = "";
    private static List<String> incomingFriendRequests = List.of();
    private static List<String> pendingClanInvites = List.of();

    private SocialClient() {
    }

    public static void tick(Minecraft client) {
        if (client.player == null) return;
        // Friend markers, clan tags and clan glow all live on this poll.
        if (!WelmebexClientMod.isFriendsEnabled() && !WelmebexClientMod.isClanTagsEnabled()
                && !WelmebexClientMod.isClanGlowEnabled()) return;
        // The token is signed in by AccountLinkClient's refresh; no poll without one.
        ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
        if (store == null || store.validToken().isEmpty()) return;
        long now = System.currentTimeMillis();
        if (polling || now < nextPoll) return;
        polling = true;
        online = true;
        nextPoll = now + POLL_MS;
        long attempt = generation;
        AccountLinkClient.poll(friendsHash).thenAccept(result -> client.execute(() -> {
            if (attempt != generation) return;
            polling = false;
            try {
                if (!result.success()) throw new IllegalStateException(result.error());
                apply(JsonParser.parseString(result.body()).getAsJsonObject());
            } catch (RuntimeException e) {
                nextPoll = System.currentTimeMillis() + RETRY_MS;
            }
        }));
    }

    /** Tells WelmeBex the player left and forgets the session's social state. */
    public static void markOffline() {
        if (online) {
            AccountLinkClient.presenceAction("offline");
        }
        online = false;
        generation++;
        polling = false;
        nextPoll = 0L;
        friendsHash = null;
        lastReply = "";
        incomingFriendRequests = List.of();
        pendingClanInvites = List.of();
        FriendMarkerManager.replaceFriends(Set.of());
    }

    /** Names of players whose friend request waits for an answer. */
    public static List<String> getIncomingFriendRequests() {
        return incomingFriendRequests;
    }

    /** Tags of clans that invited the player. */
    public static List<String> getPendingClanInvites() {
        return pendingClanInvites;
    }

    /** The sender of the last private message, or "" when there was none. */
    public static String lastReplyTarget() {
        return lastReply;
    }

    static void apply(JsonObject response) {
        if (!response.has("success") || !response.get("success").getAsBoolean()) return;
        if (response.has("friends") && response.get("friends").isJsonArray()) {
            String hash = value(response, "friends_hash");
            if (!hash.isEmpty()) friendsHash = hash;
            Set<UUID> accepted = new HashSet<>();
            List<String> requests = new ArrayList<>();
            for (JsonElement item : response.getAsJsonArray("friends")) {
                if (!item.isJsonObject()) continue;
                JsonObject friend = item.getAsJsonObject();
                String status = value(friend, "status");
                if ("accepted".equalsIgnoreCase(status)) {
                    try {
                        accepted.add(UUID.fromString(value(friend, "uuid")));
                    } catch (IllegalArgumentException ignored) {
                        // An entry without a valid uuid gets no marker.
                    }
                } else if ("pending".equalsIgnoreCase(status) && "incoming".equalsIgnoreCase(value(friend, "direction"))) {
                    requests.add(value(friend, "name"));
                }
            }
            FriendMarkerManager.replaceFriends(accepted);
            incomingFriendRequests = List.copyOf(requests);
        }
        if (response.has("pending_invites") && response.get("pending_invites").isJsonArray()) {
            List<String> tags = new ArrayList<>();
            for (JsonElement item : response.getAsJsonArray("pending_invites")) {
                if (!item.isJsonObject()) continue;
                JsonObject invite = item.getAsJsonObject();
                String tag = value(invite, "tag");
                if (tag.isEmpty()) continue;
                tags.add(tag);
                // Each invite is offered once, when it first appears.
                if (!pendingClanInvites.contains(tag)) {
                    Notifications.clanInvite(tag, value(invite, "name"), value(invite, "invited_by"));
                    if (Notifications.inviteInChat()) {
                        Notifier.line("Clan invite to [" + tag + "] from " + value(invite, "invited_by")
                                + ". Use /welmebex clan accept " + tag + " or /welmebex clan decline " + tag + ".");
                    }
                }
            }
            pendingClanInvites = List.copyOf(tags);
        }
        if (response.has("messages") && response.get("messages").isJsonArray()) {
            for (JsonElement item : response.getAsJsonArray("messages")) {
                if (item.isJsonObject()) message(item.getAsJsonObject());
            }
        }
    }

    private static void message(JsonObject message) {
        String type = value(message, "type");
        String name = value(message, "from_name");
        String text = value(message, "message");
        switch (type) {
            case "pm" -> {
                if (name.matches("[A-Za-z0-9_]{1,16}")) lastReply = name;
                Notifier.line("[PM] " + name + ": " + text);
            }
            case "clan" -> Notifier.line("[Clan] " + name + ": " + text);
            case "friend_request" -> {
                Notifications.friendRequest(name);
                if (Notifications.inviteInChat()) {
                    Notifier.line("Friend request from " + name + ". Use /welmebex friends accept " + name
                            + " or /welmebex friends deny " + name + ".");
                }
            }
            case "friend_accept" -> Notifications.info("FRIEND ACCEPTED", name + " accepted your friend request.", Notifications.GREEN);
            case "duel_invite" -> Notifications.duelInvite(value(message, "invite_id"), name, value(message, "gamemode"));
            case "duel_accepted" -> Notifications.info("DUEL ACCEPTED", name + " accepted the duel.", Notifications.GREEN);
            case "duel_declined" -> Notifications.info("DUEL DECLINED", name + " declined the duel.", Notifications.GREY);
            default -> {
                // Clan invites arrive through pending_invites; other types are not shown.
            }
        }
    }

    private static String value(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
}
