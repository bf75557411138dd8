/*
 * Reports the motion blur strength as a level from 1 to 9 together with the matching post effect
 * identifier. Both return their off value, 0 or null, when the module is missing or disabled, or
 * when ShaderPacks.motionBlur() is false. The pack note is added only when ShaderPacks.note
 * returns one.
 */
package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.resources.Identifier;

public final class MotionBlur extends net.landavan.welmebex.qol.core.Module {

    private static MotionBlur instance;
    /**
     * Ten slots let levels 1 to 9 index directly, leaving slot 0 unused; identifiers are created
     * on first use and then reused.
     */
    private static final Identifier[] EFFECTS = new Identifier[10];

    private final Setting.Slider strength = add(new Setting.Slider("strength", "Strength", 1, 9, 1, 5, ""));

    public MotionBlur() {
        super("motion_blur", "Motion Blur", "Smooth trails when you turn, made with a real shader.",
                Category.VISUAL, "MB", false);
        Setting.Info pack = ShaderPacks.note(ShaderPacks::motionBlur, "Pack on: paused (Shader Packs)");
        if (pack != null) {
            add(pack);
        }
        instance = this;
    }

    public static int level() {
        MotionBlur self = instance;
        if (self == null || !self.isEnabled() || !ShaderPacks.motionBlur()) {
            return 0;
        }
        // Rounding and then clamping keeps the result between 1 and 9, so a strength of 4.5 gives
        // level 5.
        return Math.max(1, Math.min(9, (int) Math.round(self.strength.value)));
    }

    public static boolean isOurs(Identifier id) {
        // Matches any of the level identifiers created by effect.
        return id != null && "welmebex_qol".equals(id.getNamespace())
                && id.getPath().startsWith("motion_blur_");
    }

    public static Identifier effect() {
        MotionBlur self = instance;
        if (self == null || !self.isEnabled() || !ShaderPacks.motionBlur()) {
            return null;
        }
        int level = (int) Math.round(self.strength.value);
        level = Math.max(1, Math.min(9, level));
        if (EFFECTS[level] == null) {
            EFFECTS[level] = Identifier.fromNamespaceAndPath("welmebex_qol", "motion_blur_" + level);
        }
        return EFFECTS[level];
    }
}
