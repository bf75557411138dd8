package net.landavan.welmebex.client.commands;

/**
 * The one place debug actions hand their values to the rest of the mod.
 *
 * Everything here is memory only and dies with the session; nothing is
 * written to the real settings.
 */
public final class DebugOverrides {

    // -1 = no override, the real setting / measured value applies.
    private static volatile int fakeElo = -1;
    private static volatile float auraIntensity = -1f;
    private static volatile int hitStyle = -1;
    private static volatile int auraStyle = -1;

    private DebugOverrides() {}

    public static int fakeElo() {
        return fakeElo;
    }

    public static void setFakeElo(int elo) {
        // Any negative value becomes -1 (off), and values are capped at 5000.
        fakeElo = elo < 0 ? -1 : Math.min(5000, elo);
    }

    public static float auraIntensity() {
        return auraIntensity;
    }

    public static void setAuraIntensity(float intensity) {
        // Stored as a fraction from 0 to 1; negatives become -1.
        auraIntensity = intensity < 0 ? -1f : Math.min(1f, intensity);
    }

    public static int hitStyle() {
        return hitStyle;
    }

    public static void setHitStyle(int style) {
        // Style ids are not checked here. The debug actions pass either FxStyle.id or -1.
        hitStyle = style;
    }

    public static int auraStyle() {
        return auraStyle;
    }

    public static void setAuraStyle(int style) {
        auraStyle = style;
    }

    public static void reset() {
        hitStyle = -1;
        auraStyle = -1;
        fakeElo = -1;
        auraIntensity = -1f;
    }
}
