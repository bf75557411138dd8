/*
 * Draws hit effects for the client and wires them into the game's events. start runs once and
 * registers sounds, an attack listener, a per-tick update, a disconnect reset, a world-geometry
 * submit and a HUD element, handing play and preview to the shared HitFx model as callbacks. Each
 * tick copies the volatile settings into HitFx and feeds it the player's and the tracked target's
 * state. submit turns the model's bursts and sparks into camera-relative quads drawn with a
 * per-style render type, and hud draws screen pulses and the combo counter. Any exception in the
 * world or screen path sets worldFailed or screenFailed, which keeps that path off from then on.
 */
package net.landavan.welmebex.qol.fx;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.landavan.welmebex.qol.mixin.RenderTypeInvoker;
import net.landavan.welmebex.qol.ui.Compat;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelSubmitContext;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.pipeline.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the hit layer: world-space billboards and sparks, screen pulses and
 * the combo HUD, plus sound registration and the per-tick target feed. A
 * failing world pipeline switches off only world fx; a failing screen pipeline
 * switches off only screen fx; the combo HUD is guarded on its own.
 */
public final class HitFxRender {

    private static final Logger LOGGER = LoggerFactory.getLogger("WelmeBexUtilities/HitFx");

    /**
     * Texture passed to every screen-pulse blit in hud.
     */
    private static final Identifier WHITE =
        Identifier.fromNamespaceAndPath("welmebex_qol", "textures/fx/white.png");
    /**
     * start registers each id as "welmebex_qol:fx.<id>", and play looks sounds up by these same
     * short ids, so an id not listed here makes play return silently.
     */
    private static final String[] SOUND_IDS = {"hit", "crit", "combo_up", "kill", "combo_break"};
    /**
     * Turns a burst's size into the half-extent given to corners, which spans plus and minus that
     * much on both axes; a burst of size 2 gives h = 1.5 and a quad 3 blocks wide.
     */
    private static final float HALF = 0.75f;

    /**
     * Filled once in start and read by play.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();
    // One render pipeline per screen kind (shader define), built lazily.
    private static final GuiPipeline[] SCREEN = new GuiPipeline[5];
    // One render type per hit-style — HIT_STYLE is a compile-time shader
    // define, so each style needs its own program. Built on demand and cached.
    private static final Map<Integer, RenderType> WORLD_TYPES = new HashMap<>();

    /**
     * Makes start run only once; a second call returns before registering listeners, which would
     * otherwise run every callback twice.
     */
    private static boolean started;
    /** The active style id, updated each client tick. */
    private static int hitStyle;
    /**
     * Set by submit when world drawing throws; after that submit returns early and tick reports
     * particles as off, and nothing here sets it back.
     */
    private static boolean worldFailed;
    /**
     * The screen-pulse counterpart of worldFailed, set by hud; the combo counter does not check
     * it.
     */
    private static boolean screenFailed;

    /* Published settings — written from other threads, read on the client
       thread; volatile provides the memory barrier. */
    public static volatile boolean enabled;
    /**
     * Sounds and the combo counter default on; enabled, particles, screen pulses and the world
     * shader default off until something writes them.
     */
    public static volatile boolean sounds = true;
    public static volatile boolean counter = true;
    public static volatile boolean particles;
    public static volatile boolean screen;
    public static volatile boolean worldShader;
    /**
     * These three values and opacity are handed to HitFx.configure on each tick.
     */
    public static volatile double intensity = 1.0;
    public static volatile double volume = 0.8;
    public static volatile double opacity = 0.65;
    /** The active style by name — resolved to {@link #hitStyle()} each tick. */
    public static volatile String style = "ember";

    /**
     * Static members only; never instantiated.
     */
    private HitFxRender() {
    }

    /* ----------------------------------------------------------- lifecycle */

    public static void start() {
        // Idempotent: the flag is checked and set before any registration.
        if (started) {
            return;
        }
        started = true;

        // The shared model gets its support flags and its sound and preview callbacks before the
        // listeners below exist, so the first tick already finds them in place.
        HitFx fx = HitFx.get();
        fx.setSupported(true);
        fx.setPostAvailable(true);
        fx.setAudio(HitFxRender::play);
        fx.setPreviewHook(HitFxRender::preview);

        // For example "crit" becomes the variable-range event welmebex_qol:fx.crit.
        for (String id : SOUND_IDS) {
            SOUNDS.put(id, SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("welmebex_qol", "fx." + id)));
        }

        // Called for every attack; only client-side attacks by the local player on a living
        // target, while fx are enabled, reach the model.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                if (enabled && level.isClientSide() && player == mc.player
                    && entity instanceof LivingEntity target) {
                    // Counts as a crit when the player has fallen some distance, is off the ground
                    // and is not in water, as when hitting on the way down from a jump.
                    boolean crit = player.fallDistance > 0.0
                        && !player.onGround() && !player.isInWater();
                    // The target's id and current hurtTime are passed; after this the model names
                    // the entity it follows through trackedTarget.
                    HitFx.get().onAttack(target.getId(), crit, target.hurtTime);
                }
            } catch (RuntimeException ignored) {
                // fx observation only — never interferes with an attack
            }
            // PASS lets normal attack handling go on unchanged, and the catch above keeps an fx
            // error from affecting the attack.
            return InteractionResult.PASS;
        });
        // The tick runs at the end of each client tick.
        ClientTickEvents.END_CLIENT_TICK.register(HitFxRender::tick);
        // Clearing on disconnect keeps effects from one world from carrying into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> HitFx.get().clear());
        // World geometry is added while the level collects its submits; the HUD element is added
        // last, after the HUD elements already registered.
        LevelRenderEvents.COLLECT_SUBMITS.register(HitFxRender::submit);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("welmebex_qol", "hit_fx"),
            g -> hud(g));
    }

    /** Id of the active hit-style — read by the submit path to select
        the shader define. */
    static int hitStyle() {
        return hitStyle;
    }

    /**
     * Runs each client tick: it syncs settings, then advances the model and feeds it entity state,
     * but only while a world is loaded, the game is not paused and fx are enabled.
     */
    private static void tick(Minecraft mc) {
        HitFx fx = HitFx.get();
        // Each draw flag is combined with its failure latch, so with particles on but worldFailed
        // set, the model is told particles are off.
        fx.configure(enabled, particles && !worldFailed, screen && !screenFailed,
            sounds, intensity, volume, worldShader && !HitPost.isFailed(), opacity);
        // The style name is turned into an id on every tick, so a change from the settings thread
        // takes effect within one tick; worldType and the spark sizing read this id.
        hitStyle = FxStyle.id(style);

        // Pausing or leaving the world keeps running effects as they are; only switching the
        // feature off clears them.
        if (mc.player == null || mc.level == null || mc.isPaused() || !fx.isEnabled()) {
            if (!enabled) {
                fx.clear(); // drop running effects when switched off
            }
            return;
        }
        var eye = mc.player.getEyePosition();
        fx.setViewer(eye.x, eye.y, eye.z); // tick-rate only, never per frame

        // The model advances first, and the feeds below then report values read during this same
        // tick.
        fx.tick();

        // The local player's own hurtTime is reported on every tick that gets this far.
        fx.feedSelf(mc.player.hurtTime);
        // A negative id means no target is tracked, and no target feed is sent.
        int id = fx.trackedTarget();
        if (id >= 0) {
            Entity entity = mc.level.getEntity(id);
            // Only a living entity that is still in the level reports its state, with alive false
            // once it is dying; a missing, removed or non-living entity reports false and zeros.
            if (entity instanceof LivingEntity living && !living.isRemoved()) {
                fx.feedTarget(true, living.isAlive() && !living.isDeadOrDying(),
                    living.hurtTime, living.getX(), living.getY(), living.getZ(),
                    living.getBbHeight(), living.getBbWidth());
            } else {
                fx.feedTarget(false, false, 0, 0, 0, 0, 0f, 0f);
            }
        }
    }

    /** Play an effect sound: lookup + best-effort only; a failing sound is
        ignored. */
    private static void play(String id, float vol, float pitch) {
        // An id that start did not register returns without playing anything.
        SoundEvent event = SOUNDS.get(id);
        if (event == null) {
            return;
        }
        // Starting the game with -Dwelmebex.fxdebug=true logs every sound request.
        if (Boolean.getBoolean("welmebex.fxdebug")) {
            LOGGER.info("[WelmeBex Utilities] hit sound {} volume {} pitch {}", id, vol, pitch);
        }
        // Play on the client thread.
        Minecraft mc = Minecraft.getInstance();
        // The sound is queued with mc.execute, so the sound manager is used from the client thread
        // whatever thread called play, and its errors are swallowed there.
        mc.execute(() -> {
            try {
                mc.getSoundManager().play(Compat.uiSound(event, pitch, vol));
            } catch (RuntimeException ignored) {
                // best-effort only — a sound error must never crash the frame
            }
        });
    }

    /** Settings preview: replay the selected fx without waiting for a hit.
        The point is ~3 blocks forward of the player, so the burst lands in view. */
    public static boolean preview(String kind) {
        // Returns false when there is no player, so the caller can tell that nothing was shown.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        // The tick path skips setViewer while paused, so the preview sets the viewer itself before
        // placing the effect.
        var eye = mc.player.getEyePosition();
        var look = mc.player.getLookAngle();
        HitFx fx = HitFx.get();
        fx.setViewer(eye.x, eye.y, eye.z);
        double ahead = 3.0;
        // Uses only the horizontal parts of the look vector and the feet height: looking along +x
        // from an eye at (10, 65.6, 5) puts the point at (13, feetY, 5), while looking straight
        // down puts it close to the player.
        fx.preview(kind, eye.x + look.x * ahead, mc.player.getY(), eye.z + look.z * ahead);
        return true;
    }

    /* -------------------------------------------------------- world render */

    private static RenderType worldType() {
        // One program per hit-style — HIT_STYLE is a compile-time shader define.
        // Capture the key BEFORE the lambda (the field is mutable), so each
        // cached RenderType keeps compiling its own style.
        int key = hitStyle;
        // Cached by style id: the first frame that uses a style builds its render type, and later
        // frames reuse it.
        RenderType worldType = WORLD_TYPES.get(key);
        if (worldType == null) {
            // Shared base for the plain pipeline and the OIT stage pipelines.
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
            // Index 0 = standard pipeline, 1.. = the OIT stages.
            RenderPipeline[] stages = new RenderPipeline[OitStage.values().length + 1];
            // Builds each pipeline on first request; the standard pipeline (null stage) goes in
            // slot 0, and the OIT stage with ordinal k goes in slot k + 1.
            Function<OitStage, RenderPipeline> provider = stage -> {
                int i = stage == null ? 0 : stage.ordinal() + 1;
                RenderPipeline pipeline = stages[i];
                if (pipeline == null) {
                    RenderPipeline.Builder pb = RenderPipeline.builder(snippet)
                        .withShaderDefine("HIT_STYLE", key);
                    if (stage == null) {
                        // The standard pipeline blends with BlendFunction.LIGHTNING and takes the
                        // location pipeline/hitfx_<key>.
                        pb.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING));
                        pb.withLocation(Identifier.fromNamespaceAndPath("welmebex_qol", "pipeline/hitfx_" + key));
                    } else {
                        // OIT variants add the OIT_ADDITIVE define and merge the game's snippet
                        // for their stage.
                        pb.withShaderDefine("OIT_ADDITIVE");
                        RenderPipeline.Snippet oit = switch (stage) {
                            case DEPTH_BOUNDS -> RenderPipelines.OIT_DEPTH_BOUNDS_SNIPPET;
                            case TRANSMITTANCE -> RenderPipelines.OIT_TRANSMITTANCE_SNIPPET;
                            case ACCUMULATE -> RenderPipelines.OIT_ACCUMULATE_SNIPPET;
                        };
                        pb.withSnippet(oit);
                        // Each stage and style gets its own location; the ACCUMULATE stage with
                        // style 2 becomes pipeline/oit_accumulate_hitfx_2.
                        pb.withLocation(Identifier.fromNamespaceAndPath("welmebex_qol",
                            "pipeline/oit_" + stage.name().toLowerCase(Locale.ROOT) + "_hitfx_" + key));
                    }
                    pipeline = pb.build();
                    // Stored so that later requests for this stage reuse the built pipeline.
                    stages[i] = pipeline;
                }
                return pipeline;
            };
            // The setup gets the provider, not built pipelines, so only the stages that are asked
            // for are built.
            RenderSetup setup = RenderSetup.builder(provider).createRenderSetup();
            // Built through the mixin invoker with a per-style name such as welmebex_qol_hitfx_2.
            worldType = RenderTypeInvoker.welmebexQol$create(
                "welmebex_qol_hitfx_" + key, setup);
            WORLD_TYPES.put(key, worldType);
        }
        return worldType;
    }

    /** One camera-offset quad as four corners, 12 floats xyzxyzxyzxyz (render thread only). */
    static final class Quad {
        /**
         * Corners in the order corners writes them: center -a-b, +a-b, +a+b, -a+b, which goes
         * around the quad's edge.
         */
        final float[] p = new float[12];
        /**
         * Effect type t sets U to run from 4t-1 to 4t+1, so type 2 gives 7 to 9; one U value
         * carries both the type and a local coordinate from -1 to 1.
         */
        float u0;        // -1 + 4 * type
        float u1;        // +1 + 4 * type
        int color;       // ARGB
        int progress;    // progress 0..1 scaled to 0..32767
        int packed;      // seed byte, stage bits above it
    }

    /**
     * Called while the level collects submits each frame; it turns the model's live bursts and
     * sparks into one batch of quads.
     */
    private static void submit(LevelSubmitContext context) {
        try {
            // The camera goes to HitPost before any early return, so the post pass gets it on
            // every frame, even when world fx are off or failed.
            HitPost.captureCamera(context.levelState().cameraRenderState);
        } catch (RuntimeException ignored) {
            // post is cosmetic
        }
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
            Minecraft mc = Minecraft.getInstance();
            CameraRenderState camera = context.levelState().cameraRenderState;
            Vec3 cam = camera.pos;
            Quaternionf rot = camera.orientation;
            if (cam == null || rot == null) {
                return;
            }
            // A partial tick of 0 while paused keeps positions and ages from moving between ticks.
            float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Camera basis in world space, derived from camera axes.
            Vector3f right = rot.transform(new Vector3f(1f, 0f, 0f));
            Vector3f up = rot.transform(new Vector3f(0f, 1f, 0f));
            float alphaScale = fx.opacity();

            // Sized for the largest possible count; sparks near the camera are skipped below.
            ArrayList<Quad> quads = new ArrayList<>(bursts.size() + sparks.size());

            for (HitFx.Burst b : bursts) {
                Quad q = new Quad();
                // Subtracting in double before casting to float keeps precision when the camera is
                // far from the world origin.
                float cx = (float) (b.x - cam.x);
                float cy = (float) (b.y - cam.y);
                float cz = (float) (b.z - cam.z);
                float h = b.size * HALF;
                float ax;
                float ay;
                float az;
                float bx;
                float by;
                float bz;
                // Flat bursts span the world X and Z axes, so size 1 gives a horizontal square 1.5
                // blocks wide whatever the camera does.
                if (b.flat) {
                    // World-horizontal plane.
                    ax = h;
                    ay = 0f;
                    az = 0f;
                    bx = 0f;
                    by = 0f;
                    bz = h;
                } else {
                    // Camera-facing billboard, rotated by stored roll.
                    float cos = (float) Math.cos(b.roll);
                    float sin = (float) Math.sin(b.roll);
                    ax = (right.x * cos + up.x * sin) * h;
                    ay = (right.y * cos + up.y * sin) * h;
                    az = (right.z * cos + up.z * sin) * h;
                    bx = (up.x * cos - right.x * sin) * h;
                    by = (up.y * cos - right.y * sin) * h;
                    bz = (up.z * cos - right.z * sin) * h;
                }
                corners(q, cx, cy, cz, ax, ay, az, bx, by, bz);
                // Progress includes the partial tick: age 5, pt 0.5 and life 10 give 0.55, stored
                // as 18022.
                fill(q, b.type, b.color, b.strength * alphaScale, (b.age + pt) / b.life,
                    b.seed, b.stage);
                quads.add(q);
            }

            for (HitFx.Spark s : sparks) {
                // Interpolated sub-tick position -> high-speed motion is smooth.
                float cx = (float) (s.px + (s.x - s.px) * pt - cam.x);
                float cy = (float) (s.py + (s.y - s.py) * pt - cam.y);
                float cz = (float) (s.pz + (s.z - s.pz) * pt - cam.z);
                // Squared lengths are compared, so no square root is needed to drop sparks within
                // 1.5 blocks of the camera.
                if (cx * cx + cy * cy + cz * cz < 1.5f * 1.5f) {
                    continue; // too close to the camera
                }
                float dx = (float) s.vx;
                float dy = (float) s.vy;
                float dz = (float) s.vz;
                float speed = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A nearly still spark points straight up, which keeps the divisions by speed
                // below finite.
                if (speed < 1.0e-4f) {
                    dx = 0f;
                    dy = 1f;
                    dz = 0f;
                    speed = 1f;
                }
                // Length grows with speed (streak feel), width is billboard-facing.
                float length = Math.max(s.size * 2.2f, Math.min(0.45f, speed * 1.2f));
                if (hitStyle >= 2) {
                    length = s.size * 3.2f;
                }
                // a is the unit velocity scaled to the half-length, since corners extends the quad
                // by plus and minus a.
                float ax = dx / speed * length;
                float ay = dy / speed * length;
                float az = dz / speed * length;
                // Billboard width axis = velocityDir x viewDir.
                float sx = ay * cz - az * cy;
                float sy = az * cx - ax * cz;
                float sz = ax * cy - ay * cx;
                float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                // A spark moving straight toward or away from the camera gives a zero cross
                // product and uses the camera's up axis instead.
                if (sl < 1.0e-5f) {
                    sx = up.x;
                    sy = up.y;
                    sz = up.z;
                    sl = 1f;
                }
                // Dividing by sl normalises the width axis, so the half-width is exactly size*2.4,
                // or size*3.2 for style ids 2 and up.
                float w = s.size * (hitStyle >= 2 ? 3.2f : 2.4f) / sl;
                Quad q = new Quad();
                corners(q, cx, cy, cz, ax, ay, az, sx * w, sy * w, sz * w);
                // Sparks always use effect type 2 and stage 0, with alpha raised by a fifth of
                // opacity and capped at 1.
                fill(q, 2, s.color,
                    Math.min(1f, alphaScale * 1.2f), (s.age + pt) / s.life, s.seed, 0);
                quads.add(q);
            }

            // Every spark can be culled, which leaves nothing to submit.
            if (quads.isEmpty()) {
                return;
            }
            // The count is fixed here, so the vertex writer covers exactly the quads built above.
            int count = quads.size();
            // The quads are already camera-offset, so they are drawn with an
            // identity pose; uv2 carries progress and the packed seed/stage.
            context.submitNodeCollector().submitCustomGeometry(new PoseStack(), worldType(),
                (pose, buffer) -> {
                    // The four vertices follow corners' order, and V is -1 on the first edge and
                    // +1 on the opposite one, so each corner gets local UV (±1, ±1) inside its
                    // type's U range.
                    for (int i = 0; i < count; i++) {
                        Quad q = quads.get(i);
                        float[] p = q.p;
                        buffer.addVertex(pose, p[0], p[1], p[2]).setUv(q.u0, -1f)
                            .setColor(q.color).setUv2(q.progress, q.packed);
                        buffer.addVertex(pose, p[3], p[4], p[5]).setUv(q.u1, -1f)
                            .setColor(q.color).setUv2(q.progress, q.packed);
                        buffer.addVertex(pose, p[6], p[7], p[8]).setUv(q.u1, 1f)
                            .setColor(q.color).setUv2(q.progress, q.packed);
                        buffer.addVertex(pose, p[9], p[10], p[11]).setUv(q.u0, 1f)
                            .setColor(q.color).setUv2(q.progress, q.packed);
                    }
                });
        } catch (Throwable t) {
            // The latch makes later frames return before this point, so the warning is logged only
            // once; errors from building pipelines in worldType end up here too.
            worldFailed = true;
            LOGGER.warn("[WelmeBex Utilities] World hit effects are switched off: {}", t.toString());
        }
    }

    /**
     * Writes center ± a ± b, where a and b are half-extent vectors already in camera-relative
     * space.
     */
    static void corners(Quad q, float cx, float cy, float cz,
                                float ax, float ay, float az, float bx, float by, float bz) {
        float[] p = q.p;
        p[0] = cx - ax - bx;
        p[1] = cy - ay - by;
        p[2] = cz - az - bz;
        p[3] = cx + ax - bx;
        p[4] = cy + ay - by;
        p[5] = cz + az - bz;
        p[6] = cx + ax + bx;
        p[7] = cy + ay + by;
        p[8] = cz + az + bz;
        p[9] = cx - ax + bx;
        p[10] = cy - ay + by;
        p[11] = cz - az + bz;
    }

    static void fill(Quad q, int type, int rgb, float strength, float progress, int seed, int stage) {
        q.u0 = -1f + 4f * type;
        q.u1 = 1f + 4f * type;
        // Strength 0.65 becomes alpha 166, and values outside 0..1 are clamped to 0..255.
        int alpha = Math.max(0, Math.min(255, Math.round(strength * 255f)));
        // The given colour's own top byte is discarded in favour of the computed alpha.
        q.color = alpha << 24 | (rgb & 0xFFFFFF);
        // Progress past 1 stays at 32767, and negative progress stays at 0.
        q.progress = Math.max(0, Math.min(32767, Math.round(progress * 32767f)));
        // The low 8 bits hold the seed and bits 8 to 14 hold the stage: seed 300 becomes 44, and
        // with stage 3 the result is 768 + 44 = 812.
        q.packed = (seed & 0xFF) | ((stage & 0x7F) << 8);
    }

    /* -------------------------------------------------------- screen render */

    private static GuiPipeline screenPipeline(int kind) {
        // Built once per kind on first use; the array holds kinds 0 to 4, and hud only asks for 1
        // to 4.
        if (SCREEN[kind] == null) {
            // Each kind compiles screenfx with its own EFFECT define and location
            // pipeline/screenfx_<kind>.
            SCREEN[kind] = GuiPipeline.of(() -> RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withVertexShader("core/position_tex_color")
                .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex_qol", "core/screenfx"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withShaderDefine("EFFECT", kind)
                .withLocation(Identifier.fromNamespaceAndPath("welmebex_qol", "pipeline/screenfx_" + kind))
                .build());
        }
        return SCREEN[kind];
    }

    /**
     * The HUD callback: screen pulses first, then the combo counter, each with its own error
     * handling.
     */
    private static void hud(GuiGraphicsExtractor g) {
        HitFx fx = HitFx.get();
        Minecraft mc = Minecraft.getInstance();
        if (!fx.isEnabled() || mc.player == null) {
            return;
        }
        float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // The pulse check runs before any pipeline is touched, so an empty frame builds nothing.
        if (!screenFailed && fx.drawsScreen() && !fx.pulses().isEmpty()) {
            try {
                int w = g.guiWidth();
                int h = g.guiHeight();
                for (HitFx.Pulse p : fx.pulses()) {
                    if (p.kind < 1 || p.kind > 4) {
                        continue; // only kinds 1..4 are drawn here
                    }
                    // Pulse progress in thousandths: age 3, pt 0.5 and life 14 give 250.
                    int step = Math.max(0, Math.min(1000, Math.round((p.age + pt) / p.life * 1000f)));
                    // Strength is clamped to an alpha of 0 to 255.
                    int alpha = Math.max(0, Math.min(255, Math.round(p.strength * 255f)));
                    // The UV origin passes progress and the pulse seed to the shader.
                    g.blit(screenPipeline(p.kind), WHITE, 0, 0,
                        step * (float) w, p.seed * (float) h, w, h, w, h, alpha << 24 | p.color);
                }
            } catch (Throwable t) {
                // Later frames skip pulses once this is set, while the combo counter keeps
                // drawing.
                screenFailed = true;
                LOGGER.warn("[WelmeBex Utilities] Screen hit effects are switched off: {}", t.toString());
            }
        }

        // Only RuntimeExceptions are swallowed here, and a failure does not switch the counter
        // off.
        if (counter) {
            try {
                comboHud(g, mc, fx, pt);
            } catch (RuntimeException ignored) {
                // cosmetic element — never touches gameplay
            }
        }
    }

    /**
     * Anchored 22 px right of and 14 px above the screen centre; a combo of 2 or more shows its
     * count, stage name and timeout bar.
     */
    private static void comboHud(GuiGraphicsExtractor g, Minecraft mc, HitFx fx, float pt) {
        int combo = fx.combo();
        int cx = g.guiWidth() / 2 + 22;
        int cy = g.guiHeight() / 2 - 14;
        // Counts below 2 are not shown; a break flash is drawn only within 24 ticks of losing a
        // combo of 3 or more.
        if (combo < 2) {
            // Combo-break flash at the moment of loss.
            int since = fx.ticksSinceBreak();
            if (since < 24 && fx.brokenCombo() >= 3) {
                // Linear fade with a half-pixel drop per tick: 12 ticks after the break the alpha
                // is 128 and the text sits 6 px lower.
                int alpha = Math.round(255f * Math.max(0f, 1f - (since + pt) / 24f));
                // Nearly invisible text is not drawn.
                if (alpha > 8) {
                    text(g, mc, "x" + fx.brokenCombo() + " BROKEN", cx, cy + 4 + Math.round((since + pt) * 0.5f),
                        alpha << 24 | 0xEF4444);
                }
            }
            return;
        }

        int stage = fx.stage();
        int rgb = fx.stageColor();
        // Fade out over the last quarter of the combo timeout.
        float idle = (fx.comboIdleTicks() + pt) / fx.comboTimeoutTicks();
        // Full opacity for the first three quarters of the timeout, then a linear fade: idle 0.875
        // gives fade 0.5 and alpha 128.
        float fade = idle < 0.75f ? 1f : Math.max(0f, (1f - idle) / 0.25f);
        int alpha = Math.round(255f * fade);
        if (alpha <= 8) {
            return;
        }
        // Scale-punch on landing a hit, scaling with the stage.
        float pop = Math.max(0f, 1f - (fx.ticksSinceHit() + pt) / 5f);
        // Stage 2 right after a hit gives 1.5 + 0.24 + 0.7 = 2.44, easing back to 1.74.
        float scale = 1.5f + 0.12f * stage + 0.7f * pop * pop;
        // The colour leans toward white by up to 0.8 during the pop.
        int color = (alpha << 24) | HitFx.mix(rgb, 0xFFFFFF, pop * 0.8f);
        // Moves up by the scaled size so the larger text grows upward instead of down over the
        // lines below.
        scaledText(g, mc, "x" + combo, cx, cy - Math.round(4f * scale) + 4, color, scale);
        int below = cy + Math.round(5f * scale) + 5;

        // Stage name + the combo timeout bar (drains to 0).
        String name = HitFx.stageName(stage);
        // The bar is as wide as the stage name, and never narrower than 26 px.
        int barW = Math.max(26, name.isEmpty() ? 26 : mc.font.width(name));
        if (!name.isEmpty()) {
            text(g, mc, name, cx, below, Math.round(alpha * 0.9f) << 24 | rgb);
            below += mc.font.lineHeight + 1;
        }
        // The filled part shrinks as idle grows: idle 0.5 with a 40 px bar leaves 20 px.
        int left = Math.round(barW * Math.max(0f, 1f - idle));
        // A faint black track is drawn first, and the stage-coloured remainder is drawn over it.
        fillRect(g, cx, below, cx + barW, below + 1, Math.round(alpha * 0.35f) << 24 | 0x000000);
        fillRect(g, cx, below, cx + left, below + 1, alpha << 24 | rgb);
    }

    /**
     * Skips fully transparent colours and null or empty strings.
     */
    private static void text(GuiGraphicsExtractor g, Minecraft mc, String s, int x, int y, int argb) {
        if (argb >>> 24 == 0 || s == null || s.isEmpty()) {
            return;
        }
        g.text(mc.font, s, x, y, argb, true);
    }

    private static void scaledText(GuiGraphicsExtractor g, Minecraft mc, String s, int x, int y, int argb, float scale) {
        if (argb >>> 24 == 0 || s == null || s.isEmpty()) {
            return;
        }
        var pose = g.pose();
        // Push and pop keep the translation and scale from reaching later HUD drawing.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(mc.font, s, 0, 0, argb, true);
        pose.popMatrix();
    }

    private static void fillRect(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int argb) {
        // Empty or inverted rectangles and zero alpha are skipped, so an empty bar (left == cx)
        // draws nothing.
        if (x2 > x1 && y2 > y1 && argb >>> 24 != 0) {
            g.fill(x1, y1, x2, y2, argb);
        }
    }
}
