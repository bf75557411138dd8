/*
 * Reads the mod settings from a JSON file, clamps the numeric fields into fixed ranges and writes
 * the result back pretty-printed, so the file always shows the values actually in use. Keys absent
 * from the file keep the field defaults, since Gson starts from the no-argument constructor.
 */
package net.landavan.welmebex.perf.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Configuración del mod, leída de un archivo JSON y reescrita con los valores acotados. */
public final class PerfConfig {
    public boolean fastStart = true;
    public boolean joinRamp = true;
    public boolean chunkThrottle = true;
    public boolean seamlessReload = true;
    public double reloadShare = 0.20;
    public int minFps = 30;
    public boolean earlyTitle = false;
    public boolean keepViewArea = true;
    public boolean smartReload = true;
    public boolean atomicSwap = true;
    public int rampStart = 2;
    public int rampStepMs = 350;
    public boolean asyncFonts = true;
    public boolean spreadAtlasUpload = true;
    public boolean reuseFonts = true;
    /** Clamped to 0-1000 ms. */
    public int debugTextMs = 100;
    public boolean blockEntityLightCache = false;
    public boolean entityLightCache = false;
    public boolean shadowCache = true;
    /** Presupuesto explícito de frame en ms. 0 = automático. */
    public double budgetMs = 0.0;

    /**
     * A missing, unreadable or malformed file falls back to a fresh default config, and the
     * clamping below runs on either path.
     */
    public static PerfConfig load(Path file) {
        PerfConfig config = new PerfConfig();
        try {
            if (Files.exists(file)) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                PerfConfig read = new Gson().fromJson(json, PerfConfig.class);
                if (read != null) config = read;
            }
        } catch (IOException | RuntimeException e) {
            // archivo ilegible o inválido: valores por defecto
        }
        // Example: rampStart 20 becomes 12 and 0 becomes 2.
        config.rampStart = Math.max(2, Math.min(12, config.rampStart));
        config.rampStepMs = Math.max(100, Math.min(5000, config.rampStepMs));
        config.reloadShare = Math.max(0.05, Math.min(0.5, config.reloadShare));
        config.minFps = Math.max(15, Math.min(60, config.minFps));
        config.debugTextMs = Math.max(0, Math.min(1000, config.debugTextMs));
        // Zero or negative means automatic and is stored as exactly 0; any other value is clamped
        // to 4..50, so 100 becomes 50.
        config.budgetMs = config.budgetMs <= 0.0 ? 0.0 : Math.max(4.0, Math.min(50.0, config.budgetMs));
        try {
            // Parent directories are created first so the first run can write the file; a failed
            // write leaves the clamped in-memory config in use.
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(config));
        } catch (IOException e) {
            // no se pudo escribir: se sigue con la configuración en memoria
        }
        return config;
    }
}
