package net.landavan.welmebex.qol.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Writes files on one background thread, in the order they were handed in. Each write goes to a
 * temporary file first and then replaces the target, so a file is never left half written.
 */
public final class AsyncFileWriter {

	private final ExecutorService thread;
	private Future<?> last;

	public AsyncFileWriter(String threadName) {
		this.thread = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, threadName);
			t.setDaemon(true);
			return t;
		});
	}

	/** Queues the write; a failure is logged on the writer thread. */
	public synchronized void submit(Path file, String content) {
		last = thread.submit(() -> {
			try {
				write(file, content);
			} catch (IOException e) {
				System.err.println("[WelmeBex Utilities] Could not write " + file + ": " + e);
			}
		});
	}

	/** Writes at once on the calling thread, after the writes already queued. */
	public void writeNow(Path file, String content) throws IOException {
		flush();
		write(file, content);
	}

	/** Waits (at most five seconds) until every queued write is done; false when it did not finish. */
	public boolean flush() {
		Future<?> pending;
		synchronized (this) {
			pending = last;
		}
		if (pending == null) return true;
		try {
			pending.get(5, TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(tmp, content, StandardCharsets.UTF_8);
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
