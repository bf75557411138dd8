/*
 * Lists the saved servers and, when live, pings each one on a shared background pool, showing
 * ping, player counts or offline status per row. The constructor loads the list and queues the
 * pings. Each frame draw ticks the pinger and renders the header, a scrolling clipped list and a
 * footer. Pool workers write each ServerData state while the render thread reads it. The volatile
 * closed flag, set on removal or before a join, makes queued pings that have not started yet
 * return without pinging.
 */
package net.landavan.welmebex.qol.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.server.network.EventLoopGroupHolder;

/** List of saved servers pinged live; clicking one switches to it. */
public final class ServerSwitchScreen extends QolScreen {
    /**
     * Row pitch; each card is 30 tall, leaving a 4 gap.
     */
    private static final int ROW = 34;
    /**
     * Numbers pool threads 1, 2, … across every instance of this screen.
     */
    private static final AtomicInteger POOL_ID = new AtomicInteger();
    // Shared pool of four workers. Daemon, so it never blocks game exit.
    private static final ExecutorService PING_POOL = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "WelmeBex Server Pinger #" + POOL_ID.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Filled only in the constructor; the pool tasks and the rows refer to these same entries.
     */
    private final List<ServerData> servers = new ArrayList<>();
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private final boolean live;
    /**
     * Volatile because it is written on the game thread and read by the pool workers.
     */
    private volatile boolean closed;
    /**
     * Shown offset, eased toward scrollTarget; maxScroll is recomputed by list() each frame.
     */
    private float scroll;
    private float scrollTarget;
    private float maxScroll;
    private float openT;
    /**
     * Address of the current connection, matched case-insensitively against rows; empty when not
     * connected.
     */
    private String current = "";

    public ServerSwitchScreen(Screen parent, boolean live) {
        super("Servers", parent);
        this.live = live;
        Minecraft mc = Minecraft.getInstance();
        ServerData now = mc.getCurrentServer();
        this.current = now != null && now.ip != null ? now.ip : "";
        // A failed read leaves whatever entries were collected, possibly none, and the screen
        // still opens.
        try {
            ServerList list = new ServerList(mc);
            list.load();
            for (int i = 0; i < list.size(); i++) {
                ServerData data = list.get(i);
                if (data != null) servers.add(data);
            }
        } catch (Exception | LinkageError error) {
            System.err.println("[WelmeBex Utilities] Could not read the server list: " + error);
        }
        if (live) {
            // Read once on the game thread and passed into each task instead of being read from
            // the workers.
            boolean nativeTransport = mc.options.useNativeTransport();
            for (ServerData data : servers) {
                try {
                    // One task per server; the fixed pool runs at most four at a time.
                    PING_POOL.execute(() -> ping(data, nativeTransport));
                } catch (RuntimeException error) {
                    data.setState(ServerData.State.UNREACHABLE);
                }
            }
        }
    }

    /** Never throws into the pool's worker thread, so one dead server cannot take the pinger with it. */
    private void ping(ServerData data, boolean nativeTransport) {
        try {
            if (closed) return; // screen already closed, nobody consumes the result
            data.setState(ServerData.State.PINGING);
            // Passed as both pinger callbacks; either way the result is SUCCESSFUL only when the
            // protocol equals the client's own.
            Runnable answered = () -> {
                boolean compatible = data.protocol == SharedConstants.getCurrentVersion().protocolVersion();
                data.setState(compatible ? ServerData.State.SUCCESSFUL : ServerData.State.INCOMPATIBLE);
            };
            this.pinger.pingServer(data, answered, answered, EventLoopGroupHolder.remote(nativeTransport));
        } catch (Throwable error) {
            data.setState(ServerData.State.UNREACHABLE);
        }
    }

    @Override
    public void removed() {
        // Set before removeAll, so tasks that start later return early.
        this.closed = true;
        try {
            pinger.removeAll();
        } catch (Exception | LinkageError ignored) {
            // Screen is closing anyway.
        }
        super.removed();
    }

    @Override
    protected boolean scrolled(double mx, double my, double amount) {
        // Each wheel unit moves 28, and positive amounts scroll up; a target of 50 with amount 1
        // becomes 22, clamped to 0..maxScroll.
        scrollTarget = Math.max(0.0F, Math.min(maxScroll, scrollTarget - (float) amount * 28.0F));
        return true;
    }

    @Override
    protected void draw(Draw d, float dt) {
        try {
            // Ticked every frame to drive the pings; failures are left for the next frame.
            pinger.tick();
        } catch (Exception | LinkageError ignored) {
            // Ignored; ticked again next frame.
        }
        // Fade progress reaches 1 after 0.18 s; a frame of 0.06 s adds one third.
        openT = Math.min(1.0F, openT + dt / 0.18F);
        float e = Theme.ease(openT);
        int sw = width;
        int sh = height;
        boolean blur = blurOn();
        d.fill(0, 0, sw, sh, Theme.alpha(blur ? 0x4006060A : 0x8006060A, e));
        int[] size = windowCanvas(d, 360, 300, e);
        int pw = size[0];
        int ph = size[1];
        int px = 0;
        int py = 0;
        // Content fades with the window; finally restores alpha and closes the canvas even if
        // drawing throws.
        d.alpha = e;
        try {
            Ui.window(d, px, py, pw, ph, blur);
            header(d, px, py, pw);
            // The list fills the space between the 40-tall header and the 22-tall footer.
            list(d, px, py + 40, pw, ph - 40 - 22);
            d.hairline(px + 14, py + ph - 22, pw - 28, 0x0DFFFFFF);
            d.labelMid(d.fit("Click a server to leave this one and join it.", pw - 28, 0.64F, false), px + 14, py + ph - 11, 0xFF767A85, 0.64F, false);
        } finally {
            d.alpha = 1.0F;
            endCanvas(d);
        }
    }

    private void header(Draw d, int px, int py, int pw) {
        d.labelMid("Servers", px + 14, py + 16, 0xFFECEEF2, 1.1F, true);
        // Singular for exactly one server, plural otherwise, including "0 saved servers".
        d.labelMid(servers.size() == 1 ? "1 saved server" : servers.size() + " saved servers", px + 14, py + 28, 0xFFA3A7B2, 0.64F, false);
        int bw = 50;
        int bx = px + pw - 14 - bw;
        float h = anim("close", hover(bx, py + 11, bw, 18));
        Ui.button(d, bx, py + 11, bw, 18, "Close", h, true, false, 0.72F);
        region(bx, py + 11, bw, 18, this::back, null);
    }

    private void list(Draw d, int px, int top, int pw, int h) {
        // For 10 servers and h 238: 340 - 238 + 4 = 106; short lists give 0.
        maxScroll = Math.max(0.0F, servers.size() * ROW - h + 4);
        // Re-clamped every frame, since the height can shrink after a resize.
        scrollTarget = Math.max(0.0F, Math.min(maxScroll, scrollTarget));
        // Moves 30% of the remaining distance per frame.
        scroll += (scrollTarget - scroll) * 0.30F;
        beginClip(d, px + 6, top, pw - 12, h);
        int y = top - Math.round(scroll);
        if (servers.isEmpty()) {
            d.labelMid("No saved servers. Add some in Multiplayer.", px + 14, top + 14, 0xFFA3A7B2, 0.72F, false);
        }
        for (int i = 0; i < servers.size(); i++) {
            row(d, servers.get(i), i, px + 12, y + i * ROW, pw - 24);
        }
        endClip(d);
        Ui.scrollbar(d, px + pw - 8, top, h, scroll, maxScroll, anim("scrollbar", hover(px, top, pw, h)));
    }

    private void row(Draw d, ServerData data, int index, int x, int y, int w) {
        String name = data.name == null ? "" : data.name;
        String ip = data.ip == null ? "" : data.ip;
        boolean isCurrent = ip.equalsIgnoreCase(current);
        // Each row index has its own animation key, so hover fades stay per row.
        float hv = anim("row" + index, hover(x, y, w, ROW - 4));
        Ui.card(d, x, y, w, ROW - 4, 6, Theme.mix(isCurrent ? 0x14FFFFFF : 0x0BFFFFFF, 0x1CFFFFFF, hv), Theme.mix(isCurrent ? 0x1FFFFFFF : 0x12FFFFFF, 0x2EFFFFFF, hv));
        d.labelMid(d.fit(name, w - 110, 0.80F, true), x + 10, y + 10, 0xFFECEEF2, 0.80F, true);
        d.labelMid(d.fit(isCurrent ? "Connected" : ip, w - 110, 0.64F, false), x + 10, y + 21, isCurrent ? 0xFFFF8A2A : 0xFFA3A7B2, 0.64F, false);
        if (live) status(d, data, x + w - 10, y);
        // The connected row gets no click region, so it cannot be rejoined.
        if (!isCurrent) region(x, y, w, ROW - 4, () -> join(data), null);
    }

    private void status(Draw d, ServerData data, int right, int y) {
        ServerData.State state = data.state();
        float s = 0.66F;
        if (state == ServerData.State.SUCCESSFUL) {
            String players = data.players == null ? "" : data.players.online() + "/" + data.players.max();
            // Ping colour bands: negative means unknown, then below 80 ms, below 160 ms, and the
            // rest.
            int color = data.ping < 0L ? 0xFF767A85 : data.ping < 80L ? 0xFF4ADE80 : data.ping < 160L ? 0xFFFACC15 : 0xFFF87171;
            String ping = data.ping < 0L ? "?" : data.ping + " ms";
            d.dot(right - 6, y + 7, 6, color);
            d.labelMid(ping, right - 10 - d.width(ping, s, false), y + 10, 0xFFA3A7B2, s, false);
            d.labelMid(players, right - d.width(players, s, true), y + 21, 0xFFECEEF2, s, true);
        } else if (state == ServerData.State.UNREACHABLE || state == ServerData.State.INCOMPATIBLE) {
            String text = state == ServerData.State.INCOMPATIBLE ? "incompatible" : "offline";
            d.dot(right - 6, y + 7, 6, 0xFFF87171);
            d.labelMid(text, right - 10 - d.width(text, s, false), y + 10, 0xFF767A85, s, false);
        } else {
            String text = "\u2026";
            d.labelMid(text, right - d.width(text, s, false), y + 10, 0xFF767A85, s, false);
        }
    }

    private void join(ServerData data) {
        Minecraft mc = Minecraft.getInstance();
        ServerAddress address;
        try {
            // A parse failure becomes null, which the check below treats as invalid.
            address = ServerAddress.parseString(data.ip == null ? "" : data.ip.trim());
        } catch (RuntimeException error) {
            address = null;
        }
        // Both the parse and the validity check must accept the same trimmed address.
        if (address != null && ServerAddress.isValidAddress(data.ip == null ? "" : data.ip.trim())) {
            // The multiplayer list over a fresh title screen is both the disconnect target and the
            // connect screen's parent.
            Screen after = new JoinMultiplayerScreen(new TitleScreen());
            try {
                // Pings stop before disconnecting, so workers do not keep pinging during the
                // switch.
                closed = true;
                pinger.removeAll();
                mc.disconnect(after, false); // leave the current world first
                ConnectScreen.startConnecting(after, mc, address, data, false, null);
            } catch (Exception | LinkageError error) {
                System.err.println("[WelmeBex Utilities] Could not switch server: " + error);
                try {
                    // On failure the player lands on the multiplayer list, or on the title screen
                    // if even that fails.
                    mc.setScreenAndShow(after);
                } catch (Exception | LinkageError ignored) {
                    mc.setScreenAndShow(new TitleScreen());
                }
            }
        } else {
            System.err.println("[WelmeBex Utilities] Not switching, invalid server address: " + data.ip);
        }
    }
}
