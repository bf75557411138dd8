package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.IrisCompat;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/** Replaces the game's rain with a light, see-through shader rain. The Weather Changer can also drive it
 *  while a pack is active; all of it is gated by {@link ShaderPacks#weather()}. */
public final class OptimizedRain extends net.landavan.welmebex.qol.core.Module {

    /**
     * Set by the constructor. Until then, the static queries report off and the multipliers return
     * 1.0.
     */
    private static OptimizedRain instance;

    private final Setting.Slider strength = add(new Setting.Slider("strength", "Strength", 0.25, 2.0, 0.25, 1.0, "x"));
    private final Setting.Slider speed = add(new Setting.Slider("speed", "Fall speed", 0.5, 2.0, 0.25, 1.0, "x"));
    private final Setting.Bool splashes = add(new Setting.Bool("hide_splashes", "Hide splash particles", true));

    public OptimizedRain() {
        super("optimized_rain", "Optimized Rain",
                "Replaces the game's rain with a light, see-through shader rain that costs hardly any frames."
                        + " Also used by the Weather Changer while on; off, the Weather Changer shows the game's"
                        + " own rain and snow.",
                Category.VISUAL, "OR", false);
        // The note is added only when ShaderPacks.note gives one.
        Setting.Info pack = ShaderPacks.note(ShaderPacks::weather, "Pack on: the pack's rain (Shader Packs)");
        if (pack != null) add(pack);
        instance = this;
    }

    /** Whether the shader rain should draw now; only in the overworld. */
    public static boolean active(Minecraft mc) {
        OptimizedRain self = instance;
        // Needs the module on, or the Weather Changer forcing rain while a pack is active. Either
        // way, ShaderPacks.weather() must allow it and the player must be in the overworld.
        return self != null && (self.isEnabled()
                        || WeatherChanger.forcesRain() && IrisCompat.packActive())
                && ShaderPacks.weather()
                && mc.level != null && mc.level.dimension() == Level.OVERWORLD;
    }

    /** Whether the module itself is switched on. */
    public static boolean enabled() {
        OptimizedRain self = instance;
        return self != null && self.isEnabled();
    }

    /** Whether the game's own rain is hidden in favour of the shader rain. */
    public static boolean hidesVanillaRain() {
        OptimizedRain self = instance;
        // Unlike active(), this checks overriding() rather than forcesRain() and has no dimension
        // check.
        return self != null && (self.isEnabled()
                        || WeatherChanger.overriding() && IrisCompat.packActive())
                && ShaderPacks.weather();
    }

    /** Whether rain splash particles are hidden: by the setting, or always while the Weather Changer overrides. */
    public static boolean hideSplashes() {
        OptimizedRain self = instance;
        boolean shaderRain = self != null
                && (self.isEnabled() || WeatherChanger.overriding() && IrisCompat.packActive());
        // The hide_splashes setting counts only while the module itself is on. With it off,
        // splashes are hidden only while the Weather Changer overrides with a pack active.
        return shaderRain && (self.isEnabled() && self.splashes.value || WeatherChanger.overriding())
                && ShaderPacks.weather();
    }

    public static double speed() {
        OptimizedRain self = instance;
        // 1.0 leaves the rain unscaled when no instance exists.
        return self == null ? 1.0 : self.speed.value;
    }

    public static double strength() {
        OptimizedRain self = instance;
        return self == null ? 1.0 : self.strength.value;
    }
}
