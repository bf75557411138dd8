package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;

/**
 * Hold a key to zoom in, while the scroll wheel zooms further in and out.
 *
 * Scrolling only changes the zoom while the key is held. Once the key is
 * released, the scrolled zoom resets to the configured base zoom.
 */
public final class Zoom extends net.landavan.welmebex.qol.core.Module {

    /**
     * MIN and MAX bound only the scrolled zoom, which can go past the slider's 2x to 10x range.
     */
    private static final double MIN = 1.5;
    private static final double MAX = 30.0;
    private static final double STEP = 0.5;

    private static Zoom instance;

    /** The field of view divisor currently applied, eased toward the target. */
    private static float current = 1.0f;
    /** Scrolled zoom during a hold, reset once the key is released. */
    private static double session;
    private static long lastNanos = System.nanoTime();

    private final Setting.Slider factor = add(new Setting.Slider("factor", "Zoom", 2.0, 10.0, 0.5, 4.0, "x"));
    private final Setting.Bool smooth = add(new Setting.Bool("smooth", "Smooth animation", true));
    private final Setting.Bool slowMouse = add(new Setting.Bool("slow_mouse", "Slower mouse while zoomed", true));
    private final Setting.Bool scroll = add(new Setting.Bool("scroll_zoom", "Scroll wheel changes the zoom", true));
    private final Setting.Bool invert = add(new Setting.Bool("scroll_invert", "Scroll down zooms in", false));

    public Zoom() {
        super("zoom", "Zoom", "Hold the zoom key to look closer. While you hold it, the scroll wheel zooms further in and out.", Category.VISUAL, "ZO", true);
        holdKey = true;
        instance = this;
    }

    private boolean zooming() {
        return isEnabled() && key != null && key.isDown();
    }

    private double level() {
        return session > 0 ? session : factor.value;
    }

    /** Applied to the field of view every frame, returning the divided value. */
    public static float apply(float fov) {
        Zoom zoom = instance;
        if (zoom == null) return fov;

        long now = System.nanoTime();
        // dt is capped at 0.1 s, so the first frame after a long gap does not snap.
        float dt = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        boolean on = zoom.zooming();
        float target = on ? (float) zoom.level() : 1.0f;
        if (zoom.smooth.value) {
            // Frame-rate independent ease.
            current += (target - current) * Math.min(1f, dt * 14f);
            // Snaps when within 0.01, so the ease ends exactly on the target.
            if (Math.abs(target - current) < 0.01f) current = target;
        } else {
            current = target;
        }
        // The scroll is reset only after the target is chosen, so releasing the key eases back out
        // from the current zoom.
        if (!on) session = 0;
        // A divisor at or below 1 returns the FOV unchanged instead of widening it.
        return current <= 1.0f ? fov : fov / current;
    }

    /** Consumes a scroll while zoomed; false leaves hotbar scrolling alone. */
    public static boolean scroll(double amount) {
        Zoom zoom = instance;
        if (zoom == null || amount == 0 || !zoom.scroll.value || !zoom.zooming()) return false;
        // Example: level 4 and one scroll notch of 1.0 gives 4.5, or 3.5 when inverted.
        double next = zoom.level() + (zoom.invert.value ? -amount : amount) * STEP;
        session = Math.max(MIN, Math.min(MAX, next));
        return true;
    }

    /** Mouse sensitivity scale, slower while zoomed in. */
    public static double mouseScale() {
        Zoom zoom = instance;
        if (zoom == null || !zoom.slowMouse.value || current <= 1.0f) return 1.0;
        // Sensitivity falls with the zoom: 4x zoom gives 0.25.
        return 1.0 / current;
    }
}
