/*
 * Duel-request inbox screen that, on every draw, polls for invitations, then shows a scrolling
 * list of rows with Accept and Decline buttons. If verification has no valid token, a notice
 * replaces the list. Each button sends the answer through QueueManager.respond and then removes
 * that invite from LegacyMenuStats' local list.
 */
package net.landavan.welmebex.legacy;

import java.util.List;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Duel-request inbox. */
public final class LegacyDuelInvitationsScreen extends LegacyScreen {
    public LegacyDuelInvitationsScreen(class_388 parent) { super(parent); }

    @Override
    protected void drawUi(final LegacyUi ui) {
        // The poll runs before the snapshot is taken, so the rows drawn this frame use the newest
        // invitations that are available.
        LegacyMenuStats.pollDuelInvitations();
        int[] p = ui.panel(440, 310); int px = p[0], py = p[1], pw = p[2], ph = p[3];
        ui.textBold("DUEL INVITATIONS", px + 18, py + 14, 0xFFF97316);
        ui.closeButton(px, py, pw);

        final List<LegacyMenuStats.DuelInvite> shown = LegacyMenuStats.duelInviteSnapshot();
        final int top = py + 38, bottom = py + ph - 42;
        // The token check comes before the empty-list check, so the verification notice wins even
        // when invitations are present.
        if (SessionAuth.validToken() == null)
            ui.textCentered("Minecraft verification is not ready.", px + pw / 2, top + 50, 0xFFA1A1AA);
        else if (shown == null || shown.isEmpty()) {
            ui.textCentered("No incoming duel invitations.", px + pw / 2, top + 50, 0xFFA1A1AA);
        } else {
            final int rowH = 34, gap = 5;
            int scroll = ui.beginScroll("duels", px + 14, top, px + pw - 14, bottom);
            for (int i = 0; i < shown.size(); i++) {
                final LegacyMenuStats.DuelInvite inv = shown.get(i);
                // Rows are 39 pixels apart (34 high plus a 5-pixel gap) and shifted up by the
                // scroll offset; with scroll 0, row 2 starts at top + 80.
                int ry = top + 2 + i * (rowH + gap) - scroll; int w = pw - 34;
                ui.card(px + 14, ry, w, rowH, ui.anim("du:" + i, ui.isHover(px + 14, ry, w, rowH)), 0);
                ui.headOrInitial(inv.from, px + 22, ry + 9, 16);
                ui.textBold(ui.fit(inv.from, w - 180), px + 44, ry + 7, 0xFFF4F4F5);
                // The expiry suffix is added only for a positive expiresIn, so a gamemode "1v1"
                // with 12 seconds left reads "1v1  -  12s", and with 0 it reads just "1v1".
                String sub = inv.gamemode + (inv.expiresIn > 0 ? "  -  " + inv.expiresIn + "s" : "");
                ui.text(ui.fit(sub, w - 180), px + 44, ry + 19, 0xFFA1A1AA);
                // Button and animation keys use the row index, so a row's key moves to another
                // invite when the list above it shrinks.
                ui.button("da:" + i, px + 14 + w - 120, ry + 7, 54, 20, "Accept", LegacyUi.Style.SUCCESS, true,
                        new Runnable() { public void run() { QueueManager.respond(inv.id, true); LegacyMenuStats.dismissDuelInvite(inv.id); } });
                ui.button("dd:" + i, px + 14 + w - 62, ry + 7, 54, 20, "Decline", LegacyUi.Style.DANGER, true,
                        new Runnable() { public void run() { QueueManager.respond(inv.id, false); LegacyMenuStats.dismissDuelInvite(inv.id); } });
            }
            // The content height given to the scroll area is one row pitch per invite plus 6
            // pixels; for 3 invites that is 3 × 39 + 6 = 123.
            ui.endScroll("duels", shown.size() * (rowH + gap) + 6);
        }
        ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done", LegacyUi.Style.PRIMARY, true, new Runnable() {
            public void run() { close(); } });
    }
}
