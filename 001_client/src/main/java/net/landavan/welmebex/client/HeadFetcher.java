package net.landavan.welmebex.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads 64x64 PNG player heads from {@code <base>/avatar/<name>/64} off the game thread, with a
 * disk cache of one file per lowercased name that counts as fresh for 24 hours.
 */
public final class HeadFetcher {
    private static final int MAX_BYTES = 262144;
    private static final long MAX_AGE = 86400000L;
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    /**
     * Two daemon threads, so pending loads never keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Welmebex-Heads");
        thread.setDaemon(true);
        return thread;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private HeadFetcher() {
    }

    public static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{1,16}");
    }

    /**
     * Calls onData with the PNG bytes, or onFail, on a worker thread. A null base means the
     * configured api_base_url.
     */
    public static void fetch(String name, String base, Consumer<byte[]> onData, Runnable onFail) {
        WORKER.execute(() -> {
            byte[] data;
            try {
                data = load(base == null ? AccountLinkClient.getApiUrl("") : base, name);
            } catch (IOException | InterruptedException | RuntimeException e) {
                onFail.run();
                return;
            }
            onData.accept(data);
        });
    }

    private static byte[] load(String base, String name) throws IOException, InterruptedException {
        if (!validName(name)) throw new IOException("Invalid player name");
        Path cache = FabricLoader.getInstance().getConfigDir().resolve("welmebex-heads");
        Path file = cache.resolve(name + ".png");
        byte[] stale = null;
        // A readable cached file is kept as a fallback even when expired; a modification time in
        // the future counts as expired.
        if (Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) {
            try {
                stale = check(Files.readAllBytes(file));
                long age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
                if (age >= 0L && age < MAX_AGE) return stale;
            } catch (IOException ignored) {
                // Unreadable or not a head: load it again.
            }
        }
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(base.replaceAll("/+$", "") + "/avatar/"
                            + URLEncoder.encode(name, StandardCharsets.UTF_8) + "/64"))
                    .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "WelmebexMod/1.0")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) throw new IOException("Avatar request failed");
            byte[] bytes = check(response.body());
            try {
                // Written to a temp file first, so the cache file never holds partial data.
                Files.createDirectories(cache);
                Path temp = Files.createTempFile(cache, "head-", ".tmp");
                try {
                    Files.write(temp, bytes);
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(temp);
                }
            } catch (IOException ignored) {
                // The head is still shown without a cache copy.
            }
            return bytes;
        } catch (IOException e) {
            if (stale != null) return stale;
            throw e;
        }
    }

    /** Accepts only a PNG of at most 256 KiB whose header says 64x64. */
    private static byte[] check(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 24 || bytes.length > MAX_BYTES) throw new IOException("Invalid avatar");
        ByteBuffer header = ByteBuffer.wrap(bytes);
        if (header.getLong(0) != PNG_SIGNATURE || header.getInt(16) != 64 || header.getInt(20) != 64) {
            throw new IOException("Invalid avatar dimensions");
        }
        return bytes;
    }
}
