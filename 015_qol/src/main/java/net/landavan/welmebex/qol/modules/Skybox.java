package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

// Replaces the sky with an animated shader sky, with its own choice per dimension.
public final class Skybox extends Module {

    public static final String[] IDS = { "galaxy", "clouds", "aurora", "planet", "synthwave" };
    private static final String[] NAMES = { "Galaxy and Black Hole", "Epic Clouds", "Northern Lights",
            "Alien World", "Neon Dusk" };
    /**
     * OTHER holds IDS.length + 2 entries: index 0 is "Same as Overworld", indices 1..5 are the
     * skies in IDS order, and the last is "Vanilla". other() depends on this layout.
     */
    private static final String[] OTHER = new String[IDS.length + 2];

    static {
        OTHER[0] = "Same as Overworld";
        System.arraycopy(NAMES, 0, OTHER, 1, NAMES.length);
        OTHER[OTHER.length - 1] = "Vanilla";
    }

    /**
     * The most recently constructed module is the one used. Every static accessor falls back to a
     * default while it is null.
     */
    private static Skybox instance;

    private final Setting.Mode sky = add(new Setting.Mode("sky", "Sky", 0, NAMES));
    private final Setting.Mode netherSky = add(new Setting.Mode("nether_sky", "Nether sky", 0, OTHER));
    private final Setting.Mode endSky = add(new Setting.Mode("end_sky", "End sky", 0, OTHER));
    private final Setting.Slider speed = add(new Setting.Slider("speed", "Animation speed", 0.25, 3.0, 0.25, 1.0, "x"));
    private final Setting.Mode quality = add(new Setting.Mode("quality", "Quality", 0, "Fast", "Balanced", "High"));
    private final Setting.Bool below = add(new Setting.Bool("below_horizon", "Sky below the horizon too", true));
    private final Setting.Bool fog = add(new Setting.Bool("fog", "Fade the distance fog into the sky", true));
    private final Setting.Bool hideClouds = add(new Setting.Bool("hide_clouds", "Hide the game's clouds", true));

    public Skybox() {
        super("skybox", "Skybox",
                "Replaces the sky with an animated shader sky that has its own day and night: galaxy with a black hole, epic clouds, northern lights and more. Works in the Nether and the End too.",
                Category.VISUAL, "SK", false);
        // The note is added only when ShaderPacks returns one.
        Setting.Info pack = ShaderPacks.note(ShaderPacks::sky, "Pack on: paused (Shader Packs)");
        if (pack != null) add(pack);
        instance = this;
    }

    // Which shader sky to draw this frame. Null defers to vanilla.
    public static String skyId(Minecraft mc) {
        Skybox self = instance;
        if (self == null || !self.isEnabled() || mc.level == null || !ShaderPacks.sky()) return null;
        int choice = self.sky.index;
        if (mc.level.dimension() == Level.NETHER) choice = other(self.netherSky.index, choice);
        else if (mc.level.dimension() == Level.END) choice = other(self.endSky.index, choice);
        // A negative choice means vanilla for this dimension. The clamp stops an out-of-range
        // saved index from reading past IDS.
        return choice < 0 ? null : IDS[Math.max(0, Math.min(IDS.length - 1, choice))];
    }

    // 0 = same as the Overworld setting, 1..N = that sky, last = vanilla.
    private static int other(int index, int overworld) {
        if (index <= 0) return overworld;
        // With five skies, index 6 gives -1 (vanilla) and index 3 gives sky 2, which is "aurora".
        return index >= OTHER.length - 1 ? -1 : index - 1;
    }

    public static double speed() {
        Skybox self = instance;
        return self == null ? 1.0 : self.speed.value;
    }

    // 1.0 at high, 0.7 at balanced, 0.5 at fast.
    public static double renderScale() {
        Skybox self = instance;
        // With no instance this reads as High, so the scale is 1.0.
        int q = self == null ? 2 : self.quality.index;
        return q <= 0 ? 0.5 : (q == 1 ? 0.7 : 1.0);
    }

    // Whether the dome covers the whole sphere or stops at the horizon.
    public static boolean fullSphere() {
        Skybox self = instance;
        return self == null || self.below.value;
    }

    // Hide the game's clouds only while the custom sky is shown.
    public static boolean hidesClouds() {
        Skybox self = instance;
        return self != null && self.hideClouds.value && skyId(Minecraft.getInstance()) != null;
    }

    private static double smooth(double a, double b, double x) {
        // Smoothstep: t is clamped to 0..1 and then eased. An x halfway between a and b gives 0.5.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    // Tints the distance fog towards the sky shader's colours, following the sun height and the rain.
    // Only the overworld, and only while no fluid already owns the fog.
    public static void tintFog(FogData data, Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        String id = skyId(mc);
        // A non-null id means skyId already checked instance and mc.level, so neither is null past
        // this point.
        if (data == null || data.color == null || id == null || !instance.fog.value
                || mc.level.dimension() != Level.OVERWORLD
                || camera.getFluidInCamera() != FogType.NONE) return;
        int index = 0;
        // An id missing from IDS leaves index 0, the galaxy colours.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) index = i;
        float[][] c = SkyFog.COLORS[index]; // horizon, warm, zenith

        double sunY = Math.sin(SkyData.sunAngle(mc));
        // day rises from 0 at sunY -0.16 to 1 at 0.20. dusk peaks at 1 when the sun is on the
        // horizon and drops to about 0.37 at sunY ±0.22.
        double day = smooth(-0.16, 0.20, sunY);
        double dusk = Math.exp(-Math.pow(sunY / 0.22, 2));
        // Under an override the weather comes from the overlay, not the level.
        double rain = WeatherChanger.overriding()
                ? SkyData.weather()
                : Math.max(0, Math.min(1, mc.level.getRainLevel(1f)));

        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            double v = c[2][i] + (c[0][i] - c[2][i]) * day; // horizon <-> zenith with the sun
            v += (c[1][i] - v) * dusk * 0.85;                // warm band at dusk
            // Rain lifts the fog towards grey and flattens the contrast.
            double grey = (c[2][0] + c[2][1] + c[2][2]) / 3.0 + day * 0.45;
            // At full rain the colour moves 60% of the way towards grey * 0.8.
            out[i] = (float) (v + (grey * 0.8 - v) * rain * 0.6);
        }
        // Only RGB changes; the fog's existing alpha is kept.
        data.color.set(out[0], out[1], out[2], data.color.w());
    }
}
