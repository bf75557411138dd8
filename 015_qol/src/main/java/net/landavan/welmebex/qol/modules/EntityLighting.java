package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Lights entities the way the sun lights the world. Only the direction of the
 * game's own entity light changes: a key light follows the sun by day and, if
 * enabled, the moon by night, dimmed by rain, and a soft fill light comes from
 * the opposite side and above so the shadow side doesn't go fully black.
 * Default off.
 */
public final class EntityLighting extends net.landavan.welmebex.qol.core.Module {
    /** Minecraft's own entity light directions. */
    private static final Vector3fc VANILLA_0 = new Vector3f(0.2f, 1f, -0.7f).normalize();
    private static final Vector3fc VANILLA_1 = new Vector3f(-0.2f, 1f, 0.7f).normalize();

    /** The light directions used for the model in the inventory. */
    private static final Vector3fc UI_0 = new Vector3f(0.2f, -1f, 1f).normalize();
    private static final Vector3fc UI_1 = new Vector3f(-0.2f, -1f, 0f).normalize();

    // How far the sun's path is tilted off the vertical east-west plane.
    private static final double TILT = Math.toRadians(20);

    private static EntityLighting instance;

    private final Setting.Slider strength = add(new Setting.Slider("strength", "Strength", 0, 1, 0.05, 0.80, ""));
    private final Setting.Slider softness = add(new Setting.Slider("softness", "Light wrap (soft fill)", 0, 1, 0.05, 0.50, ""));
    private final Setting.Bool moon = add(new Setting.Bool("moon", "Moon light at night", true));
    // The inventory model gets the same lighting; off by default.
    private final Setting.Bool ui = add(new Setting.Bool("ui", "Also light your model in the inventory", false));

    // Rain cover, eased over time and carried across frames.
    private static double overcast;
    /**
     * Static, so easing state is shared across instances and frames.
     */
    private static long lastNanos = System.nanoTime();

    // The results of compute, read by both call sites.
    private static float weight;
    private static final Vector3f KEY = new Vector3f();
    private static final Vector3f FILL = new Vector3f();

    public EntityLighting() {
        super("entity_lighting", "Entity Lighting",
                "Players, armor, mobs and held items are shaded by the sun by day "
                        + "and the moon by night, with a soft fill light on the shadow "
                        + "side. Only the direction of the game's own entity light "
                        + "changes: no extra rendering, no FPS cost.",
                Category.VISUAL, "EL", false);
        Setting.Info pack = ShaderPacks.note(ShaderPacks::entityLighting, "Pack on: the pack lights entities");
        if (pack != null) add(pack);
        instance = this;
    }

    private static boolean active() {
        EntityLighting self = instance;
        // A strength of 0 counts as inactive, so the vanilla lights are left untouched.
        return self != null && self.isEnabled() && self.strength.value > 0;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // edge0 and edge1 must differ or this divides by zero.
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /**
     * Works out this frame's key and fill directions and the blend weight.
     * Only runs in the overworld while the module is active.
     */
    private static boolean compute(Minecraft mc) {
        ClientLevel level = mc.level;
        if (!active() || level == null || level.dimension() != Level.OVERWORLD) return false;
        EntityLighting self = instance;
        double angle = SkyData.sunAngle(mc);
        float height = (float) Math.sin(angle);
        // Sun direction: x runs east-west; the height is split between y and z by the tilt. At
        // noon (height 1) this is (0, about 0.94, about 0.34).
        float sx = (float) Math.cos(angle);
        float sy = (float) (height * Math.cos(TILT));
        float sz = (float) (height * Math.sin(TILT));

        // day ramps from 0 to 1 as the sun's height goes from -0.1 to 0.1.
        float day = smoothstep(-0.1f, 0.1f, height);
        long now = System.nanoTime();
        // dt is capped at 0.25 s so a long stall can't snap the overcast value.
        double dt = Math.min(0.25, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;
        double rain = Math.max(0.0, Math.min(1.0, level.getRainLevel(1.0f)));
        // Follow the weather override the same way the sky does.
        double target = WeatherChanger.overriding() ? WeatherChanger.skyRain(rain) : rain;
        // Eases toward the target at 1.5 per second.
        overcast += (target - overcast) * Math.min(1.0, dt * 1.5);
        // Full rain leaves 40% of the key light's strength.
        float dim = (float) (1.0 - 0.6 * overcast);

        boolean moonLight = self.moon.value;
        float k = day * dim;
        // The moon is at most 0.7 of the sun's strength.
        float m = moonLight ? (1f - day) * 0.7f * dim : 0f;
        // Subtracting m flips the key to the opposite of the sun's direction at night, where the
        // moon is. Near dusk, k and m can cancel to almost zero length.
        KEY.set(sx * (k - m), sy * (k - m), sz * (k - m));

        // The fill comes from the side opposite the key, raised toward the sky.
        float len = KEY.length();
        // Near zero length the key has no usable direction, so the fill falls back to straight up.
        if (len > 1e-3f) {
            // A unit vector from the key's horizontal opposite, raised by 0.6 before normalising.
            FILL.set(-KEY.x / len * 0.8f, 0.6f, -KEY.z / len * 0.8f).normalize();
        } else {
            FILL.set(0f, 1f, 0f);
        }
        // Fill length is softness times 1.1 when clear and up to 1.5 in full rain. With softness
        // 0.5 and no rain, this gives 0.55.
        FILL.mul((float) (self.softness.value * (1.1 + 0.4 * overcast)));

        // With moon light off, the weight falls to 0 at night and the vanilla directions return.
        weight = (float) self.strength.value * (moonLight ? 1f : day);
        return true;
    }

    /**
     * World entities.
     *
     * @return true when the light directions were written
     */
    public static boolean levelLights(Vector3f light0, Vector3f light1) {
        // compute runs first, so the shared KEY, FILL and weight are updated even when the second
        // check then returns false.
        if (!compute(Minecraft.getInstance()) || !ShaderPacks.entityLighting()) return false;
        // A weight of 0 gives the vanilla direction, 1 gives the computed one.
        VANILLA_0.lerp(KEY, weight, light0);
        VANILLA_1.lerp(FILL, weight, light1);
        return true;
    }

    /**
     * The model in the inventory.
     *
     * @return true when the light directions were written
     */
    public static boolean uiLights(Vector3f light0, Vector3f light1) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // compute is not called here; KEY, FILL and weight are whatever the last compute call
        // left.
        if (!active() || !instance.ui.value || player == null
                || mc.level == null || mc.level.dimension() != Level.OVERWORLD) {
            return false;
        }
        // Rotate the world light around the vertical by the player's yaw to put
        // it where it sits relative to their model.
        double yaw = Math.toRadians(player.getYRot());
        float fx = (float) -Math.sin(yaw);
        float fz = (float) Math.cos(yaw);
        toUi(KEY, fx, fz, light0);
        toUi(FILL, fx, fz, light1);
        UI_0.lerp(light0, weight, light0);
        UI_1.lerp(light1, weight, light1);
        return true;
    }

    /**
     * Rotates a world direction about the vertical to the player's heading and
     * maps it into the inventory model's space.
     */
    private static void toUi(Vector3fc world, float fx, float fz, Vector3f out) {
        // Splits the horizontal part into the player's right and forward axes. At yaw 0 (fx 0, fz
        // 1), right = -x and forward = z.
        float right = world.x() * -fz + world.z() * fx;
        float forward = world.x() * fx + world.z() * fz;
        // Right and y are negated, matching the UI constants, whose vertical parts are negative
        // where the vanilla ones are positive.
        out.set(-right, -world.y(), forward);
    }
}
