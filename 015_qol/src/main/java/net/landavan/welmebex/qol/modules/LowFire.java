package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;

public final class LowFire extends net.landavan.welmebex.qol.core.Module {

    private static LowFire instance;

    /**
     * Screen offset from 0.1 to 0.6 in steps of 0.05, default 0.35.
     */
    private final Setting.Slider height = add(new Setting.Slider("height", "Lower by", 0.1, 0.6, 0.05, 0.35, ""));

    public LowFire() {
        super("low_fire", "Low Fire", "Lowers the fire on your screen so it does not block your view.",
                Category.PVP, "LF", false);
        instance = this;
    }

    public static float offset() {
        LowFire self = instance;
        // Returns 0 before any instance exists or while disabled.
        return self != null && self.isEnabled() ? (float) self.height.value : 0f;
    }
}
