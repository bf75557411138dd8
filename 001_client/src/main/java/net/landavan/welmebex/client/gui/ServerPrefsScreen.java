/*
 * Lists the account's matchmaking servers and lets the player set each one to normal, unfavored or
 * disabled. drawContent runs every frame and calls refresh, which throttles fetches through
 * MatchmakingManager. Both a fetch and a preference change hand their result to apply on the main
 * thread, and apply replaces the shared list and queue state. A choice first updates the local
 * list so the new segment shows at once, then sends the change to the backend.
 */
package net.landavan.welmebex.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.MatchmakingManager;
import net.landavan.welmebex.client.gui.ui.FancyScreen;

/**
 * Server preferences: a backend-held queue choice (none stored locally) — one of three modes per
 * server.
 */
public class ServerPrefsScreen extends FancyScreen {

    /**
     * Both label arrays are indexed by the mode index, so their order must match modeIndex and
     * choose: 0 normal, 1 unfavored, 2 disabled.
     */
    private static final String[] LABELS_LONG  = {"NORMAL", "UNFAVORED", "DEACTIVATED"};
    private static final String[] LABELS_SHORT = {"ON", "LAST", "OFF"};

    private List<MatchmakingManager.ServerPref> servers = new ArrayList<>();
    private boolean loaded = false;
    private boolean inFlight = false;
    private boolean queueOpen = true;
    private String error = null;
    /**
     * Shown until the first successful fetch replaces it.
     */
    private int unfavoredAfter = 60;
    private long lastFetch = 0L;

    public ServerPrefsScreen(Object parent) {
        super("WelmeBex Servers", parent);
    }

    public static void open() {
        showWithCurrentParent(ServerPrefsScreen::new);
    }

    @Override
    protected void drawContent() {
        int[] p = panel(540, 372);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        boolean compact = compact(ph);
        long now = System.currentTimeMillis();
        // Called every frame; refresh itself decides whether a request is due.
        refresh(now);

        int logoW = logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2f : 1.5f);
        subtitle("SERVERS", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        closeButton(px, py, pw);

        int y = py + (compact ? 34 : 46);
        text(fit("Choose where you want to play. A lower priority number is used first.", pw - 36), px + 18, y, 0xFFA1A1AA);
        int top = y + 16;
        int footerH = compact ? 34 : 44;
        int bottom = py + ph - footerH;

        rect(px + 14, bottom, pw - 28, 1, 0x22FFFFFF);
        drawList(px + 14, top, px + pw - 14, bottom);

        int fy = bottom + (compact ? 8 : 10);
        // The closed-queue warning needs a successful load, so it never shows before data arrives
        // or while an error is shown.
        if (!queueOpen && loaded && error == null) {
            dot(px + 22, fy + 4, 0xFFEF4444, true);
            text("Queue closed: no server is online right now.", px + 32, fy, 0xFFEF4444);
        } else {
            text(fit("Unfavored: only used after " + unfavoredAfter + " s in the queue.   Deactivated: never used.", pw - 36), px + 18, fy, 0xFF71717A);
        }
        if (!compact) {
            text(fit("The choice is saved on your WelmeBex account.", pw - 36), px + 18, fy + 13, 0xFF71717A);
        }
    }

    private void drawList(int x1, int y1, int x2, int y2) {
        int cx = (x1 + x2) / 2;
        // Checked in order: an error wins over the spinner, and the spinner wins over the empty
        // message.
        if (error != null) { textCentered(fit(error, x2 - x1 - 20), cx, y1 + 40, 0xFFEF4444); return; }
        if (!loaded) { spinner(cx, y1 + 44, 8, 0xFFF97316); textCentered("Loading servers...", cx, y1 + 64, 0xFFA1A1AA); return; }
        if (servers.isEmpty()) { textCentered("No servers yet", cx, y1 + 44, 0xFFF4F4F5); return; }
        int rowH = 44, gap = 6;

        // At 490 px or more, the full labels in a 262 px control are used; narrower lists get the
        // short labels at 168 px.
        boolean wide = x2 - x1 >= 490;
        int segW = wide ? 262 : 168;
        String[] labels = wide ? LABELS_LONG : LABELS_SHORT;

        int scroll = beginScroll("servers", x1, y1, x2, y2);
        for (int i = 0; i < servers.size(); i++) {
            MatchmakingManager.ServerPref s = servers.get(i);
            // Rows are 50 px apart; for example, row 2 starts at y1 + 102 - scroll.
            int y = y1 + 2 + i * (rowH + gap) - scroll;
            int w = x2 - x1 - 6;
            int mode = modeIndex(s.mode());
            // The stripe colour follows the mode first (red disabled, amber unfavored), and only
            // normal rows show online green or offline grey.
            int accent = mode == 2 ? 0xFFEF4444 : mode == 1 ? 0xFFFBBF24 : (s.online() ? 0xFF22C55E : 0xFF71717A);
            rrect(x1, y, w, rowH, 5, 0xFF2B2B36);
            rrect(x1 + 1, y + 1, w - 2, rowH - 2, 4, 0xFF16161D);
            rect(x1 + 1, y + 6, 3, rowH - 12, accent);
            dot(x1 + 16, y + 15, s.online() ? 0xFF22C55E : 0xFF71717A, s.online());
            text(fit(s.name(), w - segW - 50), x1 + 26, y + 10, mode == 2 ? 0xFF71717A : 0xFFF4F4F5);
            // The city is required; with city "Paris" and a blank country this gives "Paris  ·  ".
            String place = s.city().isBlank() ? "" : s.city() + (s.country().isBlank() ? "" : ", " + s.country()) + "  \u00b7  ";
            String sub = place + "priority " + s.priority() + (s.online() ? "  \u00b7  " + s.waiting() + " waiting" : "  \u00b7  offline");
            text(fit(sub, w - segW - 50), x1 + 26, y + 25, 0xFFA1A1AA);
            MatchmakingManager.ServerPref target = s;
            segmented("pref:" + s.id(), x1 + w - segW - 8, y + (rowH - 22) / 2, segW, 22, labels, mode, null, idx -> choose(target, idx));
        }
        endScroll("servers", servers.size() * (rowH + gap) + 4);
    }

    private static int modeIndex(String mode) {
        // Any other string, including null, counts as normal.
        return "disabled".equals(mode) ? 2 : "unfavored".equals(mode) ? 1 : 0;
    }

    private void choose(MatchmakingManager.ServerPref s, int idx) {
        MatchmakingManager m = WelmebexClientMod.getMatchmakingManager();
        // With no manager the click is dropped and the row keeps its mode.
        if (m == null) return;
        String mode = idx == 2 ? "disabled" : idx == 1 ? "unfavored" : "normal";
        List<MatchmakingManager.ServerPref> updated = new ArrayList<>();
        for (MatchmakingManager.ServerPref other : servers) {
            // Only the row with the same id gets a copy with the new mode; a new list is built
            // rather than changing the old one.
            updated.add(other.id().equals(s.id())
                    ? new MatchmakingManager.ServerPref(other.id(), other.name(), other.priority(), other.online(), other.waiting(), other.city(), other.country(), mode)
                    : other);
        }
        servers = updated;
        // A successful reply replaces the whole list; an error reply keeps this optimistic change
        // and shows the error.
        m.setServerPref(s.id(), mode, pr -> runOnMain(() -> apply(pr)));
    }

    private void refresh(long now) {
        MatchmakingManager m = WelmebexClientMod.getMatchmakingManager();
        // While a request is pending, no new one starts until 4 s after the last one began.
        if (m == null || (inFlight && now - lastFetch < 4000)) return;
        // Retries every 700 ms until the first result, then every 6 s; loaded at t=0 means the
        // next fetch comes at t≥6000.
        if (now - lastFetch < (loaded ? 6000 : 700)) return;
        lastFetch = now;
        inFlight = true;
        m.fetchServerPrefs(pr -> runOnMain(() -> apply(pr)));
    }

    private void apply(MatchmakingManager.PrefsResult r) {
        // Sets loaded even on error, so the error text replaces the spinner and polling drops to
        // the 6 s pace.
        inFlight = false; loaded = true; error = r.error();
        if (r.error() == null) { servers = new ArrayList<>(r.servers()); queueOpen = r.queueOpen(); unfavoredAfter = r.unfavoredAfter(); }
    }
}
