/*
 * Draws the matchmaking screen each frame, then lets its click callbacks change the screen's state
 * for the next frame. drawUi first polls the queue catalog, duel invitations and events, takes one
 * catalog snapshot and prunes the mode selection against it. It then lays out a header and a tab
 * row, and below them either the events list or a duel-invite strip, a category and favorites row
 * and a kit grid. The footer comes last. The anonymous Runnables run later, on click, and all
 * share eventsTab, category, selected, selection and the timed notice. The footer's join button
 * sends modes only for selected kits whose catalog count is not closed.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Queue hub: duels, favorites, and live events over one shared kit catalog. */
public final class QueueScreen extends LegacyScreen {
    /**
     * Index 0 is the duels view and index 1 the events view; the tab callback sets eventsTab from
     * index == 1.
     */
    private static final String[] TABS = {"DUELS", "EVENTS"};

    private boolean eventsTab = false;
    /**
     * Kit key of the last clicked card; it is seeded with the first catalog kit and is also the
     * kit that the Pin button acts on.
     */
    private String selected;
    /**
     * The empty string means no category filter, and it matches the id of the ALL chip.
     */
    private String category = "";
    private final QueueModeSelection selection = new QueueModeSelection();
    /**
     * Makes sure the seeded kit is toggled into the selection once only, so a later deselect is
     * not undone on the next frame.
     */
    private boolean selectionInitialized;
    private String notice;
    /**
     * Wall-clock deadline in milliseconds; the footer shows the notice only until this time
     * passes.
     */
    private long noticeUntil;
    private int eventIndex;

    public QueueScreen() { this(null); }
    public QueueScreen(class_388 parent) { super(parent); }

    @Override
    protected void drawUi(LegacyUi u) {
        // Polling comes before snapshot() so that this frame draws from the newest catalog,
        // invitation and event data.
        QueueCatalogManager.poll();
        LegacyMenuStats.pollDuelInvitations();
        LegacyEvents.tick();
        KitCatalog.Snapshot snap = QueueCatalogManager.snapshot();
        ensureInit(snap);

        int[] p = u.panel(540, 372);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        boolean compact = u.compact(ph);
        boolean queuing = QueueManager.isQueuing();
        boolean joining = QueueManager.isJoining();
        // While queuing or joining, busy greys out lookup, mode, pin, favs and kit clicks, so the
        // selection can't change under a pending request.
        boolean busy = queuing || joining;

        int logoW = u.logo(px + 18, py + (compact ? 10 : 14), compact ? 1.20F : 1.50F);
        u.subtitle("MATCHMAKING", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        u.closeButton(px, py, pw);
        // The x position is the panel's right edge less an 18 px margin, the 24 px close button
        // and this button's own 66 px width.
        u.button("lookup", px + pw - 18 - 24 - 66, py + (compact ? 8 : 12), 66, 18,
                "LOOKUP", LegacyUi.Style.GHOST, !busy,
                new Runnable() { @Override public void run() { open(new LookupScreen(QueueScreen.this, "")); } });

        int rowH = compact ? 18 : 22, rowY = py + (compact ? 32 : 44);
        u.segmented("tabs", px + 18, rowY, 170, rowH, TABS, eventsTab ? 1 : 0, null,
                new LegacyUi.IntConsumer() { @Override public void accept(int i) { eventsTab = i == 1; } });

        if (!eventsTab) {
            int bw = 88;
            u.button("modeUn", px + pw - 18 - bw * 2 - 6, rowY, bw, rowH, "UNRANKED",
                    selection.unranked() ? LegacyUi.Style.PRIMARY : LegacyUi.Style.SECONDARY, !busy,
                    new Runnable() { @Override public void run() {
                        // The setter returns false when it refuses a change, and the message is
                        // chosen from the other flag: with ranked still on, the refusal is
                        // reported as the 24-mode cap, otherwise as the last-mode rule.
                        if (!selection.setUnranked(!selection.unranked())) {
                            showNotice(selection.ranked() ? "Maximum 24 modes." : "Keep at least one mode.");
                        }
                    } });
            u.button("modeRk", px + pw - 18 - bw, rowY, bw, rowH, "RANKED",
                    selection.ranked() ? LegacyUi.Style.PRIMARY : LegacyUi.Style.SECONDARY, !busy,
                    new Runnable() { @Override public void run() {
                        if (!selection.setRanked(!selection.ranked())) {
                            showNotice(selection.unranked() ? "Maximum 24 modes." : "Keep at least one mode.");
                        }
                    } });
        } else {
            List<EventCatalog.Event> evs = LegacyEvents.list();
            int live = 0;
            // Counts only events whose status is exactly "live", and the label turns green when at
            // least one is live.
            for (EventCatalog.Event e : evs) if ("live".equals(e.status)) live++;
            u.textRight(live + " live now", px + pw - 18, rowY + (rowH - 7) / 2,
                    live > 0 ? 0xFF22C55E : 0xFF71717A);
        }

        int top = rowY + rowH + (compact ? 8 : 10);
        // The kit and event areas stretch from top down to bottom, which sits just above the
        // footer, with a one-pixel divider drawn along it.
        int footerH = compact ? 40 : 52, bottom = py + ph - footerH;
        u.rect(px + 14, bottom, pw - 28, 1, 0x22FFFFFF);

        if (eventsTab) {
            drawEvents(u, px + 14, top, px + pw - 14, bottom);
        } else {
            // Each section helper returns the height it used, so the next section starts right
            // under it; the strip returns 0 when there are no invites.
            top += drawDuelStrip(u, px + 14, top - 2, pw - 28, !busy);
            top += drawFavAndCat(u, px + 18, top, pw - 36, compact, busy);
            drawKits(u, snap, px + 14, top, px + pw - 14, bottom, busy);
        }
        drawFooter(u, px, bottom, pw, footerH, queuing, joining, compact);
    }

    /**
     * Runs every frame, so kits that have left the catalog drop out of the selection. The "all"
     * pseudo-kit is added to the allowed set so that choosing Any kit survives this pruning. With
     * an empty catalog selected stays null and seeding waits for a later frame.
     */
    private void ensureInit(KitCatalog.Snapshot snap) {
        Set<String> avail = new HashSet<String>();
        for (KitCatalog.Kit k : snap.kits) avail.add(k.key);
        avail.add("all");
        selection.retainKits(avail);
        if (selected == null && !snap.kits.isEmpty()) selected = snap.kits.get(0).key;
        if (!selectionInitialized && selected != null) {
            selection.toggleKit(selected);
            selectionInitialized = true;
        }
    }

    /**
     * Shows only the first pending invite, with a count on the List button, and returns 26 (the 22
     * px strip plus a 4 px gap). Accept and Decline send the response, then dismiss the invite
     * locally so the strip moves on to the next one.
     */
    private int drawDuelStrip(LegacyUi u, int x, int y, int w, boolean canRespond) {
        final List<LegacyMenuStats.DuelInvite> invs = LegacyMenuStats.duelInviteSnapshot();
        if (invs == null || invs.isEmpty()) return 0;
        final LegacyMenuStats.DuelInvite first = invs.get(0);
        u.rrectBordered(x, y, w, 22, 4, LegacyUi.withAlpha(0xFFF97316, 0.50f), 0xFF1A1512);
        u.text(u.fit("Duel invite: " + first.from + " (" + first.gamemode + ")", w - 160), x + 8, y + 7, 0xFFF4F4F5);
        u.button("inv_all", x + w - 154, y + 3, 44, 16, "List(" + invs.size() + ")", LegacyUi.Style.GHOST, true,
                new Runnable() { @Override public void run() { open(new LegacyDuelInvitationsScreen(QueueScreen.this)); } });
        u.button("inv_acc", x + w - 106, y + 3, 50, 16, "Accept", LegacyUi.Style.SUCCESS, canRespond,
                new Runnable() { @Override public void run() {
                    QueueManager.respond(first.id, true);
                    LegacyMenuStats.dismissDuelInvite(first.id);
                } });
        u.button("inv_dec", x + w - 52, y + 3, 48, 16, "Decline", LegacyUi.Style.DANGER, canRespond,
                new Runnable() { @Override public void run() {
                    QueueManager.respond(first.id, false);
                    LegacyMenuStats.dismissDuelInvite(first.id);
                } });
        return 26;
    }

    private int drawFavAndCat(LegacyUi u, int x, int y, int w, boolean compact, boolean busy) {
        // Keeps only the categories that own at least one kit, in catalog category order, so no
        // chip filters down to an empty grid.
        List<KitCatalog.Category> cats = new ArrayList<KitCatalog.Category>();
        for (KitCatalog.Category cat : QueueCatalogManager.snapshot().categories)
            for (KitCatalog.Kit kit : QueueCatalogManager.snapshot().kits)
                if (cat.id.equals(kit.category)) {
                    cats.add(cat);
                    break;
                }
        int cx = x, pillH = 16;
        cx += catChip(u, "", "ALL", cx, y, pillH) + 4;
        for (KitCatalog.Category c : cats) {
            // Each chip is assumed to need about 70 px, and chips stop before they would run into
            // the 120 px kept at the right for Pin and Favs.
            if (cx + 70 > x + w - 120) break;
            cx += catChip(u, c.id, c.name.toUpperCase(), cx, y, pillH) + 4;
        }
        u.button("favs", x + w - 62, y, 62, pillH, "Favs", LegacyUi.Style.GHOST, !busy,
                new Runnable() { @Override public void run() { open(new LegacyQueueFavoritesScreen(QueueScreen.this)); } });
        // Pin is hidden when no kit is selected or when the Any kit pseudo-entry is selected,
        // because it is not a real kit.
        if (selected != null && !"all".equals(selected)) {
            boolean pin = LegacyConfig.get().isFavoriteKit(selected);
            u.button("pin", x + w - 110, y, 44, pillH, pin ? "Pinned" : "Pin",
                    pin ? LegacyUi.Style.PRIMARY : LegacyUi.Style.SECONDARY, !busy,
                    new Runnable() { @Override public void run() {
                        // The config is saved only when the toggle reports a change.
                        if (LegacyConfig.get().toggleFavoriteKit(selected)) LegacyConfig.get().save();
                    } });
        }
        return pillH + 6;
    }

    private int catChip(LegacyUi u, String id, String label, int x, int y, int h) {
        // Chips are at least 32 px wide, otherwise text width plus 14 px padding; for example, a
        // 40 px label gives a 54 px chip.
        int cw = Math.max(32, u.textWidth(label) + 14);
        boolean active = id.equals(category);
        u.button("cat:" + id, x, y, cw, h, label,
                active ? LegacyUi.Style.PRIMARY : LegacyUi.Style.GHOST, true,
                new Runnable() { @Override public void run() { category = id; } });
        return cw;
    }

    private void drawKits(LegacyUi u, KitCatalog.Snapshot snap, int x1, int y1, int x2, int y2, boolean busy) {
        List<KitCatalog.Kit> kits = new ArrayList<KitCatalog.Kit>();
        for (KitCatalog.Kit k : snap.kits) {
            if (!category.isEmpty() && !category.equals(k.category)) continue;
            kits.add(k);
        }
        // Any kit is added only when no category filter is set, and it goes after all real kits.
        if (category.isEmpty())
            kits.add(new KitCatalog.Kit("all", "Any kit", "", "", Integer.MAX_VALUE));

        int w = x2 - x1 - 6;
        // Three columns when the usable width is at least 420 px, otherwise two. For example, w =
        // 506 gives cols = 3 and cardW = (506 - 12) / 3 = 164.
        int cols = w >= 420 ? 3 : 2, gap = 6, cardW = (w - gap * (cols - 1)) / cols, cardH = 38;
        int scroll = u.beginScroll("kits", x1, y1, x2, y2);
        for (int i = 0; i < kits.size(); i++) {
            final KitCatalog.Kit kit = kits.get(i);
            int col = i % cols, row = i / cols, kx = x1 + col * (cardW + gap), ky = y1 + 2 + row * (cardH + gap) - scroll;
            QueueCatalogManager.Count c = QueueCatalogManager.count(kit.key);
            // A kit without a catalog count is treated as open, and only an explicit closed count
            // disables it.
            boolean open = c == null || c.open, picked = selection.contains(kit.key);
            float hv = u.anim("kith:" + kit.key, !busy && open && u.isHover(kx, ky, cardW, cardH));
            float sel = u.anim("kits:" + kit.key, picked);
            u.card(kx, ky, cardW, cardH, hv, sel);
            String icon = LegacyTierIcons.kit(kit.key);
            String title = (icon.isEmpty() ? "" : icon + " ") + kit.name;
            u.textBold(u.fit(title, cardW - 14), kx + 8, ky + 7, open ? 0xFFF4F4F5 : 0xFF71717A);
            String sub;
            if ("all".equals(kit.key)) sub = "Any available kit";
            else if (c == null) sub = "Queue ready";
            else if (!c.open) sub = "Closed";
            else sub = "U " + c.unranked + "  |  R " + c.ranked;
            Integer ffa = QueueCatalogManager.ffaPlayers(kit.key);
            if (ffa != null) sub = sub + "  |  FFA " + ffa;
            u.text(u.fit(sub, cardW - 14), kx + 8, ky + 21, open ? 0xFFA1A1AA : 0xFF71717A);
            // The first callback selects the kit and toggles it into the selection, showing the
            // cap notice when the toggle is refused. The second callback toggles it as a favorite,
            // except for Any kit.
            if (!busy && open)
                u.region(kx, ky, cardW, cardH, new Runnable() { @Override public void run() {
                    selected = kit.key;
                    if (!selection.toggleKit(kit.key)) showNotice("Maximum 24 modes.");
                } }, new Runnable() { @Override public void run() {
                    if (!"all".equals(kit.key) && LegacyConfig.get().toggleFavoriteKit(kit.key)) LegacyConfig.get().save();
                } });
        }
        // Rows are rounded up, so 7 kits in 3 columns give 3 rows and a content height of 3 * 44 +
        // 6 = 138.
        int totalRows = (kits.size() + cols - 1) / cols;
        u.endScroll("kits", totalRows * (cardH + gap) + 6);
    }

    private void drawEvents(LegacyUi u, int x1, int y1, int x2, int y2) {
        List<EventCatalog.Event> list = LegacyEvents.list();
        int w = x2 - x1 - 6;
        if (list.isEmpty()) {
            // An empty list reads as unavailable when fetching failed, and as no events otherwise.
            u.textCentered(LegacyEvents.failed() ? "Events unavailable" : "No active events",
                    (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA);
            return;
        }
        int rowH = 56, gap = 6, scroll = u.beginScroll("events", x1, y1, x2, y2);
        for (int i = 0; i < list.size(); i++) {
            final EventCatalog.Event ev = list.get(i);
            int ey = y1 + 2 + i * (rowH + gap) - scroll;
            boolean live = "live".equals(ev.status);
            // Hover animation keys use the list index, so reordered events share animation state
            // by position.
            u.card(x1, ey, w, rowH, u.anim("evh:" + i, u.isHover(x1, ey, w, rowH)), live ? 0.5f : 0f);
            u.badge(x1 + 10, ey + 8, live ? "LIVE" : "UPCOMING", live ? 0xFF22C55E : 0xFFFBBF24);
            u.textBold(u.fit(ev.title, w - 150), x1 + 66, ey + 8, 0xFFF4F4F5);
            u.text(u.fit(ev.mode + "  -  " + ev.server + "  -  " + ev.starts, w - 110), x1 + 10, ey + 25, 0xFFA1A1AA);
            u.text(u.fit(ev.description, w - 110), x1 + 10, ey + 38, 0xFF71717A);
            u.button("evjoin:" + i, x1 + w - 84, ey + 17, 74, 22, "Join",
                    LegacyUi.Style.PRIMARY, ev.joinable(),
                    new Runnable() { @Override public void run() { LegacyEvents.join(ev); } });
        }
        u.endScroll("events", list.size() * (rowH + gap) + 6);
    }

    private void drawFooter(LegacyUi u, int px, int bottom, int pw, int footerH,
                            boolean queuing, boolean joining, boolean compact) {
        int btnH = compact ? 22 : 26, fy = bottom + (footerH - btnH) / 2;
        // Status text priority is an unexpired notice first, then the live queue label with a
        // pulsing dot, then the catalog overview.
        if (notice != null && System.currentTimeMillis() < noticeUntil) {
            u.text(u.fit(notice, pw - 260), px + 18, fy + 7, 0xFFFBBF24);
        } else if (queuing) {
            u.dot(px + 22, fy + btnH / 2, 0xFFF97316, true);
            u.text(u.fit(QueueManager.queueLabel(), pw - 260), px + 32, fy + 7, 0xFFF4F4F5);
        } else {
            u.text(u.fit(QueueCatalogManager.queueOverviewLabel(), pw - 260), px + 18, fy + 7,
                    QueueCatalogManager.queueOverviewColor());
        }
        int right = px + pw - 18;
        // Servers sits 208 px left of the right edge: its 74 px width plus an 8 px gap before the
        // 126 px join or leave button.
        u.button("servers", right - 208, fy, 74, btnH, "Servers", LegacyUi.Style.SECONDARY, !queuing && !joining,
                new Runnable() { @Override public void run() { open(new ServerPreferencesScreen(QueueScreen.this)); } });
        if (queuing) {
            u.button("leave", right - 126, fy, 126, btnH, "LEAVE QUEUE", LegacyUi.Style.DANGER, true,
                    new Runnable() { @Override public void run() { QueueManager.leave(); } });
        } else {
            u.button("join", right - 126, fy, 126, btnH, "JOIN QUEUE", LegacyUi.Style.PRIMARY,
                    !joining && !availableSelected().isEmpty(), new Runnable() { @Override public void run() {
                        QueueManager.join(selection.modesForKits(availableSelected()));
                    } });
        }
    }

    /**
     * Filters the selection's kits the same way the grid decides open: a missing count passes and
     * a closed count is dropped.
     */
    private List<String> availableSelected() {
        List<String> out = new ArrayList<String>();
        for (String k : selection.kits()) {
            QueueCatalogManager.Count c = QueueCatalogManager.count(k);
            if (c != null && !c.open) continue;
            out.add(k);
        }
        return out;
    }

    private void showNotice(String msg) {
        notice = msg;
        noticeUntil = System.currentTimeMillis() + 3500L;
    }

    /**
     * Rejects a null kit or any queue state already in progress, and treats a kit without a count
     * as open.
     */
    boolean canQueueFavorite(String kit) {
        if (kit == null || QueueManager.isQueuing() || QueueManager.isJoining()) return false;
        QueueCatalogManager.Count c = QueueCatalogManager.count(kit);
        return c == null || c.open;
    }

    /**
     * Queues just this one kit with the current mode flags and marks it selected; the kit
     * selection built on the grid is not passed in.
     */
    void queueFavorite(String kit) {
        if (!canQueueFavorite(kit)) return;
        selected = kit;
        QueueManager.join(selection.modesForKits(Collections.singletonList(kit)));
    }

    String modeName() {
        // Both flags give "Both" and ranked alone gives "Ranked". Every other case gives
        // "Unranked", including the one where neither flag is set.
        return selection.ranked() && selection.unranked() ? "Both" : selection.ranked() ? "Ranked" : "Unranked";
    }
}
