package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.IrisCompat;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

/**
 * Shows clear weather, rain or a storm on your own screen, whatever the server
 * is doing. It never touches the server: the rain and thunder levels the client
 * draws from are eased toward the chosen weather.
 *
 * While Shader Packs pauses it, the real weather shows.
 */
public final class WeatherChanger extends net.landavan.welmebex.qol.core.Module {

    private static final String[] WEATHER = {"Real", "Clear", "Rain", "Storm"};

    /**
     * Set by the constructor; the static helpers read it, and most of them treat null as off.
     */
    private static WeatherChanger instance;

    private final Setting.Mode weather = add(new Setting.Mode("weather", "Weather", 3, WEATHER));
    private final Setting.Slider intensity = add(new Setting.Slider("intensity", "Rain intensity", 0.2, 1.0, 0.1, 1.0, ""));
    private final Setting.Slider fade = add(new Setting.Slider("fade", "Change time", 1.0, 20.0, 1.0, 6.0, "s"));
    private final Setting.Bool lightning = add(new Setting.Bool("lightning", "Lightning in storms", true));
    private final Setting.Slider frequency = add(new Setting.Slider("frequency", "Lightning frequency", 0.25, 3.0, 0.25, 1.0, "x"));
    private final Setting.Slider brightness = add(new Setting.Slider("brightness", "Flash brightness", 0.0, 2.0, 0.25, 1.0, "x"));
    private final Setting.Bool bolt = add(new Setting.Bool("bolt", "Show the bolt in the sky", true));
    private final Setting.Bool thunder = add(new Setting.Bool("thunder", "Thunder sound", true));
    private final Setting.Slider thunderVolume = add(new Setting.Slider("thunder_volume", "Thunder volume", 0.0, 1.0, 0.1, 0.8, ""));

    /** Live visual rain amount, eased toward the target so changes fade in. */
    private static double shownRain;
    /** Live visual thunder amount, eased toward the target. */
    private static double shownThunder;
    /** True while the override is easing, so the levels start from what was real. */
    private static boolean fading;

    public WeatherChanger() {
        super("weather_changer", "Weather Changer", "Shows clear weather, rain or a thunderstorm with lightning on your screen only: the game's own rain and snow (cold biomes snow), or the shader rain while Optimized Rain is on. Visual only: the real weather and the game rules stay as the server has them.", Category.VISUAL, "WC", false);
        Setting.Info pack = ShaderPacks.note(ShaderPacks::weather, "Pack on: paused (Shader Packs)");
        if (pack != null) add(pack);
        instance = this;
    }

    private static int mode() {
        WeatherChanger m = instance;
        // Returns 0 (real weather) unless the module exists, is enabled and ShaderPacks.weather()
        // allows it. Every other check keys off this, so index 0 ("Real") behaves the same as off.
        return m != null && m.isEnabled() && ShaderPacks.weather() ? m.weather.index : 0;
    }

    public static boolean overriding() {
        return mode() > 0;
    }

    /** True when the override is on and no shader pack is active. */
    public static boolean drivesAtmosphere() {
        return overriding() && !IrisCompat.packActive();
    }

    /** True when the level fields also drive the particles (vanilla rain). */
    public static boolean drivesPrecipitation() {
        return drivesAtmosphere() && !OptimizedRain.enabled();
    }

    /**
     * Static and set at class load, so the first frame's gap can be long; the dt cap in frame()
     * absorbs it.
     */
    private static long lastNanos = System.nanoTime();

    /** Eases the visual rain levels toward the target over the change time. */
    static void frame(Minecraft mc) {
        long now = System.nanoTime();
        // dt is capped at 0.25 s so a stall or a pause does not jump the fade. At 60 fps, dt is
        // about 0.0167.
        double dt = Math.min(0.25, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;

        ClientLevel level = mc.level;
        // Clearing fading means the next world starts easing from its own real levels.
        if (level == null) { fading = false; return; }

        // Read the game's true levels.
        double realRain = Math.max(0, Math.min(1, level.getRainLevel(1.0f)));
        double realThunder = Math.max(0, Math.min(1, level.getThunderLevel(1.0f)));

        if (!overriding()) {
            shownRain = realRain;
            shownThunder = realThunder;
            fading = false;
            return;
        }
        // On the first overriding frame the shown levels start from the real ones, so the fade
        // never starts from stale values.
        if (!fading) {
            // Start from what the player was already seeing, so the change is smooth.
            shownRain = realRain;
            shownThunder = realThunder;
            fading = true;
        }

        int mode = mode();
        // Clear targets zero rain, Rain and Storm target the intensity, and only Storm adds
        // thunder.
        double targetRain = mode == 1 ? 0 : instance.intensity.value;
        double targetThunder = mode == 3 ? instance.intensity.value : 0;
        // Exponential ease at 3/fade per second: with a 6 s change time, 0.5 per second, about 95%
        // of the way after 6 s. The cap at 1.0 keeps a large dt from overshooting.
        double rate = Math.min(1.0, dt * fadeRate());
        shownRain += (targetRain - shownRain) * rate;
        shownThunder += (targetThunder - shownThunder) * rate;
    }

    /** The rain level actually drawn everywhere, eased during a change. */
    public static float rainLevel(float real) {
        return overriding() ? (float) shownRain : real;
    }

    /** The thunder level, never above rain so clear skies stay clear. */
    public static float thunderLevel(float real) {
        if (!overriding()) return real;
        return (float) Math.min(shownThunder, shownRain);
    }

    /** True when storm lightning should be drawn, which only happens in the overworld. */
    static boolean lightningPass(Minecraft mc) {
        return lightning() && mc.level != null && mc.level.dimension() == Level.OVERWORLD;
    }

    /** Storm also forces rain on: thunder alone draws nothing with rain at zero. */
    public static boolean forcesRain() {
        return mode() >= 2;
    }

    public static boolean storm() {
        return mode() == 3;
    }

    /** Rain the falling drops should use. */
    public static double dropRain(double real) {
        switch (mode()) {
            case 1: return 0.0;
            // Rain mode drops fall at 85% of the intensity, for example 0.85 at intensity 1.0
            // against 1.0 in Storm.
            case 2: return 0.85 * instance.intensity.value;
            case 3: return instance.intensity.value;
            case 0:
            default: return real;
        }
    }

    /**
     * Raw rain amount for the shader rain. Clear weather is an outright zero,
     * never a faint drizzle.
     */
    public static double skyRain(double real) {
        switch (mode()) {
            case 1: return 0.0;
            // Rain spans 0.42 to 0.70 over the slider's 0.2 to 1.0 range, and Storm spans 0.84 to
            // 1.0, so the two never overlap.
            case 2: return 0.35 + 0.35 * instance.intensity.value;
            case 3: return 0.80 + 0.20 * instance.intensity.value;
            case 0:
            default: return real;
        }
    }

    public static double fadeRate() {
        WeatherChanger m = instance;
        // A mode above 0 implies instance is set, so m is safe to read here. The 1.0 floor caps
        // the rate at 3 per second.
        return mode() > 0 ? 3.0 / Math.max(1.0, m.fade.value) : 1.5;
    }

    /**
     * The mode is checked first, which guarantees instance is non-null before its setting is read.
     */
    static boolean lightning() { return mode() == 3 && instance.lightning.value; }
    /**
     * With no instance, these fall back to neutral values: 1x frequency, 1x brightness, no bolt
     * and no thunder.
     */
    static double frequency() { return instance == null ? 1.0 : instance.frequency.value; }
    static double brightness() { return instance == null ? 1.0 : instance.brightness.value; }
    static boolean showBolt() { return instance != null && instance.bolt.value; }
    static double thunderVolume() { return instance != null && instance.thunder.value ? instance.thunderVolume.value : 0.0; }
}
