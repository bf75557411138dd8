package net.landavan.welmebex.perf.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * User-tunable performance settings persisted as JSON. Loaded once at startup;
 * absent or malformed files fall back to defaults and (re)write themselves.
 */
public final class PerfConfig {
    /** Master switch. */
    public boolean fastStart = true;
    /**
     * Starts each join at a small render distance and widens it; see Ramp.
     */
    public boolean joinRamp = true;
    /**
     * Lets chunkUploadDeadlineNs tighten the engine's upload deadline.
     */
    public boolean chunkThrottle = true;
    /** Spread resource-reload listeners over frames so gameplay keeps rendering. */
    public boolean seamlessReload = true;
    /** Max fraction of the frame budget one reload frame may spend. */
    public double reloadShare = 0.20;

    /** Frame-rate floor used by the join ramp. */
    public int minFps = 30;
    /** Don't block the title screen on non-critical listeners during the first reload. */
    public boolean earlyTitle = true;
    public boolean keepViewArea = true;
    /** Skip reload work for resources that are unchanged. */
    public boolean smartReload = true;
    public boolean atomicSwap = true;

    /** Joins start at this chunk radius, then widen one ring at a time. */
    public int rampStart = 2;
    /** Minimum ms between ramp steps. */
    public int rampStepMs = 350;

    /** Optional explicit frame budget in ms. Zero derives it from fpsLimit. */
    public double budgetMs = 0.0;

    /** Load from (and persist back to) the given JSON file. */
    public static PerfConfig load(Path file) {
        PerfConfig cfg = new PerfConfig();
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Parsing to a JsonObject first makes a non-object file throw, which falls through
                // to the defaults.
                JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
                // Gson builds the object through the no-arg constructor, so keys missing from the
                // file keep their field defaults.
                PerfConfig read = new Gson().fromJson(obj, PerfConfig.class);
                if (read != null) cfg = read;
            }
        } catch (IOException | RuntimeException ignored) {
            // Bad config must never affect the game: fall back to defaults.
        }
        // Clamp to safe ranges so a hand-edited file can't disable the ramp or
        // blow a frame budget.
        cfg.rampStart = Math.max(2, Math.min(12, cfg.rampStart));
        // Step spacing is kept between 100 and 5000 ms.
        cfg.rampStepMs = Math.max(100, Math.min(5000, cfg.rampStepMs));
        // Reload frames may use between 5% and 50% of the frame budget.
        cfg.reloadShare = Math.max(0.05, Math.min(0.5, cfg.reloadShare));
        // 15..60 fps, giving a ramp floor of 16.7..66.7 ms.
        cfg.minFps = Math.max(15, Math.min(60, cfg.minFps));
        // Zero or negative means "derive from fps". Positive values are clamped to 4..50 ms: 2
        // becomes 4, 100 becomes 50.
        cfg.budgetMs = cfg.budgetMs <= 0 ? 0.0 : Math.max(4.0, Math.min(50.0, cfg.budgetMs));
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Gson g = new GsonBuilder().setPrettyPrinting().create();
            // Always rewritten, so clamped values and any newly added fields are written back to
            // disk.
            Files.write(file, g.toJson(cfg).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) { /* never fail startup over config persistence */ }
        return cfg;
    }
}
