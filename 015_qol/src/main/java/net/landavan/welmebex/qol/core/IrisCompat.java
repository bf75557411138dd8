package net.landavan.welmebex.qol.core;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Optional Iris support. Iris is reached only through reflection, so the game runs without it,
 * and any failure is treated as no shader pack running.
 */
public final class IrisCompat {

    /**
     * Read once at class load. A mod list change needs a restart.
     */
    private static final boolean INSTALLED = FabricLoader.getInstance().isModLoaded("iris");

    private static Object api;
    private static Method inUse;
    private static boolean broken;
    private static long frame;
    /**
     * Starts at -1 while frame starts at 0, so the first call always asks Iris.
     */
    private static long readFrame = -1;
    private static boolean cached;

    private IrisCompat() {}

    /** True when the Iris jar is on the instance. Says nothing about whether a pack is loaded. */
    public static boolean installed() {
        return INSTALLED;
    }

    /** Call once per frame; {@link #packActive} asks Iris at most once per frame. */
    public static void newFrame() {
        // Without this call, packActive keeps returning the first answer it got.
        frame++;
    }

    /** Whether a shader pack is currently running. Defaults to false on any failure. */
    public static boolean packActive() {
        // Once broken is set it stays set, so Iris is never asked again this run.
        if (!INSTALLED || broken) return false;
        if (readFrame == frame) return cached;
        readFrame = frame;
        try {
            // The reflective lookups run once. The instance and method are reused on later frames.
            if (inUse == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                IrisCompat.api = api.getMethod("getInstance").invoke(null);
                inUse = api.getMethod("isShaderPackInUse");
            }
            // A null or non-Boolean result counts as no pack.
            cached = Boolean.TRUE.equals(inUse.invoke(api));
        } catch (Throwable t) {
            // Report once and stop asking.
            broken = true;
            // Makes this call return off as well, not the previous frame's value.
            cached = false;
            System.err.println("[WelmeBex Utilities] Could not ask Iris about shader packs, treating it as off: " + t);
        }
        return cached;
    }
}
