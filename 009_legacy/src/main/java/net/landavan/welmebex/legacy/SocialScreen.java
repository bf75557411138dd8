/*
 * Renders the tabbed social panel and turns clicks and text submissions into command strings
 * passed to LegacyCommands.handle. The single `view` index picks the tab, the list drawer and the
 * labels. It also decides whether the two text fields send a clan or a friend command. `selected`
 * is set only by clicking a friend row, and it is the recipient for quick messages on every tab
 * except the clan tab. drawUi runs each frame and recomputes all geometry from the panel
 * rectangle. Each list drawer reads fresh data from SocialManager every frame.
 */
package net.landavan.welmebex.legacy;

import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.legacy.glass.LegacyTextField;
import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Social hub: friends / requests / clan / clan invites. Executes the legacy's
 *  existing /welmebex commands. */
public final class SocialScreen extends LegacyScreen {
    /**
     * Tab labels in index order; the index handed back by the segmented control is stored directly
     * in `view`, so this order must match the numbering used in the view checks below.
     */
    private static final String[] TABS = {"FRIENDS", "REQUESTS", "CLAN", "CLAN INVITES"};
    /**
     * Used only by pageCount, which is what clampPage builds on.
     */
    private static final int FRIENDS_PER_PAGE = 9;

    private final LegacyTextField target = new LegacyTextField(LegacyTextField.Mode.NAME, 16);
    private final LegacyTextField msg = new LegacyTextField(LegacyTextField.Mode.TEXT, 120);
    private int view; // 0 friends, 1 requests, 2 clan, 3 clan invites
    /**
     * Name of the friend clicked last, or null; kept across tab switches and frames.
     */
    private String selected;

    public SocialScreen() { this(null, false); }
    public SocialScreen(boolean openOnClan) { this(null, openOnClan); }

    public SocialScreen(class_388 parent, boolean openOnClan) {
        super(parent);
        // Clan is tab 2, so `openOnClan` starts there; otherwise the friends tab.
        this.view = openOnClan ? 2 : 0;
        // Enter in the name field reads `view` at submit time. The clan tab sends an invite, and
        // every other tab, including clan invites, sends a friend add. Blank or whitespace-only
        // input is ignored and left in the field.
        target.onSubmit(new Runnable() { public void run() {
            String p = target.value().trim();
            if (!p.isEmpty()) {
                LegacyCommands.handle((view == 2 ? "/welmebex clan invite " : "/welmebex friend add ") + p);
                target.clear();
            }
        }});
        // Enter in the message field: the clan tab posts to clan chat. Elsewhere the message goes
        // to `selected`. With no selection nothing is sent and the text stays in the field.
        msg.onSubmit(new Runnable() { public void run() {
            String m = msg.value().trim();
            if (m.isEmpty()) return;
            if (view == 2) { LegacyCommands.handle("/welmebex clan chat " + m); msg.clear(); }
            else if (selected != null) { LegacyCommands.handle("/welmebex msg " + selected + " " + m); msg.clear(); }
        }});
    }

    /**
     * Ceiling division with a floor of one page: total 0 gives max(1, 8/9=0) = 1, total 9 gives 1,
     * total 10 gives (10+8)/9 = 2.
     */
    static int pageCount(int total) { return Math.max(1, (total + FRIENDS_PER_PAGE - 1) / FRIENDS_PER_PAGE); }
    /**
     * Clamps to 0..pageCount-1, e.g. page 5 with 10 entries gives min(5, 1) = 1; negative pages
     * become 0.
     */
    static int clampPage(int page, int total) { return Math.max(0, Math.min(page, pageCount(total) - 1)); }

    @Override protected boolean wantsTextInput() { return true; }

    @Override
    protected void drawUi(final LegacyUi ui) {
        int[] p = ui.panel(560, 380);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        // Compact mode shrinks the logo and pulls the header rows upward.
        boolean compact = ui.compact(ph);

        int logoW = ui.logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2f : 1.5f);
        // Tabs 2 and 3 are both clan-related, hence `>= 2`.
        ui.subtitle(view >= 2 ? "CLAN" : "SOCIAL", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        ui.closeButton(px, py, pw);

        int ty = py + (compact ? 32 : 42);
        // Tab strip leaves 140 px on the right for the Manage Clan button placed at pw - 114.
        ui.segmented("stabs", px + 18, ty, pw - 140, 20, TABS, view, null, new LegacyUi.IntConsumer() {
            public void accept(int idx) { view = idx; }
        });
        ui.button("clanmgr", px + pw - 114, ty, 96, 20, "Manage Clan", LegacyUi.Style.SECONDARY, true, new Runnable() {
            public void run() { open(new LegacyClanScreen(SocialScreen.this)); }
        });

        int fy = ty + 26;
        // Half of what remains after margins and the two fixed buttons, floored at 110; with pw =
        // 560 this is (560 - 204) / 2 = 178.
        int iw = Math.max(110, (pw - 44 - 160) / 2);
        ui.textInput("starget", target, px + 18, fy, iw, 20, view == 2 ? "Invite player..." : "Add friend...");
        // Enabled only while the trimmed name is non-empty. The click handler repeats the
        // constructor's submit logic, so both must be changed together.
        ui.button("sadd", px + 22 + iw, fy, 68, 20, view == 2 ? "Invite" : "Add", LegacyUi.Style.PRIMARY,
                !target.value().trim().isEmpty(), new Runnable() { public void run() {
            String name = target.value().trim();
            if (!name.isEmpty()) {
                LegacyCommands.handle((view == 2 ? "/welmebex clan invite " : "/welmebex friend add ") + name);
                target.clear();
            }
        }});

        // Message field starts after the Add button (22 + iw + 68) plus a 6 px gap; with pw = 560
        // it starts at px + 274 and is max(90, 204) wide, ending 6 px before Send at px + 484.
        int mx = px + 18 + iw + 78;
        int mw = Math.max(90, px + pw - 18 - 64 - mx);
        ui.textInput("smsg", msg, mx, fy, mw, 20, view == 2 ? "Clan chat..." : "Quick message...");
        // Same rules as the constructor's msg submit handler; when no friend is selected off the
        // clan tab, the button is enabled but does nothing.
        ui.button("ssend", px + pw - 76, fy, 58, 20, "Send", LegacyUi.Style.SECONDARY, !msg.value().trim().isEmpty(),
                new Runnable() { public void run() {
                    String m = msg.value().trim();
                    if (m.isEmpty()) return;
                    if (view == 2) { LegacyCommands.handle("/welmebex clan chat " + m); msg.clear(); }
                    else if (selected != null) { LegacyCommands.handle("/welmebex msg " + selected + " " + m); msg.clear(); }
                }});

        // The list area runs from below the input row to 16 px above the panel bottom, and each
        // drawer gets the same inner rectangle.
        int top = fy + 26, bottom = py + ph - 16;
        if (view == 0) drawFriends(ui, px + 18, top, px + pw - 18, bottom);
        else if (view == 1) drawRequests(ui, px + 18, top, px + pw - 18, bottom);
        else if (view == 2) drawClan(ui, px + 18, top, px + pw - 18, bottom);
        else drawClanInvites(ui, px + 18, top, px + pw - 18, bottom);
    }

    private void drawFriends(final LegacyUi ui, int x1, int y1, int x2, int y2) {
        final List<String> friends = SocialManager.friendNames();
        if (friends.isEmpty()) {
            ui.textCentered("No friends added yet.", (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA);
            return;
        }
        // Leaves 6 px on the right, presumably for the scroll bar drawn by beginScroll/endScroll.
        int w = x2 - x1 - 6;
        int rowH = 30, gap = 4;
        int scroll = ui.beginScroll("fr", x1, y1, x2, y2);
        for (int i = 0; i < friends.size(); i++) {
            final String name = friends.get(i);
            // Rows are 34 px apart (30 + 4 gap), shifted up by the current scroll offset; row 2
            // with scroll 20 sits at y1 + 48.
            int ry = y1 + i * (rowH + gap) - scroll;
            // The online state can be null; Boolean.TRUE.equals treats null as offline.
            Boolean online = SocialManager.friendOnline(name);
            String srv = SocialManager.friendServer(name);
            boolean isOn = Boolean.TRUE.equals(online);
            // Case-insensitive so a differently cased name from SocialManager still shows as
            // selected.
            boolean sel = name.equalsIgnoreCase(selected);
            boolean hov = ui.isHover(x1, ry, w, rowH);
            // Hover animation is keyed by name, so it follows the friend if the list order
            // changes; the selected row gets a 0.7 highlight.
            ui.card(x1, ry, w, rowH, ui.anim("fr:" + name, hov), sel ? 0.7f : 0f);
            ui.dot(x1 + 12, ry + 15, isOn ? 0xFF22C55E : 0xFF71717A, isOn);
            ui.headOrInitial(name, x1 + 22, ry + 7, 16);
            ui.textBold(name, x1 + 44, ry + 10, isOn ? 0xFFF4F4F5 : 0xFFA1A1AA);
            // Server text gets what is left between the name column and the buttons, w - 260.
            if (srv != null && !srv.isEmpty()) ui.text(ui.fit(srv, w - 260), x1 + 146, ry + 10, 0xFF71717A);
            // Jump is enabled only when a server is known. The handler asks SocialManager for the
            // address with `false`, and the clan list passes `true`. A null address cancels the
            // connect.
            ui.button("fj:" + i, x1 + w - 122, ry + 5, 56, 20, "Jump", LegacyUi.Style.PRIMARY,
                    srv != null && !srv.isEmpty(), new Runnable() { public void run() {
                        String addr = SocialManager.jumpAddress(name, false);
                        if (addr != null) connect("WelmeBex", addr);
                    }});
            ui.button("frem:" + i, x1 + w - 62, ry + 5, 54, 20, "Remove", LegacyUi.Style.DANGER, true, new Runnable() {
                public void run() { LegacyCommands.handle("/welmebex friend remove " + name); }
            });
            // The click region stops 126 px short of the right edge so clicks on Jump and Remove
            // don't also select the row.
            ui.region(x1, ry, w - 126, rowH, new Runnable() {
                public void run() { selected = name; }
            }, null);
        }
        // Content height is rows times 34 plus 4, e.g. 3 friends give 106, which sets the scroll
        // range.
        ui.endScroll("fr", friends.size() * (rowH + gap) + 4);
    }

    private void drawRequests(final LegacyUi ui, int x1, int y1, int x2, int y2) {
        final List<FriendRequests.Entry> reqs = SocialManager.friendRequests();
        if (reqs.isEmpty()) {
            ui.textCentered("No pending friend requests.", (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA);
            return;
        }
        int w = x2 - x1 - 6;
        int rowH = 30, gap = 4;
        int scroll = ui.beginScroll("req", x1, y1, x2, y2);
        for (int i = 0; i < reqs.size(); i++) {
            final FriendRequests.Entry r = reqs.get(i);
            int ry = y1 + i * (rowH + gap) - scroll;
            // Unlike the friends list, hover animation here is keyed by row index.
            ui.card(x1, ry, w, rowH, ui.anim("rq:" + i, ui.isHover(x1, ry, w, rowH)), 0f);
            ui.headOrInitial(r.name, x1 + 10, ry + 7, 16);
            ui.textBold(r.name, x1 + 32, ry + 10, 0xFFF4F4F5);
            ui.badge(x1 + 132, ry + 9, r.incoming ? "INCOMING" : "OUTGOING", r.incoming ? 0xFF22C55E : 0xFF71717A);
            // Only incoming requests can be accepted. Both Decline and Cancel send the same friend
            // remove command.
            if (r.incoming) ui.button("rqa:" + i, x1 + w - 120, ry + 5, 56, 20, "Accept", LegacyUi.Style.SUCCESS, true,
                    new Runnable() { public void run() { LegacyCommands.handle("/welmebex friend accept " + r.name); } });
            ui.button("rqd:" + i, x1 + w - 60, ry + 5, 54, 20, r.incoming ? "Decline" : "Cancel", LegacyUi.Style.DANGER, true,
                    new Runnable() { public void run() { LegacyCommands.handle("/welmebex friend remove " + r.name); } });
        }
        ui.endScroll("req", reqs.size() * (rowH + gap) + 4);
    }

    private void drawClan(final LegacyUi ui, int x1, int y1, int x2, int y2) {
        final ClanRoster roster = SocialManager.clanRoster();
        // With no roster or no members, the text from SocialManager.clanState() stands in for the
        // list.
        if (roster == null || roster.members.isEmpty()) {
            ui.textCentered(SocialManager.clanState(), (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA);
            return;
        }
        int w = x2 - x1 - 6;
        int rowH = 30, gap = 4;
        int scroll = ui.beginScroll("cm", x1, y1, x2, y2);
        for (int i = 0; i < roster.members.size(); i++) {
            final ClanRoster.Member m = roster.members.get(i);
            int ry = y1 + i * (rowH + gap) - scroll;
            ui.card(x1, ry, w, rowH, ui.anim("cm:" + i, ui.isHover(x1, ry, w, rowH)), 0f);
            ui.dot(x1 + 12, ry + 15, m.online ? 0xFF22C55E : 0xFF71717A, m.online);
            ui.headOrInitial(m.name, x1 + 22, ry + 7, 16);
            ui.textBold(m.name, x1 + 44, ry + 10, m.online ? 0xFFF4F4F5 : 0xFFA1A1AA);
            // Locale.ROOT keeps uppercasing independent of the user's locale, so a role such as
            // "admin" never picks up locale-specific letters.
            ui.badge(x1 + 144, ry + 9, m.role.toUpperCase(Locale.ROOT), 0xFFF97316);
            // Server name gets w - 340 px, since the role badge and the two buttons take more room
            // than in the friends list.
            if (!m.server.isEmpty()) ui.text(ui.fit(m.server, w - 340), x1 + 224, ry + 10, 0xFF71717A);
            ui.button("cj:" + i, x1 + w - 118, ry + 5, 54, 20, "Jump", LegacyUi.Style.PRIMARY, !m.server.isEmpty(),
                    new Runnable() { public void run() {
                        String addr = SocialManager.jumpAddress(m.name, true);
                        if (addr != null) connect("WelmeBex", addr);
                    }});
            // Kick is offered on every row with no role check here; the command's result decides
            // what happens.
            ui.button("ck:" + i, x1 + w - 60, ry + 5, 52, 20, "Kick", LegacyUi.Style.DANGER, true, new Runnable() {
                public void run() { LegacyCommands.handle("/welmebex clan kick " + m.name); }
            });
        }
        ui.endScroll("cm", roster.members.size() * (rowH + gap) + 4);
    }

    private void drawClanInvites(final LegacyUi ui, int x1, int y1, int x2, int y2) {
        final List<ClanInvitations.Invite> invs = SocialManager.clanInvites();
        if (invs.isEmpty()) {
            ui.textCentered("No clan invitations.", (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA);
            return;
        }
        int w = x2 - x1 - 6;
        int rowH = 30, gap = 4;
        int scroll = ui.beginScroll("ci", x1, y1, x2, y2);
        for (int i = 0; i < invs.size(); i++) {
            final ClanInvitations.Invite inv = invs.get(i);
            int ry = y1 + i * (rowH + gap) - scroll;
            ui.card(x1, ry, w, rowH, ui.anim("ci:" + i, ui.isHover(x1, ry, w, rowH)), 0f);
            ui.badge(x1 + 10, ry + 9, "[" + inv.tag + "]", 0xFF38BDF8);
            // Clan name and inviter are fitted into w - 190 so they stay clear of the tag badge
            // and both buttons.
            ui.textBold(ui.fit(inv.name + "  (by " + inv.inviter + ")", w - 190), x1 + 66, ry + 10, 0xFFF4F4F5);
            // Accept and decline are sent with the clan tag, not the clan name.
            ui.button("cia:" + i, x1 + w - 120, ry + 5, 56, 20, "Accept", LegacyUi.Style.SUCCESS, true,
                    new Runnable() { public void run() { LegacyCommands.handle("/welmebex clan accept " + inv.tag); } });
            ui.button("cid:" + i, x1 + w - 60, ry + 5, 54, 20, "Decline", LegacyUi.Style.DANGER, true,
                    new Runnable() { public void run() { LegacyCommands.handle("/welmebex clan decline " + inv.tag); } });
        }
        ui.endScroll("ci", invs.size() * (rowH + gap) + 4);
    }
}
