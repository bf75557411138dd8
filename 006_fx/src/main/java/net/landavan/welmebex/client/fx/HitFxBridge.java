/*
 * Draws the aura as world-space quads through a lazily built render type that uses the welmebex
 * core/hitfx shader. init hooks tick to the end of each client tick and submit to level rendering,
 * and also initialises AuraBridge. tick refreshes the shared static auraStyle from config or a
 * debug override and then advances AuraBridge. submit asks AuraBridge.collect to fill Quad objects
 * and emits four vertices per quad, with positions and attributes in the layout that corners and
 * fill write. Any throwable in submit latches worldFailed, which stops all later submits.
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
import java.util.Map;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.commands.DebugOverrides;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.mixin.RenderTypeInvoker;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits the aura as world-space quads drawn with the {@code core/hitfx} shader. Switches itself off
 * for the session if submitting ever fails.
 */
public final class HitFxBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex/Aura");

    // ----------------------------------------------------------- the contract with the shader

    // Shape ids encoded into UV0 by fill(); the hitfx shader reads them back.
    static final int T_AURA_SHELL = 6;
    /**
     * Ids are spaced by 4 in UV0 (see fill), so each shape's U range type*4-1..type*4+1 never
     * overlaps another's.
     */
    static final int T_AURA_RING = 7;
    static final int T_BOLT = 8;
    static final int T_MOTE = 9;

    // ------------------------------------------------------------------------------------ pipe

    /** Render types cached per aura style. */
    private static final Map<Integer, RenderType> WORLD_TYPES = new HashMap<>();

    /**
     * Written by tick and read by worldType as its cache key, so a style change takes effect at
     * the next submit after the tick that sees it.
     */
    private static int auraStyle;

    /**
     * Set only in submit's catch and never cleared here, so the aura stays off for the rest of the
     * session.
     */
    private static boolean worldFailed;

    private HitFxBridge() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(HitFxBridge::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(HitFxBridge::submit);
        AuraBridge.init();
    }

    // ------------------------------------------------------------------------------------ frame

    private static void tick(Minecraft mc) {
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        // With no config or no aura section, the previous style is kept.
        if (config != null && config.aura != null) {
            auraStyle = FxStyle.id(config.aura.style);
        }
        // A negative override means none; any value of zero or more replaces the configured style.
        if (DebugOverrides.auraStyle() >= 0) auraStyle = DebugOverrides.auraStyle();
        // Only RuntimeException is swallowed here, so Errors still propagate, unlike in submit.
        try {
            AuraBridge.tick(mc);
        } catch (RuntimeException ignored) {
            // the aura is cosmetic — tried again next tick
        }
    }

    // ------------------------------------------------------------------------- the submit pass

    /** The active aura style id. */
    static int auraStyle() {
        return auraStyle;
    }

    /** Builds, or returns the cached, render type for the current aura style, with its OIT variant. */
    private static RenderType worldType() {
        // Entries are never evicted, so each style id seen builds its pipelines once and reuses
        // them afterwards.
        int key = auraStyle;
        RenderType hit = WORLD_TYPES.get(key);
        if (hit == null) {
            int aura = auraStyle;
            // The snippet is shared by the main pipeline and the OIT variant, so both get the same
            // bind groups, shaders, vertex format, depth state and disabled culling, and differ
            // only in defines and blending.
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
            // AURA_STYLE is compiled in as a shader define, which is why each style needs its own
            // pipeline rather than a uniform.
            RenderPipeline pipeline = RenderPipeline.builder(snippet)
                .withLocation(Identifier.fromNamespaceAndPath("welmebex", "pipeline/aura_" + key))
                .withShaderDefine("HIT_STYLE", 0)
                .withShaderDefine("AURA_STYLE", aura)
                .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                .build();
            // The OIT variant adds OIT_ADDITIVE and is registered alongside the main pipeline
            // through setOitPipelines.
            OitPipelineSet oit = OitPipelineSet.builder(
                    "welmebex_aura_" + key,
                    RenderPipeline.builder(snippet)
                        .withShaderDefine("OIT_ADDITIVE")
                        .withShaderDefine("HIT_STYLE", 0)
                        .withShaderDefine("AURA_STYLE", aura))
                .build();
            RenderSetup setup = RenderSetup.builder(pipeline).setOitPipelines(oit).createRenderSetup();
            // The name includes the style key, so render types for different styles stay distinct.
            hit = RenderTypeInvoker.welmebex$create("welmebex_aura_" + key, setup);
            WORLD_TYPES.put(key, hit);
        }
        return hit;
    }

    /** One aura quad: four corners and the vertex attributes for the hitfx shader. */
    static final class Quad {
        /**
         * Three floats per corner, in the order c-a-b, c+a-b, c+a+b, c-a+b, as written by corners.
         */
        final float[] p = new float[12];
        float u0, u1;
        int color;
        /** Animation signal for the shader: {@code progress*32767}, {@code seed&0xFF | stage<<8}. */
        int progress, packed;
    }

    private static void submit(LevelRenderContext context) {
        // Returns before any allocation when there is nothing to draw or rendering has been
        // switched off.
        if (worldFailed || AuraFx.get().count() == 0) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            CameraRenderState camera = context.levelState().cameraRenderState;
            Vec3 cam = camera.pos;
            Quaternionf rot = camera.orientation;
            if (cam == null || rot == null) return;

            // While paused the partial tick is 0, so interpolated motion holds at the tick
            // boundary instead of drifting.
            float pt = mc.isPaused() ? 0.0F : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The camera's right and up axes in world space, passed to collect for building
            // camera-facing quads.
            Vector3f right = rot.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            Vector3f up = rot.transform(new Vector3f(0.0F, 1.0F, 0.0F));

            ArrayList<Quad> quads = new ArrayList<>(64);
            AuraBridge.collect(quads, mc, cam, right, up, pt);
            if (quads.isEmpty()) return;
            // The list and its size are captured by the lambda, which may run after submit
            // returns.
            final int count = quads.size();

            context.submitNodeCollector().submitCustomGeometry(new PoseStack(), worldType(), (pose, buffer) -> {
                for (int i = 0; i < count; i++) {
                    Quad q = quads.get(i);
                    float[] p = q.p;
                    // V is -1 on the c-b edge and +1 on the c+b edge, and U is u0 on the -a side
                    // and u1 on the +a side, so the shader gets a -1..1 local square offset by
                    // type*4.
                    buffer.addVertex(pose, p[0], p[1], p[2]).setUv(q.u0, -1).setColor(q.color).setUv2(q.progress, q.packed);
                    buffer.addVertex(pose, p[3], p[4], p[5]).setUv(q.u1, -1).setColor(q.color).setUv2(q.progress, q.packed);
                    buffer.addVertex(pose, p[6], p[7], p[8]).setUv(q.u1, 1).setColor(q.color).setUv2(q.progress, q.packed);
                    buffer.addVertex(pose, p[9], p[10], p[11]).setUv(q.u0, 1).setColor(q.color).setUv2(q.progress, q.packed);
                }
            });
        } catch (Throwable t) {
            // Catching Throwable latches the flag even on Errors, so one failure disables the aura
            // instead of repeating every frame.
            worldFailed = true;
            LOGGER.warn("[Welmebex] The aura is switched off: {}", t.toString());
        }
    }

    /** Writes the four corners of a quad centred at {@code c} with half-axes {@code a} and {@code b}. */
    static void corners(Quad q, float cx, float cy, float cz, float ax, float ay, float az, float bx, float by, float bz) {
        float[] p = q.p;
        // With c=(0,0,0), a=(1,0,0) and b=(0,1,0), this writes (-1,-1,0), (1,-1,0), (1,1,0) and
        // (-1,1,0), a square 2 wide in each axis.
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

    /**
     * Vertex attributes: {@code UV0} — {@code type*4 ± 1}, {@code COLOR} — {@code rgb | alpha<<24} with
     * alpha from strength, {@code UV2} — {@code x} progress scaled to {@code 0..32767}, {@code y} the low
     * 8 bits of the seed plus a 7-bit stage.
     */
    static void fill(Quad q, int type, int rgb, float strength, float progress, int seed, int stage) {
        // For T_AURA_RING (7), u0=27 and u1=29, centred on 28=7*4.
        q.u0 = -1 + 4 * type;
        q.u1 = 1 + 4 * type;
        // Strength 0.5 gives round(127.5)=128; values above 1 clamp to 255 and negative values to
        // 0.
        int alpha = Math.max(0, Math.min(255, Math.round(strength * 255)));
        // Any bits of rgb above 24 are dropped, so only the computed alpha fills the top byte.
        q.color = alpha << 24 | (rgb & 0xFFFFFF);
        // Progress 0.25 gives round(8191.75)=8192, and values outside 0..1 are clamped to
        // 0..32767.
        q.progress = Math.max(0, Math.min(32767, Math.round(progress * 32767)));
        // Seed 300 and stage 3 give 44 | 768 = 812; stages above 127 wrap through the 7-bit mask.
        q.packed = (seed & 0xFF) | ((stage & 0x7F) << 8);
    }
}
