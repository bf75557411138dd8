// Stand-in for the game's ServerStatusPinger: asks a server for its status. The stand-in speaks no game protocol: a
// server answers when its address takes a TCP connection (ping = the time that took; the version counts as this
// game's, the player count stays unknown); an address that takes none throws, as an unknown host does.
package net.minecraft.client.multiplayer;

import net.minecraft.SharedConstants;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.server.network.EventLoopGroupHolder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServerStatusPinger {
    private final Queue<Runnable> answers = new ConcurrentLinkedQueue<>();

    public void pingServer(ServerData data, Runnable onStatus, Runnable onPing, EventLoopGroupHolder loop)
            throws UnknownHostException {
        ServerAddress address = ServerAddress.parseString(data.ip);
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.host(), address.port()), 3000);
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        data.ping = (System.nanoTime() - start) / 1_000_000L;
        data.protocol = SharedConstants.getCurrentVersion().protocolVersion();
        answers.add(onStatus);
    }

    /** Hands the answers that came in to their callbacks (the game does this on its own thread). */
    public void tick() {
        for (Runnable answer; (answer = answers.poll()) != null; ) {
            answer.run();
        }
    }

    public void removeAll() {
        answers.clear();
    }
}
