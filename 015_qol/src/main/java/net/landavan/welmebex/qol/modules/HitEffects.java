/*
 * Holds the hit-effect settings and copies all of them into HitFxRender's static fields on each
 * always call. Sounds and the combo counter default to on, while the three shader-based toggles
 * default to off. The constructor starts HitFxRender once when the module is built, and the
 * settings sync keeps the renderer's copy current from then on.
 */
package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.fx.FxStyle;
import net.landavan.welmebex.qol.fx.HitFxRender;
import net.minecraft.client.Minecraft;

/** Hit effects feedback: sounds + combo counter by default, with shader effects
 * (particles, screen pulses, world shader) opt-in per sub-toggle. */
public final class HitEffects extends net.landavan.welmebex.qol.core.Module {

    private final Setting.Bool sounds = add(new Setting.Bool("sounds", "Sounds", true));
    private final Setting.Bool counter = add(new Setting.Bool("combo_counter", "Combo counter", true));
    private final Setting.Bool particles = add(new Setting.Bool("particles", "Particles (shader)", false));
    private final Setting.Bool screen = add(new Setting.Bool("screen", "Screen pulses (shader)", false));
    private final Setting.Bool worldShader = add(new Setting.Bool("world_shader",
            "World shader", false));
    private final Setting.Mode style = add(new Setting.Mode("style", "Style", 0,
            "Ember", "Storm", "Void", "Frost", "Sakura", "Glitch"));
    private final Setting.Slider intensity = add(new Setting.Slider("intensity",
            "Intensity", 0.4, 1.5, 0.05, 1.0, "x"));
    private final Setting.Slider opacity = add(new Setting.Slider("opacity", "Particle opacity",
            0.15, 1.0, 0.05, 0.65, ""));
    private final Setting.Slider volume = add(new Setting.Slider("volume", "Volume",
            0.0, 1.0, 0.05, 0.8, ""));

    public HitEffects() {
        super("hit_effects", "Hit Effects",
                "Sounds and a combo counter for the hits you land. Shader effects are optional.",
                Category.PVP, "HF", true);
        restoreEnabled(true);
        HitFxRender.start();
    }

    @Override
    public void always(Minecraft mc) {
        // Mirroring isEnabled here lets HitFxRender see a disabled module on the next call, even
        // though it keeps running.
        HitFxRender.enabled = isEnabled();
        HitFxRender.sounds = sounds.value;
        HitFxRender.counter = counter.value;
        HitFxRender.particles = particles.value;
        HitFxRender.screen = screen.value;
        HitFxRender.worldShader = worldShader.value;
        // The mode index is clamped into FxStyle.names() before lookup; with six names, index 9
        // becomes 5 and -1 becomes 0, so a bad saved index cannot throw.
        HitFxRender.style = FxStyle.names().get(Math.max(0, Math.min(FxStyle.names().size() - 1,
                style.index)));
        HitFxRender.intensity = intensity.value;
        HitFxRender.opacity = opacity.value;
        HitFxRender.volume = volume.value;
    }
}
