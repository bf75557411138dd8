/*
 * Modal window listing the servers saved in the client's server list, optionally pinging each one
 * for status, player count and latency. The constructor loads the list and starts the pings. Each
 * frame, draw advances the pinger, animates the window open and lays out the header, a clipped
 * scrolling list of rows and a footer hint. Clicking a row other than the connected server
 * disconnects and connects to that server, with the multiplayer list as the screen to fall back
 * to. Pings are cancelled when switching and when the screen is removed.
 */
package net.landavan.welmebex.qol.ui;

import java.util.ArrayList;
import java.util.List;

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

/** Lists saved servers and connects to one without returning to the title screen. */
public final class ServerSwitchScreen extends QolScreen {
    /**
     * Row pitch in units; each card is ROW-4 tall, which leaves a 4-unit gap.
     */
    private static final int ROW = 34;

    private final List<ServerData> servers = new ArrayList<>();
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private final boolean live;
    private float scroll;
    private float scrollTarget;
    private float maxScroll;
    private float openT;

    /**
     * Address of the server connected when the screen opened, or empty when there is none;
     * compared case-insensitively to mark the current row.
     */
    private String current = "";

    /**
     * @param live ping the servers to show status and player count.
     */
    public ServerSwitchScreen(Screen parent, boolean live) {
        super("Servers", parent);
        this.live = live;
        Minecraft mc = Minecraft.getInstance();
        ServerData now = mc.getCurrentServer();
        current = now == null ? "" : now.ip;
        ServerList list = new ServerList(mc);
        list.load();
        for (int i = 0; i < list.size(); i++) {
            servers.add(list.get(i));
        }
        // Pings use empty callbacks because rows read state straight from each ServerData every
        // frame; a server whose ping could not start keeps showing the ellipsis.
        if (live) {
            for (ServerData data : servers) {
                try {
                    pinger.pingServer(data, () -> {
                    }, () -> {
                    }, EventLoopGroupHolder.remote(mc.options.useNativeTransport()));
                } catch (Exception | LinkageError ignored) {
                }
            }
        }
    }

    @Override
    public void removed() {
        // Stops outstanding pings so their connections don't outlive the screen.
        pinger.removeAll();
        super.removed();
    }

    @Override
    protected boolean scrolled(double x, double y, double amount) {
        // Each scroll step moves 28 units, clamped to [0, maxScroll]; a negative amount (scrolling
        // down) increases the offset.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) amount * 28));
        return true;
    }

    @Override
    protected void draw(Draw d, float dt) {
        // Advances the ping connections so states and player counts update while the window is
        // open.
        pinger.tick();
        // Opens over 0.18 s, about 11 frames at 60 fps.
        openT = Math.min(1f, openT + dt / 0.18f);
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
        // Fades everything in the window with the open animation; the finally block restores alpha
        // and the canvas even if drawing throws, before QolScreen's guard handles the error.
        d.alpha = e;
        try {
            Ui.window(d, px, py, pw, ph, blur);
            header(d, px, py, pw);
            list(d, px, py + 40, pw, ph - 40 - 22);
            d.hairline(px + 14, py + ph - 22, pw - 28, 0x0DFFFFFF);
            d.labelMid(d.fit("Click a server to leave this one and join it.", pw - 28, 0.64f, false),
                    px + 14, py + ph - 11, 0xFF767A85, 0.64f, false);
        } finally {
            d.alpha = 1f;
            endCanvas(d);
        }
    }

    private void header(Draw d, int px, int py, int pw) {
        d.labelMid("Servers", px + 14, py + 16, 0xFFECEEF2, 1.1f, true);
        d.labelMid(servers.size() == 1 ? "1 saved server" : servers.size() + " saved servers",
                px + 14, py + 28, 0xFFA3A7B2, 0.64f, false);
        int bw = 50;
        int bx = px + pw - 14 - bw;
        float h = anim("close", hover(bx, py + 11, bw, 18));
        Ui.button(d, bx, py + 11, bw, 18, "Close", h, true, false, 0.72f);
        region(bx, py + 11, bw, 18, this::back, null);
    }

    private void list(Draw d, int px, int top, int pw, int h) {
        // How far the rows overflow the viewport, plus 4 units of padding. Example: 10 servers in
        // a 238-unit list give 340-238+4 = 106.
        maxScroll = Math.max(0, servers.size() * ROW - h + 4);
        // Re-clamped every frame because maxScroll follows the window height.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        // Moves 30% of the remaining distance each frame.
        scroll += (scrollTarget - scroll) * 0.3f;

        // Rows outside the clip are still drawn but cut off, and region() drops their hidden
        // parts.
        beginClip(d, px + 6, top, pw - 12, h);
        int y = top - Math.round(scroll);
        if (servers.isEmpty()) {
            d.labelMid("No saved servers. Add some in Multiplayer.", px + 14, top + 14, 0xFFA3A7B2, 0.72f, false);
        }
        for (int i = 0; i < servers.size(); i++) {
            row(d, servers.get(i), i, px + 12, y + i * ROW, pw - 24);
        }
        endClip(d);
        Ui.scrollbar(d, px + pw - 8, top, h, scroll, maxScroll,
                anim("scrollbar", hover(px, top, pw, h)));
    }

    private void row(Draw d, ServerData data, int index, int x, int y, int w) {
        boolean isCurrent = data.ip.equalsIgnoreCase(current);
        // Animation ids are keyed by index, so hover state follows row positions, not servers.
        float hv = anim("row" + index, hover(x, y, w, ROW - 4));
        Ui.card(d, x, y, w, ROW - 4, 6,
                Theme.mix(isCurrent ? 0x14FFFFFF : 0x0BFFFFFF, 0x1CFFFFFF, hv),
                Theme.mix(isCurrent ? 0x1FFFFFFF : 0x12FFFFFF, 0x2EFFFFFF, hv));

        d.labelMid(d.fit(data.name, w - 110, 0.80f, true), x + 10, y + 10, 0xFFECEEF2, 0.80f, true);
        d.labelMid(d.fit(isCurrent ? "Connected" : data.ip, w - 110, 0.64f, false),
                x + 10, y + 21, isCurrent ? 0xFFFF8A2A : 0xFFA3A7B2, 0.64f, false);

        if (live) {
            status(d, data, x + w - 10, y);
        }
        // The connected server gets no click region, so it can't be joined again from here.
        if (!isCurrent) {
            region(x, y, w, ROW - 4, () -> join(data), null);
        }
    }

    /** Right-hand status dot, player count and ping once the server answers. */
    private void status(Draw d, ServerData data, int right, int y) {
        ServerData.State state = data.state();
        float s = 0.66f;
        if (state == ServerData.State.SUCCESSFUL) {
            String players = data.players == null ? "" : data.players.online() + "/" + data.players.max();
            // Latency colour: negative means unknown (grey), under 80 ms green, under 160 ms
            // yellow, otherwise red.
            int color = data.ping < 0 ? 0xFF767A85
                    : data.ping < 80 ? 0xFF4ADE80
                    : data.ping < 160 ? 0xFFFACC15
                    : 0xFFF87171;
            String ping = data.ping < 0 ? "?" : data.ping + " ms";
            d.dot(right - 6, y + 7, 6, color);
            d.labelMid(ping, right - 10 - d.width(ping, s, false), y + 10, 0xFFA3A7B2, s, false);
            d.labelMid(players, right - d.width(players, s, true), y + 21, 0xFFECEEF2, s, true);
        } else if (state == ServerData.State.UNREACHABLE || state == ServerData.State.INCOMPATIBLE) {
            String text = state == ServerData.State.INCOMPATIBLE ? "incompatible" : "offline";
            d.dot(right - 6, y + 7, 6, 0xFFF87171);
            d.labelMid(text, right - 10 - d.width(text, s, false), y + 10, 0xFF767A85, s, false);
        } else {
            // Any other state is shown as still pending.
            d.labelMid("…", right - d.width("…", s, false), y + 10, 0xFF767A85, s, false);
        }
    }

    private void join(ServerData data) {
        Minecraft mc = Minecraft.getInstance();
        // Built first so that both the disconnect and a failed connection land on the multiplayer
        // list.
        Screen after = new JoinMultiplayerScreen(new TitleScreen());
        try {
            pinger.removeAll();
            // The current session is left before the new connection starts.
            mc.disconnect(after, false);
            ConnectScreen.startConnecting(after, mc, ServerAddress.parseString(data.ip), data, false, null);
        } catch (RuntimeException error) {
            System.err.println("[WelmeBex Utilities] Could not switch server: " + error);
            mc.setScreenAndShow(after);
        }
    }
}
