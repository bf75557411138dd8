/*
 * Draws the matchmaking panel once per frame from drawContent, which records when queuing starts,
 * polls server data and then lays out a header, tabs, either the duel strips and kit grid or the
 * event list, and a footer with queue actions. Queue info and the event list arrive through
 * manager callbacks and are applied inside runOnMain, replacing the shared fields (info,
 * kitCounts, events) that every draw helper reads. Kit choice is an insertion-ordered set, so the
 * first selected kit drives the FFA button and the search banner fallback. Favorites are edited
 * directly in the config list and persisted on each toggle.
 */
package net.landavan.welmebex.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.EventManager;
import net.landavan.welmebex.client.MatchmakingManager;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.gui.ui.FancyScreen;
import net.landavan.welmebex.client.kits.KitCatalog;

/**
 * Duel and event panel. Every kit comes from the server catalog (KitCatalog).
 * Kits with no live server are marked as such.
 *
 * <p>The kit area can be filtered by category. "All" matches every kit.
 */
public class MatchmakingScreen extends FancyScreen {
    /**
     * Index 1 of this array is the events tab, matching the eventsTab check in the tab callback.
     */
    private static final String[] TABS = {"DUELS", "EVENTS"};

    private boolean eventsTab = false;
    /**
     * Insertion order matters: ffaKit and drawSearchBanner take the earliest selected kit, and the
     * "sword" default is removed by normalizeSelection once a loaded catalog lacks it.
     */
    private final LinkedHashSet<String> selectedKits = new LinkedHashSet<>(List.of("sword"));
    /**
     * The two mode flags are never both false: each toggle below refuses to switch off the last
     * active mode.
     */
    private boolean wantUnranked = true;
    private boolean wantRanked = false;
    /** Category currently shown in the kit grid; empty = all. */
    private String selectedCategory = "";
    /**
     * Unranked waiting counts per kit key, replaced wholesale by each queue info response; keys
     * missing here render as 0.
     */
    private final Map<String, Integer> kitCounts = new HashMap<>();
    private List<EventManager.EventSummary> events = List.of();
    /**
     * Separates "never answered" (spinner) from "answered with no events" in drawEvents.
     */
    private boolean eventsLoaded = false;
    /**
     * Poll throttle state: with no request pending the next poll waits 400 ms, with one pending it
     * waits 3000 ms, so a lost reply is retried after 3 s.
     */
    private long lastCountFetch = 0L;
    private boolean countsInFlight = false;
    private long lastEventFetch = 0L;
    /**
     * Previous frame's queuing flag, used to detect the moment queuing begins.
     */
    private boolean wasQueuing = false;
    private MatchmakingManager.QueueInfo info;
    private long queueStartedAt = 0L;
    /**
     * Temporary footer text that replaces the status line for 6000 ms after ffaNoticeAt.
     */
    private String ffaNotice;
    private long ffaNoticeAt;

    public static void open() { showWithCurrentParent(MatchmakingScreen::new); }
    public MatchmakingScreen(Object parent) { super("WelmeBex Matchmaking", parent); }

    @Override
    protected void drawContent() {
        // The returned array is x, y, width and height of the panel area used for all layout
        // below.
        int[] p = panel(540, 372);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        MatchmakingManager manager = WelmebexClientMod.getMatchmakingManager();
        // A null manager counts as not queuing, which keeps the lookup and mode buttons enabled.
        boolean queuing = manager != null && manager.isQueuing();
        long now = System.currentTimeMillis();
        // Runs before any drawing so the search banner clock starts from zero on the first queuing
        // frame.
        trackQueue(queuing, now);
        refreshData(manager, now);
        boolean compact = compact(ph);

        // ---- header ----
        int logoW = logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2F : 1.5F);
        subtitle("MATCHMAKING", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        closeButton(px, py, pw);
        // Lookup is disabled while queuing.
        button("lookup", px + pw - 18 - 24 - 66, py + (compact ? 8 : 12), 66, 18, "LOOKUP",
                Style.GHOST, !queuing, () -> LookupScreen.open(null));

        // ---- tabs + queue mode ----
        int rowH = compact ? 18 : 22;
        int tabsY = py + (compact ? 32 : 44);
        segmented("tabs", px + 18, tabsY, 170, rowH, TABS, eventsTab ? 1 : 0, null,
                index -> {
                    // Zeroing lastEventFetch makes refreshData fetch on the next frame, since now
                    // minus 0 exceeds the 10000 ms interval.
                    eventsTab = index == 1;
                    if (eventsTab) lastEventFetch = 0L;
                });

        if (!eventsTab) {
            // Two 92 px buttons plus a 6 px gap need 190 px beside the 170 px tab strip, so
            // narrower panels fall back to the text label.
            if (pw >= 470) {
                int bw = 92;
                button("modeUn", px + pw - 18 - bw * 2 - 6, tabsY, bw, rowH, "UNRANKED",
                        wantUnranked ? Style.PRIMARY : Style.SECONDARY, !queuing, () -> {
                            // Flips only when unranked is off or ranked is on; with unranked on
                            // and ranked off a click does nothing, keeping at least one mode.
                            if (!wantUnranked || wantRanked) wantUnranked = !wantUnranked;
                        });
                button("modeRk", px + pw - 18 - bw, tabsY, bw, rowH, "RANKED",
                        wantRanked ? Style.PRIMARY : Style.SECONDARY, !queuing, () -> {
                            // Same guard mirrored for ranked so the last active mode cannot be
                            // cleared.
                            if (!wantRanked || wantUnranked) wantRanked = !wantRanked;
                        });
            } else {
                // Too narrow for the mode buttons: show the current mode as text.
                textRight(modeText(), px + pw - 18, tabsY + (rowH - 8) / 2, 0xFF71717A);
            }
        } else {
            // Counts live events for the header badge; the color turns green only when at least
            // one is live.
            int live = 0;
            for (EventManager.EventSummary event : events) if (event.isLive()) live++;
            textRight(live + " live now", px + pw - 18, tabsY + (rowH - 8) / 2,
                    live > 0 ? 0xFF22C55E : 0xFF71717A);
        }

        // ---- duel content ----
        int contentTop = tabsY + rowH + (compact ? 8 : 10);
        if (!eventsTab) {
            // Each strip returns the height it used, 0 when hidden, so the next one and the grid
            // stack directly below it.
            contentTop += duelStrip(px + 14, contentTop - 4, pw - 28);
            contentTop += queueStrip(px + 18, contentTop - 2, pw - 36);
            contentTop += categoryRow(px + 18, contentTop - 2, pw - 36, compact);
            contentTop += favoritesRow(px + 18, contentTop - 2, pw - 36, compact, manager, queuing);
        }

        // ---- footer ----
        int footerH = compact ? 40 : 52;
        // Top edge of the footer; the kit grid or event list must end above this line.
        int contentBottom = py + ph - footerH;
        rect(px + 14, contentBottom, pw - 28, 1, 0x22FFFFFF);

        if (eventsTab) drawEvents(px + 14, contentTop, px + pw - 14, contentBottom);
        else drawKits(px + 14, contentTop, px + pw - 14, contentBottom, manager, queuing, now);
        drawFooter(px, py + ph - footerH, pw, footerH, manager, queuing, now, compact);
    }

    /**
     * Stamps queueStartedAt only on the frame where queuing changes from false to true, so the
     * elapsed clock is not reset every frame.
     */
    private void trackQueue(boolean queuing, long now) {
        if (queuing && !wasQueuing) queueStartedAt = now;
        wasQueuing = queuing;
    }

    /** Polls queue counts and, on the events tab, the event list. */
    private void refreshData(MatchmakingManager manager, long now) {
        // The catalog refresh request is issued on every frame with false; whether that causes a
        // fetch is decided inside KitCatalog.
        KitCatalog catalog = WelmebexClientMod.getKitCatalog();
        if (catalog != null) catalog.refreshAsync(false);

        // Example: a reply arrived 500 ms ago with nothing pending, so 500 > 400 and a new poll
        // starts; if one is pending, polling waits until 3000 ms have passed.
        if (manager != null && now - lastCountFetch > (countsInFlight ? 3000 : 400)) {
            lastCountFetch = now;
            countsInFlight = true;
            // The reply is applied inside runOnMain, so the fields read by the draw methods change
            // there rather than in the fetch callback.
            manager.fetchQueueInfo(queueInfo -> runOnMain(() -> {
                countsInFlight = false;
                info = queueInfo;
                KitCatalog syncCatalog = WelmebexClientMod.getKitCatalog();
                // Hands the server's kit catalog version to the catalog so it can tell whether its
                // copy is current.
                if (syncCatalog != null) syncCatalog.noteVersion(queueInfo.kitsVersion());
                // Clearing before putAll drops kits the server no longer reports instead of
                // leaving stale counts.
                kitCounts.clear();
                kitCounts.putAll(queueInfo.unranked());
            }));
        }
        // Events are polled at most every 10000 ms and only while the events tab is shown.
        if (eventsTab && now - lastEventFetch > 10000L) {
            lastEventFetch = now;
            EventManager eventManager = WelmebexClientMod.getEventManager();
            // With no event manager the timestamp still advances, so eventsLoaded stays false and
            // the loading spinner remains.
            if (eventManager != null) eventManager.fetchEvents(fetched -> runOnMain(() -> {
                events = fetched;
                eventsLoaded = true;
            }));
        }
    }

    private void drawKits(int x1, int y1, int x2, int y2, MatchmakingManager manager, boolean queuing, long now) {
        // The search banner takes 0 px when idle, and when queuing 30 px in areas under 120 px
        // tall, otherwise 40 px.
        int bannerH = queuing ? (y2 - y1 < 120 ? 30 : 40) : 0;
        int gridBottom = y2 - bannerH - (queuing ? 6 : 0);

        int gap = y2 - y1 < 150 ? 5 : 8;
        int cols = 3;
        // Example: 512 px wide with an 8 px gap gives (512 - 16) / 3 = 165 px per card.
        int cardW = (x2 - x1 - gap * (cols - 1)) / cols;
        List<KitEntry> kits = kitEntries();
        // Ceiling division with at least one row; 7 kits give (7 + 2) / 3 = 3 rows.
        int rows = Math.max(1, (kits.size() + cols - 1) / cols);
        boolean roomy = y2 - y1 >= 150;
        // Example: a 200 px idle area with 3 rows gives (200 - 4 - 16) / 3 = 60, clamped to 58;
        // roomy areas never go below 56, others below 38, and overflow is handled by the scroll
        // region.
        int cardH = clampInt((gridBottom - y1 - 4 - gap * (rows - 1)) / rows, roomy ? 56 : 38, 58);
        // Cards at 56 px or taller use the stacked icon, name and count layout; shorter ones use
        // the single-line layout.
        boolean tall = cardH >= 56;
        // Full grid height including a 6 px margin, passed to endScroll so the scroll range covers
        // every row.
        int contentH = rows * cardH + (rows - 1) * gap + 6;

        // The returned offset is subtracted from each card's y so cards move with the scroll.
        int scroll = beginScroll("kits", x1, y1, x2, gridBottom);
        for (int i = 0; i < kits.size(); i++) {
            KitEntry entry = kits.get(i);
            String kit = entry.key();
            boolean closed = kitClosed(kit);
            int cx = x1 + (i % cols) * (cardW + gap);
            int cy = y1 + 2 + (i / cols) * (cardH + gap) - scroll;
            boolean selected = selectedKits.contains(kit);
            // Hover highlighting only applies to cards that can be clicked, so closed cards and
            // queuing states stay flat.
            boolean hovered = !queuing && !closed && isHover(cx, cy, cardW, cardH);
            // These animation values act as 0 to 1 blend weights for lift, border, fill and glow
            // below.
            float hv = anim("kit:" + kit, hovered);
            float sel = anim("kitsel:" + kit, selected);

            int lift = Math.round(hv * 2.0F);
            int top = cy - lift;
            if (sel > 0.02F) glow(cx, top, cardW, cardH, 5, 0xFFF97316, sel);
            int border = mix(mix(0xFF2B2B36, 0xFF44444F, hv), 0xFFF97316, sel);
            // While queuing, unselected cards get a dark border so the queued kits stand out.
            rrect(cx, top, cardW, cardH, 5, queuing && !selected ? 0xFF1B1B22 : border);
            rrect(cx + 1, top + 1, cardW - 2, cardH - 2, 4,
                    mix(0xFF16161D, 0xFF1E1E28, Math.max(hv, sel * 0.6F)));
            vgradient(cx + 2, top + 1, cardW - 4, 18,
                    withAlpha(0xFFF97316, 0.12F * sel + 0.04F * hv), 0x00000000);

            int count = kitCounts.getOrDefault(kit, 0);
            int nameColor = closed ? 0xFF71717A : mix(0xFFA1A1AA, 0xFFF4F4F5, Math.max(hv, sel));
            String waiting = count + " waiting";
            if (tall) {
                item(iconKey(entry), cx + cardW / 2 - 12, top + 6, 1.5F);
                textCentered(fit(entry.name().toUpperCase(), cardW - 8), cx + cardW / 2, top + 33, nameColor);
                // The green count shows only for open kits with someone waiting; otherwise the
                // card says "no server" in red or "empty" in gray.
                if (!closed && count > 0) {
                    dot(cx + cardW / 2 - textWidth(waiting) / 2 - 5, top + 48, 0xFF22C55E, true);
                    textCentered(waiting, cx + cardW / 2 + 3, top + 45, 0xFF22C55E);
                } else {
                    textCentered(closed ? "no server" : "empty", cx + cardW / 2, top + 45,
                            closed ? 0xFFEF4444 : 0xFF71717A);
                }
            } else {
                // Compact icon + name on one line, count under it.
                item(iconKey(entry), cx + 8, top + (cardH - 16) / 2, 1.0F);
                text(fit(entry.name().toUpperCase(), cardW - 36), cx + 30, top + cardH / 2 - 9, nameColor);
                if (!closed && count > 0) {
                    dot(cx + 33, top + cardH / 2 + 7, 0xFF22C55E, true);
                    text(waiting, cx + 39, top + cardH / 2 + 3, 0xFF22C55E);
                } else {
                    text(closed ? "no server" : "empty", cx + 30, top + cardH / 2 + 3,
                            closed ? 0xFFEF4444 : 0xFF71717A);
                }
            }

            // The star marks pinned kits in the card's top right corner.
            if (isFavorite(kit)) text("\u2605", cx + cardW - 12, top + 4, 0xFFFBBF24);

            // Left click toggles selection and right click toggles the pin; closed or queuing
            // cards keep only the pin action, and "all" then gets no region because it cannot be
            // pinned.
            if (!queuing && !closed) {
                region(cx, cy, cardW, cardH, () -> toggleKit(kit), () -> toggleFavorite(kit));
            } else if (!"all".equals(kit)) {
                region(cx, cy, cardW, cardH, null, () -> toggleFavorite(kit));
            }
        }
        endScroll("kits", contentH);

        if (queuing) drawSearchBanner(x1, y2 - bannerH, x2 - x1, bannerH, manager, now);
    }

    /**
     * Display row for the grid; the synthetic "all" entry carries an empty icon, so iconKey falls
     * back to its key.
     */
    private record KitEntry(String key, String name, String icon) {}

    /** Favorites live in the config, max 6, newest last. */
    private static List<String> favorites() {
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        // Returns the config's own list, so edits in toggleFavorite change the config; without a
        // config a fresh list is returned and edits to it are not stored there.
        return config != null && config.menus != null ? config.menus.favorite_kits : new ArrayList<>();
    }

    private static boolean isFavorite(String kit) { return favorites().contains(kit); }

    private void toggleFavorite(String kit) {
        if ("all".equals(kit)) return;
        List<String> favs = favorites();
        // Removing an existing pin unpins it; otherwise the kit is appended, and at 6 pins the
        // oldest at index 0 is dropped first, so pinning a seventh kit evicts the first.
        if (!favs.remove(kit)) {
            if (favs.size() >= 6) favs.remove(0);
            favs.add(kit);
        }
        WelmebexClientMod.persistConfig();
    }

    /** One-click duel buttons for pinned kits; empty when nothing is pinned. */
    private int favoritesRow(int x, int y, int w, boolean compact, MatchmakingManager manager, boolean queuing) {
        // Iterates a copy of the config list and hides the row when nothing is pinned, while
        // queuing, or without a manager.
        List<String> favs = new ArrayList<>(favorites());
        if (favs.isEmpty() || queuing || manager == null) return 0;
        int h = compact ? 16 : 18;
        text("\u2605", x, y + (h - 8) / 2, 0xFFFBBF24);
        int cx = x + 12;
        for (String kit : favs) {
            String label = kitDisplay(kit).toUpperCase();
            int bw = textWidth(label) + 20;
            // Buttons are laid out left to right and the loop stops at the first one that would
            // pass the right edge, leaving later favorites unshown.
            if (cx + bw > x + w) break;
            // A favorite is disabled when its own kit reports no server or the whole queue is
            // closed.
            boolean closed = kitClosed(kit) || (info != null && !info.open());
            button("fav:" + kit, cx, y, bw, h, label, Style.SECONDARY, !closed,
                    () -> manager.joinQueueModes(List.of(kit), wantUnranked, wantRanked));
            cx += bw + 5;
        }
        textRight("right click a kit to pin", x + w, y + (h - 8) / 2, 0xFF71717A);
        return h + 6;
    }

    /** The first selected kit that has an FFA arena, or null. */
    private String ffaKit() {
        if (info == null || !info.ffaAvailable()) return null;
        // Checks kits in selection order and returns the first one that has an entry in the FFA
        // player map.
        for (String kit : selectedKits) if (info.ffaPlayers().containsKey(kit)) return kit;
        return null;
    }

    private String modeText() {
        return wantUnranked && wantRanked ? "Unranked + Ranked"
                : wantRanked ? "Ranked queue" : "Unranked queue";
    }

    private void toggleKit(String kit) {
        // remove returns false when the kit was absent, in which case it is added, making this a
        // toggle.
        if (!selectedKits.remove(kit)) selectedKits.add(kit);
    }

    /** Drops unknown keys and guarantees something is selected once kits load. */
    private void normalizeSelection(KitCatalog.Snapshot snap) {
        // While the catalog is empty the selection is kept, so the "sword" default survives until
        // kits load.
        if (snap.kits().isEmpty()) return;
        // Drops keys the catalog no longer knows, but keeps "all" since it is never a catalog kit.
        selectedKits.removeIf(k -> !"all".equals(k) && snap.kit(k).isEmpty());
        // Guarantees one selection by falling back to the catalog's first kit.
        if (selectedKits.isEmpty()) selectedKits.add(snap.kits().get(0).key());
    }

    private List<KitEntry> kitEntries() {
        List<KitEntry> out = new ArrayList<>();
        KitCatalog catalog = WelmebexClientMod.getKitCatalog();
        if (catalog != null) {
            for (KitCatalog.Kit k : catalog.get().kitsIn(selectedCategory)) {
                out.add(new KitEntry(k.key(), k.name(), k.icon()));
            }
        }
        // "all" matches any kit and is not a catalog kit. It is only offered
        // when no category filter is applied.
        if (selectedCategory.isEmpty()) out.add(new KitEntry("all", "Any kit", ""));
        return out;
    }

    private static String iconKey(KitEntry entry) {
        // Uses the kit key as the item key when no icon is set, otherwise prefixes the icon with
        // "icon:".
        return entry.icon().isEmpty() ? entry.key() : "icon:" + entry.icon();
    }

    private static String kitDisplay(String key) {
        KitCatalog catalog = WelmebexClientMod.getKitCatalog();
        if ("all".equals(key)) return "Any kit";
        // Without a catalog the raw key is capitalized instead of looked up.
        return catalog == null ? capitalize(key) : catalog.nameOf(key);
    }

    /** True when the status update says no live server can run this kit. */
    private boolean kitClosed(String key) {
        // Before the first status reply no kit is treated as closed.
        if (info == null) return false;
        // "all" is closed exactly when the whole queue is closed.
        if ("all".equals(key)) return !info.open();
        Boolean open = info.kitOpen().get(key);
        // A kit missing from the map counts as open; only an explicit false closes it.
        return open != null && !open;
    }

    /**
     * Segmented filter over the categories the catalog actually uses. Hidden
     * entirely when fewer than two are in use.
     */
    private int categoryRow(int x, int y, int w, boolean compact) {
        KitCatalog catalog = WelmebexClientMod.getKitCatalog();
        if (catalog == null) return 0;
        KitCatalog.Snapshot snap = catalog.get();
        // Selection cleanup runs here each frame, so it only happens while the duels tab draws
        // this row.
        normalizeSelection(snap);
        List<KitCatalog.Category> cats = snap.usedCategories();
        if (cats.size() < 2) {
            // Drop a filter the catalog no longer backs rather than stranding
            // the user in an empty grid.
            selectedCategory = "";
            return 0;
        }
        // Label 0 is ALL and label i + 1 is category i, so a segment index maps back with an
        // offset of one.
        String[] labels = new String[cats.size() + 1];
        labels[0] = "ALL";
        int selected = 0;
        for (int i = 0; i < cats.size(); i++) {
            labels[i + 1] = cats.get(i).name().toUpperCase();
            if (cats.get(i).id().equals(selectedCategory)) selected = i + 1;
        }
        // A stored category that is no longer in use resets to all instead of staying selected.
        if (selected == 0) selectedCategory = "";
        int h = compact ? 16 : 18;
        // Each segment gets 80 px, capped at the available width.
        segmented("cats", x, y, Math.min(w, 80 * labels.length), h, labels, selected, null,
                i -> selectedCategory = i == 0 ? "" : cats.get(i - 1).id());
        return h + 6;
    }

    private int queueStrip(int x, int y, int w) {
        // Nothing is drawn until the first queue info reply arrives.
        if (info == null) return 0;
        if (!info.open()) {
            dot(x + 4, y + 4, 0xFFEF4444, true);
            text(fit("QUEUE CLOSED  No server is online right now", w - 14), x + 14, y, 0xFFEF4444);
            return 14;
        }
        dot(x + 4, y + 4, 0xFF22C55E, true);
        // Uses singular wording for exactly one player.
        String line = info.total() + (info.total() == 1 ? " PLAYER IN QUEUE" : " PLAYERS IN QUEUE");
        text(fit(line, w - 14), x + 14, y, 0xFFA1A1AA);
        return 14;
    }

    private void drawSearchBanner(int x, int y, int w, int h, MatchmakingManager manager, long now) {
        // Accent frame with a sweeping highlight and a spinner.
        rrect(x, y, w, h, 5, withAlpha(0xFFF97316, 0.55F));
        rrect(x + 1, y + 1, w - 2, h - 2, 4, 0xFF1A130C);
        int bar = 90;
        // The time fraction in [0, 1) spans w - 4 + bar pixels and then shifts left by bar, so the
        // band enters from fully left and leaves fully right; a 400 px banner gives a 486 px
        // sweep.
        int sweepX = x + 2 + (int) ((time() * 0.5F % 1.0F) * (w - 4 + bar)) - bar;
        // The clip keeps the moving band inside the inner frame.
        pushClip(x + 2, y + 2, x + w - 2, y + h - 2);
        for (int k = 0; k < bar; k += 3) {
            // A sine bell squared makes alpha 0 at the band edges and 0.16 in the middle, drawn in
            // 3 px slices.
            double bell = Math.sin(Math.PI * k / bar);
            rect(sweepX + k, y + 2, 3, h - 4, withAlpha(0xFFF97316, (float) (bell * bell * 0.16)));
        }
        popClip();
        spinner(x + 20, y + h / 2, 6, 0xFFF97316);
        // Shows the server's queued kit when known, else the first selected kit, else "sword".
        String kit = manager.getQueuedGamemode() != null ? manager.getQueuedGamemode()
                : (selectedKits.isEmpty() ? "sword" : selectedKits.iterator().next());
        // Cycles through zero to three trailing dots as time advances.
        String dots = ".".repeat((int) (time() * 2.5F) % 4);
        // Challenges show the target player and invite text; normal queues show the manager's kit
        // and mode text.
        if (manager.isChallenge()) {
            text(fit("WAITING FOR " + manager.getChallengeTarget().toUpperCase() + dots, w - 120), x + 38, y + 9, 0xFFF4F4F5);
            text(kitDisplay(kit) + " duel invite", x + 38, y + 21, 0xFFA1A1AA);
        } else {
            text(fit("SEARCHING " + manager.getQueueKitText().toUpperCase() + dots, w - 120), x + 38, y + 9, 0xFFF4F4F5);
            text(fit(manager.getQueueModeText() + " queue", w - 120), x + 38, y + 21, 0xFFA1A1AA);
        }
        // Elapsed whole seconds since queuing began, clamped so it never shows a negative time.
        long seconds = Math.max(0L, (now - queueStartedAt) / 1000L);
        textRight(clock(seconds), x + w - 14, y + (h - 8) / 2, 0xFFFBBF24);
    }

    private void drawEvents(int x1, int y1, int x2, int y2) {
        int rowH = 46, gap = 6;
        int scroll = beginScroll("events", x1, y1, x2, y2);

        // Empty list states: spinner before the first reply, a connection message when the fetch
        // failed, otherwise a no-events message.
        if (events.isEmpty()) {
            if (!eventsLoaded) {
                spinner((x1 + x2) / 2, y1 + 50, 8, 0xFFF97316);
                textCentered("Loading events...", (x1 + x2) / 2, y1 + 70, 0xFFA1A1AA);
            } else {
                EventManager eventManager = WelmebexClientMod.getEventManager();
                if (eventManager != null && eventManager.isFetchFailed()) {
                    textCentered("Could not reach WelmeBex", (x1 + x2) / 2, y1 + 44, 0xFFF4F4F5);
                    textCentered("Check your connection, the list refreshes automatically.", (x1 + x2) / 2, y1 + 58, 0xFF71717A);
                } else {
                    textCentered("No server event right now", (x1 + x2) / 2, y1 + 44, 0xFFF4F4F5);
                    textCentered("New events are announced in the WelmeBex Discord.", (x1 + x2) / 2, y1 + 58, 0xFF71717A);
                }
            }
        }
        for (int i = 0; i < events.size(); i++) {
            EventManager.EventSummary event = events.get(i);
            // Rows are 46 px tall with 6 px gaps, shifted by the scroll offset.
            int y = y1 + 2 + i * (rowH + gap) - scroll;
            boolean live = event.isLive();
            boolean hovered = isHover(x1, y, x2 - x1 - 4, rowH);
            float hv = anim("ev:" + event.id(), hovered);
            int w = x2 - x1 - 6;
            if (live) glow(x1, y, w, rowH, 5, 0xFF22C55E, 0.25F + 0.25F * hv);
            rrect(x1, y, w, rowH, 5, live ? withAlpha(0xFF22C55E, 0.5F) : 0xFF2B2B36);
            rrect(x1 + 1, y + 1, w - 2, rowH - 2, 4, mix(0xFF16161D, 0xFF1E1E28, hv));
            rect(x1 + 1, y + 6, 3, rowH - 12, live ? 0xFF22C55E : 0xFF71717A);
            text(fit(event.title(), w - 190), x1 + 14, y + 10, 0xFFF4F4F5);
            // Prefixes the server name and a middle dot only when the name is non-blank.
            String sub = (event.serverName() != null && !event.serverName().isBlank() ? event.serverName() + "  \u00b7  " : "") + event.displayMode();
            text(fit(sub, w - 190), x1 + 14, y + 25, 0xFFA1A1AA);

            int bx = x1 + w - 86;
            if (live) {
                dot(bx - 40, y + rowH / 2, 0xFFEF4444, true);
                text("LIVE", bx - 32, y + rowH / 2 - 4, 0xFFEF4444);
                button("join:" + event.id(), bx, y + 10, 76, rowH - 20, "JOIN", Style.SUCCESS, true,
                        () -> WelmebexClientMod.getEventManager().joinEvent(event.id()));
            } else {
                text("SOON", bx - 34, y + rowH / 2 - 4, 0xFFFBBF24);
                // Events that are not live get a permanently disabled button with no action.
                button("soon:" + event.id(), bx, y + 10, 76, rowH - 20, "NOT YET", Style.SECONDARY, false, null);
            }
        }
        // Content height for scrolling matches the row stride times the event count plus 4 px.
        endScroll("events", events.size() * (rowH + gap) + 4);
    }

    private void drawFooter(int px, int y, int pw, int h, MatchmakingManager manager, boolean queuing, long now,
            boolean compact) {
        String status = manager == null ? "Matchmaking is not available." : manager.getStatusMessage();
        // A missing or blank status falls back to a ready message.
        if (status == null || status.isBlank()) status = "Ready to queue.";
        // Orange pulsing while queuing, red when the status mentions "fail" or "error", green
        // otherwise; the color is chosen before an FFA notice replaces the text.
        dot(px + 22, y + h / 2, queuing ? 0xFFF97316
                : (status.toLowerCase().contains("fail") || status.toLowerCase().contains("error") ? 0xFFEF4444 : 0xFF22C55E), queuing);
        int btnW = 190;
        if (ffaNotice != null && now - ffaNoticeAt < 6000L) status = ffaNotice;
        // Leaves room for the join button and margins, plus 166 px for the SERVERS and FFA buttons
        // on the duels tab; below 40 px the status is not drawn.
        int statusW = pw - btnW - 70 - (eventsTab ? 0 : 166);
        if (statusW >= 40) text(fit(status, statusW), px + 32, y + h / 2 - 4, queuing ? 0xFFF4F4F5 : 0xFFA1A1AA);

        if (eventsTab) {
            textRight("Select a live event to join it.", px + pw - 18, y + h / 2 - 4, 0xFF71717A);
            return;
        }
        int bx = px + pw - 18 - btnW;
        int btnH = compact ? 24 : 28;
        int by = y + (h - btnH) / 2 + 1;
        // Server preferences stay available mid queue.
        button("servers", bx - 92, by, 84, btnH, "SERVERS", Style.GHOST, true,
                ServerPrefsScreen::open);
        String ffa = ffaKit();
        // The FFA button shows a player count only when a matching arena reports players.
        int ffaPlayers = ffa == null ? 0 : info.ffaPlayers().getOrDefault(ffa, 0);
        boolean ffaHover = button("ffa", bx - 162, by, 64, btnH,
                ffaPlayers > 0 ? "FFA " + ffaPlayers : "FFA", Style.SECONDARY,
                manager != null && ffa != null, () -> {
                    // Shows a waiting notice at once; the server's reply replaces it and restarts
                    // the 6000 ms window.
                    ffaNotice = "Looking for an FFA arena...";
                    ffaNoticeAt = System.currentTimeMillis();
                    manager.joinFfa(ffa, message -> runOnMain(() -> {
                        ffaNotice = message;
                        ffaNoticeAt = System.currentTimeMillis();
                    }));
                });
        // Hovering the FFA slot without a reported button hover explains why FFA is unavailable;
        // setting the timestamp 5200 ms back keeps the hint only 800 ms after the pointer leaves.
        if (isHover(bx - 162, by, 64, btnH) && !ffaHover) {
            ffaNotice = info != null && info.ffaAvailable()
                    ? "No FFA arena for the selected kit."
                    : "No FFA server is set up right now.";
            ffaNoticeAt = now - 5200L;
        } else if (ffaHover && ffa != null) {
            ffaNotice = "Warm up in " + kitDisplay(ffa) + " FFA. Your queue keeps running.";
            ffaNoticeAt = now - 5200L;
        }
        // Only an explicit closed status disables joining; with no info yet the queue is assumed
        // open.
        boolean closed = info != null && !info.open();
        if (queuing) {
            // While queuing the footer offers only leaving, so the join logic below is skipped.
            button("leave", bx, by, btnW, btnH, "LEAVE QUEUE", Style.DANGER, true,
                    () -> manager.leaveQueue());
            return;
        }
        // Only queue with kits that report a live server.
        List<String> openKits = new ArrayList<>();
        // Filters the selection down to kits not reported closed; only these are sent when
        // joining.
        for (String k : selectedKits) if (!kitClosed(k)) openKits.add(k);
        boolean none = selectedKits.isEmpty();
        // True when kits are selected but every one of them is closed.
        boolean kitClosed = !none && openKits.isEmpty();
        String joinName = selectedKits.size() == 1 ? kitDisplay(selectedKits.iterator().next()).toUpperCase()
                : selectedKits.size() + " KITS";
        // Label priority is queue closed, then nothing picked, then no open kit, then the join
        // text; one kit shows its name, more show a count.
        String label = closed ? "QUEUE CLOSED"
                : none ? "PICK A KIT"
                : kitClosed ? "NO SERVER FOR KIT"
                : "JOIN  " + fit(joinName, btnW - 70);
        // Example: with sword and axe selected and axe reported closed, the label reads "JOIN  2
        // KITS" but only sword is queued.
        button("join", bx, by, btnW, btnH, label, Style.PRIMARY,
                manager != null && !closed && !none && !kitClosed,
                () -> manager.joinQueueModes(openKits, wantUnranked, wantRanked));
    }
}
