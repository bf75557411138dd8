/*
 * Connects the HitFx and AuraFx effect state to the game client. init registers the attack, tick,
 * disconnect, world-render and HUD callbacks, and hands HitFx its audio, accent and preview hooks.
 * Each client tick copies the config and debug overrides into the shared hitStyle and auraStyle
 * fields, refreshes the accent, and feeds HitFx the viewer position and the tracked target. At
 * render time submit turns bursts, sparks and aura quads into camera-relative Quad records and
 * draws them with one cached render type per style pair, while hud draws screen pulses and the
 * combo counter. The worldFailed and screenFailed flags are never cleared once set, and tick feeds
 * them into HitFx.configure.
 */
package net.landavan.welmebex.client.fx;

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

import net.landavan.welmebex.client.EloCacheManager;
import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.commands.DebugOverrides;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.gui.ui.Gfx;
import net.landavan.welmebex.client.mixin.RenderTypeInvoker;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;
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

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the Minecraft-specific half of {@link HitFx}: the world geometry
 * pass (shared with the aura layer), the screen effects, the combo HUD,
 * sounds and client ticking.
 *
 * <p>World effects are camera-facing quads drawn through the
 * {@code core/hitfx} shaders, one pipeline variant per (hit style, aura
 * style) pair. If a layer fails it switches itself off once instead of
 * crashing the client.
 */
public final class HitFxBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex/HitFx");
    /**
     * Texture passed to every screen-pulse blit in hud.
     */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("welmebex", "textures/fx/white.png");
    /**
     * Short ids that HitFx passes to play. init registers each one as the sound event
     * welmebex:fx.<id>, so play drops any id that is not in this list.
     */
    private static final String[] SOUND_IDS = {"hit", "crit", "combo_up", "kill", "combo_break"};

    /** Half extent of a burst quad as a fraction of the effect size. */
    private static final float HALF = 0.75f;
    /** Aura texture ids. */
    static final int T_AURA_SHELL = 6;
    static final int T_AURA_RING = 7;
    // Texture ids.
    static final int T_BOLT = 8, T_MOTE = 9;

    /**
     * Filled by init from SOUND_IDS and read by play, so a play call made before init finds
     * nothing and returns.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();
    /**
     * Lazily built screen pipelines, indexed by pulse kind. hud only asks for kinds 1 to 4, so
     * slot 0 stays empty.
     */
    private static final RenderPipeline[] SCREEN = new RenderPipeline[5];
    /** World pipelines, keyed by hit and aura style; each with an OIT pipeline set. */
    private static final Map<Integer, RenderType> WORLD_TYPES = new HashMap<>();
    /** Styles baked into the world shaders as defines. */
    private static int hitStyle, auraStyle;

    /**
     * Set when submit catches any Throwable. After that, submit returns early, which stops aura
     * quads too, and tick reports world effects to HitFx as off.
     */
    private static boolean worldFailed;
    /**
     * Set when a screen-pulse draw throws. tick then reports screen effects as off and hud skips
     * the pulse pass, but the combo counter still draws.
     */
    private static boolean screenFailed;
    /**
     * Copied from the config each tick and gates the combo HUD.
     */
    private static boolean comboCounter = true;
    /**
     * RGB accent handed to HitFx through a supplier, so HitFx reads whatever value lookUpAccent
     * stored last.
     */
    private static int accent = 0xfb923c;
    /**
     * Counts active ticks since the last accent lookup. When it reaches 40, the accent is
     * refreshed.
     */
    private static int accentTicks;
    /**
     * Last fake Elo override seen. A change refreshes the accent at once instead of waiting out
     * the 40-tick interval.
     */
    private static int lastFakeElo = -1;

    private HitFxBridge() {
    }

    /**
     * Meant to run once at client start-up. It fills SOUNDS and registers every callback, so a
     * second call would register each callback again.
     */
    public static void init() {
        HitFx fx = HitFx.get();
        fx.setSupported(true);
        fx.setPostAvailable(true);
        fx.setAudio(HitFxBridge::play);
        fx.setAccent(() -> accent);
        fx.setPreviewHook(HitFxBridge::preview);

        for (String id : SOUND_IDS) {
            SOUNDS.put(id, SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("welmebex", "fx." + id)));
        }

        // Client-side detection of the local player's attacks on living entities.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // The checks keep only client-side hits by the local player on living entities. Any
            // runtime error is swallowed, so effect code never interferes with the attack itself.
            try {
                Minecraft mc = Minecraft.getInstance();
                if (level.isClientSide() && player == mc.player
                        && entity instanceof LivingEntity target) {
                    // Crit test: the player is falling, is off the ground and is not in water. An
                    // attack on the way down from a jump counts; an attack from the ground does
                    // not.
                    boolean crit = player.fallDistance > 0f && !player.onGround()
                            && !player.isInWater();
                    HitFx.get().onAttack(target.getId(), crit, target.hurtTime);
                }
            } catch (RuntimeException ignored) {
            }
            // PASS lets the game go on handling the attack normally, so this callback only
            // observes.
            return InteractionResult.PASS;
        });

        ClientTickEvents.END_CLIENT_TICK.register(HitFxBridge::tick);
        // Leaving a server clears all effect state, so nothing carries over into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> HitFx.get().clear());

        // World effects are drawn as a submit during level rendering. AuraBridge.init follows, and
        // its quads later join this same pass through AuraBridge.collect.
        LevelRenderEvents.COLLECT_SUBMITS.register(HitFxBridge::submit);
        AuraBridge.init();
        // addLast puts the hit-effect layer after the HUD elements already registered.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("welmebex", "hit_fx"),
                (graphics, tickCounter) -> hud(graphics));
    }

    /**
     * Runs at the end of every client tick. Config and style values are refreshed first and
     * unconditionally, so the render pass always sees the current styles. The rest stops when
     * there is no player or level, the game is paused, or effects are disabled.
     */
    private static void tick(Minecraft mc) {
        HitFx fx = HitFx.get();
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        // With no config, prefs is null and configure is skipped, so HitFx keeps its previous
        // settings.
        WelmebexConfigData.HitEffects prefs = config == null ? null : config.hit_effects;
        if (prefs != null) {
            // The world, screen and post layers are each ANDed with their failure flag, so a layer
            // that threw stays off even when the config enables it.
            fx.configure(prefs.enabled, prefs.world && !worldFailed,
                    prefs.screen && !screenFailed, prefs.sounds, prefs.intensity,
                    prefs.volume, prefs.post && !HitPost.isFailed(), prefs.opacity);
            comboCounter = prefs.combo_counter;
            // The style ids form worldType's cache key, so switching style builds a new pipeline
            // variant on the next frame that draws.
            hitStyle = FxStyle.id(prefs.style);
        }
        if (config != null && config.aura != null) {
            auraStyle = FxStyle.id(config.aura.style);
        }
        // Debug overrides replace the configured styles.
        if (DebugOverrides.hitStyle() >= 0) {
            // Overrides are applied after the config on every tick, so they win whenever they
            // return 0 or more.
            hitStyle = DebugOverrides.hitStyle();
        }
        if (DebugOverrides.auraStyle() >= 0) {
            auraStyle = DebugOverrides.auraStyle();
        }

        // The aura layer ticks even while paused or with hit effects off.
        try {
            // Called before the pause and enabled checks, so the aura keeps ticking in those
            // states.
            AuraBridge.tick(mc);
        } catch (RuntimeException ignored) {
            // purely cosmetic: never crash the client tick loop
        }

        if (mc.player == null || mc.level == null || mc.isPaused() || !fx.isEnabled()) {
            return;
        }

        // The pre-increment reaches 40 on the 40th active tick, which is about two seconds at the
        // game's 20 ticks per second.
        if (++accentTicks >= 40 || DebugOverrides.fakeElo() != lastFakeElo) {
            accentTicks = 0;
            lastFakeElo = DebugOverrides.fakeElo();
            accent = lookUpAccent(mc);
        }

        Vec3 eye = mc.player.getEyePosition();
        // The viewer is set before fx.tick, so that tick runs with this tick's eye position.
        fx.setViewer(eye.x, eye.y, eye.z);
        fx.tick();
        fx.feedSelf(mc.player.hurtTime);

        // A negative id means no target is tracked, and nothing is fed.
        int id = fx.trackedTarget();
        if (id >= 0) {
            Entity entity = mc.level.getEntity(id);
            if (entity instanceof LivingEntity living && !living.isRemoved()) {
                // The alive flag needs both isAlive and not isDeadOrDying, so a dying entity
                // already counts as dead. The position is the entity's feet position, sent with
                // its bounding-box height and width.
                fx.feedTarget(true, living.isAlive() && !living.isDeadOrDying(),
                        living.hurtTime, living.getX(), living.getY(), living.getZ(),
                        living.getBbHeight(), living.getBbWidth());
            } else {
                // Target unloaded or removed.
                fx.feedTarget(false, false, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    /** The local player's accent, computed off the cache with debug overrides. */
    private static int lookUpAccent(Minecraft mc) {
        int fake = DebugOverrides.fakeElo();
        if (fake >= 0) {
            // A fake Elo below 800 gives the default accent. Otherwise the tier colour is masked
            // down to its low 24 bits, which drops the alpha byte.
            return fake < 800 ? 0xfb923c : (TierColors.getEloColor(fake) & 0xffffff);
        }
        try {
            EloCacheManager cache = WelmebexClientMod.getCacheManager();
            if (cache == null || mc.player == null) {
                return 0xfb923c;
            }
            // getStale looks up cached stats for the local player's UUID. Null means nothing is
            // cached, which gives the default accent.
            PlayerStats stats = cache.getStale(mc.player.getUUID());
            if (stats == null) {
                return 0xfb923c;
            }
            PlayerStats.GamemodeStats gm =
                    stats.getGamemodeStats(WelmebexClientMod.getSelectedCategory());
            // Stats for the selected category are used first. If they are missing or their Elo is
            // 0 or below, the highest Elo across modes is used instead: a category Elo of 0 with a
            // best of 1200 gives the colour for 1200.
            if (gm == null || gm.getElo() <= 0) {
                gm = stats.getHighestElo();
            }
            // Uses the same 800 threshold as the fake-Elo branch.
            return gm == null || gm.getElo() < 800 ? 0xfb923c
                    : TierColors.getEloColor(gm.getElo()) & 0xffffff;
        } catch (RuntimeException ignored) {
            return 0xfb923c;
        }
    }

    /**
     * Unknown ids are ignored. Playback is posted with mc.execute, so it runs on the client thread
     * whatever thread HitFx calls from, and forUI makes it a non-positional sound.
     */
    private static void play(String id, float volume, float pitch) {
        SoundEvent event = SOUNDS.get(id);
        if (event == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Played on the client thread.
        mc.execute(() -> {
            try {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
            } catch (RuntimeException ignored) {
                // audio must never destabilize the client
            }
        });
    }

    /** Debug preview of an effect in front of the player. */
    public static boolean preview(String kind) {
        // Returns false when there is no player. Only the horizontal parts of the look vector are
        // used, so looking steeply down shortens the 3-block offset. The viewer is set first so
        // HitFx sees the current eye.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle();
        HitFx fx = HitFx.get();
        fx.setViewer(eye.x, eye.y, eye.z);
        // Three blocks ahead of the player, at foot height.
        fx.preview(kind, eye.x + look.x * 3.0, mc.player.getY(), eye.z + look.z * 3.0);
        return true;
    }

    /** Current hit style id. */
    static int hitStyle() {
        // Package-private accessor for the style that tick last stored.
        return hitStyle;
    }

    static int auraStyle() {
        return auraStyle;
    }

    /**
     * The {@code core/hitfx} render type for the current (hit style, aura
     * style) pair — one cached variant each, each with its own
     * order-independent transparency pipeline set.
     */
    private static RenderType worldType() {
        // The key packs both styles: hit 2 with aura 3 gives 35. Pairs stay distinct only while
        // auraStyle is below 16.
        int key = hitStyle * 16 + auraStyle;
        RenderType worldType = WORLD_TYPES.get(key);
        // The first use of a pair builds and caches its type, and later frames reuse it. Nothing
        // is ever removed from the map.
        if (worldType == null) {
            int hit = hitStyle;
            int aura = auraStyle;
            // The shared snippet uses the particle vertex format, quads, a GREATER_THAN_OR_EQUAL
            // depth test with depth writes off, and no culling, so quads show from both sides and
            // later quads are not rejected by earlier ones.
            RenderPipeline.Snippet snippet = RenderPipeline.builder()
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayouts.FOG)
                    .withVertexShader(Identifier.fromNamespaceAndPath("welmebex", "core/hitfx"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex", "core/hitfx"))
                    .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .buildSnippet();
            // The main pipeline adds the two style defines, a location suffixed with the key, and
            // LIGHTNING blending.
            RenderPipeline pipeline = RenderPipeline.builder(snippet)
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex", "pipeline/hitfx_" + key))
                    .withShaderDefine("HIT_STYLE", hit)
                    .withShaderDefine("AURA_STYLE", aura)
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .build();
            // The OIT set is built from the same snippet plus OIT_ADDITIVE and the same style
            // defines. It is named by key, so each variant gets its own set.
            OitPipelineSet oit = OitPipelineSet.builder("welmebex_hitfx_" + key,
                    RenderPipeline.builder(snippet)
                            .withShaderDefine("OIT_ADDITIVE")
                            .withShaderDefine("HIT_STYLE", hit)
                            .withShaderDefine("AURA_STYLE", aura)).build();
            RenderSetup setup = RenderSetup.builder(pipeline)
                    .setOitPipelines(oit)
                    .createRenderSetup();
            worldType = RenderTypeInvoker.welmebex$create("welmebex_hitfx_" + key, setup);
            WORLD_TYPES.put(key, worldType);
        }
        return worldType;
    }

    // ---------------------------------------------------------------
    // World
    // ---------------------------------------------------------------

    /** One quad: four corner positions (12 floats) plus per-vertex data. */
    static final class Quad {
        /**
         * Four corners as x, y, z triples in the order corners writes them, all relative to the
         * camera.
         */
        final float[] p = new float[12];
        /**
         * u0 and u1 are the u values for the two edges; fill offsets both by the effect type.
         */
        float u0;
        float u1;
        /**
         * ARGB colour whose alpha carries the strength.
         */
        int color;
        /**
         * Fraction of lifetime, scaled to 0..32767.
         */
        int progress;
        /**
         * Seed in the low 8 bits, stage in the next 7.
         */
        int packed;
    }

    private static void submit(LevelRenderContext context) {
        // Capture the camera for the post pass even when world effects are off.
        try {
            // This runs before the worldFailed check, so HitPost still gets the camera after world
            // effects have been switched off.
            HitPost.captureCamera(context.levelState().cameraRenderState);
        } catch (RuntimeException ignored) {
        }
        if (worldFailed) {
            return;
        }
        HitFx fx = HitFx.get();
        boolean hits = fx.drawsWorld();
        // When drawsWorld is false, the lists are empty and only aura can produce quads.
        List<HitFx.Burst> bursts = hits ? fx.bursts() : List.of();
        List<HitFx.Spark> sparks = hits ? fx.sparks() : List.of();
        // Aura alone is enough to enter the pass, even with hit effects off.
        if (bursts.isEmpty() && sparks.isEmpty() && AuraFx.get().count() == 0) {
            return;
        }

        try {
            Minecraft mc = Minecraft.getInstance();
            CameraRenderState camera = context.levelState().cameraRenderState;
            Vec3 cam = camera.pos;
            Quaternionf rot = camera.orientation;
            // A missing camera position or orientation skips this frame without marking a failure.
            if (cam == null || rot == null) {
                return;
            }
            // The partial tick is 0 while paused, so interpolated positions and progress stay
            // fixed.
            float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The camera's screen axes in world space, used to build quads that face the camera.
            Vector3f right = rot.transform(new Vector3f(1, 0, 0));
            Vector3f up = rot.transform(new Vector3f(0, 1, 0));
            float opacity = fx.opacity();

            // The extra 64 of capacity leaves room for the quads AuraBridge appends.
            ArrayList<Quad> quads = new ArrayList<>(bursts.size() + sparks.size() + 64);

            for (HitFx.Burst b : bursts) {
                Quad q = new Quad();
                // Positions are taken relative to the camera. The subtraction happens in double
                // before the cast to float, which keeps precision far from the world origin.
                float cx = (float) (b.x - cam.x);
                float cy = (float) (b.y - cam.y);
                float cz = (float) (b.z - cam.z);
                // A burst of size 2 has a half extent of 1.5, so its quad is 3 blocks across.
                float h = b.size * HALF;
                float ax, ay, az, bx, by, bz;
                if (b.flat) {
                    // Flat bursts lie horizontally in the world.
                    ax = h; ay = 0; az = 0; bx = 0; by = 0; bz = h;
                } else {
                    // Face the camera, rotated by the burst's roll.
                    float cos = (float) Math.cos(b.roll);
                    float sin = (float) Math.sin(b.roll);
                    // Rotates the right and up axes by the roll within the view plane. Roll 0
                    // gives a = right*h and b = up*h; roll π/2 gives a = up*h and b = −right*h.
                    ax = (right.x * cos + up.x * sin) * h;
                    ay = (right.y * cos + up.y * sin) * h;
                    az = (right.z * cos + up.z * sin) * h;
                    bx = (up.x * cos - right.x * sin) * h;
                    by = (up.y * cos - right.y * sin) * h;
                    bz = (up.z * cos - right.z * sin) * h;
                }
                corners(q, cx, cy, cz, ax, ay, az, bx, by, bz);
                // Progress is (age + pt) / life: age 5, pt 0.5 and life 10 give 0.55. Strength is
                // scaled by the global opacity.
                fill(q, b.type, b.color, b.strength * opacity, (b.age + pt) / b.life, b.seed, b.stage);
                quads.add(q);
            }

            for (HitFx.Spark s : sparks) {
                // Sparks are interpolated between their previous and current positions by the
                // partial tick.
                float cx = (float) (s.px + (s.x - s.px) * pt - cam.x);
                float cy = (float) (s.py + (s.y - s.py) * pt - cam.y);
                float cz = (float) (s.pz + (s.z - s.pz) * pt - cam.z);
                // Sparks closer than 1.5 blocks to the camera (squared distance under 2.25) are
                // skipped.
                if (cx * cx + cy * cy + cz * cz < 1.5f * 1.5f) {
                    continue;
                }
                // Velocity-stretched streak: long axis along the motion.
                float dx = (float) s.vx, dy = (float) s.vy, dz = (float) s.vz;
                float speed = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A nearly still spark gets a streak pointing straight up.
                if (speed < 1e-4f) {
                    dx = 0; dy = 1; dz = 0; speed = 1;
                }
                // With size 0.05 and speed 0.3: max(0.11, min(0.45, 0.36)) = 0.36. Speed alone
                // cannot push the length past 0.45, but size*2.2 can.
                float length = Math.max(s.size * 2.2f, Math.min(0.45f, speed * 1.2f));
                // Hit styles 2 and up use a fixed, longer streak.
                if (hitStyle >= 2) {
                    // Size 0.05 gives 0.16, whatever the speed.
                    length = s.size * 3.2f;
                }
                float ax = dx / speed * length;
                float ay = dy / speed * length;
                float az = dz / speed * length;
                // Width axis: perpendicular to the streak, facing camera.
                float sx = ay * cz - az * cy;
                float sy = az * cx - ax * cz;
                float sz = ax * cy - ay * cx;
                float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                // When the streak points along the view line the cross product vanishes, so camera
                // up is used instead.
                if (sl < 1e-5f) {
                    sx = up.x; sy = up.y; sz = up.z; sl = 1;
                }
                // Dividing by sl normalises the axis, so the half width is size*2.4, or size*3.2
                // for styles 2 and up: size 0.05 gives 0.12.
                float w = s.size * (hitStyle >= 2 ? 3.2f : 2.4f) / sl;
                Quad q = new Quad();
                corners(q, cx, cy, cz, ax, ay, az, sx * w, sy * w, sz * w);
                // Sparks always use type 2 and stage 0. Their alpha is opacity*1.2 capped at 1, so
                // an opacity of 0.9 gives full alpha.
                fill(q, 2, s.color, Math.min(1f, opacity * 1.2f), (s.age + pt) / s.life, s.seed, 0);
                quads.add(q);
            }

            // Aura quads go through the same pipeline.
            AuraBridge.collect(quads, mc, cam, right, up, pt);

            if (quads.isEmpty()) {
                return;
            }

            // The count is fixed before the lambda, which reads quads later at draw time.
            int count = quads.size();
            // An identity PoseStack is enough because every position is already camera-relative.
            context.submitNodeCollector().submitCustomGeometry(
                    new PoseStack(), worldType(), (pose, buffer) -> {
                        for (int i = 0; i < count; i++) {
                            Quad q = quads.get(i);
                            float[] p = q.p;
                            // The vertices go around the quad. v is −1 on the first two corners
                            // and +1 on the last two, u0 sits on corners one and four, and UV2
                            // carries progress and the packed seed and stage.
                            buffer.addVertex(pose, p[0], p[1], p[2])
                                    .setUv(q.u0, -1f).setColor(q.color).setUv2(q.progress, q.packed);
                            buffer.addVertex(pose, p[3], p[4], p[5])
                                    .setUv(q.u1, -1f).setColor(q.color).setUv2(q.progress, q.packed);
                            buffer.addVertex(pose, p[6], p[7], p[8])
                                    .setUv(q.u1, 1f).setColor(q.color).setUv2(q.progress, q.packed);
                            buffer.addVertex(pose, p[9], p[10], p[11])
                                    .setUv(q.u0, 1f).setColor(q.color).setUv2(q.progress, q.packed);
                        }
                    });
        } catch (Throwable t) {
            // Any Throwable, including one from building the pipeline, turns the world pass off
            // for the rest of the session. The warning is logged once because submit returns early
            // afterwards.
            worldFailed = true;
            LOGGER.warn("[Welmebex] World hit effects are switched off: {}",
                    t.toString());
        }
    }

    /** The four corners of a quad centred on c and spanned by the half axes a and b. */
    static void corners(Quad q, float cx, float cy, float cz,
                                float ax, float ay, float az, float bx, float by, float bz) {
        float[] p = q.p;
        // The corner order c−a−b, c+a−b, c+a+b, c−a+b goes around the quad. With c = 0, a =
        // (1,0,0) and b = (0,0,1), this gives (−1,0,−1), (1,0,−1), (1,0,1) and (−1,0,1).
        p[0] = cx - ax - bx; p[1] = cy - ay - by; p[2] = cz - az - bz;
        p[3] = cx + ax - bx; p[4] = cy + ay - by; p[5] = cz + az - bz;
        p[6] = cx + ax + bx; p[7] = cy + ay + by; p[8] = cz + az + bz;
        p[9] = cx - ax + bx; p[10] = cy - ay + by; p[11] = cz - az + bz;
    }

    /** Per-vertex data: effect type in the UV, alpha, progress and packed seed/stage. */
    static void fill(Quad q, int type, int rgb, float strength, float progress, int seed, int stage) {
        // The type shifts u into its own band of width 4: type 2 spans 7 to 9, with the local
        // −1..1 range centred on 4*type.
        q.u0 = -1f + 4f * type;
        q.u1 = 1f + 4f * type;
        // Strength is clamped to one byte: 0.6 gives 153, and anything above 1 gives 255.
        int alpha = Math.max(0, Math.min(255, Math.round(strength * 255f)));
        q.color = (alpha << 24) | (rgb & 0xffffff);
        // A progress of 0.55 gives round(18021.85) = 18022, clamped to 0..32767.
        q.progress = Math.max(0, Math.min(32767, Math.round(progress * 32767f)));
        // Seed 300 gives 44 and stage 3 gives 768, so packed is 812. Higher bits of both are
        // dropped.
        q.packed = (seed & 0xff) | ((stage & 0x7f) << 8);
    }

    // ---------------------------------------------------------------
    // Screen + HUD
    // ---------------------------------------------------------------

    private static RenderPipeline screenPipeline(int kind) {
        // One pipeline per kind is built on first use, with the EFFECT define set to the kind. The
        // kind must be 0 to 4, or the array index throws.
        if (SCREEN[kind] == null) {
            SCREEN[kind] = RenderPipeline.builder()
                    .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withVertexShader("core/position_tex_color")
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex", "core/screenfx"))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withShaderDefine("EFFECT", kind)
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex", "pipeline/screenfx_" + kind))
                    .build();
        }
        return SCREEN[kind];
    }

    private static void hud(GuiGraphicsExtractor graphics) {
        HitFx fx = HitFx.get();
        Minecraft mc = Minecraft.getInstance();
        if (!fx.isEnabled() || mc.player == null) {
            return;
        }
        float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // The pulse pass runs only when the screen layer has not failed, HitFx allows screen
        // effects and there are pulses.
        if (!screenFailed && fx.drawsScreen() && !fx.pulses().isEmpty()) {
            try {
                int w = graphics.guiWidth();
                int h = graphics.guiHeight();
                for (HitFx.Pulse p : fx.pulses()) {
                    // Kinds outside 1 to 4 are skipped, which also keeps screenPipeline's index in
                    // range.
                    if (p.kind < 1 || p.kind > 4) {
                        continue;
                    }
                    // Progress is measured in thousandths: age 3, pt 0.5 and life 7 give 500. It
                    // is passed, with the seed, as the blit's UV offsets (step*w, seed*h).
                    int step = Math.max(0, Math.min(1000, Math.round((p.age + pt) / p.life * 1000f)));
                    int alpha = Math.max(0, Math.min(255, Math.round(p.strength * 255f)));
                    graphics.blit(screenPipeline(p.kind), WHITE, 0, 0, step * (float) w,
                            p.seed * (float) h, w, h, w, h, (alpha << 24) | p.color);
                }
            } catch (Throwable t) {
                // A one-time switch-off; tick then reports screen effects to HitFx as off.
                screenFailed = true;
                LOGGER.warn("[Welmebex] Screen hit effects are switched off: {}",
                        t.toString());
            }
        }

        // The combo counter draws whether or not the screen layer failed, and its runtime errors
        // are swallowed frame by frame.
        if (comboCounter) {
            try {
                comboHud(graphics, mc, fx, pt);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void comboHud(GuiGraphicsExtractor graphics, Minecraft mc,
                                 HitFx fx, float pt) {
        int combo = fx.combo();
        Gfx g = new Gfx(graphics, mc.font);
        // The counter is anchored 22 px right of and 14 px above the screen centre.
        int cx = graphics.guiWidth() / 2 + 22;
        int cy = graphics.guiHeight() / 2 - 14;

        if (combo < 2) {
            // A broken combo of 3 or more sinks and fades out.
            int since = fx.ticksSinceBreak();
            if (since < 24 && fx.brokenCombo() >= 3) {
                // With since 12 and pt 0: k is 0.5, alpha is 128 and the text has sunk 6 px. At
                // alpha 8 or below the text is not drawn.
                float k = 1f - (since + pt) / 24f;
                int alpha = Math.round(255f * Math.max(0f, k));
                if (alpha > 8) {
                    g.text("x" + fx.brokenCombo() + " BROKEN", cx,
                            cy + 4 + Math.round((since + pt) * 0.5f), (alpha << 24) | 0xef4444);
                }
            }
            return;
        }

        int stage = fx.stage();
        int rgb = fx.stageColor();
        // Fade out over the last quarter of the combo timeout.
        float idle = (fx.comboIdleTicks() + pt) / fx.comboTimeoutTicks();
        // idle is the elapsed fraction of the combo timeout. At 0.875, fade is 0.5 and alpha is
        // 128.
        float fade = idle < 0.75f ? 1f : Math.max(0f, (1f - idle) / 0.25f);
        int alpha = Math.round(255f * fade);
        if (alpha <= 8) {
            return;
        }

        // Pop-scale on every hit: an overshoot that decays over 5 ticks.
        float pop = Math.max(0f, 1f - (fx.ticksSinceHit() + pt) / 5f);
        // A hit this tick gives pop 1, so at stage 2 the scale is 1.5 + 0.24 + 0.7 = 2.44. Five
        // ticks later pop is 0 and the scale settles at 1.74.
        float scale = 1.5f + 0.12f * stage + 0.7f * pop * pop;

        // HitFx.mix with white uses weight pop*0.8, a weight that reaches 0 five ticks after the
        // hit.
        int color = (alpha << 24) | HitFx.mix(rgb, 0xffffff, pop * 0.8f);
        String text = "x" + combo;
        // The text is raised by round(4*scale) − 4: at scale 2.44 that is 6 px.
        g.scaledText(text, cx, cy - Math.round(4f * scale) + 4, color, scale);

        // Stage name and depletion bar below.
        int below = cy + Math.round(5f * scale) + 5;
        String name = HitFx.stageName(stage);
        // The bar is at least 26 px wide, and widens to fit the stage name.
        int barW = Math.max(26, name.isEmpty() ? 26 : g.width(name));
        if (!name.isEmpty()) {
            g.text(name, cx, below, (Math.round(alpha * 0.9f) << 24) | rgb);
            below += g.lineHeight() + 1;
        }
        // The bar keeps the remaining fraction of the timeout: barW 40 at idle 0.25 gives 30 px.
        int left = Math.round(barW * Math.max(0f, 1f - idle));
        // The track has RGB 0 and 35% of the text alpha. The filled part is drawn over it in the
        // stage colour.
        g.fill(cx, below, cx + barW, below + 1, (Math.round(alpha * 0.35f) << 24));
        g.fill(cx, below, cx + left, below + 1, (alpha << 24) | rgb);
    }
}
