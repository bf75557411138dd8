package net.landavan.welmebex.qol.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.qol.mixin.RenderTypeInvoker;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render bridge of hit feedback. {@link HitFx} decides what happens and keeps all the state;
 * this class feeds it each tick, plays its sounds, draws its bursts and sparks into the
 * world's submit stage as camera-facing quads, and draws screen pulses and the combo counter
 * on the HUD. {@link HitPost} receives the camera for its screen-space tint.
 *
 * <p>Per frame, in the level submit collector:
 * <ol>
 *   <li>capture the camera for the post-tint;</li>
 *   <li>take the bursts {@link HitFx#bursts()} and sparks {@link HitFx#sparks()} and draw them
 *       as quads through a single custom-geometry submit.</li>
 * </ol>
 * Everything is camera-relative when submitted ({@code local = sampled - cameraPos}).
 */
public final class HitFxRender {
    private static final Logger LOGGER = LoggerFactory.getLogger("WelmeBexUtilities/HitFx");

    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("welmebex_qol", "textures/fx/white.png");


    private HitFxRender() { }

    public static void start() {
        // Repeated calls do nothing, so handlers and events are registered only once.
        if (started) {
            return;
        }
        started = true;

        HitFx.get().setSupported(true);
        HitFx.get().setPostAvailable(true);
        HitFx.get().setAudio(HitFxRender::play);
        HitFx.get().setPreviewHook(HitFxRender::preview);

        for (String sound : SOUND_IDS) {
            SOUNDS.put(sound, SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("welmebex_qol", "fx." + sound)));
        }

        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                if (enabled && level.isClientSide() && player == mc.player && entity instanceof LivingEntity living) {
                    // This is a client-side critical guess: falling, airborne and not in water.
                    // Other conditions are not checked.
                    boolean critical = player.fallDistance > 0 && !player.onGround() && !player.isInWater();
                    HitFx.get().onAttack(living.getId(), critical, living.hurtTime);
                }
            } catch (RuntimeException ignored) {
            }
            // The callback always returns PASS, even after a failure, so the attack itself is
            // never changed or cancelled.
            return InteractionResult.PASS;
        });

        ClientTickEvents.END_CLIENT_TICK.register(HitFxRender::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> HitFx.get().clear());

        LevelRenderEvents.COLLECT_SUBMITS.register(HitFxRender::submit);
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("welmebex_qol", "hit_fx"),
                (graphics, tickCounter) -> hud(graphics));
    }

    /** Style id baked into the world pipelines as the HIT_STYLE define. */
    static int hitStyle() {
        return hitStyle;
    }

    // Config cache and runtime state.
    public static volatile boolean enabled;
    public static volatile boolean sounds = true;
    public static volatile boolean counter = true;
    public static volatile boolean particles;
    public static volatile boolean screen;
    public static volatile boolean worldShader;
    public static volatile double intensity = 1.0;
    public static volatile double volume = 0.8;
    public static volatile double opacity = 0.65;
    public static volatile String style = "ember";

    private static boolean started;
    private static int hitStyle;

    // Sticky per-category failure latches: once a category fails it is switched off and
    // never called again until restart.
    private static boolean worldFailed;
    private static boolean screenFailed;

    // =================================================================================
    // Audio
    // =================================================================================

    private static final String[] SOUND_IDS = { "hit", "crit", "combo_up", "kill", "combo_break" };

    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();
    private static final RenderPipeline[] SCREEN = new RenderPipeline[5];

    // One cached world-quad render type per hit style. Additive lightning blend, depth-tested,
    // no depth writes, no culling so any orientation renders.
    private static final Map<Integer, RenderType> WORLD_TYPES = new HashMap<>();

    /** Plays one effect sound as a UI sound on the client thread. */
    private static void play(String sound, float volume, float pitch) {
        SoundEvent event = SOUNDS.get(sound);
        // Unknown sound names are ignored silently.
        if (event == null) {
            return;
        }
        // Logging is on only when the JVM is started with -Dwelmebex.fxdebug=true.
        if (Boolean.getBoolean("welmebex.fxdebug")) {
            LOGGER.info("[WelmeBex Utilities] hit sound {} volume {} pitch {}", sound, volume, pitch);
        }
        Minecraft mc = Minecraft.getInstance();
        // Playback is posted to the client thread with mc.execute. forUI takes pitch before
        // volume.
        mc.execute(() -> {
            try {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
            } catch (RuntimeException ignored) {
            }
        });
    }

    // =================================================================================
    // Tick driver
    // =================================================================================

    private static void tick(Minecraft mc) {
        HitFx fx = HitFx.get();
        // The volatile config is re-read every tick, so option changes take effect within one
        // tick. A failed layer stays off even when its option is on.
        fx.configure(enabled, particles && !worldFailed, screen && !screenFailed,
                sounds, intensity, volume, worldShader && !HitPost.isFailed(), opacity);
        // The style id is refreshed here, and worldType() builds a new cached pipeline the first
        // time a new id is seen.
        hitStyle = FxStyle.id(style);

        if (mc.player == null || mc.level == null || mc.isPaused() || !fx.isEnabled()) {
            // Paused or worldless ticks keep the existing effects. State is only dropped when the
            // feature is switched off.
            if (!enabled) {
                fx.clear();
            }
            return;
        }

        Vec3 eye = mc.player.getEyePosition();
        fx.setViewer(eye.x, eye.y, eye.z);
        fx.tick();
        fx.feedSelf(mc.player.hurtTime);

        int target = fx.trackedTarget();
        if (target >= 0) {
            Entity entity = mc.level.getEntity(target);
            if (entity instanceof LivingEntity living && !living.isRemoved()) {
                fx.feedTarget(true, living.isAlive() && !living.isDeadOrDying(),
                        living.hurtTime,
                        living.getX(), living.getY(), living.getZ(),
                        living.getBbHeight(), living.getBbWidth());
            } else {
                // A target that is no longer loaded, or was removed, is reported as gone with
                // zeroed data.
                fx.feedTarget(false, false, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Fires a preview effect of the given kind three blocks in front of the player.
     * Returns false without a player.
     */
    public static boolean preview(String style) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle();
        HitFx fx = HitFx.get();
        fx.setViewer(eye.x, eye.y, eye.z);
        // Only the horizontal part of the look vector is used and Y is the feet height. Looking 60
        // degrees down places the preview 1.5 blocks ahead instead of 3.
        fx.preview(style, eye.x + look.x * 3.0, mc.player.getY(), eye.z + look.z * 3.0);
        return true;
    }

    // =================================================================================
    // World submit: bursts and sparks, as additive camera-facing quads
    // =================================================================================

    /** Quad render type per hit style: additive, depth-tested, drawn from both sides. */
    private static RenderType worldType() {
        int current = hitStyle;
        // One render type per style id is built once and reused every frame after that.
        RenderType existing = WORLD_TYPES.get(current);
        if (existing == null) {
            // One shader, many pipelines: the style is baked into each pipeline as a define.
            RenderPipeline.Snippet snippet = RenderPipeline.builder()
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayouts.FOG)
                    .withVertexShader(Identifier.fromNamespaceAndPath("welmebex_qol", "core/hitfx"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex_qol", "core/hitfx"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .buildSnippet();
            RenderPipeline pipeline = RenderPipeline.builder(snippet)
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex_qol", "pipeline/hitfx_" + current))
                    .withShaderDefine("HIT_STYLE", current)
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .build();
            // The OIT variant is built from the same snippet, with the additive OIT define.
            OitPipelineSet oitSet = OitPipelineSet.builder(
                    "welmebex_qol_hitfx_" + current,
                    RenderPipeline.builder(snippet)
                            .withShaderDefine("OIT_ADDITIVE")
                            .withShaderDefine("HIT_STYLE", current))
                    .build();
            RenderSetup setup = RenderSetup.builder(pipeline).setOitPipelines(oitSet).createRenderSetup();
            existing = RenderTypeInvoker.welmebexQol$create("welmebex_qol_hitfx_" + current, setup);
            WORLD_TYPES.put(current, existing);
        }
        return existing;
    }

    /**
     * One burst or spark as finished camera-relative quad corners plus its packed vertex
     * data, sampled at the frame's partial tick.
     */
    static final class Quad {
        final float[] p = new float[12];
        float u0;
        float u1;
        int color;
        int progress;
        int packed;
    }

    private static void submit(LevelRenderContext context) {
        // The camera is captured before the world latch and enabled checks. The post tint still
        // gets a camera when world particles are off or have failed.
        try { HitPost.captureCamera(context.levelState().cameraRenderState); } catch (RuntimeException ignored) { }
        if (worldFailed) {
            return;
        }
        HitFx fx = HitFx.get();
        if (!fx.isEnabled() || !fx.drawsWorld()) {
            return;
        }
        List<HitFx.Burst> bursts = fx.bursts();
        List<HitFx.Spark> sparks = fx.sparks();
        if (bursts.isEmpty() && sparks.isEmpty()) {
            return;
        }

        try {
            drawWorld(context, fx, bursts, sparks);
        } catch (Throwable error) {
            // Any failure in the world layer disables world particles for the rest of the session.
            worldFailed = true;
            LOGGER.warn("[WelmeBex Utilities] World hit effects are switched off: {}", error.toString());
        }
    }

    private static void drawWorld(
            LevelRenderContext context,
            HitFx fx, List<HitFx.Burst> bursts, List<HitFx.Spark> sparks) {
        Minecraft mc = Minecraft.getInstance();
        CameraRenderState camera =
                context.levelState().cameraRenderState;
        Vec3 cam = camera.pos;
        Quaternionf orientation = camera.orientation;
        if (cam == null || orientation == null) {
            return;
        }

        // Partial tick for smooth motion and ages; zero while paused.
        float pt = mc.isPaused() ? 0.0F : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vector3f right = orientation.transform(new Vector3f(1, 0, 0)); // camera +x
        Vector3f up = orientation.transform(new Vector3f(0, 1, 0));    // camera +y
        float opacity = fx.opacity();

        // Everything becomes quad corners before the submit callback runs.
        ArrayList<Quad> quads = new ArrayList<>(bursts.size() + sparks.size());
        for (HitFx.Burst burst : bursts) {
            Quad q = new Quad();
            float rx = (float) (burst.x - cam.x);
            float ry = (float) (burst.y - cam.y);
            float rz = (float) (burst.z - cam.z);
            // corners() takes half-axes, so a burst covers 1.5 sizes edge to edge.
            float size = burst.size * 0.75F;
            float a0, a1, a2, b0, b1, b2;
            if (burst.flat) {
                // Flat stamp in the horizontal plane.
                a0 = size; a1 = 0; a2 = 0;
                b0 = 0; b1 = 0; b2 = size;
            } else {
                // The roll rotates the camera's right/up pair inside the screen plane. The quad
                // stays camera-facing but spins per burst.
                float c = (float) Math.cos(burst.roll);
                float s = (float) Math.sin(burst.roll);
                a0 = (right.x * c + up.x * s) * size;
                a1 = (right.y * c + up.y * s) * size;
                a2 = (right.z * c + up.z * s) * size;
                b0 = (up.x * c - right.x * s) * size;
                b1 = (up.y * c - right.y * s) * size;
                b2 = (up.z * c - right.z * s) * size;
            }
            corners(q, rx, ry, rz, a0, a1, a2, b0, b1, b2);
            fill(q, burst.type, burst.color, burst.strength * opacity,
                    (burst.age + pt) / burst.life, burst.seed, burst.stage);
            quads.add(q);
        }
        for (HitFx.Spark spark : sparks) {
            // The position is lerped from the previous tick (px) to the current one by the partial
            // tick, then made camera-relative.
            float rx = (float) (spark.px + (spark.x - spark.px) * pt - cam.x);
            float ry = (float) (spark.py + (spark.y - spark.py) * pt - cam.y);
            float rz = (float) (spark.pz + (spark.z - spark.pz) * pt - cam.z);
            // Cull sparks closer than 1.5 blocks to the camera (they would stretch screen-wide).
            if (rx * rx + ry * ry + rz * rz < 2.25F) {
                continue;
            }
            float vx = (float) spark.vx, vy = (float) spark.vy, vz = (float) spark.vz;
            float sp = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            // A resting spark has no direction, so it is drawn upright with unit speed. This
            // avoids dividing by zero below.
            if (sp < 1.0e-4F) {
                vx = 0; vy = 1; vz = 0; sp = 1.0F;
            }
            // Velocity-stretched billboard: long along the flight, thin across it.
            float len = Math.max(spark.size * 2.2F, Math.min(0.45F, sp * 1.2F));
            // Styles 2 and up use a fixed, size-based length and wider streaks.
            if (hitStyle >= 2) {
                len = spark.size * 3.2F;
            }
            float a0 = (vx / sp) * len, a1 = (vy / sp) * len, a2 = (vz / sp) * len;
            // Cross axis, falling back to camera up when flying straight at the camera.
            float cx = a1 * rz - a2 * ry, cy = a2 * rx - a0 * rz, cz = a0 * ry - a1 * rx;
            float cl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (cl < 1.0e-5F) {
                cx = up.x; cy = up.y; cz = up.z; cl = 1.0F;
            }
            float wid = spark.size * (hitStyle >= 2 ? 3.2F : 2.4F) / cl;
            Quad q = new Quad();
            corners(q, rx, ry, rz, a0, a1, a2, cx * wid, cy * wid, cz * wid);
            // Sparks get a slightly boosted alpha, capped at 1.
            fill(q, 2, spark.color, Math.min(1.0F, opacity * 1.2F), (spark.age + pt) / spark.life,
                    spark.seed, 0);
            quads.add(q);
        }
        if (quads.isEmpty()) {
            return;
        }

        int visible = quads.size();
        // All quads are finished before this call and are only read inside the callback. visible
        // is fixed here, so the callback draws exactly this frame's quads.
        context.submitNodeCollector().submitCustomGeometry(
                new PoseStack(),
                worldType(),
                (pose, buffer) -> {
                    for (int i = 0; i < visible; i++) {
                        Quad q = quads.get(i);
                        float[] p = q.p;
                        // V runs from -1 to 1 across the b axis and U across the a axis inside the
                        // type's band. The corner order matches corners(), so each quad's UV
                        // square lines up with its geometry.
                        buffer.addVertex(pose, p[0], p[1], p[2]).setUv(q.u0, -1).setColor(q.color) .setUv2(q.progress, q.packed);
                        buffer.addVertex(pose, p[3], p[4], p[5]).setUv(q.u1, -1).setColor(q.color).setUv2(q.progress, q.packed);
                        buffer.addVertex(pose, p[6], p[7], p[8]).setUv(q.u1, 1).setColor(q.color).setUv2(q.progress, q.packed);
                        buffer.addVertex(pose, p[9], p[10], p[11]).setUv(q.u0, 1).setColor(q.color).setUv2(q.progress, q.packed);
                    }
                });
    }

    /**
     * Corners for the quad spanned by {@code c +- a +- b} (center, half-axis, half-axis) in
     * one fixed corner order. Plain float arithmetic, no Vector3f allocation per quad.
     */
    static void corners(Quad q, float cx, float cy, float cz,
            float ax, float ay, float az, float bx, float by, float bz) {
        float[] p = q.p;
        p[0] = cx - ax - bx; p[1] = cy - ay - by; p[2] = cz - az - bz;
        p[3] = cx + ax - bx; p[4] = cy + ay - by; p[5] = cz + az - bz;
        p[6] = cx + ax + bx; p[7] = cy + ay + by; p[8] = cz + az + bz;
        p[9] = cx - ax + bx; p[10] = cy - ay + by; p[11] = cz - az + bz;
    }

    /**
     * Packs one quad's look. U spans a band of width 2 offset by 4 per type; COLOR = alpha
     * from strength plus rgb; UV2 = progress (0..32767) and seed (8 bits) + stage (7 bits).
     */
    static void fill(Quad q, int slot, int rgb, float strength, float progress, int seed, int stage) {
        // Each type gets its own U band so the shader can tell types apart by U alone. Slot 0
        // spans -1..1 and slot 2 spans 7..9.
        q.u0 = -1.0F + 4.0F * slot;
        q.u1 = 1.0F + 4.0F * slot;
        // Worked values: strength 0.65 gives alpha round(165.75) = 166. Progress 0.5 gives
        // round(16383.5) = 16384. Seed 0x1AB with stage 3 packs to 0xAB | 0x300 = 0x3AB.
        int a = Math.max(0, Math.min(255, Math.round(strength * 255.0F)));
        q.color = (a << 24) | (rgb & 0xFFFFFF);
        q.progress = Math.max(0, Math.min(32767, Math.round(progress * 32767.0F)));
        q.packed = (seed & 0xFF) | ((stage & 0x7F) << 8);
    }

    // =================================================================================
    // HUD submit: combo counter and pulse overlays
    // =================================================================================

    private static RenderPipeline screenPipeline(int effect) {
        if (SCREEN[effect] == null) {
            SCREEN[effect] = RenderPipeline.builder()
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withVertexShader("core/position_tex_color")
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex_qol", "core/screenfx"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withShaderDefine("EFFECT", effect)
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex_qol", "pipeline/screenfx_" + effect))
                    .build();
        }
        return SCREEN[effect];
    }

    private static void hud(GuiGraphicsExtractor graphics) {
        HitFx fx = HitFx.get();
        Minecraft mc = Minecraft.getInstance();
        if (!fx.isEnabled() || mc.player == null) {
            return;
        }
        float pt = mc.isPaused() ? 0.0F : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Screen pulses: one full-screen blit per pulse, the shape chosen by the pipeline's
        // EFFECT define.
        if (!screenFailed && fx.drawsScreen() && !fx.pulses().isEmpty()) {
            try {
                int w = graphics.guiWidth();
                int h = graphics.guiHeight();
                for (HitFx.Pulse p : fx.pulses()) {
                    // Only kinds 1 to 4 have a pipeline slot, and SCREEN index 0 is never used.
                    if (p.kind < 1 || p.kind > 4) {
                        continue;
                    }
                    // The blit offsets carry data, not a texture position. The texture size is w x
                    // h, so U starts at the pulse age in milliseconds (0..1000) and V starts at
                    // the seed.
                    int ms = Math.max(0, Math.min(1000, Math.round((p.age + pt) / p.life * 1000.0F)));
                    int alpha = Math.max(0, Math.min(255, Math.round(p.strength * 255.0F)));
                    graphics.blit(screenPipeline(p.kind), WHITE, 0, 0,
                            (float) ms * w, (float) p.seed * h, w, h, w, h, (alpha << 24) | p.color);
                }
            } catch (Throwable error) {
                // Screen effects are switched off for the rest of the session.
                screenFailed = true;
                LOGGER.warn("[WelmeBex Utilities] Screen hit effects are switched off: {}", error.toString());
            }
        }

        if (counter) {
            try {
                comboHud(graphics, mc, fx, pt);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void comboHud(GuiGraphicsExtractor graphics, Minecraft mc, HitFx fx, float pt) {
        int count = fx.combo();
        int anchorX = graphics.guiWidth() / 2 + 22;
        int anchorY = graphics.guiHeight() / 2 - 14;

        if (count < 2) {
            // Short "BROKEN" flash after a streak of 3 or more ends.
            int since = fx.ticksSinceBreak();
            // The flash lasts 24 ticks and drifts down half a pixel per tick. At since = 10 it is
            // 5 px lower with alpha round(255 * 0.583) = 149.
            if (since < 24 && fx.brokenCombo() >= 3) {
                float fade = Math.max(0.0F, 1.0F - (since + pt) / 24.0F);
                int alpha = Math.round(255.0F * fade);
                if (alpha > 8) {
                    text(graphics, mc, "x" + fx.brokenCombo() + " BROKEN",
                            anchorX, anchorY + 4 + Math.round((since + pt) * 0.5F),
                            (alpha << 24) | 0xEF4444);
                }
            }
            return;
        }

        int stage = fx.stage();
        int color = fx.stageColor();
        float sinceLast = fx.comboIdleTicks() + pt;
        float life = sinceLast / fx.comboTimeoutTicks();
        // The counter stays fully opaque for the first 75% of the timeout and then fades linearly.
        // With a 40-tick timeout and 35 idle ticks, life = 0.875, fade = 0.5 and alpha = 128.
        float fade = life < 0.75F ? 1.0F : Math.max(0.0F, (1.0F - life) / 0.25F);
        int alpha = Math.round(255.0F * fade);
        if (alpha <= 8) {
            return;
        }

        // Punch goes from 1 at a hit to 0 five ticks later and is squared for the scale. At stage
        // 2, the scale is 1.74 at rest and 2.44 right after a hit.
        float punch = Math.max(0.0F, 1.0F - (fx.ticksSinceHit() + pt) / 5.0F);
        float base = 1.5F + stage * 0.12F;
        float scale = base + 0.7F * punch * punch;
        // The counter flashes toward white right after a hit.
        int drawn = (alpha << 24) | HitFx.mix(color, 0xFFFFFF, punch * 0.8F);

        // Text scales from its top-left corner, so it is raised by 4 * scale to keep it growing
        // around the anchor.
        scaledText(graphics, mc, "x" + count, anchorX, anchorY - Math.round(4.0F * scale) + 4, drawn, scale);

        // Stage label + countdown bar under the counter.
        int barY = anchorY + Math.round(5.0F * scale) + 5;
        String label = HitFx.stageName(stage);
        // The bar is at least 26 px wide, or as wide as the stage label.
        int width = Math.max(26, label.isEmpty() ? 26 : mc.font.width(label));
        if (!label.isEmpty()) {
            text(graphics, mc, label, anchorX, barY,
                    (Math.round(alpha * 0.9F) << 24) | color);
            barY += mc.font.lineHeight + 1;
        }
        // The filled part shrinks with the remaining timeout. Once life reaches 1 it is 0 and
        // fillRect draws nothing.
        int dropped = Math.round(width * Math.max(0.0F, 1.0F - life));
        fillRect(graphics, anchorX, barY, anchorX + width, barY + 1, (Math.round(alpha * 0.35F) << 24));
        fillRect(graphics, anchorX, barY, anchorX + dropped, barY + 1, (alpha << 24) | color);
    }

    private static void text(GuiGraphicsExtractor graphics, Minecraft mc, String string, int x, int y, int argb) {
        // Fully transparent, null or empty text is skipped.
        if ((argb >>> 24) == 0 || string == null || string.isEmpty()) {
            return;
        }
        graphics.text(mc.font, string, x, y, argb, true);
    }

    /** Draws text through the graphics' pose scaled around (x, y), popped immediately. */
    private static void scaledText(GuiGraphicsExtractor graphics, Minecraft mc, String string, int x, int y, int argb, float scale) {
        if ((argb >>> 24) == 0 || string == null || string.isEmpty()) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        // The push and pop keep the scale from leaking into later HUD drawing.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(mc.font, string, 0, 0, argb, true);
        pose.popMatrix();
    }

    private static void fillRect(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int argb) {
        // Empty or inverted rectangles and fully transparent colors are skipped.
        if (x1 <= x0 || y1 <= y0 || (argb >>> 24) == 0) {
            return;
        }
        graphics.fill(x0, y0, x1, y1, argb);
    }

}
