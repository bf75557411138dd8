/*
 * Screen that lists servers, each with a three-way NORMAL/UNFAVORED/DEACTIVATED control. On the
 * first draw it loads the list, and each segment click sends a preference change; both go through
 * request, which runs the network call on one daemon worker thread and posts the outcome back
 * through runOnMain. The busy flag drops new requests while one is pending, and the generation
 * counter discards callbacks from superseded requests. The reply to a change is parsed as a full
 * server list and replaces the one on screen.
 */
package net.landavan.welmebex.legacy;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

public final class ServerPreferencesScreen extends LegacyScreen {
    /**
     * Static, so all instances of this screen share one transport; LegacyConfig.apiBase is given
     * the fallback base URL.
     */
    private static final QueueTransport API = new QueueTransport(LegacyConfig.apiBase("https://queue.example"));
    /**
     * One worker thread with room for 16 waiting tasks, so network calls run in order off the UI
     * thread; the thread is a daemon and does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<Runnable>(16), new ThreadFactory() {
            @Override public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, "welmebex-legacy-server-prefs");
                t.setDaemon(true); return t;
            }
        });
    /**
     * The three arrays are index-aligned with the segment index: 0 normal, 1 unfavored, 2
     * disabled.
     */
    private static final String[] LABELS_LONG = {"NORMAL", "UNFAVORED", "DEACTIVATED"};
    private static final String[] LABELS_SHORT = {"ON", "LAST", "OFF"};
    private static final String[] MODES = {"normal", "unfavored", "disabled"};
    /**
     * Starts empty with the same 60-second delay the parser uses as its default, so the footer has
     * a value before the first reply.
     */
    private ServerPreferences.Result result = new ServerPreferences.Result(Collections.<ServerPreferences.Server>emptyList(), 60);
    private boolean started;
    private String status = "Loading servers...";
    private boolean busy; private long generation;

    public ServerPreferencesScreen(class_388 parent) { super(parent); }

    /**
     * A null server means "list servers"; otherwise the call sets that server's mode, and the
     * parsed reply replaces the list either way.
     */
    private void request(final String server, final String mode) {
        if (busy) return;
        final String token = SessionAuth.validToken();
        // Without a world or a token, only the status text changes and no request is queued.
        if (!inWorld() || token == null) { status = "Minecraft verification is not ready."; return; }
        // Each queued request captures its own generation number, which the callbacks compare
        // against the latest one.
        busy = true; final long attempt = ++generation;
        WORKER.execute(new Runnable() {
            @Override public void run() {
                try {
                    final ServerPreferences.Result response = ServerPreferences.parse(server == null
                        ? API.listServers(token) : API.setServerPreference(server, mode, token));
                    runOnMain(new Runnable() { @Override public void run() {
                        // Ignore results of superseded requests.
                        if (generation != attempt) return;
                        busy = false; result = response;
                        // An empty status lets drawList show rows instead of the placeholder.
                        status = result.servers.isEmpty() ? "No servers available." : "";
                    }});
                } catch (final Exception ex) {
                    runOnMain(new Runnable() { @Override public void run() {
                        if (generation != attempt) return;
                        // On failure the previous list stays; when that list is non-empty,
                        // drawList shows the rows and this message stays hidden.
                        busy = false; status = ex.getMessage() == null ? "Servers unavailable." : ex.getMessage();
                    }});
                }
            }
        });
    }

    @Override protected void drawUi(LegacyUi ui) {
        // started makes the initial list request happen once, on the first drawn frame.
        if (!started) { started = true; request(null, null); }
        int[] p = ui.panel(540, 372);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        boolean compact = ui.compact(ph);
        int logoW = ui.logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2F : 1.5F);
        ui.subtitle("SERVERS", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        ui.closeButton(px, py, pw);
        int y = py + (compact ? 34 : 46);
        ui.text(ui.fit("Choose where you want to play. Lower priority number is used first.", pw - 36), px + 18, y, 0xFFA1A1AA);
        // The list occupies the space between the intro text and a footer that is 34 or 44 pixels
        // high depending on compact mode.
        int top = y + 16, footerH = compact ? 34 : 44, bottom = py + ph - footerH;
        ui.rect(px + 14, bottom, pw - 28, 1, 0x22FFFFFF);
        drawList(ui, px + 14, top, px + pw - 14, bottom);
        int fy = bottom + (compact ? 8 : 10);
        ui.text(ui.fit("Unfavored: only used after " + result.delay + "s.   Deactivated: never used.", pw - 36),
            px + 18, fy, 0xFF71717A);
    }

    private void drawList(LegacyUi ui, int x1, int y1, int x2, int y2) {
        int cx = (x1 + x2) / 2;
        // The placeholder appears only while the list is empty and a status message is set, with
        // the spinner shown only while a request is pending.
        if (!status.isEmpty() && result.servers.isEmpty()) {
            if (busy) ui.spinner(cx, y1 + 40, 8, 0xFFF97316);
            ui.textCentered(ui.fit(status, x2 - x1 - 20), cx, y1 + 60, 0xFFA1A1AA);
            return;
        }
        final int rowH = 44, gap = 6;
        // Rows 490 pixels or wider get the long labels in a 252-pixel control; narrower rows get
        // the short labels in a 162-pixel one.
        boolean wide = x2 - x1 >= 490;
        int segW = wide ? 252 : 162;
        String[] labels = wide ? LABELS_LONG : LABELS_SHORT;
        int scroll = ui.beginScroll("servers", x1, y1, x2, y2);
        for (int i = 0; i < result.servers.size(); i++) {
            final ServerPreferences.Server s = result.servers.get(i);
            // Rows step by 50 pixels: with i = 3 and scroll 20, the row top is y1 + 2 + 150 - 20 =
            // y1 + 132.
            int y = y1 + 2 + i * (rowH + gap) - scroll, w = x2 - x1 - 6;
            // Any mode other than disabled or unfavored maps to index 0.
            int mode = "disabled".equals(s.mode) ? 2 : "unfavored".equals(s.mode) ? 1 : 0;
            // The accent reflects the preference first and falls back to online state only for
            // normal servers.
            int accent = mode == 2 ? 0xFFEF4444 : mode == 1 ? 0xFFFBBF24 : s.online ? 0xFF22C55E : 0xFF71717A;
            ui.rrectBordered(x1, y, w, rowH, 5, 0x2FFFFFFF, 0xD816161D);
            ui.rect(x1 + 1, y + 6, 3, rowH - 12, accent);
            ui.dot(x1 + 16, y + 15, s.online ? 0xFF22C55E : 0xFF71717A, s.online);
            ui.textBold(ui.fit(s.name, w - segW - 46), x1 + 26, y + 10, mode == 2 ? 0xFF71717A : 0xFFF4F4F5);
            String info = (s.location.isEmpty() ? "" : s.location + "  -  ") + (s.online ? "online" : "offline");
            ui.text(ui.fit(info, w - segW - 46), x1 + 26, y + 25, 0xFFA1A1AA);
            // Clicks call request, which ignores them while another request is pending.
            ui.segmented("sp:" + s.id, x1 + w - segW - 8, y + 10, segW, 22, labels, mode, null, new LegacyUi.IntConsumer() {
                @Override public void accept(int index) { request(s.id, MODES[index]); }
            });
        }
        // The content height uses the same 50-pixel row step plus 4 pixels, so scrolling reaches
        // the last row.
        ui.endScroll("servers", result.servers.size() * (rowH + gap) + 4);
    }
}
