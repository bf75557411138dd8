/*
 * Loads a 64x64 PNG avatar for a player name. A per-name disk cache is used first if its copy is
 * under a day old; otherwise the image is downloaded from base and written back to the cache. If
 * the download fails, an older cached copy is returned when one exists. decode is the one gate for
 * cached and downloaded bytes alike, enforcing the size cap, PNG format and dimensions.
 */
package net.landavan.welmebex.legacy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class HeadFetcher {
    /**
     * 256 KiB cap, applied to the cache file, the download stream and decode.
     */
    private static final int MAX_BYTES = 262144;
    /**
     * Cache freshness window: 24 hours in milliseconds.
     */
    private static final long MAX_AGE = 86400000L;

    static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{1,16}");
    }

    static BufferedImage load(String base, Path cache, String name, long now) throws IOException {
        if (!validName(name)) { throw new IOException("Invalid player name"); }
        // Lowercasing makes names that differ only in case share one cache file and URL.
        String key = name.toLowerCase(Locale.ROOT);
        Path file = cache.resolve(key + ".png");
        BufferedImage stale = null;
        try {
            // A cache file over the cap is not read at all, so it gives no fallback either.
            if (Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) {
                stale = decode(Files.readAllBytes(file));
                long age = now - Files.getLastModifiedTime(file).toMillis();
                // A negative age, from a timestamp after now, counts as expired. stale keeps the
                // decoded image for fallback; a read or decode failure leaves it null and is
                // ignored.
                if (age >= 0L && age < MAX_AGE) { return stale; }
            }
        } catch (IOException ignored) { }

        try {
            // Trailing slashes are stripped, so a base with or without them yields the same
            // "/avatar/<key>/64" path.
            HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "")
                    + "/avatar/" + key + "/64").openConnection();
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            try {
                if (connection.getResponseCode() != 200) { throw new IOException("Avatar request failed"); }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The check comes before the write, so the buffer never exceeds the cap;
                        // for example, 262000 bytes held plus a 4096-byte read throws.
                        if (output.size() + count > MAX_BYTES) { throw new IOException("Avatar too large"); }
                        output.write(buffer, 0, count);
                    }
                }
                byte[] bytes = output.toByteArray();
                // Decoding before caching keeps bytes that fail validation out of the cache.
                BufferedImage image = decode(bytes);
                try {
                    Files.createDirectories(cache);
                    // The bytes go to a temp file in the same directory and are then moved over
                    // the .png. The finally clause removes the temp file if the move failed. A
                    // failed cache write is ignored and the image is still returned.
                    Path temp = Files.createTempFile(cache, "head-", ".tmp");
                    try {
                        Files.write(temp, bytes);
                        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        Files.deleteIfExists(temp);
                    }
                } catch (IOException ignored) { }
                return image;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure in the download or decode falls back to the stale cached image when one
            // was decoded.
            if (stale != null) { return stale; }
            throw e;
        }
    }

    static BufferedImage decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > MAX_BYTES) { throw new IOException("Invalid avatar"); }
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null) { throw new IOException("Invalid avatar"); }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) { throw new IOException("Invalid avatar"); }
            ImageReader reader = readers.next();
            try {
                // Only the first matching reader is tried; format and size are checked before the
                // full read.
                reader.setInput(input, true, true);
                if (!"png".equalsIgnoreCase(reader.getFormatName()) || reader.getWidth(0) != 64
                        || reader.getHeight(0) != 64) { throw new IOException("Invalid avatar dimensions"); }
                BufferedImage decoded = reader.read(0);
                if (decoded == null) { throw new IOException("Invalid avatar"); }
                return decoded;
            } finally {
                reader.dispose();
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid avatar", e);
        }
    }
}
