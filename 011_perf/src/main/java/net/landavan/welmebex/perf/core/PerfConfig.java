package net.landavan.welmebex.perf.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Every knob is a plain field so a perf report can say which setting was in effect. */
public final class PerfConfig {

    public boolean fastStart = true;
    public boolean chunkThrottle = true;
    public boolean seamlessReload = true;
    public double reloadShare = 0.20;
    public boolean earlyTitle = false;
    public boolean smartReload = true;
    public boolean atomicSwap = true;
    public boolean asyncFonts = true;
    public boolean spreadAtlasUpload = true;
    public boolean reuseFonts = true;
    /** Clamped to 0-1000 ms. */
    public int debugTextMs = 100;
    public boolean blockEntityLightCache = false;
    public boolean entityLightCache = false;
    public boolean shadowCache = true;
    /** Non-positive values become 0. Positive values clamp to 4-50 ms. */
    public double budgetMs = 0;

    public static PerfConfig load(Path file) {
        PerfConfig config = new PerfConfig();
        try {
            if (Files.exists(file)) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // Gson uses the no-arg constructor, so keys absent from the file keep their field
                // defaults.
                PerfConfig read = new Gson().fromJson(json, PerfConfig.class);
                if (read != null) config = read;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Clamped to 0.05-0.5, e.g. 0.8 becomes 0.5.
        config.reloadShare = Math.max(0.05, Math.min(0.5, config.reloadShare));
        config.debugTextMs = Math.max(0, Math.min(1000, config.debugTextMs));
        // 0 means no budget; e.g. -1 becomes 0, 2 becomes 4, 80 becomes 50.
        config.budgetMs = config.budgetMs <= 0 ? 0 : Math.max(4, Math.min(50, config.budgetMs));
        // Write back so the user can see every knob and its current value.
        try {
            Files.createDirectories(file.getParent());
            // Writes the clamped values, so the file shows what is actually in effect; write
            // failures are ignored.
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(config));
        } catch (IOException ignored) {
        }
        return config;
    }
}
