/*
 * Routes social and queue event keys to pop-up toasts, chat lines and a sound, based on per-event
 * flags and style settings in `LegacyConfig`. `show` filters and cleans an event, then adds it to
 * a bounded queue. The render methods draw an answerable duel or clan prompt first, then the
 * current toast under it. `active` and `enqueue` share the queue and current toast under the class
 * lock. The render pass stores Accept/Decline hit boxes in static fields, and `click` checks them,
 * so a click only works after an interactive render of the same prompt.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.landavan.welmebex.legacy.glass.Glass;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1895;
import net.minecraft.class_389;

public final class LegacyNotifications {
  private static final int WIDTH = 196;
  private static final Deque<Toast> QUEUED = new ArrayDeque<Toast>();
  private static long lastSound;

  private LegacyNotifications() {}

  /**
   * Lists the event keys this class knows; it is separate from `enabled`, which also checks the
   * user's flags.
   */
  static boolean supports(String e) {
    return "friend_online".equals(e) || "friend_offline".equals(e) || "clan_online".equals(e) || "clan_offline".equals(e)
        || "friend_request".equals(e) || "friend_accept".equals(e) || "clan_invite".equals(e)
        || "duel_invite".equals(e) || "duel_accepted".equals(e) || "duel_declined".equals(e)
        || "match_found".equals(e);
  }
  static boolean enabled(String e) { return enabled(e, LegacyConfig.get()); }
  /**
   * A null config gives false; a null key is treated as "" and falls through to false, as do
   * unknown keys.
   */
  static boolean enabled(String e, LegacyConfig c) {
    if (c == null) return false;
    String k = e == null ? "" : e;
    if ("friend_online".equals(k)) return c.notifyFriendOnline;
    if ("friend_offline".equals(k)) return c.notifyFriendOffline;
    if ("clan_online".equals(k)) return c.notifyClanOnline;
    if ("clan_offline".equals(k)) return c.notifyClanOffline;
    // Each paired key shares one flag, so turning off friend requests also silences friend
    // accepts.
    if ("friend_request".equals(k) || "friend_accept".equals(k)) return c.notifyFriendRequests;
    if ("clan_invite".equals(k)) return c.notifyClanInvites;
    if ("duel_invite".equals(k) || "duel_accepted".equals(k) || "duel_declined".equals(k)) return c.notifyDuelInvites;
    if ("match_found".equals(k)) return c.notifyMatchFound;
    return false;
  }
  /**
   * Presence events use the presence style and invite or duel events use the invite style;
   * anything else, such as `match_found`, is always "toast".
   */
  static String styleFor(String e, LegacyConfig c) {
    String k = e == null ? "" : e;
    if ("friend_online".equals(k) || "friend_offline".equals(k) || "clan_online".equals(k) || "clan_offline".equals(k)) {
      return safeStyle(c == null ? null : c.notificationPresenceStyle);
    }
    if ("friend_request".equals(k) || "friend_accept".equals(k) || "clan_invite".equals(k)
        || "duel_invite".equals(k) || "duel_accepted".equals(k) || "duel_declined".equals(k)) {
      return safeStyle(c == null ? null : c.notificationInviteStyle);
    }
    return "toast";
  }
  /**
   * Cycles toast → chat → both → toast; any unknown or null value restarts at "toast".
   */
  static String nextStyle(String current) {
    if ("toast".equals(current)) return "chat";
    if ("chat".equals(current)) return "both";
    return "toast";
  }
  static long toastDurationMs(LegacyConfig c) {
    // Clamped to 2–15 seconds, so a setting of 20 gives 15000 ms, 1 gives 2000 ms, and a null
    // config gives 5000 ms.
    int s = c == null ? 5 : Math.max(2, Math.min(15, c.notificationToastSeconds));
    return s * 1000L;
  }
  /**
   * Anything other than "chat" or "both", including null, falls back to "toast".
   */
  private static String safeStyle(String s) { return "chat".equals(s) || "both".equals(s) ? s : "toast"; }

  static void show(String key, String title, String body, String fallback) {
    LegacyConfig c = LegacyConfig.get();
    if (!enabled(key, c)) return;
    String safeTitle = SocialManager.safeText(title, 48);
    String safeBody = SocialManager.safeText(body, 160);
    String style = styleFor(key, c);
    // With toasts on: style "toast" gives a toast only, "both" gives a toast and a chat line, and
    // "chat" gives chat only; with toasts off every event goes to chat.
    if (c.notificationToasts && !"chat".equals(style)) enqueue(new Toast(safeTitle, safeBody, color(key), toastDurationMs(c)));
    if (!c.notificationToasts || !"toast".equals(style)) SocialManager.notificationChat(fallback);
    play(key);
  }

  /**
   * Skips the per-event and style checks so the user always sees an example, either as a toast or
   * in chat.
   */
  static void preview() {
    LegacyConfig c = LegacyConfig.get();
    if (c.notificationToasts) enqueue(new Toast("EXAMPLE", "This is how a notification looks.", 0xFFF97316, toastDurationMs(c)));
    else SocialManager.notificationChat("Example notification.");
  }

  private static int color(String key) {
    // The offline check comes first, so "clan_offline" gets the offline colour and not the clan
    // colour.
    if (key != null && key.endsWith("offline")) return 0xFF8B929E;
    if (key != null && key.startsWith("clan_")) return 0xFF38bdf8;
    if (key != null && (key.startsWith("duel_") || "match_found".equals(key))) return 0xFFF97316;
    return 0xFF22C55E;
  }
  private static synchronized void enqueue(Toast value) {
    while (QUEUED.size() >= 8) QUEUED.removeFirst();
    QUEUED.addLast(value);
  }

  /**
   * Also drops the toast being shown, not just the backlog.
   */
  static synchronized void clear() { QUEUED.clear(); current = null; }

  private static final class Toast {
    final String title, body;
    final int color;
    final long createdAt, duration;
    /**
     * The timestamp is taken when the toast is created, so time spent waiting in the queue counts
     * against its duration.
     */
    Toast(String t, String b, int c, long dur) { title = t; body = b; color = c; createdAt = System.currentTimeMillis(); duration = dur; }
  }

  /* ---- clickable prompts (duel / clan invite) ----
     Answered by clicking the Accept/Decline buttons. Hit-test rects are cached from the last render pass. */
  private static final class Prompt {
    final String id, kind, title, body, head; final long createdAt, expiresAt; final Runnable onAccept, onDeny;
    Prompt(String i, String k, String t, String b, String h, long c, long e, Runnable a, Runnable d) {
      id = i; kind = k; title = t; body = b; head = h; createdAt = c; expiresAt = e; onAccept = a; onDeny = d;
    }
  }
  /**
   * Written by the last interactive `drawPrompt` and read by `click`; `promptId` ties the boxes to
   * one prompt.
   */
  private static String promptId; private static int[] acceptBox, denyBox;

  /**
   * Builds a new Prompt on each call from live data: the first duel invite wins over clan invites,
   * and only the first entry of each list is used.
   */
  private static Prompt activePrompt() {
    long now = System.currentTimeMillis();
    List<LegacyMenuStats.DuelInvite> duels = LegacyMenuStats.duelInviteSnapshot();
    if (duels != null && !duels.isEmpty()) {
      final LegacyMenuStats.DuelInvite inv = duels.get(0);
      // `expiresIn` is in seconds, with 0 or less meaning 30 s, and it is clamped to 5–60 s; for
      // example 120 gives 60000 ms and 2 gives 5000 ms.
      long dur = Math.max(5_000L, Math.min(60_000L, (inv.expiresIn > 0 ? inv.expiresIn : 30) * 1_000L));
      return new Prompt("duel:" + inv.id, "duel", "DUEL INVITE", inv.from + " (" + inv.gamemode + ")", inv.from,
          now - 250L, now + dur,
          new Runnable() { @Override public void run() { QueueManager.respond(inv.id, true); LegacyMenuStats.dismissDuelInvite(inv.id); } },
          new Runnable() { @Override public void run() { QueueManager.respond(inv.id, false); LegacyMenuStats.dismissDuelInvite(inv.id); } });
    }
    List<ClanInvitations.Invite> clanInv = SocialManager.clanInvites();
    if (clanInv != null && !clanInv.isEmpty()) {
      final ClanInvitations.Invite inv = clanInv.get(0);
      // Clan invites get a fixed 30 s window, and answering them runs the same command text a user
      // could type.
      return new Prompt("clan:" + inv.tag, "clan", "CLAN INVITE", "[" + inv.tag + "] from " + inv.inviter, inv.inviter,
          now - 250L, now + 30_000L,
          new Runnable() { @Override public void run() { LegacyCommands.handle("/welmebex clan accept " + inv.tag); } },
          new Runnable() { @Override public void run() { LegacyCommands.handle("/welmebex clan decline " + inv.tag); } });
    }
    return null;
  }

  public static void renderHud() { renderInternal(-1, -1, false); }

  public static void renderOnScreen(int mx, int my) { renderInternal(mx, my, true); }

  private static void renderInternal(int mx, int my, boolean interactive) {
    // Cached hit boxes are cleared on every pass, so after a plain HUD pass `click` fails until an
    // interactive pass draws the buttons again.
    acceptBox = null; denyBox = null; promptId = null;
    class_1600 client = class_1600.method_2965();
    if (client == null || client.field_10310 == null || client.field_3803 == null) return;
    LegacyConfig c = LegacyConfig.get();
    // With toasts off, the queue is dropped and prompts are not drawn either.
    if (!c.notificationToasts) { clear(); return; }
    long now = System.currentTimeMillis();
    class_389 screen = new class_389(client);
    int screenWidth = (int) screen.method_1047();
    int x = screenWidth - WIDTH - 8;
    int y = 8;

    /* Clickable invites (duel / clan) stack above any passive toast. */
    Prompt prompt = (interactive && client.field_3816 instanceof LegacyScreen) ? null : activePrompt();
    // The toast is pushed down by the prompt height (50) plus a 6 px gap.
    if (prompt != null) y += drawPrompt(prompt, x, y, mx, my, interactive, now) + 6;

    Toast toast = active(now);
    if (toast == null) return;
    int pw = WIDTH, height = 34;
    float enter = Math.min(1f, (now - toast.createdAt) / 200f);
    // The offset equals (1 − enter)² × 208: it starts fully off to the right (208 px), is 52 px at
    // 100 ms, and is 0 from 200 ms on.
    int eased = Math.round((1f - (1f - (1f - enter) * (1f - enter))) * (pw + 12));
    x += eased;
    Glass.surface(x, y, pw, height, 5, 0xDB0E0F14);
    Glass.rim(x, y, pw, height, 5, 0x30FFFFFF);
    Glass.fill(x + 1, y + 4, 2, height - 8, toast.color);
    EloSkin.mixed(fit(toast.title, pw - 28), x + 9, y + 6, toast.color, 0.84f, true, true);
    EloSkin.mixed(fit(toast.body, pw - 16), x + 9, y + 18, 0xFFE4E4E7, 0.80f, false, true);
    long remain = Math.max(0L, toast.duration - (now - toast.createdAt));
    // The bar shrinks in proportion to time left; with 2500 of 5000 ms remaining it is 186 × 0.5 =
    // 93 px.
    int progress = (int) ((pw - 10) * (remain / (double) Math.max(1L, toast.duration)));
    Glass.fill(x + 5, y + height - 2, progress, 1, toast.color);
    // The size is read under the class lock because `enqueue` changes the deque.
    int queued; synchronized (LegacyNotifications.class) { queued = QUEUED.size(); }
    if (queued > 0) EloSkin.mixed("+" + queued, x + pw - 20, y + 6, 0xFFA1A1AA, 0.78f, false, true);
  }

  private static int drawPrompt(Prompt q, int x, int y, int mx, int my, boolean interactive, long now) {
    int pw = WIDTH, h = 50;
    int accent = "duel".equals(q.kind) ? 0xFFF97316 : "clan".equals(q.kind) ? 0xFF38bdf8 : 0xFF22C55E;
    Glass.surface(x, y, pw, h, 5, 0xDC0E0F14);
    Glass.rim(x, y, pw, h, 5, Glass.alpha(accent, 0.55f));
    Glass.fill(x + 1, y + 4, 2, h - 8, accent);
    // A dark placeholder square is drawn when the head texture cannot be drawn.
    if (!HeadTextures.draw(q.head, x + 8, y + 7, 16)) Glass.surface(x + 8, y + 7, 16, 16, 3, 0xFF2A2A35);
    EloSkin.mixed(fit(q.title, pw - 36), x + 28, y + 7, accent, 0.84f, true, true);
    EloSkin.mixed(fit(q.body, pw - 36), x + 28, y + 17, 0xFFF4F4F5, 0.80f, false, true);
    int by = y + h - 18;
    if (interactive) {
      int bw = 88, ax = x + 8, dx = x + 12 + bw;
      // The hover test is half-open, matching `inside`, so edge pixels belong to one button only.
      boolean overA = mx >= ax && mx < ax + bw && my >= by && my < by + 13;
      boolean overD = mx >= dx && mx < dx + bw && my >= by && my < by + 13;
      Glass.button(ax, by, bw, 13, "Accept", overA ? 1f : 0f, false, true, 0.75f);
      Glass.button(dx, by, bw, 13, "Decline", overD ? 1f : 0f, false, true, 0.75f);
      promptId = q.id; acceptBox = new int[]{ax, by, bw, 13}; denyBox = new int[]{dx, by, bw, 13};
    } else {
      // Without mouse input no buttons are drawn and no hit boxes are stored.
      EloSkin.mixed("Open chat or ESC to answer", x + 8, by + 2, 0xFF9095A1, 0.75f, false, true);
    }
    return h;
  }

  /** Click handler for the active prompt's buttons. */
  public static boolean click(int mx, int my) {
    // The prompt is rebuilt here; if the first invite changed since the render, the ids differ and
    // the click is ignored, so stale buttons never answer a different invite.
    String id = promptId; Prompt q = activePrompt();
    if (id == null || q == null || !id.equals(q.id)) return false;
    if (inside(acceptBox, mx, my)) { q.onAccept.run(); return true; }
    if (inside(denyBox, mx, my)) { q.onDeny.run(); return true; }
    return false;
  }

  private static boolean inside(int[] r, int mx, int my) {
    return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
  }

  private static synchronized Toast active(long now) {
    // A toast that has run its full duration is dropped, then queued toasts are taken in order and
    // any that already expired while waiting are thrown away.
    if (current != null && now - current.createdAt >= current.duration) current = null;
    while (current == null && !QUEUED.isEmpty()) { Toast next = QUEUED.removeFirst(); if (now - next.createdAt < next.duration) current = next; }
    return current;
  }
  private static Toast current;

  private static String fit(String text, int width) {
    if (text == null) return "";
    if (EloSkin.width(text) <= width) return text;
    // Characters are cut from the end until the text plus "..." fits, always keeping at least one
    // character.
    int n = text.length(); while (n > 1 && EloSkin.width(text.substring(0, n) + "...") > width) n--;
    return text.substring(0, n) + "...";
  }

  static void play(String key) {
    LegacyConfig c = LegacyConfig.get();
    // Offline events and `duel_declined` never make a sound, even when their toast is enabled.
    if (!c.notificationSounds || !enabled(key, c) || !audible(key)) return;
    long now = System.currentTimeMillis();
    // A one-second cooldown across all keys; `lastSound` changes only when a sound is actually
    // requested.
    if (now - lastSound < 1_000L) return;
    class_1600 client = class_1600.method_2965();
    if (client == null || client.method_6630() == null) return;
    lastSound = now;
    // Runtime errors from the sound call are swallowed so a failed sound never breaks notification
    // handling.
    try { client.method_6630().method_7121(class_1895.method_7052(new class_1653("random.orb"), 1.0f)); } catch (RuntimeException ignored) {}
  }

  private static boolean audible(String key) {
    return "friend_online".equals(key) || "clan_online".equals(key) || "friend_request".equals(key)
        || "friend_accept".equals(key) || "clan_invite".equals(key)
        || "duel_invite".equals(key) || "duel_accepted".equals(key) || "match_found".equals(key);
  }
}
