package net.landavan.welmebex.perf.core;

/**
 * Narrow view of the engine the perf core needs each tick/reload. Kept tiny and
 * framework-free so the core never imports {@code net.minecraft.*}.
 */
public interface PerfBackend {
    /** True while a world is loaded (a player is connected). */
    boolean inWorld();

    /** Render cap in FPS, or a large value when the engine reports unlimited (e.g. 260). */
    int fpsLimit();

    /** The user-chosen render distance in chunks (the ramp's target). */
    int renderDistance();

    /** True once the world has loaded chunks. */
    boolean worldHasChunks();
}
