package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.Setting;

/** Pins the FOV modifier back to its unmodified value. */
public final class NoFovEffects extends Module {

    private static NoFovEffects instance;

    private final Setting.Bool bow =
            add(new Setting.Bool("bow", "Also remove bow zoom", true));

    public NoFovEffects() {
        super("no_fov", "No FOV Effects",
                "Sprinting, speed effects and flying no longer change your field of view.",
                Category.VISUAL, "NF", false);
        instance = this;
    }

    /**
     * The field of view modifier to render with.
     *
     * @param vanilla     the modifier vanilla would apply
     * @param useTicks    how many ticks the local player has been drawing their bow
     */
    public static float apply(float vanilla, int useTicks) {
        NoFovEffects m = instance;
        // When disabled, or before any instance exists, the vanilla modifier passes through
        // unchanged.
        if (m == null || !m.isEnabled()) return vanilla;
        // With bow zoom kept, the zoom is rebuilt on its own. 10 ticks gives t 0.5, so 1 - 0.15 *
        // 0.25 = 0.9625. From 20 ticks it holds at 0.85.
        if (!m.bow.value && useTicks > 0) {
            // Keep a bow zoom curve while every other effect is removed.
            float t = Math.min(1f, useTicks / 20f);
            return 1f - 0.15f * t * t;
        }
        // 1 is the unmodified modifier, so every other FOV change is dropped.
        return 1f;
    }
}
