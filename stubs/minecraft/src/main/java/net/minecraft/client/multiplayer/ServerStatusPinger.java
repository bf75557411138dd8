// Stand-in for the game's ServerStatusPinger: asks servers for their status (the stand-in has no network, so no answer comes).
package net.minecraft.client.multiplayer;

import net.minecraft.server.network.EventLoopGroupHolder;

import java.net.UnknownHostException;

public class ServerStatusPinger {
    public void pingServer(ServerData data, Runnable onStatus, Runnable onPing, EventLoopGroupHolder loop)
            throws UnknownHostException {
    }

    public void tick() {
    }

    public void removeAll() {
    }
}
