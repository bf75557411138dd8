/*
 * Opens a local Discord IPC endpoint and writes framed JSON messages to it. open picks the
 * transport by operating system name, tries numbered Windows named pipes or existing Unix socket
 * files, and returns the first one that connects. Both Connection types send the bytes built by
 * frame. On Unix the socket is driven through libc by way of JNA.
 */
package net.landavan.welmebex.legacy;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** Discord's local JSON IPC frame writer over named pipes or native Unix sockets. */
final class DiscordIpc {
    interface Connection extends Closeable {
        void write(int opcode, String json) throws IOException;
    }

    private DiscordIpc() {}

    static Connection open() throws IOException {
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            // Endpoints discord-ipc-0 through discord-ipc-9 are tried in order. A pipe that cannot
            // be opened throws, and the next index is tried.
            for (int i = 0; i < 10; i++) {
                try {
                    return new PipeConnection("\\\\.\\pipe\\discord-ipc-" + i);
                } catch (IOException ignored) {}
            }
        } else {
            // Directories are tried in this order and null or blank entries are skipped, so "/tmp"
            // is the last fallback.
            final String[] directories = {System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"),
                    System.getProperty("java.io.tmpdir"), "/tmp"};
            for (String directory : directories) {
                if (directory == null || directory.trim().isEmpty()) continue;
                for (int i = 0; i < 10; i++) {
                    final Path path = Paths.get(directory, "discord-ipc-" + i);
                    if (!Files.exists(path)) continue;
                    try {
                        return connectUnix(path, name.contains("mac") || name.contains("darwin"));
                    } catch (IOException ignored) {
                        // Continue to the next numbered endpoint.
                    }
                }
            }
        }
        throw new IOException("Discord IPC unavailable");
    }

    static byte[] frame(int opcode, String json) {
        // The header is the opcode and then the length of the UTF-8 bytes, both little-endian.
        // Opcode 1 with "{}" gives 10 bytes: 01 00 00 00, 02 00 00 00, then the two braces.
        final byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(opcode).putInt(payload.length).put(payload);
        return buffer.array();
    }

    interface LibC extends Library {
        int socket(int domain, int type, int protocol);
        int connect(int socket, Pointer address, int length);
        NativeLong write(int socket, Pointer buffer, NativeLong length);
        int close(int socket);
    }

    static Connection connectUnix(Path path, boolean macOs) throws IOException {
        final byte[] value = path.toString().getBytes(StandardCharsets.UTF_8);
        // The path must leave room for a zero terminator within 104 bytes on macOS and 108
        // elsewhere, so a 108-byte path is rejected on Linux.
        final int maximum = macOs ? 104 : 108;
        if (value.length == 0 || value.length >= maximum) throw new IOException("Invalid IPC path");
        final LibC library;
        try {
            library = (LibC) Native.loadLibrary("c", LibC.class);
        } catch (Throwable error) {
            throw new IOException("Native IPC unavailable", error);
        }
        final int socket = library.socket(1, 1, 0);
        if (socket < 0) throw new IOException("IPC socket unavailable");
        final Memory address = new Memory(2L + maximum);
        // Clearing leaves a zero byte after the path, and the connect length below includes that
        // byte.
        address.clear();
        if (macOs) {
            address.setByte(0, (byte) (value.length + 3));
            address.setByte(1, (byte) 1);
        } else {
            address.setShort(0, (short) 1);
        }
        address.write(2, value, 0, value.length);
        // The length covers the 2 header bytes, the path and its terminating zero, so a 20-byte
        // path gives 23.
        if (library.connect(socket, address, value.length + 3) != 0) {
            // The socket is closed before throwing so that a failed connect does not leave the
            // descriptor open.
            library.close(socket);
            throw new IOException("IPC connection failed");
        }
        return new UnixConnection(library, socket);
    }

    private static final class UnixConnection implements Connection {
        private final LibC library;
        private int socket;

        UnixConnection(LibC library, int socket) {
            this.library = library;
            this.socket = socket;
        }

        @Override public void write(int opcode, String json) throws IOException {
            final byte[] frame = frame(opcode, json);
            final Memory memory = new Memory(frame.length);
            memory.write(0, frame, 0, frame.length);
            int offset = 0;
            // A write call may send fewer bytes than asked, so the loop resumes from offset until
            // the whole frame is out. A zero, negative or over-large count aborts with
            // IOException.
            while (offset < frame.length) {
                final long written = library.write(socket, memory.share(offset),
                        new NativeLong(frame.length - offset)).longValue();
                if (written <= 0L || written > frame.length - offset) {
                    throw new IOException("IPC write failed");
                }
                offset += (int) written;
            }
        }

        @Override public void close() {
            if (socket >= 0) {
                library.close(socket);
                // Setting -1 makes a second close do nothing.
                socket = -1;
            }
        }
    }

    private static final class PipeConnection implements Connection {
        private final RandomAccessFile pipe;

        PipeConnection(String path) throws IOException {
            // Opening with "rw" throws when the pipe does not exist, and that is how open() skips
            // to the next index.
            pipe = new RandomAccessFile(path, "rw");
        }

        @Override public void write(int opcode, String json) throws IOException {
            pipe.write(frame(opcode, json));
        }

        @Override public void close() throws IOException {
            pipe.close();
        }
    }
}
