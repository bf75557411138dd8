/*
 * Decides for each entity whether it gets an outline and in which colour, and keeps that colour
 * and an outline-features flag in thread-local slots for callers on the same thread. colorFor
 * checks debug glow first, then the relation rules from config and SocialSummaryCache. Only for an
 * entity that earns a colour does it raycast from the interpolated camera to three heights on the
 * target. parseColor turns config hex strings into RGB ints, with a fallback.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.client.DebugGlowManager;
import net.minecraft.class_1600;
import net.minecraft.class_234;
import net.minecraft.class_236;
import net.minecraft.class_864;
import net.minecraft.class_988;

/** Bridges tiers glow rules to 1.8's vanilla outline pipeline via a thread-local colour. */
public final class LegacyGlow {
    private static final ThreadLocal<Integer> OUTLINE_COLOR = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> OUTLINE_FEATURES = new ThreadLocal<>();

    private LegacyGlow() {}

    public static Integer currentColor() {
        return OUTLINE_COLOR.get();
    }

    /**
     * A null colour removes the slot, so currentColor returns null afterwards rather than a stale
     * value.
     */
    public static void setColor(Integer color) {
        if (color == null) OUTLINE_COLOR.remove();
        else OUTLINE_COLOR.set(color);
    }

    /** True while outline features are being rendered on this thread. */
    public static boolean renderingOutlineFeatures() {
        // An absent value reads as false.
        return Boolean.TRUE.equals(OUTLINE_FEATURES.get());
    }

    public static void setRenderingOutlineFeatures(boolean rendering) {
        if (rendering) OUTLINE_FEATURES.set(Boolean.TRUE);
        else OUTLINE_FEATURES.remove();
    }

    /** Colour for vanilla glow, or {@code null} to leave the entity untouched. */
    public static Integer colorFor(class_864 entity, float delta) {
        class_1600 client = class_1600.method_2965();
        if (!(entity instanceof class_988) || client.field_10310 == null || client.field_3803 == null
                || entity.method_4446()) {
            return null;
        }
        // Debug glow is checked before the self test, so it can apply to the local player too.
        if (DebugGlowManager.shouldGlow(entity.method_6099())) return parseColor("#00f5ff", 0x00F5FF);
        if (entity == client.field_10310) return null;
        LegacyConfig config = LegacyConfig.get();
        Integer color = relationColor(SocialSummaryCache.relation(entity.method_6099()),
                config.glow, config.glowSelf, config.glowAlly, config.glowEnemy,
                "clan".equals(config.glowSelfMode)
                        ? SocialSummaryCache.clanColor(entity.method_6099())
                        : config.glowSelfColor,
                config.glowAllyColor, config.glowEnemyColor);
        // The raycasts only run when a relation colour was found.
        if (color != null && visible(client, entity, delta)) return color;
        return null;
    }

    static Integer relationColor(String relation, boolean master, boolean self, boolean ally,
            boolean enemy, String selfColor, String allyColor, String enemyColor) {
        // "self_clan" must match exactly, while ally and enemy match by prefix. Any other
        // relation, a null relation, or the master switch turned off yields null.
        if (!master || relation == null) return null;
        if ("self_clan".equals(relation)) {
            return self ? parseColor(selfColor, 0x22C55E) : null;
        }
        if (relation.startsWith("ally_")) return ally ? parseColor(allyColor, 0x38BDF8) : null;
        if (relation.startsWith("enemy_")) return enemy ? parseColor(enemyColor, 0xFF2F2F) : null;
        return null;
    }

    static int parseColor(String value, int fallback) {
        // The whole string must be six hex digits with an optional leading #: "#22c55e" gives
        // 0x22C55E, while "#FFF" or null returns the fallback.
        if (value == null || !value.matches("#?[0-9a-fA-F]{6}")) return fallback;
        return Integer.parseInt(value.charAt(0) == '#' ? value.substring(1) : value, 16);
    }

    private static boolean visible(class_1600 client, class_864 target, float delta) {
        class_864 camera = client.method_9388();
        if (camera == null) return false;
        class_236 from = new class_236(
                interpolate(camera.field_3211, camera.field_3252, delta),
                interpolate(camera.field_3212, camera.field_3253, delta) + camera.method_2544(),
                interpolate(camera.field_3213, camera.field_3254, delta));
        double x = interpolate(target.field_3211, target.field_3252, delta);
        double y = interpolate(target.field_3212, target.field_3253, delta);
        double z = interpolate(target.field_3213, target.field_3254, delta);
        // Height is at least 1.8. At 1.8 the samples sit 1.584, 0.936 and 0.324 above the feet,
        // and any one clear line makes the target visible.
        double h = Math.max(1.8, target.field_3207);
        return clear(client, from, new class_236(x, y + h * .88, z))
                || clear(client, from, new class_236(x, y + h * .52, z))
                || clear(client, from, new class_236(x, y + h * .18, z));
    }

    private static double interpolate(double previous, double current, float delta) {
        return previous + (current - previous) * delta;
    }

    private static boolean clear(class_1600 client, class_236 from, class_236 to) {
        class_234 hit = client.field_3803.method_3615(from, to, false, true, false);
        // A line counts as clear when the ray result is null, its field_600 is null, or that
        // field_600's method_620 to the target point is under 0.09.
        return hit == null || hit.field_600 == null
                || hit.field_600.method_620(to) < 0.09;
    }
}
