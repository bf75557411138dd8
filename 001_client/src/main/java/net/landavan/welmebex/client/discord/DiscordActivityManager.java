/*
 * Publishes a rich-presence activity to a locally running Discord client over its IPC named pipe
 * or Unix socket. configure and update build a SET_ACTIVITY command and send it as a framed JSON
 * message. After each new connection, a handshake carrying the application id goes out first. The
 * connection, start time and status string are shared state, and every public method is
 * synchronized on the manager. A send failure drops the connection so the next update reconnects,
 * while disabling or shutting down sends a null activity before closing.
 */
package net.landavan.welmebex.client.discord;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class DiscordActivityManager {

	private IpcConnection connection;
	private boolean enabled;
	private String applicationId = "";
	/**
	 * This is the only outcome callers can observe, and isActive compares it to "active", so that
	 * literal must match what update writes.
	 */
	private String lastStatus = "disabled";
	/**
	 * Holds epoch seconds and is set on the first update that gets a connection. Only
	 * clearAndClose resets it to 0, so the displayed elapsed timer survives later updates and
	 * reconnects after a failure.
	 */
	private long startTime = 0L;

	/**
	 * A null or whitespace-only id trims to empty and counts as missing, which clears any current
	 * presence instead of sending one.
	 */
	public synchronized void configure(boolean enabled, String applicationId, String details, String state) {
		this.enabled = enabled;
		this.applicationId = applicationId == null ? "" : applicationId.trim();

		if (!enabled) {
			clearAndClose("disabled");
			return;
		}

		if (this.applicationId.isEmpty()) {
			clearAndClose("missing Discord application id");
			return;
		}

		update(details, state);
	}

	public synchronized void update(String details, String state) {
		if (!enabled) {
			this.lastStatus = "disabled";
			return;
		}

		if (this.applicationId.isEmpty()) {
			this.lastStatus = "missing Discord application id";
			return;
		}

		// Any exception ends in the catch, including a socket that cannot be found or a failed
		// write. Closing there makes the next update open a new channel and handshake again rather
		// than reuse a broken one.
		try {
			ensureConnected();
			if (startTime == 0L) {
				startTime = System.currentTimeMillis() / 1000L;
			}

			JsonObject activity = new JsonObject();
			activity.addProperty("details", emptyToDefault(details, "Browsing WelmeBex"));
			activity.addProperty("state", emptyToDefault(state, "Playing Minecraft with WelmeBex"));
			activity.addProperty("large_image", "welmebex");
			activity.addProperty("large_text", "WelmeBex");
			activity.addProperty("small_text", "Minecraft PvP Rankings");

			JsonObject timestamps = new JsonObject();
			timestamps.addProperty("start", startTime);
			activity.add("timestamps", timestamps);

			JsonObject args = new JsonObject();
			args.addProperty("pid", ProcessHandle.current().pid());
			args.add("activity", activity);

			JsonObject payload = new JsonObject();
			payload.addProperty("cmd", "SET_ACTIVITY");
			payload.add("args", args);
			payload.addProperty("nonce", UUID.randomUUID().toString());

			// Opcode 1 carries commands, while ensureConnected sends the handshake with opcode 0.
			connection.write(1, payload.toString());
			this.lastStatus = "active";
		} catch (Exception ex) {
			closeQuietly();
			this.lastStatus = "failed: " + ex.getClass().getSimpleName();
		}
	}

	public synchronized void shutdown() {
		clearAndClose("disabled");
	}

	public synchronized String status() {
		return this.lastStatus;
	}

	public synchronized boolean isActive() {
		return "active".equals(this.lastStatus);
	}

	/**
	 * The handshake must be the first frame on every fresh connection, so it is sent here before
	 * update writes its SET_ACTIVITY frame.
	 */
	private void ensureConnected() throws IOException {
		if (connection != null && connection.isOpen()) {
			return;
		}

		connection = IpcConnection.open();

		JsonObject handshake = new JsonObject();
		handshake.addProperty("v", 1);
		handshake.addProperty("client_id", applicationId);
		connection.write(0, handshake.toString());
	}

	/**
	 * Sending the null activity is best effort and its failures are ignored, because the
	 * connection is closed right afterwards either way.
	 */
	private void clearAndClose(String status) {
		startTime = 0L;
		if (connection != null && connection.isOpen()) {
			try {
				JsonObject args = new JsonObject();
				args.addProperty("pid", ProcessHandle.current().pid());
				args.add("activity", JsonNull.INSTANCE);

				JsonObject payload = new JsonObject();
				payload.addProperty("cmd", "SET_ACTIVITY");
				payload.add("args", args);
				payload.addProperty("nonce", UUID.randomUUID().toString());
				connection.write(1, payload.toString());
			} catch (Exception ignored) {
			}
		}

		closeQuietly();
		this.lastStatus = status;
	}

	private void closeQuietly() {
		if (connection == null) {
			return;
		}

		try {
			connection.close();
		} catch (IOException ignored) {
		}
		connection = null;
	}

	private static String emptyToDefault(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}

	private interface IpcConnection extends Closeable {
		boolean isOpen();
		void write(int opcode, String json) throws IOException;

		/**
		 * Returns the first endpoint that opens. On Windows it tries pipe numbers 0 to 9 with the
		 * standard prefix, then with the raw prefix. Elsewhere it tries discord-ipc-0 to 9 in each
		 * directory from ipcDirectories. If nothing connects it throws IOException.
		 */
		static IpcConnection open() throws IOException {
			String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
			if (osName.contains("win")) {
				for (int i = 0; i < 10; i++) {
					try {
						return new WindowsPipeConnection("\\\\.\\pipe\\discord-ipc-" + i);
					} catch (IOException ignored) {
					}
				}

				// Fall back to the raw "\\?\" path prefix.
				for (int i = 0; i < 10; i++) {
					try {
						return new WindowsPipeConnection("\\\\?\\pipe\\discord-ipc-" + i);
					} catch (IOException ignored) {
					}
				}

				throw new IOException("Discord IPC pipe not found (tried standard and raw prefixes)");
			}

			for (String dir : ipcDirectories()) {
				// An entry is null when XDG_RUNTIME_DIR is unset or the user id could not be read.
				if (dir == null || dir.isBlank()) {
					continue;
				}
				for (int i = 0; i < 10; i++) {
					Path path = Path.of(dir, "discord-ipc-" + i);
					if (Files.exists(path)) {
						try {
							return new UnixSocketConnection(path);
						} catch (IOException ignored) {
						}
					}
				}
			}

			throw new IOException("Discord IPC socket not found");
		}
	}

	/**
	 * The array order is the search order in open, so an earlier directory wins when several hold
	 * a socket.
	 */
	private static String[] ipcDirectories() {
		String runtime = System.getenv("XDG_RUNTIME_DIR");
		String tmp = System.getProperty("java.io.tmpdir");
		String user = numericUserId();
		return new String[] {
				runtime,
				tmp,
				"/tmp",
				user == null ? null : "/run/user/" + user,
				"/run/user/" + ProcessHandle.current().pid()
		};
	}

	private static String numericUserId() {
		try {
			// Where the unix attribute view or /proc is unavailable, the exception yields null and
			// the /run/user/uid entry is dropped.
			return String.valueOf(Files.getAttribute(Path.of("/proc/self"), "unix:uid"));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The 8-byte little-endian header holds the opcode and then the UTF-8 byte length, followed by
	 * the payload. For example, opcode 1 with "{}" gives 10 bytes: 01 00 00 00, 02 00 00 00, then
	 * the two braces. Calling flip rewinds the buffer so writes start at byte 0.
	 */
	private static ByteBuffer frame(int opcode, String json) {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(opcode);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
		buffer.flip();
		return buffer;
	}

	private static final class WindowsPipeConnection implements IpcConnection {
		private final RandomAccessFile pipe;

		private WindowsPipeConnection(String path) throws IOException {
			this.pipe = new RandomAccessFile(path, "rw");
		}

		@Override
		public boolean isOpen() {
			return pipe.getChannel().isOpen();
		}

		@Override
		public void write(int opcode, String json) throws IOException {
			ByteBuffer buffer = frame(opcode, json);
			// A single channel write may send only part of the buffer, so the loop repeats until
			// every byte has gone out.
			while (buffer.hasRemaining()) {
				pipe.getChannel().write(buffer);
			}
		}

		@Override
		public void close() throws IOException {
			pipe.close();
		}
	}

	private static final class UnixSocketConnection implements IpcConnection {
		private final SocketChannel channel;

		private UnixSocketConnection(Path path) throws IOException {
			this.channel = SocketChannel.open(StandardProtocolFamily.UNIX);
			this.channel.connect(UnixDomainSocketAddress.of(path));
		}

		@Override
		public boolean isOpen() {
			return channel.isOpen();
		}

		@Override
		public void write(int opcode, String json) throws IOException {
			ByteBuffer buffer = frame(opcode, json);
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		}

		@Override
		public void close() throws IOException {
			channel.close();
		}
	}
}
