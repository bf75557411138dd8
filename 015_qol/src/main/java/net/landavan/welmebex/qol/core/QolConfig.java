/*
 * Stores and restores module state in one JSON file under the Fabric config directory. The file
 * holds a version and a "modules" object keyed by module id, each entry with enabled, settings, x
 * and y for HUD modules, and an optional extra object. load applies the file to modules that are
 * already registered; save rebuilds the whole file from current state. Writes are debounced, since
 * markDirty stamps the first change and saveIfDue writes once more than a second has passed, or at
 * once when forced.
 */
package net.landavan.welmebex.qol.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists every module's enabled flag, settings and HUD position to
 * {@code config/welmebex/qol.json}: a single Gson file, written a second after the last change
 * and on client shutdown.
 */
public final class QolConfig {

    /**
     * Pretty printing keeps the file readable for hand edits, which clamp01 guards against.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Current file layout version; older files go through {@link Module#migrate}. */
    private static final int VERSION = 2;

    private QolConfig() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("welmebex").resolve("qol.json");
    }

    /**
     * dirtySince is the time of the first unsaved change, not the latest, so a steady run of
     * changes is still written about a second after it began.
     */
    private static boolean dirty;
    private static long dirtySince;

    /** Collapses a burst of changes into one debounced write. */
    public static void markDirty() {
        // Later marks leave the timestamp alone until save clears dirty.
        if (!dirty) {
            dirty = true;
            dirtySince = System.currentTimeMillis();
        }
    }

    /** Write if anything changed and the debounce interval has elapsed (or {@code force}). */
    public static void saveIfDue(boolean force) {
        // With a first change at t=5000 ms, a check at 5900 does nothing and one at 6001 saves.
        if (dirty && (force || System.currentTimeMillis() - dirtySince > 1000L)) save();
    }

    public static void load() {
        Path f = file();
        // With no file, as on first start, every module keeps its defaults and starts disabled.
        if (!Files.isRegularFile(f)) return;
        try {
            String s = Files.readString(f, StandardCharsets.UTF_8);
            JsonObject root = GSON.fromJson(s, JsonObject.class);
            // A file without a version counts as version 1, so its settings pass through migrate.
            int fileVersion = root != null && root.has("version") ? root.get("version").getAsInt() : 1;
            JsonObject mods = root == null ? null : root.getAsJsonObject("modules");
            if (mods == null) return;
            for (Module m : ModuleManager.all()) {
                JsonObject mj = mods.getAsJsonObject(m.id);
                if (mj != null) read(m, mj, fileVersion);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[WelmeBex Utilities] Could not read qol.json, using defaults: " + e);
            try {
                // The unreadable file is moved aside so the next save does not overwrite it;
                // modules read before the failure keep what was loaded.
                Files.move(f, f.resolveSibling("qol.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
        }
    }

    private static void read(Module m, JsonObject mj, int fileVersion) {
        if (mj.has("enabled")) m.restoreEnabled(mj.get("enabled").getAsBoolean());

        JsonObject sj = mj.getAsJsonObject("settings");
        if (sj != null) {
            // migrate runs before any setting is read, so it can rewrite old entries into the ids
            // the settings look up.
            if (fileVersion < 2) m.migrate(fileVersion, sj);
            for (Setting s : m.settings) {
                JsonElement jv = sj.get(s.id);
                // A setting missing from the file keeps its current value.
                if (jv == null) continue;
                try {
                    s.load(jv);
                } catch (RuntimeException ignored) {
                    // malformed entry is skipped
                }
            }
        }
        if (m instanceof HudModule h) {
            if (mj.has("x")) h.px = clamp01(mj.get("x").getAsFloat());
            if (mj.has("y")) h.py = clamp01(mj.get("y").getAsFloat());
        }
        JsonObject ej = mj.getAsJsonObject("extra");
        if (ej != null) m.loadExtra(ej);
    }

    /** A hand edited file can hold values the HUD would never produce on its own. */
    private static float clamp01(float v) {
        // NaN survives Math.max and Math.min, so it is mapped to 0 first; otherwise 1.4 becomes 1
        // and -0.2 becomes 0.
        return Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, v));
    }

    public static void save() {
        // Cleared up front even if the write below fails, so only a later markDirty schedules
        // another save.
        dirty = false;
        JsonObject mods = new JsonObject();
        for (Module m : ModuleManager.all()) {
            JsonObject mj = new JsonObject();
            // Stores the module's own switch, so a module inside a disabled group keeps its saved
            // state.
            mj.addProperty("enabled", m.isOwnEnabled());
            JsonObject sj = new JsonObject();
            for (Setting s : m.settings) {
                // Action and Info settings are never written to the file.
                if (s instanceof Setting.Action || s instanceof Setting.Info) continue;
                sj.add(s.id, s.save());
            }
            mj.add("settings", sj);
            if (m instanceof HudModule h) {
                mj.addProperty("x", h.px);
                mj.addProperty("y", h.py);
            }
            JsonObject ej = new JsonObject();
            m.saveExtra(ej);
            // An empty extra object is left out; load then skips loadExtra for that module.
            if (ej.size() > 0) mj.add("extra", ej);
            mods.add(m.id, mj);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("modules", mods);

        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            // Write to a temp file first, then move it over the real one.
            Path tmp = f.resolveSibling("qol.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            // Writing fully to the temp file and only then moving it means a failure while writing
            // leaves the previous qol.json in place.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[WelmeBex Utilities] Could not write qol.json: " + e);
        }
    }
}
