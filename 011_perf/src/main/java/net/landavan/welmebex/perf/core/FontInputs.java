/*
 * Finds which resources a font JSON may refer to and fingerprints font files, so a reload can tell
 * whether fonts changed. references parses the text and walks it through collect, which turns
 * every string shaped like an identifier into several candidate paths in a sorted set. Fingerprint
 * hashes each file's id, pack and bytes into one length-prefixed SHA-256 stream and reduces the
 * digest to a nonzero long. canReuse says yes only when fonts are loaded and the stored and fresh
 * values are equal and nonzero.
 */
package net.landavan.welmebex.perf.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Pure font-resource helpers. */
public final class FontInputs {

    /**
     * inFontDirectory adds a trailing slash to each entry, so "font/a.json" matches but
     * "fonts/a.json" does not.
     */
    public static final String[] DIRECTORIES = {"font", "textures/font"};
    /**
     * An optional lowercase namespace with a colon, then a lowercase path; any uppercase letter or
     * space means the string is not a candidate.
     */
    private static final Pattern ID = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");
    private FontInputs() {}

    /**
     * Malformed JSON yields an empty set because the parser's RuntimeException is swallowed; the
     * TreeSet sorts results and drops repeats.
     */
    public static Set<String> references(String json) {
        Set<String> out = new TreeSet<>();
        try {
            collect(JsonParser.parseString(json), null, out);
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    /** {@code chars} is raw glyph data; every other string is conservatively a resource candidate. */
    private static void collect(JsonElement element, String key, Set<String> out) {
        if (element == null || element.isJsonNull()) {
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet())
                collect(entry.getValue(), entry.getKey(), out);
        } else if (element.isJsonArray()) {
            // Only arrays under "chars" are skipped, and nested arrays inherit that key; a plain
            // string under "chars" still reaches the string branch.
            if ("chars".equals(key)) return;
            for (JsonElement e : (JsonArray) element) collect(e, key, out);
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value.isEmpty() || value.length() > 256 || !ID.matcher(value).matches()) return;
            int colon = value.indexOf(':');
            // An id with no colon gets the minecraft namespace, so "ascii" becomes minecraft and
            // ascii.
            String ns = colon < 0 ? "minecraft" : value.substring(0, colon);
            String path = colon < 0 ? value : value.substring(colon + 1);
            if (path.isEmpty() || path.startsWith("/") || path.contains("..")) return;
            out.add(ns + ":" + path);
            out.add(ns + ":textures/" + path);
            out.add(ns + ":font/" + path);
            // For "mod:ascii.png" this adds mod:ascii.png, mod:textures/ascii.png,
            // mod:font/ascii.png and mod:font/ascii.png.json; an id ending ".json" gets no extra
            // suffix.
            if (!path.endsWith(".json")) out.add(ns + ":font/" + path + ".json");
        }
    }

    public static boolean inFontDirectory(String path) {
        for (String dir : DIRECTORIES) if (path.startsWith(dir + "/")) return true;
        return false;
    }

    /** Length-prefixed SHA-256 stream. */
    public static final class Fingerprint {
        private final MessageDigest digest;
        private int files;
        private long bytes;

        public Fingerprint() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public Fingerprint add(String id, String pack, byte[] data) {
            // Prefixing each field with its length keeps ("ab","c") and ("a","bc") apart.
            field(id);
            // A null pack hashes exactly like an empty pack name.
            field(pack == null ? "" : pack);
            digest.update(longBytes(data.length));
            digest.update(data);
            files++;
            bytes += data.length;
            return this;
        }

        private void field(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            digest.update(longBytes(b.length));
            digest.update(b);
        }

        /**
         * Big-endian: 300 becomes bytes 00 00 00 00 00 00 01 2C.
         */
        private static byte[] longBytes(long v) {
            byte[] b = new byte[8];
            for (int i = 7; i >= 0; i--) {
                b[i] = (byte) v;
                v >>>= 8;
            }
            return b;
        }

        public int files() {
            return files;
        }

        public long bytes() {
            return bytes;
        }

        /** Never zero, since {@link #canReuse} treats zero as "no fingerprint". */
        public long value() {
            // digest() finishes and resets the stream, so a second call hashes nothing, while
            // files and bytes keep their counts.
            byte[] d = digest.digest();
            long h = 0;
            for (int i = 0; i < 8; i++) h = (h << 8) | (d[i] & 0xFF);
            return h == 0 ? 1 : h;
        }
    }

    public static boolean canReuse(Long loaded, long now, boolean fontsLoaded) {
        // The comparison unboxes loaded, which is reached only after the null check.
        return fontsLoaded && loaded != null && loaded != 0 && now != 0 && loaded == now;
    }
}
