// Stand-in for the Discord client's local IPC socket (Unix socket discord-ipc-0): accepts the clients'
// connections, reads their frames (little-endian int opcode, int length, UTF-8 JSON) and prints each one.
package net.landavan.welmebex.backend;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiscordIpcServer {
    private final Path socket;
    private final ServerSocketChannel channel;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private DiscordIpcServer(Path socket) throws IOException {
        this.socket = socket;
        Files.deleteIfExists(socket);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socket));
        daemon(this::accept, "discord-ipc-accept");
    }

    /** Listens on the socket path; the clients look for discord-ipc-0..9 in $XDG_RUNTIME_DIR, then /tmp. */
    public static DiscordIpcServer start(Path socket) throws IOException {
        return new DiscordIpcServer(socket);
    }

    /** $XDG_RUNTIME_DIR/discord-ipc-0, or /tmp/discord-ipc-0 without it: the first place both clients look. */
    public static Path defaultSocket() {
        String runtime = System.getenv("XDG_RUNTIME_DIR");
        return Path.of(runtime == null || runtime.isBlank() ? "/tmp" : runtime, "discord-ipc-0");
    }

    /** Every frame so far, as "op=N {json}". */
    public List<String> received() {
        return received;
    }

    public void stop() throws IOException {
        channel.close();
        Files.deleteIfExists(socket);
    }

    private void accept() {
        while (channel.isOpen()) {
            try {
                SocketChannel client = channel.accept();
                System.out.println("[discord-ipc] client connected");
                daemon(() -> read(client), "discord-ipc-client");
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void read(SocketChannel client) {
        try (client) {
            ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            while (fill(client, header.clear())) {
                int opcode = header.getInt(0), length = header.getInt(4);
                ByteBuffer body = ByteBuffer.allocate(length);
                if (!fill(client, body)) break;
                String frame = "op=" + opcode + " " + new String(body.array(), StandardCharsets.UTF_8);
                received.add(frame);
                System.out.println("[discord-ipc] " + frame);
            }
        } catch (IOException ignored) {
            // A dropped connection ends like a closed one.
        }
        System.out.println("[discord-ipc] client closed");
    }

    private static boolean fill(SocketChannel client, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) if (client.read(buffer) < 0) return false;
        return true;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
