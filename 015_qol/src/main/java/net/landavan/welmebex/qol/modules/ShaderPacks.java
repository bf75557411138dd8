package net.landavan.welmebex.qol.modules;

import java.util.function.BooleanSupplier;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.IrisCompat;
import net.landavan.welmebex.qol.core.Setting;

/**
 * Iris interop: what our Skybox, Optimized Rain, Weather Changer, Motion Blur and Entity Lighting do
 * while a shader pack is on. The toggles that feed them stay untouched — a pack off takes our
 * effects fully back.
 */
public final class ShaderPacks extends net.landavan.welmebex.qol.core.Module {

    /**
     * Indexes into the policy options, in the order they are listed there.
     */
    private static final int UTILITIES_WIN = 0;
    private static final int PACK_WINS = 1;

    private static ShaderPacks instance;

    private final Setting.Mode policy = add(new Setting.Mode("policy", "When a shader pack is on", 0,
            "Utilities win", "Pack wins", "Off with packs"));

    public ShaderPacks() {
        super("shader_packs", "Shader Packs",
                "Decides what Skybox, Optimized Rain, Weather Changer, Motion Blur and Entity Lighting "
                        + "do while an Iris shader pack is on. Switched off, the Utilities' effects "
                        + "win over the pack's.",
                Category.VISUAL, "SP", false);
        add(new Setting.Info("status", "Iris", ShaderPacks::status));
        instance = this;
    }

    private static String status() {
        if (!IrisCompat.installed()) {
            return "Not installed";
        }
        if (!IrisCompat.packActive()) {
            return "No shader pack on";
        }
        int choice = choice();
        return choice == UTILITIES_WIN ? "Pack on: Utilities win"
                : choice == PACK_WINS ? "Pack on: the pack wins" : "Pack on: effects off";
    }

    private static int choice() {
        ShaderPacks self = instance;
        // With the module off or not yet built, this behaves as "Utilities win", so a pack never
        // overrides our effects.
        return self != null && self.isEnabled() ? self.policy.index : UTILITIES_WIN;
    }

    /** The Skybox may draw itself. */
    public static boolean sky() {
        // Under both "Pack wins" and "Off with packs" the sky yields to a running pack.
        return !IrisCompat.packActive() || choice() == UTILITIES_WIN;
    }

    /** Our weather — Optimized Rain, Weather Changer and the lightning passes — may draw itself. */
    public static boolean weather() {
        return !IrisCompat.packActive() || choice() == UTILITIES_WIN;
    }

    /** Motion Blur may run; only "Off with packs" stops it while a pack is on. */
    public static boolean motionBlur() {
        // Index 0 or 1 passes, so only index 2 stops it.
        return !IrisCompat.packActive() || choice() <= PACK_WINS;
    }

    /** Entity Lighting is off while a pack is on, whatever the policy says. */
    public static boolean entityLighting() {
        return !IrisCompat.packActive();
    }

    /** The status line for modules that lose to a running pack; null when Iris is not here. */
    static Setting.Info note(BooleanSupplier allowed, String paused) {
        if (!IrisCompat.installed()) {
            return null;
        }
        return new Setting.Info("shader_pack", "With a shader pack", () -> {
            if (!IrisCompat.packActive()) {
                return "No pack on";
            }
            return allowed.getAsBoolean() ? "Pack on: this wins" : paused;
        });
    }
}
