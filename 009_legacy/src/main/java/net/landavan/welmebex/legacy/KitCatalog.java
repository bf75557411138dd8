/*
 * Holds the current kits and kit categories, starting from a built-in set and replacing it from a
 * JSON cache file or from the server's /api/v2/kits endpoint. load reads the cache file. refresh
 * makes a conditional HTTP request with the stored ETag; on success it swaps in the new snapshot
 * and rewrites the cache through save. Both paths go through parse, which rejects the whole
 * document on any invalid kit or category entry, so a bad file or response leaves the previous
 * snapshot in place. Readers call get and receive an unmodifiable snapshot.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class KitCatalog {
    /**
     * Upper bound of 256 KiB, applied to the cache file's size in bytes and to the response body's
     * length in chars.
     */
    private static final int MAX_BODY = 262_144;
    private final String baseUrl;
    private final Path cacheFile;
    /**
     * Volatile, so get on another thread sees a snapshot replaced by load or refresh. Each
     * snapshot is replaced whole, never edited.
     */
    private volatile Snapshot snapshot = fallback();
    private String etag;

    KitCatalog(String baseUrl, Path cacheFile) {
        // Trailing slashes are stripped so that appending /api/v2/kits yields exactly one slash;
        // for example, base// becomes base.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.cacheFile = cacheFile;
    }

    Snapshot get() { return snapshot; }

    /**
     * Any problem with the cache (a missing or oversized file, unparsable JSON, or a catalog that
     * parse rejects) leaves the current snapshot and etag untouched. The etag is only adopted
     * together with a valid catalog.
     */
    void load() {
        if (cacheFile == null) return;
        try {
            if (!Files.isRegularFile(cacheFile) || Files.size(cacheFile) > MAX_BODY) return;
            JsonObject saved = new JsonParser().parse(new String(Files.readAllBytes(cacheFile), StandardCharsets.UTF_8)).getAsJsonObject();
            Snapshot parsed = parse(saved.getAsJsonObject("catalog"));
            if (parsed == null) return;
            snapshot = parsed;
            etag = validEtag(string(saved, "etag", null));
        } catch (Exception ignored) { }
    }

    /**
     * Returns false when the server answers 304 for the stored ETag and true after installing a
     * new catalog. It throws IOException for any other status, for a body over MAX_BODY, or for a
     * catalog that parse rejects. Redirects are not followed, so any other 3xx status also throws.
     */
    boolean refresh() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/api/v2/kits").openConnection();
        conn.setConnectTimeout(5_000); conn.setReadTimeout(7_000);
        conn.setInstanceFollowRedirects(false); conn.setRequestProperty("Accept", "application/json");
        if (etag != null) conn.setRequestProperty("If-None-Match", etag);
        try {
            int status = conn.getResponseCode();
            if (status == 304) return false;
            if (status != 200) throw new IOException("Catalog unavailable: HTTP " + status);
            StringBuilder data = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[2048]; int n;
                while ((n = r.read(buf)) != -1) {
                    data.append(buf, 0, n);
                    // The size is checked after each chunk, so reading stops within 2048 chars
                    // past the limit instead of buffering an unbounded body.
                    if (data.length() > MAX_BODY) throw new IOException("Catalog too large");
                }
            }
            try {
                JsonObject root = new JsonParser().parse(data.toString()).getAsJsonObject();
                Snapshot next = parse(root);
                if (next == null) throw new IOException("Invalid catalog");
                String nextEtag = validEtag(conn.getHeaderField("ETag"));
                // The snapshot and etag change only after parsing succeeds. etag is set before
                // save so that the cache file stores the ETag belonging to the catalog written
                // with it.
                snapshot = next; etag = nextEtag; save(root); return true;
            } catch (RuntimeException ex) { throw new IOException("Invalid catalog", ex); }
        } finally { conn.disconnect(); }
    }

    private void save(JsonObject catalog) {
        if (cacheFile == null) return;
        try {
            JsonObject saved = new JsonObject(); saved.add("catalog", catalog);
            if (etag != null) saved.addProperty("etag", etag);
            Path dir = cacheFile.getParent(); if (dir != null) Files.createDirectories(dir);
            // Writing a sibling temp file and then moving it over the cache avoids a half-written
            // cache file when an atomic move is supported. Otherwise the code falls back to a
            // plain replacing move.
            Path tmp = cacheFile.resolveSibling(cacheFile.getFileName().toString() + ".tmp");
            Files.write(tmp, saved.toString().getBytes(StandardCharsets.UTF_8));
            try { Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ex) { Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException ignored) { }
    }

    /**
     * Returns null rather than a partial catalog in these cases: kits is missing or has more than
     * 512 entries, an entry is not an object, a key falls outside 1 to 24 chars of a-z, 0-9, _ and
     * -, a key is the reserved all, or a key repeats. Categories are optional but get the same
     * check, with ids of up to 32 chars and at most 128 entries. Softer fields are cleaned
     * instead: an invalid category or icon becomes empty, and an empty name falls back to the key
     * or id.
     */
    static Snapshot parse(JsonObject root) {
        if (root == null || !root.has("kits") || !root.get("kits").isJsonArray()) return null;
        JsonArray kitArray = root.getAsJsonArray("kits"); if (kitArray.size() > 512) return null;
        List<Kit> kits = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (JsonElement e : kitArray) {
            if (!e.isJsonObject()) return null; JsonObject o = e.getAsJsonObject();
            String key = string(o, "key", ""); if (!key.matches("[a-z0-9_-]{1,24}") || "all".equals(key) || !seen.add(key)) return null;
            String name = safeText(string(o, "name", key), 48);
            String category = string(o, "category", ""); if (!category.matches("[a-z0-9_-]{0,32}")) category = "";
            String icon = string(o, "icon", ""); if (!icon.matches("[a-z0-9_:./-]{0,80}")) icon = "";
            int order = number(o, "sort_order", 0);
            kits.add(new Kit(key, name.isEmpty() ? key : name, category, icon, order));
        }
        // Collections.sort is stable, so kits with equal sort_order keep their order from the
        // document.
        Collections.sort(kits, Comparator.comparingInt(k -> k.order));
        List<Category> categories = new ArrayList<>(); Set<String> ids = new HashSet<>();
        if (root.has("categories") && root.get("categories").isJsonArray()) {
            JsonArray categoryArray = root.getAsJsonArray("categories"); if (categoryArray.size() > 128) return null;
            for (JsonElement e : categoryArray) {
                if (!e.isJsonObject()) return null; JsonObject o = e.getAsJsonObject();
                String id = string(o, "id", ""); if (!id.matches("[a-z0-9_-]{1,32}") || !ids.add(id)) return null;
                String name = safeText(string(o, "name", id), 40);
                categories.add(new Category(id, name.isEmpty() ? id : name, number(o, "sort_order", 0)));
            }
        }
        Collections.sort(categories, Comparator.comparingInt(c -> c.order));
        return new Snapshot(safeText(string(root, "version", ""), 64), Collections.unmodifiableList(categories), Collections.unmodifiableList(kits));
    }

    /**
     * Accepts only values of up to 128 chars made of letters, digits, _, -, double quotes and
     * dots. Anything else yields null, and the next refresh then sends no If-None-Match header.
     */
    private static String validEtag(String value) { return value == null || value.length() > 128 || !value.matches("[a-zA-Z0-9_\\-\\\".]+") ? null : value; }
    // Drops formatting codes and control characters, truncated to the limit.
    private static String safeText(String value, int limit) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length() && out.length() < limit; i++) {
            char c = value.charAt(i);
            if (c == '\u00a7') { if (i + 1 < value.length()) i++; }
            else if (!Character.isISOControl(c)) out.append(c);
        }
        return out.toString();
    }
    /**
     * Returns the fallback for a missing key, a JSON object, array or null, or a value that
     * getAsString rejects. A number comes back as its text.
     */
    private static String string(JsonObject obj, String key, String fallback) {
        try { return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : fallback; }
        catch (RuntimeException ex) { return fallback; }
    }
    /**
     * A missing key or a value that getAsInt cannot convert gives the fallback, so a bad
     * sort_order sorts as 0.
     */
    private static int number(JsonObject obj, String key, int fallback) {
        try { return obj.has(key) ? obj.get(key).getAsInt() : fallback; }
        catch (RuntimeException ex) { return fallback; }
    }
    /**
     * Built-in catalog used until load or refresh succeeds. It has eight kits ordered 0 to 7 in
     * list order: uhc goes under uhc, smp under survival and the rest under duels. Its three
     * categories are ordered 10, 20 and 30.
     */
    private static Snapshot fallback() {
        List<Kit> list = new ArrayList<>();
        for (String key : Arrays.asList("sword", "axe", "pot", "vanilla", "uhc", "smp", "nethop", "mace")) {
            String category = "uhc".equals(key) ? "uhc" : "smp".equals(key) ? "survival" : "duels";
            list.add(new Kit(key, key, category, "", list.size()));
        }
        List<Category> categories = Arrays.asList(new Category("duels", "Duels", 10), new Category("uhc", "UHC", 20), new Category("survival", "Survival", 30));
        return new Snapshot("builtin", Collections.unmodifiableList(categories), Collections.unmodifiableList(list));
    }

    static final class Snapshot {
        final String version; final List<Category> categories; final List<Kit> kits;
        Snapshot(String version, List<Category> categories, List<Kit> kits) {
            this.version = version; this.categories = categories; this.kits = kits;
        }
    }
    static final class Category { final String id, name; final int order; Category(String i, String n, int o) { id = i; name = n; order = o; } }
    static final class Kit { final String key, name, category, icon; final int order; Kit(String k, String n, String c, String i, int o) { key = k; name = n; category = c; icon = i; order = o; } }
}
