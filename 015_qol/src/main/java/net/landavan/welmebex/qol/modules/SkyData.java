package net.landavan.welmebex.qol.modules;

import com.mojang.blaze3d.platform.NativeImage;

import net.landavan.welmebex.qol.core.IrisCompat;
import net.landavan.welmebex.qol.ui.Compat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Feeds the sky and weather effects the camera, the sun, the weather and the lightning through one
 * small texture, a single row of RGBA texels:
 * <ul>
 *   <li>texel 0: the camera's yaw over 360° and pitch over 180°, two u16 values.</li>
 *   <li>texel 1: {@code tan(fov/2)} and the aspect ratio, each over 4.</li>
 *   <li>texel 2: the sky clock in centiseconds mod 2^24; alpha 255 for a full-sphere sky, else 191.</li>
 *   <li>texel 3: the sun angle as a fraction of a turn and the sky's rain level.</li>
 *   <li>texel 4: the smoothed rain level and how open to the sky the camera is.</li>
 *   <li>texel 5: the rain clock in milliseconds mod 2^22; alpha is Optimized Rain's strength,
 *       0..2 over the whole byte.</li>
 *   <li>texel 6: the camera's x and z, each mod 48.</li>
 *   <li>texel 7: the camera's y mod 48 and the Skybox render scale.</li>
 *   <li>texel 8: the lightning flash strength and its age over 3.</li>
 *   <li>texel 9: the flash's azimuth as a fraction of a turn and its distance.</li>
 *   <li>texel 10: the flash seed and Weather Changer's brightness, 0..2 mapped to 0..1.</li>
 *   <li>texel 11: red is full while an Iris shader pack is on.</li>
 *   <li>texel 12: the clear color in R, G, B; alpha is full while the sky is composited.</li>
 * </ul>
 */
public final class SkyData {

    /** The registered id of the sky data texture. */
    private static final Identifier DATA = Identifier.fromNamespaceAndPath(
            "welmebex_qol", "textures/effect/sky_data.png");

    /**
     * Created lazily by ensure(). update() does nothing until it exists.
     */
    private static DynamicTexture texture;
    private static double skySeconds;
    // Elapsed rain animation time, in seconds.
    private static double rainSeconds;

    /**
     * Starts at class load. The first dt is clamped to 0.25 s by update().
     */
    private static long lastNanos = System.nanoTime();

    /** The displayed rain level, eased toward its target at Weather Changer's fade rate. */
    private static double rainSmooth;
    /** The sky's rain level while Weather Changer overrides it, eased at its fade rate. */
    private static double weatherSmooth;
    // The sky rain level last written, read from other threads.
    private static volatile double currentWeather;
    /** How open to the sky the camera is, eased: 1 in the open, 0 under cover. */
    private static double openSmooth = 1;

    /** The current field of view, written by the render thread. */
    public static volatile float fov = 70;

    /** Debug switch: rain always falls on the camera. */
    private static final boolean FORCE_RAIN = Boolean.getBoolean("welmebex.debug.rain");

    /** True when our sky is composited: a Skybox sky, no shader pack and no separate transparency. */
    public static boolean compositesSky() {
        Minecraft mc = Minecraft.getInstance();
        return Skybox.skyId(mc) != null && !IrisCompat.packActive() && !Compat.separateTransparency(mc);
    }

    /** The clear color of the current level frame. */
    private static float clearR;

    private static float clearG;

    private static float clearB;

    private static boolean composite;

    /** Records, once per level frame, whether the sky is composited and the frame's clear color. */
    public static void levelFrame(Vector4f clear) {
        composite = compositesSky();
        if (clear != null) {
            clearR = clear.x;
            clearG = clear.y;
            clearB = clear.z;
        }
    }

    // Texels in the data row.
    private static final int W = 13;

    /** A [0, 1] float as a clamped byte. */
    private static int byte8(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    static void ensure(Minecraft mc) {
        if (texture == null) {
            // One row of W texels, one for each entry in the list above.
            NativeImage img = new NativeImage(W, 1, true);
            texture = new DynamicTexture(() -> "WelmeBex sky data", img);
            mc.getTextureManager().register(DATA, texture);
        }
    }

    /** A [0, 1] value as a clamped u16. */
    private static int v16(double normalized) {
        return (int) Math.max(0, Math.min(65535, Math.round(normalized * 65535)));
    }

    /** Two u16 values in one ABGR texel: the first in R (high byte) and G, the second in B and A. */
    private static int texel(int red, int green) {
        // Inputs must be 0..65535 or the high byte spills into the next channel; v16 guarantees
        // this. Example: red 0x1234 gives R = 0x12 and G = 0x34.
        return (green & 0xFF) << 24 | (green >> 8) << 16 | (red & 0xFF) << 8 | (red >> 8);
    }

    /** A 24-bit value in B, G, R (high byte to low), with the given alpha. */
    private static int time24(long value, int alpha) {
        // The value's high byte lands in B and its low byte in R. Alpha must be 0..255.
        return alpha << 24 | (int) (value >> 16 & 0xFF) << 16 | (int) (value >> 8 & 0xFF) << 8 | (int) (value & 0xFF);
    }

    /** The sun's angle in radians; a fixed angle outside the overworld. */
    static double sunAngle(Minecraft mc) {
        if (mc.level.dimension() != Level.OVERWORLD) {
            return 1.5 * Math.PI;
        }
        long time = mc.level.getOverworldClockTime();
        // A day is 24000 ticks, and phase 0 falls at tick 6000. Example: tick 18000 gives phase
        // 0.5, eased 0.5, and an angle of π/2 + (1 + 0.5) / 3 * 2π = 1.5π.
        double phase = (time / 24000.0 - 0.25) % 1;
        // Java's % keeps the sign of the dividend, so ticks before 6000 give a negative phase.
        if (phase < 0) {
            phase++;
        }
        // The eased term is 0 at phase 0 and 1 at phase 1, so the angle runs a whole turn and
        // joins up across the wrap.
        double eased = 0.5 - Math.cos(phase * Math.PI) / 2;
        return Math.PI / 2 + (phase * 2 + eased) / 3 * Math.PI * 2;
    }

    /** The position within a 48-block period, as [0, 1). */
    private static double wrap48(double value) {
        // Floor-based, so negative coordinates wrap too: -1 gives 47/48.
        return (value - 48 * Math.floor(value / 48)) / 48;
    }

    /** The sky's rain level, Weather Changer's override included. */
    public static double weather() {
        return currentWeather;
    }

    /** Refreshes the sky data texture for this frame. */
    public static void update() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (texture == null || level == null || texture.getPixels() == null) {
            return;
        }

        boolean sky = Skybox.skyId(mc) != null;
        boolean rain = OptimizedRain.active(mc);
        if (!sky && !rain && !WeatherChanger.lightningPass(mc)) {
            // Returning here also leaves lastNanos stale. The next update's dt is then held down
            // by the 0.25 s clamp.
            return; // no effect reads the texture this frame
        }

        long now = System.nanoTime();
        // The clamp keeps a pause or hitch from jumping the clocks and the easing by more than a
        // quarter second.
        double dt = Math.min(0.25, (now - lastNanos) / 1e9);
        lastNanos = now;
        skySeconds += dt * Skybox.speed();
        rainSeconds += dt * OptimizedRain.speed();

        Camera camera = mc.gameRenderer.mainCamera();
        // The double modulo maps negative yaw into [0, 360).
        double yaw = ((camera.yRot() % 360) + 360) % 360;
        double pitch = Math.max(-90, Math.min(90, camera.xRot()));

        double half = Math.tan(Math.toRadians(SkyData.fov) / 2);
        // max(1, height) avoids a division by zero while the window has no height.
        double aspect = (double) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());

        boolean overworld = level.dimension() == Level.OVERWORLD;
        double realWeather = overworld ? Math.max(0, Math.min(1, level.getRainLevel(1))) : 0;

        // While Weather Changer overrides the sky, ease toward its level instead of jumping.
        double weather = realWeather;
        if (overworld && WeatherChanger.overriding()) {
            // Moves a fraction min(1, dt * rate) of the gap each frame. When dt * rate reaches 1
            // it snaps to the target.
            weatherSmooth += (WeatherChanger.skyRain(realWeather) - weatherSmooth) * Math.min(1, dt * WeatherChanger.fadeRate());
            weather = weatherSmooth;
        } else {
            // Tracks the real level while not overriding, so a new override eases from the sky as
            // it stands.
            weatherSmooth = realWeather;
        }
        currentWeather = weather;

        double rainEff = 0;
        double open = 1;
        if (rain) {
            BlockPos top = BlockPos.containing(camera.position());
            double raining = FORCE_RAIN ? 1 : overworld ? WeatherChanger.dropRain(realWeather) : 0;
            boolean rainy = FORCE_RAIN || WeatherChanger.overriding()
                    || level.getPrecipitationAt(top) == Biome.Precipitation.RAIN;
            double targetRain = rainy ? raining : 0;
            // Open when nothing blocking motion stands above the camera's block.
            boolean exposed = top.getY() + 1 >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, top.getX(), top.getZ());
            rainSmooth += (targetRain - rainSmooth) * Math.min(1, dt * WeatherChanger.fadeRate());
            openSmooth += ((exposed ? 1 : 0) - openSmooth) * Math.min(1, dt * 4);
            rainEff = rainSmooth;
            open = openSmooth;
        } else {
            // Keeps easing with Optimized Rain off, so the lightning gate below sees a current
            // rain level.
            rainSmooth += ((overworld ? WeatherChanger.dropRain(realWeather) : 0) - rainSmooth) * Math.min(1, dt * WeatherChanger.fadeRate());
        }
        LightningFx.update(mc, dt, overworld && WeatherChanger.storm() && rainSmooth > 0.35);

        NativeImage img = texture.getPixels();
        img.setPixelABGR(0, 0, texel(v16(yaw / 360), v16((pitch + 90) / 180)));
        // For fov 70: tan 35° ≈ 0.700, and / 4 gives 0.175, about 11469 as a u16. Values of 4 or
        // more clamp.
        img.setPixelABGR(1, 0, texel(v16(half / 4), v16(aspect / 4)));
        // 100 ticks per sky-clock second. It wraps at 2^24, after about 167772 sky-clock seconds.
        img.setPixelABGR(2, 0, time24((long) (skySeconds * 100) & 0xFFFFFFL, Skybox.fullSphere() ? 255 : 191));
        img.setPixelABGR(3, 0, texel(v16((sunAngle(mc) / (2 * Math.PI) % 1 + 1) % 1), v16(weather)));
        img.setPixelABGR(4, 0, texel(v16(rainEff), v16(open)));
        // The millisecond clock wraps at 2^22, after about 4194 rain-clock seconds.
        img.setPixelABGR(5, 0, time24((long) (rainSeconds * 1000) & 0x3FFFFFL,
                (int) Math.round(Math.max(0.0, Math.min(2.0, OptimizedRain.strength())) * 127.5)));
        Vec3 pos = camera.position();
        img.setPixelABGR(6, 0, texel(v16(wrap48(pos.x)), v16(wrap48(pos.z))));
        img.setPixelABGR(7, 0, texel(v16(wrap48(pos.y)), v16(Skybox.renderScale())));
        img.setPixelABGR(8, 0, texel(v16(LightningFx.flash()), v16(LightningFx.age() / 3.0)));
        img.setPixelABGR(9, 0, texel(v16(LightningFx.azimuth() / (2 * Math.PI)), v16(LightningFx.distance())));
        img.setPixelABGR(10, 0, texel(v16(LightningFx.seed()),
                v16(Math.max(0.0, Math.min(2.0, WeatherChanger.brightness())) / 2.0)));
        // ABGR order: full alpha and full red.
        img.setPixelABGR(11, 0, IrisCompat.packActive() ? 0xFF0000FF : 0xFF000000);
        img.setPixelABGR(12, 0,
                (composite && sky ? 255 : 0) << 24 | byte8(clearB) << 16 | byte8(clearG) << 8 | byte8(clearR));
        // Uploads once, after every texel for the frame is written.
        texture.upload();
    }
}
