/*
 * Draws a scrollable list of notification switches over the shared config. Each row shows a label,
 * a toggle and a clickable row area, and one Runnable per row is shared by both. The Runnable
 * flips the matching boolean in `LegacyConfig` and saves right away, so each click is stored as
 * soon as it happens. A Done button at the bottom closes the screen.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

public final class LegacyNotificationSettingsScreen extends LegacyScreen {
  public LegacyNotificationSettingsScreen(class_388 parent) {
    super(parent);
  }

  @Override
  protected void drawUi(LegacyUi ui) {
    int[] p = ui.panel(440, 320);
    int px = p[0], py = p[1], pw = p[2], ph = p[3];
    ui.textBold("ALERT SETTINGS", px + 18, py + 14, 0xFFF97316);
    ui.closeButton(px, py, pw);
    // Content inset is 18 px on each side, so `w` is the panel width minus 36.
    final int x = px + 18, y = py + 40, w = pw - 36;
    final LegacyConfig c = LegacyConfig.get();
    // `labels` and `vals` are parallel arrays, and the index chains in the Runnable below must
    // follow the same order.
    String[] labels = {"Toast Alerts", "Sounds", "Friend Online", "Clan Online",
        "Friend Requests", "Clan Invites", "Duel Invites", "Match Found"};
    // Values are read again on every draw, so a flip made in the previous frame shows up here.
    boolean[] vals = {c.notificationToasts, c.notificationSounds, c.notifyFriendOnline, c.notifyClanOnline,
        c.notifyFriendRequests, c.notifyClanInvites, c.notifyDuelInvites, c.notifyMatchFound};
    int scroll = ui.beginScroll("ns", x, y, x + w, py + ph - 40);
    for (int i = 0; i < labels.length; i++) {
      // Rows are 25 px tall with a 4 px gap, so the stride is 29; `idx` is a final copy of `i` so
      // the anonymous Runnable can capture it.
      int ry = y + i * 29 - scroll, idx = i;
      ui.card(x, ry, w - 6, 25, ui.anim("nf:" + i, ui.isHover(x, ry, w - 6, 25)), 0);
      ui.text(labels[i], x + 10, ry + 8, 0xFFF4F4F5);
      // The toggle and the row region use this same Runnable, so a click on either flips the same
      // flag once.
      Runnable r = new Runnable() {
        @Override public void run() {
          if (idx == 0) c.notificationToasts = !c.notificationToasts;
          else if (idx == 1) c.notificationSounds = !c.notificationSounds;
          else if (idx == 2) c.notifyFriendOnline = !c.notifyFriendOnline;
          else if (idx == 3) c.notifyClanOnline = !c.notifyClanOnline;
          else if (idx == 4) c.notifyFriendRequests = !c.notifyFriendRequests;
          else if (idx == 5) c.notifyClanInvites = !c.notifyClanInvites;
          else if (idx == 6) c.notifyDuelInvites = !c.notifyDuelInvites;
          else if (idx == 7) c.notifyMatchFound = !c.notifyMatchFound;
          // Saves after every flip, so there is no batching and no cancel.
          c.save();
        }
      };
      ui.toggle("nf:" + i, x + w - 44, ry + 5, vals[i], r);
      // The clickable region stops 46 px short of the right edge, so it does not overlap the
      // toggle placed at `x + w - 44`.
      ui.region(x, ry, w - 46, 25, r, null);
    }
    // Content height is 8 rows × 29 + 4 = 236 px, which sets the scroll range.
    ui.endScroll("ns", labels.length * 29 + 4);
    ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done", LegacyUi.Style.PRIMARY, true, new Runnable() {
      @Override public void run() { close(); }
    });
  }
}
