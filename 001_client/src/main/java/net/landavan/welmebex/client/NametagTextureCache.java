package net.landavan.welmebex.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bakes badge text into an offscreen texture once per unique Component and
 * draws that texture as a camera-facing billboard, using MC's own
 * {@code RenderTypes.textSeeThrough(Identifier)} render type for the baked
 * texture.
 *
 * Components are queued on a cache miss by {@link #get} and baked a few at a
 * time in {@link #drainQueue}. Entries not requested for
 * {@code ENTRY_TTL_MS} are destroyed, and the cache is capped at
 * {@code MAX_ENTRIES}. {@link #requestRebake} wipes everything on the next
 * drain so badges are re-baked against the current settings.
 */
public final class NametagTextureCache {
    private static final Logger LOG = LoggerFactory.getLogger("Welmebex/rtt");

    /** Render-to-texture is disabled when VulkanMod is loaded; callers then
     *  get {@code null} from {@link #get} and use their fallback path. */
    private static final boolean RTT_SUPPORTED =
        !FabricLoader.getInstance().isModLoaded("vulkanmod");

    static {
        if (!RTT_SUPPORTED) {
            LOG.info("[rtt] VulkanMod detected \u2014 disabling nametag render-to-texture; badges fall back to cached text.");
        }
    }

    /** 1/40 — 40 GUI pixels → 1 world unit. */
    private static final float PIXEL_SCALE = 0.025f;
    /**
     * Bakes are expensive, so each drainQueue call does at most this many; the rest stay queued in
     * request order for later calls.
     */
    private static final int MAX_BAKES_PER_TICK = 8;
    private static final int MAX_ENTRIES = 1024;
    private static final long ENTRY_TTL_MS = 10_000;
    /** Bake the badge at up to SUPERSAMPLE× its gui-pixel size, reduced
     *  until neither edge of the texture exceeds MAX_TEXTURE_DIM. */
    private static final int SUPERSAMPLE = 4;
    private static final int MAX_TEXTURE_DIM = 2048;

    /**
     * Keyed by Component equality, so equal badges share one texture. Trimming to MAX_ENTRIES
     * walks this HashMap in its own iteration order, which has nothing to do with age.
     */
    private static final Map<Component, Baked> CACHE = new HashMap<>();
    /**
     * A LinkedHashSet, so repeated misses for the same Component queue it once and bakes run in
     * first-request order.
     */
    private static final Set<Component> QUEUE = new LinkedHashSet<>();
    /**
     * Only ever incremented, one per bake, so each texture Identifier is used once.
     */
    private static int idCounter = 0;

    /** One-shot flag - set by requestRebake(), consumed by drainQueue(). */
    private static boolean rebakeRequested = false;

    public static final class Baked {
        /** Offscreen color target holding the baked glyph pixels. */
        private final TextureTarget target;
        /** Texture id registered with the TextureManager; every bake gets
         *  a fresh one. */
        private final Identifier id;
        /** MC's see-through text RenderType for {@link #id}, built once per
         *  baked texture and reused by {@link #renderBillboard}. */
        private final RenderType seeThroughType;
        /** Advance width from Font.width(component); the billboard is
         *  centred on half of it. */
        private final int width;
        /** Padded glyph bounds in gui pixels, used directly as the
         *  billboard's vertex coordinates. */
        private final int left, top, right, bottom;
        /**
         * Refreshed by get() on every hit; the TTL sweep in drainQueue compares against it.
         */
        private long lastSeenMs;

        private Baked(TextureTarget target, Identifier id, RenderType seeThroughType,
                      int width, int left, int top, int right, int bottom, long now) {
            this.target = target;
            this.id = id;
            this.seeThroughType = seeThroughType;
            this.width = width;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.lastSeenMs = now;
        }
    }

    /** Forces a re-bake of everything. Only sets a flag; the next
     *  drainQueue() does the actual wipe, so several calls in one frame
     *  collapse into one rebake. */
    public static void requestRebake() {
        rebakeRequested = true;
    }

    private NametagTextureCache() {}

    /** Returns a {@link Baked} for this Component, or {@code null} if it is
     *  not baked yet (it is then queued) or render-to-texture is disabled. */
    public static Baked get(Component component) {
        if (!RTT_SUPPORTED) return null;
        Baked baked = CACHE.get(component);
        if (baked != null) {
            // Each lookup keeps the entry alive for another ENTRY_TTL_MS.
            baked.lastSeenMs = System.currentTimeMillis();
            return baked;
        }
        // A no-op if the Component is already queued.
        QUEUE.add(component);
        return null;
    }

    /** Handles a pending rebake request, bakes up to MAX_BAKES_PER_TICK
     *  queued components, then evicts expired entries and trims the cache
     *  to MAX_ENTRIES. */
    public static void drainQueue() {
        if (!RTT_SUPPORTED) return;
        // Taken once, so every bake in this call and the TTL sweep share one timestamp.
        long now = System.currentTimeMillis();
        if (rebakeRequested) {
            rebakeRequested = false;
            // Textures are released before the map is cleared; otherwise they would stay
            // registered with nothing referencing them.
            for (Baked b : CACHE.values()) destroy(b);
            CACHE.clear();
            // Queued components are dropped too. They are queued again on their next get() miss.
            QUEUE.clear();
        }
        if (!QUEUE.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            Font font = mc.font;
            // With no font yet, the queue is left untouched and retried on the next call.
            if (font != null) {
                int baked = 0;
                Iterator<Component> it = QUEUE.iterator();
                while (baked < MAX_BAKES_PER_TICK && it.hasNext()) {
                    Component component = it.next();
                    // Removed before baking, so a Component whose bake throws is retried only if
                    // get() queues it again.
                    it.remove();
                    // Skipped entries don't count toward MAX_BAKES_PER_TICK.
                    if (component == null || CACHE.containsKey(component)) continue;
                    try {
                        CACHE.put(component, bake(mc, font, component, now));
                        baked++;
                    } catch (Throwable t) {
                        // Don't let a bad badge string take down the drain.
                        LOG.error("[rtt] bake failed", t);
                    }
                }
            }
        }
        if (!CACHE.isEmpty()) {
            Iterator<Map.Entry<Component, Baked>> it = CACHE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Component, Baked> e = it.next();
                // An entry not requested within 10 s is destroyed, even if its badge is shown
                // again later. It is then re-queued and re-baked.
                if (now - e.getValue().lastSeenMs > ENTRY_TTL_MS) {
                    destroy(e.getValue());
                    it.remove();
                }
            }
        }
        // Only reached when more than 1024 entries survived the TTL sweep.
        if (CACHE.size() > MAX_ENTRIES) {
            Iterator<Map.Entry<Component, Baked>> it = CACHE.entrySet().iterator();
            while (CACHE.size() > MAX_ENTRIES && it.hasNext()) {
                destroy(it.next().getValue());
                it.remove();
            }
        }
    }

    private static Baked bake(Minecraft mc, Font font, Component component, long now) {
        // Clamped to 1 so an empty Component still gets a non-empty texture.
        int w = Math.max(1, font.width(component));
        // Background band follows the nametag-background setting, with its
        // alpha taken from the background opacity option.
        boolean withBackground = WelmebexClientMod.isNametagBackgroundEnabled();
        // The opacity (0..1) times 255 becomes the alpha byte, with RGB left at 0 (black). For
        // example, 0.25 gives 63, which is 0x3F000000.
        int backgroundColor = withBackground
            ? ((int) (mc.options.getBackgroundOpacity(0.25f) * 255) << 24)
            : 0;
        Font.PreparedText prepared = font.prepareText(
            component.getVisualOrderText(), 0f, 0f, 0xFFFFFFFF, false, false, backgroundColor
        );
        ScreenRectangle glyphBounds = prepared.bounds();
        // 1px pad around the bounds so edge pixels aren't clipped by the
        // texture border.
        int left   = Math.min(glyphBounds.left(), 0) - 1;
        // Taking the min with 0 keeps the text origin inside the texture even if the ink starts
        // right of or below it.
        int top    = Math.min(glyphBounds.top(),  0) - 1;
        // Cover both the ink bounds and the advance width.
        int wInk   = Math.max(glyphBounds.right(), w) + 1;
        int lineH  = font.lineHeight;
        // The height covers at least one full line, even for glyphs with little ink.
        int hInk   = Math.max(glyphBounds.bottom(), lineH) + 1;
        // Example: bounds 0..40 wide, 0..9 tall, lineHeight 9. Then left = -1, top = -1, wInk =
        // 41, hInk = 10, so wRaw = 42 and hRaw = 11.
        int wRaw   = Math.max(1, wInk - left);
        int hRaw   = Math.max(1, hInk - top);

        // Largest supersample factor that keeps both edges within MAX_TEXTURE_DIM.
        int supersample = SUPERSAMPLE;
        // Example: wRaw = 600. Factor 4 gives 2400 (too big), factor 3 gives 1800 (fits). At
        // factor 1 the loop stops regardless, so an edge longer than 2048 gui px still yields a
        // texture over MAX_TEXTURE_DIM.
        while (supersample > 1) {
            // The long multiply keeps the size comparison free of int overflow.
            long targetW = (long) wRaw * supersample;
            long targetH = (long) hRaw * supersample;
            if (targetW <= MAX_TEXTURE_DIM && targetH <= MAX_TEXTURE_DIM) break;
            supersample--;
        }
        int w_ = wRaw * supersample;
        int h_ = hRaw * supersample;

        // Color-only offscreen target (no depth attachment).
        @SuppressWarnings("deprecation")
        TextureTarget target = new TextureTarget("welmebex-nametag", w_, h_, false);

        // The projection and the output override are restored in the finally
        // block even if drawing throws; otherwise later draws would keep
        // landing in this texture.
        ProjectionMatrixBuffer projBuffer = new ProjectionMatrixBuffer("welmebex-nametag");
        // Top-left origin with y pointing down, one unit per texel over the whole w_ x h_ target,
        // matching gui-space drawing.
        Matrix4f ortho = new Matrix4f().setOrtho(0, w_, h_, 0, 0.1f, 1000f, true);
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projBuffer.getBuffer(ortho), ProjectionType.ORTHOGRAPHIC);
        // Saved so the finally block puts back whatever override was active, not just null.
        GpuTextureView previousOverride = RenderSystem.outputColorTextureOverride;
        RenderSystem.outputColorTextureOverride = target.getColorTextureView();
        try {
            // Clear to fully transparent.
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(), 0);

            // Immediate buffer source; endBatch() draws into the overridden
            // output target.
            ByteBufferBuilder scratch = new ByteBufferBuilder(4096);
            MultiBufferSource.BufferSource buffer = MultiBufferSource.immediate(scratch);
            // Scale by the supersample factor so glyphs are painted at the
            // supersampled size; -left / -top moves the bounds to the
            // texture origin.
            Matrix4f pose = new Matrix4f().scaling(supersample);
            // 0xF000F0 is full-bright packed light, so the baked pixels don't depend on world
            // lighting.
            font.drawInBatch(
                component, -left, -top, 0xFFFFFFFF, /* dropShadow */ false,
                pose, buffer, Font.DisplayMode.NORMAL, backgroundColor, 0xF000F0
            );
            // This must run before the finally block resets the output override, or the batch
            // would draw to the normal target.
            buffer.endBatch();
            scratch.close();
        } finally {
            RenderSystem.outputColorTextureOverride = previousOverride;
            RenderSystem.restoreProjectionMatrix();
            projBuffer.close();
        }

        // Unique path per bake so Identifiers never collide.
        Identifier id = Identifier.fromNamespaceAndPath("welmebex", "nametag/baked_" + (idCounter++));
        // The RenderType below looks the texture up by this id, so it must be registered first.
        mc.getTextureManager().register(id, new BakedBadgeTexture(target));
        RenderType seeThrough = RenderTypes.textSeeThrough(id);
        // right/bottom store wInk/hInk, so the billboard spans the same padded gui-pixel box as
        // the texture.
        return new Baked(target, id, seeThrough, w, left, top, wInk, hInk, now);
    }

    private static void destroy(Baked baked) {
        // Release the texture id and free the target's buffers; failures are ignored.
        try {
            Minecraft.getInstance().getTextureManager().release(baked.id);
            baked.target.destroyBuffers();
        } catch (Throwable ignored) {}
    }

    /**
     * Draws the baked badge as a quad 0.5 above {@code pos}, rotated by
     * {@code cameraOrientation} so it faces the camera, and scaled from gui
     * pixels to world units. The quad is emitted with both windings so it is
     * visible from either side.
     */
    public static void renderBillboard(
        Baked baked,
        PoseStack matrices,
        SubmitNodeCollector collector,
        Vec3 pos,
        org.joml.Quaternionf cameraOrientation,
        int light
    ) {
        int packedLight = light;
        // Centre horizontally on the advance width.
        float halfWidth = baked.width * 0.5f;
        // Example: width 40, left -1, right 41. Then x0 = -21 and x1 = 21, centred on the advance
        // width.
        float x0 = baked.left - halfWidth;
        float x1 = baked.right - halfWidth;
        float y0 = baked.top;
        float y1 = baked.bottom;
        matrices.pushPose();
        // The pose is popped below, so these transforms don't leak to the caller's later draws.
        matrices.translate(pos.x, pos.y + 0.5, pos.z);
        matrices.mulPose(cameraOrientation);
        // Flip Y so gui-space text reads upright; gui pixels → world units.
        matrices.scale(PIXEL_SCALE, -PIXEL_SCALE, PIXEL_SCALE);

        // Vertices are in gui pixels; the PIXEL_SCALE scale above turns them into world units,
        // e.g. 42 px is 1.05 blocks.
        collector.submitCustomGeometry(matrices, baked.seeThroughType, (pose, vc) -> {
            // U runs 0 to 1 from x0 to x1, and V runs 1 at y0 to 0 at y1. Both windings must keep
            // the same UV per corner, or the back face shows a mirrored image.
            vc.addVertex(pose, x0, y0, 0f).setColor(0xFFFFFFFF).setUv(0f, 1f).setLight(packedLight);
            vc.addVertex(pose, x0, y1, 0f).setColor(0xFFFFFFFF).setUv(0f, 0f).setLight(packedLight);
            vc.addVertex(pose, x1, y1, 0f).setColor(0xFFFFFFFF).setUv(1f, 0f).setLight(packedLight);
            vc.addVertex(pose, x1, y0, 0f).setColor(0xFFFFFFFF).setUv(1f, 1f).setLight(packedLight);
            // Same quad with reversed winding for the back side.
            vc.addVertex(pose, x1, y0, 0f).setColor(0xFFFFFFFF).setUv(1f, 1f).setLight(packedLight);
            vc.addVertex(pose, x1, y1, 0f).setColor(0xFFFFFFFF).setUv(1f, 0f).setLight(packedLight);
            vc.addVertex(pose, x0, y1, 0f).setColor(0xFFFFFFFF).setUv(0f, 0f).setLight(packedLight);
            vc.addVertex(pose, x0, y0, 0f).setColor(0xFFFFFFFF).setUv(0f, 1f).setLight(packedLight);
        });

        matrices.popPose();
    }
}
