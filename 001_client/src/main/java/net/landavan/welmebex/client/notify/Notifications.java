/*
 * Turns friend, clan, duel and match events into toasts, chat lines or both, based on the notify
 * config. Invites become accept/deny prompts that expire. Event methods push onto two deques
 * guarded by the class lock. toast() hands out one current toast until its duration passes, and
 * prompt() returns the oldest live prompt. answer() removes a prompt by id and then runs its
 * action. prompt() also drops expired prompts and, on a throttle, removes duel prompts that the
 * matchmaking manager no longer lists as open.
 */
package net.landavan.welmebex.client.notify;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.landavan.welmebex.client.AccountLinkClient;
import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.MatchmakingManager;
import net.landavan.welmebex.client.Notifier;
import net.landavan.welmebex.client.config.WelmebexConfigData;

/**
 * Friend / clan / duel / match notifications delivered either as toasts
 * plus an accept-deny prompt or as plain chat lines, per the
 * {@code notify} config. Acting on a duel invite calls
 * {@link MatchmakingManager#respondChallenge}.
 */
public final class Notifications {

    public static final int GREEN = 0xFF22C55E, RED = 0xFFEF4444, ORANGE = 0xFFF97316,
            GREY = 0xFFA1A1AA, BLUE = 0xFF38BDF8;

    /**
     * Once eight toasts are waiting, the oldest are dropped, so a burst keeps only the newest
     * eight.
     */
    private static final int MAX_TOASTS = 8;
    private static final long DUEL_TTL_MS = 60_000L;
    /**
     * Friend and clan prompts live five minutes, while duel prompts use the one-minute
     * DUEL_TTL_MS.
     */
    private static final long PROMPT_TTL_MS = 5 * 60_000L;
    /**
     * This is the gap between server checks of duel prompts, doubled while a check is still
     * pending. It is also the minimum age before a duel prompt can be dropped for being unlisted.
     */
    private static final long CHECK_MS = 5_000L;

    public static final class Toast {
        public final String title, body, head;
        public final int color;
        /**
         * shownAt is set when toast() takes the toast off the queue, and duration is in
         * milliseconds.
         */
        public long shownAt, duration;
        Toast(String title, String body, String head, int color) {
            this.title = title; this.body = body; this.head = head; this.color = color;
        }
    }

    public static final class Prompt {
        /**
         * The id deduplicates prompts. It is the duel invite id, or "friend:" or "clan:" plus the
         * lowercased name or tag.
         */
        public final String id, kind, title, body, head, icon, acceptLabel, denyLabel;
        public final long createdAt, expiresAt;
        final Runnable accept, deny;
        Prompt(String id, String kind, String title, String body, String head, String icon,
               String acceptLabel, String denyLabel, long ttl, Runnable accept, Runnable deny) {
            this.id = id; this.kind = kind; this.title = title; this.body = body; this.head = head;
            this.icon = icon; this.acceptLabel = acceptLabel; this.denyLabel = denyLabel;
            this.createdAt = System.currentTimeMillis();
            this.expiresAt = this.createdAt + ttl;
            this.accept = accept; this.deny = deny;
        }
    }

    private static final Deque<Prompt> PROMPTS = new ArrayDeque<>();
    private static final Deque<Toast> TOASTS = new ArrayDeque<>();
    /**
     * The toast being shown. It is no longer in TOASTS.
     */
    private static Toast current;
    private static long lastCheck;
    /**
     * Set when a fetch starts and cleared in its callback. Until then, checks run at the doubled
     * interval.
     */
    private static boolean checking;

    private Notifications() {}

    private static WelmebexConfigData.Notify cfg() {
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        // A missing config or notify section falls back to a default Notify, so callers never see
        // null.
        return (config != null && config.notify != null) ? config.notify : new WelmebexConfigData.Notify();
    }

    /**
     * With toasts on, a style of "chat" gives chat only, "toast" gives a toast only, and any other
     * value gives both. With toasts off, only chat is used.
     */
    private static boolean toastFor(String style) {
        return cfg().toasts && !"chat".equals(style);
    }

    private static boolean chatFor(String style) {
        return !cfg().toasts || !"toast".equals(style);
    }

    /** True when invites should be offered as chat lines rather than toasts. */
    public static boolean inviteInChat() {
        return chatFor(cfg().invite_style);
    }

    private static void sound() {
        if (cfg().sound) Notifier.ping();
    }

    public static void presence(String name, boolean clan, boolean online, String clanTag) {
        WelmebexConfigData.Notify n = cfg();
        // Picks one of four flags, for example clan_offline when clan is true and online is false.
        boolean wanted = clan ? (online ? n.clan_online : n.clan_offline) : (online ? n.friend_online : n.friend_offline);
        if (!wanted) return;
        // For a clan tag "ABC" going online, who is "Clan [ABC]" and the toast title is "CLAN
        // [ABC] ONLINE".
        String who = clan ? ("Clan" + ((clanTag == null || clanTag.isBlank()) ? "" : " [" + clanTag + "]")) : "Friend";
        String what = online ? "is now online" : "went offline";
        if (toastFor(n.presence_style))
            toast(who.toUpperCase() + (online ? " ONLINE" : " OFFLINE"), name + " " + what, name, online ? GREEN : GREY);
        if (chatFor(n.presence_style)) Notifier.line(who + ": " + name + " " + what + ".");
        // The ping sounds only for arrivals, even if offline notices are shown.
        if (online) sound();
    }

    public static void duelInvite(String inviteId, String from, String kit) {
        // A blank id returns before the sound, since the id keys both the prompt and the server
        // response.
        if (inviteId == null || inviteId.isBlank()) return;
        sound();
        // When the invite style excludes toasts, only the sound plays and no chat line is written
        // here.
        if (!toastFor(cfg().invite_style)) return;
        String kitName = (kit == null || kit.isBlank()) ? null : kit.toUpperCase();
        if (kitName == null) kitName = "DUEL";
        // For kit "sumo" the body is the sender, two spaces, then "SUMO". The icon keeps the raw
        // kit string, which may be null.
        addPrompt(new Prompt(inviteId, "duel", "DUEL INVITE", from + "  " + kitName, from, kit,
                "ACCEPT", "DENY", DUEL_TTL_MS, () -> respondDuel(inviteId, true), () -> respondDuel(inviteId, false)));
    }

    public static void friendRequest(String from) {
        sound();
        if (!toastFor(cfg().invite_style)) return;
        addPrompt(new Prompt("friend:" + from.toLowerCase(), "friend", "FRIEND REQUEST",
                from + " wants to be friends", from, null, "ACCEPT", "DENY", PROMPT_TTL_MS,
                () -> AccountLinkClient.friendsAction("accept", from).thenAccept(r ->
                        result(r.success(), "You and " + from + " are now friends.", r.error())),
                () -> AccountLinkClient.friendsAction("deny", from)));
    }

    public static void clanInvite(String tag, String clanName, String from) {
        sound();
        if (!toastFor(cfg().invite_style)) return;
        addPrompt(new Prompt("clan:" + tag.toLowerCase(), "clan", "CLAN INVITE",
                "[" + tag + "] " + clanName + " by " + from, from, null, "JOIN", "DECLINE", PROMPT_TTL_MS,
                () -> AccountLinkClient.clanAction("accept", tag, null, null, null, null).thenAccept(r ->
                        result(r.success(), "You joined [" + tag + "].", r.error())),
                () -> AccountLinkClient.clanAction("decline", tag, null, null, null, null)));
    }

    public static void matchFound(String detail) {
        // The alert sounds on every match found if sound is on. The toast also needs both
        // match_found and toasts.
        if (cfg().sound) Notifier.alert();
        if (cfg().match_found && cfg().toasts)
            toast("MATCH FOUND", (detail == null || detail.isBlank()) ? "Connecting..." : detail, null, ORANGE);
    }

    public static void info(String title, String body, int color) {
        if (cfg().toasts) toast(title, body, null, color);
        else Notifier.line(title + ": " + body);
    }

    private static void result(boolean ok, String success, String error) {
        // A failure with a blank error shows "FAILED" with "Please try again.", or as a chat line
        // "FAILED: Please try again." when toasts are off.
        info(ok ? "DONE" : "FAILED", ok ? success : ((error == null || error.isBlank()) ? "Please try again." : error),
                ok ? GREEN : RED);
    }

    private static void respondDuel(String inviteId, boolean accept) {
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        // With no manager the response is silently skipped, even though answer() has already
        // removed the prompt.
        if (manager != null) manager.respondChallenge(inviteId, accept, message -> {
            if (message != null && !message.isBlank()) info("DUEL", message, GREY);
        });
    }

    private static synchronized void toast(String title, String body, String head, int color) {
        Toast t = new Toast(title, body, head, color);
        t.duration = cfg().toast_seconds * 1000L;
        while (TOASTS.size() >= MAX_TOASTS) TOASTS.pollFirst();
        TOASTS.addLast(t);
    }

    private static synchronized void addPrompt(Prompt prompt) {
        // A duplicate id is ignored, so the first prompt keeps its original expiry.
        for (Prompt p : PROMPTS) if (p.id.equals(prompt.id)) return;
        PROMPTS.addLast(prompt);
    }

    public static synchronized void resolve(String id) {
        PROMPTS.removeIf(p -> p.id.equals(id));
    }

    public static synchronized Prompt prompt() {
        long now = System.currentTimeMillis();
        // Expired prompts are pruned only here, lazily, when the front prompt is read.
        PROMPTS.removeIf(p -> now > p.expiresAt);
        checkDuels(now);
        return PROMPTS.peekFirst();
    }

    public static synchronized int waiting() {
        // Counts prompts behind the one shown. It is zero when one or none are queued.
        return Math.max(0, PROMPTS.size() - 1);
    }

    public static synchronized Toast toast() {
        long now = System.currentTimeMillis();
        // With toast_seconds 4 and shownAt 1000, the toast is cleared at any read after 5000, and
        // the next queued toast takes its place.
        if (current != null && now - current.shownAt > current.duration) current = null;
        if (current == null && !TOASTS.isEmpty()) {
            current = TOASTS.pollFirst();
            current.shownAt = now;
        }
        return current;
    }

    public static synchronized int toastsQueued() {
        return TOASTS.size();
    }

    public static void answer(String id, boolean accept) {
        Prompt target = null;
        // Only the removal holds the lock. The action, which may start a network call, runs after
        // release.
        synchronized (Notifications.class) {
            Iterator<Prompt> it = PROMPTS.iterator();
            while (it.hasNext()) {
                Prompt p = it.next();
                if (p.id.equals(id)) {
                    target = p;
                    it.remove();
                    break;
                }
            }
        }
        if (target == null) return;
        Runnable action = accept ? target.accept : target.deny;
        // The action runs at most once, because the prompt was removed before running it.
        if (action != null) action.run();
    }

    /** Throttled poll that drops duel prompts whose invite is no longer open on the server. */
    private static void checkDuels(long now) {
        // With checking still set, the wait grows from 5 to 10 seconds.
        if (now - lastCheck < (checking ? CHECK_MS * 2 : CHECK_MS)) return;
        boolean anyDuel = false;
        for (Prompt p : PROMPTS) if ("duel".equals(p.kind)) { anyDuel = true; break; }
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        if (!anyDuel || manager == null) return;
        // lastCheck advances only when a fetch is actually issued. With no duel prompts or no
        // manager, the next call checks again.
        lastCheck = now;
        checking = true;
        manager.fetchChallenges(list -> {
            List<String> open = new ArrayList<>();
            for (MatchmakingManager.DuelInvite invite : list) open.add(invite.id());
            synchronized (Notifications.class) {
                // Checked against the callback's own clock, because the fetch may finish well
                // after prompt() called it.
                long t = System.currentTimeMillis();
                // Prompts younger than the grace window are kept even if not listed yet.
                PROMPTS.removeIf(p -> "duel".equals(p.kind)
                        && !open.contains(p.id) && t - p.createdAt > CHECK_MS);
                // Cleared in the same locked block as the pruning, so the next poll returns to the
                // normal interval.
                checking = false;
            }
        });
    }
}
