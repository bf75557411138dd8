package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Marks, on each nearby target's hitbox, the closest point to your eye: aiming at that cube uses the
 * full extent of your reach. Rendered in world space so it sits on the body and moves with it.
 */
public final class OptimalAim extends net.landavan.welmebex.qol.core.Module {
    private static OptimalAim instance;

    private final Setting.Slider maxDistance = add(new Setting.Slider("max_distance", "Max distance", 2.0, 6.0, 0.1, 3.0, " blocks"));
    private final Setting.Bool inReachOnly = add(new Setting.Bool("in_reach_only", "Only within max distance", true));
    private final Setting.Slider size = add(new Setting.Slider("size", "Cube size", 0.04, 0.30, 0.01, 0.10, ""));
    private final Setting.Tint color = add(new Setting.Tint("color", "Color", 0));
    private final Setting.Slider fill = add(new Setting.Slider("fill", "Fill opacity", 0.0, 1.0, 0.05, 0.45, ""));
    private final Setting.Bool playersOnly = add(new Setting.Bool("players_only", "Players only", true));
    private final Setting.Bool throughWalls = add(new Setting.Bool("through_walls", "Through walls", false));

    /** Minimum marker range when markers are not limited to the max distance. */
    private static final double SHOW_RANGE = 12.0;

    public OptimalAim() {
        super("optimal_aim", "Optimal Aim", "Marks the closest point of a target's hitbox: aim there to use your full reach.", Category.PVP, "OA", false);
        instance = this;
    }

    /** The point of {@code box} nearest {@code eye}, clamped axis by axis. Inside the box it returns
     *  the eye itself. */
    static Vec3 closestPoint(AABB box, Vec3 eye) {
        return new Vec3(
            clamp(eye.x, box.minX, box.maxX),
            clamp(eye.y, box.minY, box.maxY),
            clamp(eye.z, box.minZ, box.maxZ));
    }

    private static double clamp(double v, double lo, double hi) {
        // Returns lo below the range, otherwise min(v, hi). For example, clamp(5, 0, 2) is 2 and
        // clamp(-1, 0, 2) is 0.
        return v < lo ? lo : Math.min(v, hi);
    }

    public static void emit(float partialTicks) {
        OptimalAim m = instance;
        if (m == null || !m.isEnabled()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || player.isSpectator()) return;

        Vec3 eye = player.getEyePosition(partialTicks);
        // With max distance 3.0, the limit is 3.0 when restricted to reach and 12.0 otherwise.
        double limit = m.inReachOnly.value ? m.maxDistance.value : Math.max(m.maxDistance.value, SHOW_RANGE);
        int argb = m.color.argb();
        // The tint's alpha is replaced by the fill slider. For example, fill 0.45 gives
        // round(114.75) = 115 as the fill alpha.
        int fillArgb = ((int) Math.round(m.fill.value * 255.0)) << 24 | (argb & 0xFFFFFF);
        GizmoStyle style = GizmoStyle.strokeAndFill(argb, 2.0f, fillArgb);
        double half = m.size.value / 2.0;
        // The search starts from the player's whole box while the limit is measured from the eye,
        // so 2 extra blocks keep edge targets inside it.
        AABB search = player.getBoundingBox().inflate(limit + 2.0);

        for (Entity e : mc.level.getEntities(player, search)) {
            if (!(e instanceof LivingEntity living) || !living.isAlive() || living.isSpectator() || living.isInvisibleTo(player)) continue;
            if (m.playersOnly.value && !(e instanceof Player)) continue;
            // Move the hitbox to the interpolated render position.
            Vec3 drawn = e.getPosition(partialTicks);
            AABB box = e.getBoundingBox().move(drawn.x - e.getX(), drawn.y - e.getY(), drawn.z - e.getZ());
            Vec3 point = closestPoint(box, eye);
            // This is the eye's distance to the nearest box surface, which is 0 when the eye is
            // inside the hitbox.
            if (point.distanceTo(eye) > limit) continue;
            if (!m.throughWalls.value && blocked(mc, player, eye, point)) continue;
            Gizmos.cuboid(new AABB(point.x - half, point.y - half, point.z - half,
                point.x + half, point.y + half, point.z + half), style);
        }
    }

    /** Whether terrain stops the view before the marked point: one ray cast per target. */
    private static boolean blocked(Minecraft mc, LocalPlayer player, Vec3 eye, Vec3 point) {
        // Only block colliders stop the ray. Fluids never hide a marker.
        HitResult hit = mc.level.clip(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // An impact within a hair of the target means clear line of sight.
        return hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceToSqr(eye) < point.distanceToSqr(eye) - 1.0e-4;
    }
}
