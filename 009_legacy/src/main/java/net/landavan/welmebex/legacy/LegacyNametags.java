/*
 * render drops non-class_988 entities, returns early when all three config features are off, and
 * skips entities beyond the distance limit or without lines to show. Otherwise it reports the
 * distance to LegacyNametagLodController and draws up to two lines stacked above the given point.
 * Lines come from three lookups merged by composeLines and are cached per UUID for 200 ms in an
 * access-ordered map capped at 512. Each draw is bracketed by class_2403.method_9791 and
 * method_9792, with a finally block that runs the reset calls even if drawing throws.
 */
package net.landavan.welmebex.legacy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1600;
import net.minecraft.class_2403;
import net.minecraft.class_2520;
import net.minecraft.class_370;
import net.minecraft.class_520;
import net.minecraft.class_533;
import net.minecraft.class_864;
import net.minecraft.class_988;

import org.lwjgl.opengl.GL11;

/**
 * Draws clan, badge and friend lines above player nametags, using a short-lived
 * per-player cache of the composed lines.
 */
public final class LegacyNametags {
    private static final double MAX_DISTANCE_SQ = 96.0D * 96.0D;
    private static final long REFRESH_MS = 200L;
    private static final int MAX_ENTRIES = 512;
    private static final Map<UUID, CachedLines> CACHE =
            new LinkedHashMap<UUID, CachedLines>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, CachedLines> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    private LegacyNametags() {
    }

    public static void render(
            class_864 entity,
            double x,
            double y,
            double z,
            int maxDistance,
            float yaw,
            float pitch,
            class_370 renderer
    ) {
        if (!(entity instanceof class_988) || renderer == null) return;
        LegacyConfig config = LegacyConfig.get();
        if (!config.nametag && !config.clanTags && !config.friends) return;
        class_1600 client = class_1600.method_2965();
        class_864 camera = client.method_9388();
        if (camera == null || entity.method_4446()) return;
        // maxDistance is clamped to 0 to 96 before squaring. Example: 64 allows up to 4096, while
        // 200 is cut to 96, which allows 9216.
        double allowedDistance = Math.min(96.0D, Math.max(0.0D, maxDistance));
        double cameraDistanceSq = entity.method_2548(camera);
        if (cameraDistanceSq > Math.min(MAX_DISTANCE_SQ, allowedDistance * allowedDistance)) return;
        CachedLines lines = lines(
                entity.method_6099(), config, System.currentTimeMillis());
        // composeLines puts the friend star on the lower line, so a friend with no clan tag and no
        // badge still passes this check.
        if (lines.badge.isEmpty() && lines.clan.isEmpty()) return;
        // Recording comes before the cutoff test, so every eligible nametag counts toward next
        // frame's cutoff, including ones hidden this frame.
        LegacyNametagLodController.record(cameraDistanceSq);
        if (!LegacyNametagLodController.shouldRender(cameraDistanceSq)) return;

        boolean sneaking = entity.method_2513();
        // The badge line sits at y + 0.25 + nametagDistance. The clan line is 0.24 higher when a
        // badge line exists, and at the same height otherwise.
        double baseY = y + 0.25D + config.nametagDistance;
        double badgeY = baseY;
        double clanY = badgeY + (lines.badge.isEmpty() ? 0.0D : 0.24D);
        if (!lines.clan.isEmpty()) {
            draw(renderer, lines.clan, x, clanY, z, yaw, pitch,
                    sneaking, config.nametagBackground, config.fastNames);
        }
        if (!lines.badge.isEmpty()) {
            draw(renderer, lines.badge, x, badgeY, z, yaw, pitch,
                    sneaking, config.nametagBackground, config.fastNames);
        }
    }

    /**
     * Example: ("ABC", null, true) gives {"ABC", "§a★§r"}, and ("", "Gold", true) gives {"",
     * "§a★§r Gold"}; the star carries Minecraft formatting codes.
     */
    static String[] composeLines(String clan, String badge, boolean friend) {
        String upper = clan == null ? "" : clan;
        String lower = badge == null ? "" : badge;
        if (friend) {
            lower = "§a★§r" + (lower.isEmpty() ? "" : " " + lower);
        }
        return new String[] { upper, lower };
    }

    /**
     * A hit needs now < refreshAt: lines stored at 1000 are reused through 1199. The lookups run
     * outside the lock, so two simultaneous misses both compute, and the later put wins.
     */
    private static CachedLines lines(UUID uuid, LegacyConfig config, long now) {
        synchronized (CACHE) {
            CachedLines cached = CACHE.get(uuid);
            if (cached != null && now < cached.refreshAt) return cached;
        }
        String clan = config.clanTags ? SocialSummaryCache.tag(uuid) : "";
        String badge = config.nametag ? ProfileCache.badge(uuid, false) : "";
        boolean friend = config.friends && SocialManager.isFriend(uuid);
        String[] composed = composeLines(clan, badge, friend);
        CachedLines updated = new CachedLines(
                composed[0], composed[1], now + REFRESH_MS);
        synchronized (CACHE) {
            CACHE.put(uuid, updated);
        }
        return updated;
    }

    private static void draw(
            class_370 renderer,
            String text,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean background,
            boolean fastNames
    ) {
        // With fastNames, widths come from LegacyNametagWidthCache and may be up to 10 s old;
        // otherwise the text is measured on each draw.
        int width = fastNames
                ? LegacyNametagWidthCache.width(renderer, text)
                : renderer.method_954(text);
        class_2403.method_9791();
        try {
            class_2403.method_9814(x, y, z);
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            class_2403.method_9817(-yaw, 0.0F, 1.0F, 0.0F);
            class_2403.method_9817(pitch, 1.0F, 0.0F, 0.0F);
            class_2403.method_9800(-0.025F, -0.025F, 0.025F);
            class_2403.method_9832();
            class_2403.method_9843();
            class_2403.method_9805(770, 771, 1, 0);
            class_2403.method_9811(false);
            if (sneaking) class_2403.method_9840();
            else class_2403.method_9838();
            // The background spans the text width plus one unit on each side, vertically from -1
            // to renderer.field_1141.
            if (background) drawBackground(width, renderer.field_1141);
            class_2403.method_9855();
            int left = -width / 2;
            // Sneaking draws the text once with color 0x80FFFFFF. Otherwise a faint 0x20FFFFFF
            // pass is drawn, then a 0xFFFFFFFF pass between method_9840 and method_9811(true), and
            // method_9811(false) is called again after it.
            if (sneaking) {
                renderer.method_4247(text, left, 0, 0x80FFFFFF);
            } else {
                renderer.method_4247(text, left, 0, 0x20FFFFFF);
                class_2403.method_9840();
                class_2403.method_9811(true);
                renderer.method_4247(text, left, 0, 0xFFFFFFFF);
                class_2403.method_9811(false);
            }
        } finally {
            class_2403.method_9855();
            class_2403.method_9840();
            class_2403.method_9811(true);
            class_2403.method_9830();
            class_2403.method_9842();
            class_2403.method_9825(1.0F, 1.0F, 1.0F, 1.0F);
            class_2403.method_9792();
        }
    }

    /**
     * Emits four vertices with x at ±(width / 2 + 1) and y from -1 to fontHeight. Example: width
     * 40 gives x from -21 to 21.
     */
    private static void drawBackground(int width, int fontHeight) {
        class_2403.method_9856();
        class_520 buffer = class_533.method_9926().method_9928();
        buffer.method_9737(7, class_2520.field_11207);
        buffer.method_9742(-width / 2.0F - 1.0F, -1.0D, 0.0D).method_9731(0.0F, 0.0F, 0.0F, 0.25F).method_9750();
        buffer.method_9742(-width / 2.0F - 1.0F, fontHeight, 0.0D).method_9731(0.0F, 0.0F, 0.0F, 0.25F).method_9750();
        buffer.method_9742(width / 2.0F + 1.0F, fontHeight, 0.0D).method_9731(0.0F, 0.0F, 0.0F, 0.25F).method_9750();
        buffer.method_9742(width / 2.0F + 1.0F, -1.0D, 0.0D).method_9731(0.0F, 0.0F, 0.0F, 0.25F).method_9750();
        class_533.method_9926().method_9927();
    }

    /**
     * Immutable snapshot of both lines; once now reaches refreshAt, lines recomposes it.
     */
    private static final class CachedLines {
        private final String clan;
        private final String badge;
        private final long refreshAt;

        private CachedLines(String clan, String badge, long refreshAt) {
            this.clan = clan;
            this.badge = badge;
            this.refreshAt = refreshAt;
        }
    }
}
