package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.landavan.welmebex.client.model.PlayerStats;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

// Finding and reading the opponent. A player without known stats shows a gear-based estimate.
public final class Targeting {

    // Half-angle of the aim cone around the crosshair that lock-on accepts.
    private static final double CONE_DEGREES = 4;
    /**
     * cos(4°) ≈ 0.9976. A target is inside the cone when the cosine of its angle from the look
     * vector is at least this.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(CONE_DEGREES));

    // {id, display name}, in the order of Info.tiers.
    static final String[][] SOURCES = {
            { "welmebex", "WelmeBex" }, { "mctiers", "MCTiers" }, { "pvptiers", "PvPTiers" },
            { "subtiers", "SubTiers" }, { "mcpvp", "MCPVP" }, { "flowpvp", "FlowPvP" }
    };

    /**
     * Last lookup time per player. The whole map is dropped once it passes 256 entries.
     */
    private static final Map<UUID, Long> REQUESTED = new HashMap<>();

    private Targeting() {
    }

    public record Info(String name, String clan, int clanColor, String kit, int elo, String[] tiers,
                       float health, float maxHealth, double distance, long power, boolean ranked,
                       boolean player) {

        public String bestTier() {
            String best = null;
            // score(null) is 0, so null tiers never win. On a tie the earlier source wins, and the
            // result is null when no tier scores.
            for (String t : tiers) if (Tiers.score(t) > Tiers.score(best)) best = t;
            return best;
        }
    }

    private static boolean candidate(Minecraft mc, LivingEntity e, boolean mobs) {
        // The line-of-sight raycasts run inside the entity filter, so every living entity in the
        // search box is raycast.
        return e != mc.player && e.isAlive() && !e.isInvisible()
                && (mobs || e instanceof Player) && visible(mc, e);
    }

    // Heights up the target's box, as fractions, that the sight line is tested against.
    private static final double[] SIGHT = { 0.92, 0.5, 0.08 };

    // True when any sample point on the target is in clear line of sight from the player's eyes.
    public static boolean visible(Minecraft mc, LivingEntity e) {
        if (mc.player == null || mc.level == null) return false;
        Vec3 eye = mc.player.getEyePosition(1f);
        AABB box = e.getBoundingBox();
        // Sampling follows the box's vertical centre line at 92%, 50% and 8% of its height.
        double x = (box.minX + box.maxX) / 2, z = (box.minZ + box.maxZ) / 2;
        for (double f : SIGHT) {
            Vec3 point = new Vec3(x, box.minY + box.getYsize() * f, z);
            // Fluids are ignored, so water or lava between the two never blocks sight.
            ClipContext ray = new ClipContext(eye, point,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player);
            // MISS means no block lies between the eye and the point.
            if (mc.level.clip(ray).getType() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    // What lock-on is aimed at. A target on the look ray wins, nearest first; otherwise the one
    // closest to the crosshair inside the cone.
    public static LivingEntity scan(Minecraft mc, double reach, boolean mobs) {
        if (mc.player == null || mc.level == null) return null;
        Vec3 eye = mc.player.getEyePosition(1f);
        Vec3 look = mc.player.getViewVector(1f);
        Vec3 end = eye.add(look.scale(reach));
        double cosLimit = CONE_COS;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                mc.player.getBoundingBox().inflate(reach), e1 -> candidate(mc, e1, mobs))) {
            AABB box = e.getBoundingBox();
            // Measured to the centre of the body.
            Vec3 to = box.getCenter().subtract(eye);
            double dist = to.length();
            // Skipping distances under 0.01 avoids normalising a near-zero vector.
            if (dist > reach || dist < 0.01) continue;

            double score;
            // The box is widened by 0.25 on each side for the look-ray test.
            if (box.inflate(0.25).clip(eye, end).isPresent()) {
                // On the look ray: always beats anything that is only inside the cone.
                score = dist * 0.001;
            } else {
                double cos = to.normalize().dot(look);
                if (cos < cosLimit) continue;
                // The angle term dominates: cos 0.999 adds 1.0, while a distance of 5 adds only
                // 0.005.
                score = 1.0 + (1.0 - cos) * 1000.0 + dist * 0.001;
            }
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    // Every target within reach with a line of sight, without an aim filter.
    public static List<LivingEntity> around(Minecraft mc, double reach, boolean mobs) {
        if (mc.player == null || mc.level == null) return List.of();
        List<LivingEntity> list = new ArrayList<>();
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                mc.player.getBoundingBox().inflate(reach), e1 -> candidate(mc, e1, mobs))) {
            // Squared distance between entity positions, not eye to body centre as in scan().
            if (e.distanceToSqr(mc.player) <= reach * reach) list.add(e);
        }
        return list;
    }

    // Records when each player was last looked up; the cache decides whether a fetch happens.
    private static PlayerStats stats(UUID uuid) {
        long now = System.currentTimeMillis();
        Long last = REQUESTED.get(uuid);
        // The timestamp is refreshed at most every 2 seconds. The stats call below runs on every
        // invocation.
        if (last == null || now - last > 2000) {
            REQUESTED.put(uuid, now);
            // Clearing empties the whole map, resetting every player's timestamp at once.
            if (REQUESTED.size() > 256) REQUESTED.clear();
        }
        return StatsBridge.stats(uuid);
    }

    public static Info info(LivingEntity e) {
        Minecraft mc = Minecraft.getInstance();
        // Distance is 0 when there is no local player.
        double dist = mc.player == null ? 0 : Math.sqrt(mc.player.distanceToSqr(e));
        String[] tiers = new String[SOURCES.length];
        String clan = null;
        int clanColor = 0xFFB4B9C6;
        String kit = "";
        int elo = 0;
        int best = 0;
        boolean player = e instanceof Player;

        if (e instanceof Player p) {
            PlayerStats stats = stats(p.getUUID());
            if (stats != null) {
                // The category hint may be null when the bridge is unavailable.
                String category = stats.getBestAvailableGamemode(StatsBridge.category());
                kit = category == null ? "" : category;
                if (category != null) {
                    PlayerStats.GamemodeStats visible = stats.getVisibleWelmebexEloStats(category);
                    if (visible != null) {
                        elo = visible.getElo();
                        // Slots 0..5 follow SOURCES order.
                        tiers[0] = visible.getTier();
                        best = Math.max(best, elo);
                    }
                    tiers[1] = tier(stats.getMctiersGamemode(category));
                    tiers[2] = tier(stats.getPvptiersGamemode(category));
                    tiers[3] = tier(stats.getSubtiersGamemode(category));
                    tiers[4] = tier(stats.getMcpvpGamemode(category));
                    tiers[5] = tier(stats.getFlowpvpGamemode(category));
                }
                // Elo and tier scores share one scale. Elo 1800 with an HT2 tier (2000) gives best
                // = 2000.
                for (String t : tiers) best = Math.max(best, Tiers.score(t));
                if (stats.getClan() != null && stats.getClan().getTag() != null) {
                    clan = stats.getClan().getTag();
                    clanColor = parseColor(stats.getClan().getColorHex());
                }
            }
        }

        // Only a positive best counts as ranked. Otherwise the gear estimate is used.
        long power = best > 0 ? playerPower(best, e.getUUID()) : gearPower(e);
        String name = e instanceof Player p ? p.getGameProfile().name() : e.getName().getString();
        return new Info(name, clan, clanColor, kit, elo, tiers,
                e.getHealth() + e.getAbsorptionAmount(), e.getMaxHealth(), dist, power, best > 0, player);
    }

    private static String tier(PlayerStats.GamemodeStats stats) {
        return stats == null ? null : stats.getTier();
    }

    private static int parseColor(String hex) {
        try {
            // Alpha is forced opaque: "#FF5555" gives 0xFFFF5555. A null or malformed hex falls
            // back to the default grey.
            return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
        } catch (RuntimeException ignored) {
            return 0xFFB4B9C6;
        }
    }

    // Power from the best score, growing faster than linearly, with a small jitter seeded by the
    // player's UUID so equal scores don't read identical.
    static long playerPower(int score, java.util.UUID uuid) {
        // Score 2250 gives 9005; score 1000 gives about 1517.
        double base = 5.0 + 9000.0 * Math.pow(score / 2250.0, 2.2);
        // The jitter factor lies in 0.96..1.04 and is fixed per UUID.
        double jitter = 1.0 + (((uuid.hashCode() & 0xffff) / 65535.0) - 0.5) * 0.08;
        return Math.max(1, Math.round(base * jitter));
    }

    // Estimate from max health and armour, for entities without stats.
    static long gearPower(LivingEntity e) {
        // 20 max health and 20 armour give 80 + 500 = 580 before the ±5% jitter.
        double base = e.getMaxHealth() * 4.0f + e.getArmorValue() * 25;
        double jitter = 1.0 + (((e.getUUID().hashCode() & 0xffff) / 65535.0) - 0.5) * 0.10;
        return Math.max(1, Math.round(base * jitter));
    }

    // World -> screen from the camera's axes and field of view. Null when it is behind the camera.
    public static float[] project(Minecraft mc, Vec3 world, int sw, int sh) {
        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 d = world.subtract(cam.position());
        Vector3fc f = cam.forwardVector();
        Vector3fc u = cam.upVector();
        Vector3fc l = cam.leftVector();

        double z = d.x * f.x() + d.y * f.y() + d.z * f.z();
        // Points behind the camera or closer than 0.05 are dropped, which also avoids dividing by
        // a near-zero depth.
        if (z < 0.05) return null;
        // Negated so that x grows to the right.
        double x = -(d.x * l.x() + d.y * l.y() + d.z * l.z());
        double y = d.x * u.x() + d.y * u.y() + d.z * u.z();

        double tanV = Math.tan(Math.toRadians(cam.getFov() / 2.0));
        // The horizontal half-angle tangent follows from the vertical one and the aspect ratio.
        double tanH = tanV * sw / sh;
        // x/z/tanH in -1..1 maps to 0..sw. y is flipped because screen y grows downwards.
        return new float[]{ (float) ((1 + x / z / tanH) / 2 * sw),
                (float) ((1 - y / z / tanV) / 2 * sh) };
    }
}
