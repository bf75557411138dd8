/*
 * Hooks the aura into the client's tick and level-render events and turns each frame's aura
 * geometry into camera-facing quads. On every client tick, the current style id is taken from the
 * config or a debug override, and then AuraBridge is advanced. During render, submit asks
 * AuraBridge to collect quads at the current partial tick and emits four vertices per quad into a
 * render type built for that style. The shared auraStyle field links the two passes, and
 * worldFailed latches the render path off after its first failure. corners and fill are the
 * helpers that write a quad's positions and its packed attributes.
 */
package net.landavan.welmebex.client.fx;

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
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.commands.DebugOverrides;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.mixin.RenderTypeInvoker;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelSubmitContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.pipeline.RenderPipelines;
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
 * Wires the aura renderer into the game and submits each frame's quads from
 * {@link AuraFx} into the world.
 *
 * <p>Two layers of defence keep failures contained: the submit loop catches a
 * {@code Throwable}, and the tick loop catches a {@code RuntimeException}. {@code worldFailed}
 * is the circuit breaker that switches the aura off after a render failure.
 */
public final class HitFxBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex/Aura");

    /** Tile ids passed to {@link #fill}, encoded into the quad's {@code u} coordinates. */
    static final int T_AURA_SHELL = 6;
    static final int T_AURA_RING = 7;
    static final int T_BOLT = 8;
    static final int T_MOTE = 9;

    /**
     * Maps a style id to its render type. An entry is added the first time a style is drawn, and
     * the shown code never removes one.
     */
    private static final Map<Integer, RenderType> WORLD_TYPES = new HashMap<>();

    /**
     * Starts at 0 and keeps its last value on a tick where neither the config nor a debug override
     * supplies one.
     */
    private static int auraStyle;
    /**
     * Set only in submit's catch block and never cleared here, so after one failure every later
     * submit returns at once.
     */
    private static boolean worldFailed;

    private HitFxBridge() {
    }

    public static void init() {
        // Each call adds another listener, so calling init twice would tick and submit the aura
        // twice per frame.
        ClientTickEvents.END_CLIENT_TICK.register(HitFxBridge::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(HitFxBridge::submit);
        AuraBridge.init();
    }

    private static void tick(Minecraft client) {
        WelmebexConfigData config = WelmebexClientMod.getConfig();
        if (config != null && config.aura != null) {
            auraStyle = FxStyle.id(config.aura.style);
        }
        // A debug override, when set, wins over the configured style.
        if (DebugOverrides.auraStyle() >= 0) {
            // A negative value from the override means it is unset.
            auraStyle = DebugOverrides.auraStyle();
        }

        try {
            // Only RuntimeExceptions are swallowed here; an Error from the tick still propagates.
            AuraBridge.tick(client);
        } catch (RuntimeException ignored) {
            // The aura is cosmetic; a failed tick must not disturb other listeners.
        }
    }

    static int auraStyle() {
        return auraStyle;
    }

    /**
     * The aura's render type for the current style, built once and cached: an additive
     * pipeline for the plain pass and one pipeline per OIT stage.
     */
    private static RenderType worldType() {
        // The style is copied into a local so the lazily built pipelines below all use the style
        // this render type was created for, even if auraStyle changes later.
        int style = auraStyle;
        RenderType type = WORLD_TYPES.get(style);
        if (type == null) {
            RenderPipeline.Snippet base = RenderPipeline.builder()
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
            // Slot 0 holds the plain pass and slots 1..n hold the OIT stages, so there are n+1
            // slots in total.
            RenderPipeline[] variants = new RenderPipeline[OitStage.values().length + 1];
            Function<OitStage, RenderPipeline> pipelines = stage -> {
                // For example, a null stage maps to slot 0 and the stage with ordinal 0 maps to
                // slot 1. Each pipeline is built on first request and reused after that.
                int slot = stage == null ? 0 : stage.ordinal() + 1;
                RenderPipeline pipeline = variants[slot];
                if (pipeline == null) {
                    RenderPipeline.Builder b = RenderPipeline.builder(base)
                            .withShaderDefine("HIT_STYLE", 0)
                            .withShaderDefine("AURA_STYLE", style);
                    if (stage == null) {
                        // The plain pass blends with the LIGHTNING function.
                        b.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING));
                        b.withLocation(Identifier.fromNamespaceAndPath("welmebex", "pipeline/aura_" + style));
                    } else {
                        // Every OIT pipeline gets the OIT_ADDITIVE define plus the snippet for its
                        // stage.
                        b.withShaderDefine("OIT_ADDITIVE");
                        switch (stage) {
                            case DEPTH_BOUNDS -> b.withSnippet(RenderPipelines.OIT_DEPTH_BOUNDS_SNIPPET);
                            case TRANSMITTANCE -> b.withSnippet(RenderPipelines.OIT_TRANSMITTANCE_SNIPPET);
                            case ACCUMULATE -> b.withSnippet(RenderPipelines.OIT_ACCUMULATE_SNIPPET);
                        }
                        // For style 2 in the ACCUMULATE stage, this gives the location
                        // "pipeline/oit_accumulate_aura_2".
                        b.withLocation(Identifier.fromNamespaceAndPath("welmebex",
                                "pipeline/oit_" + stage.name().toLowerCase(Locale.ROOT) + "_aura_" + style));
                    }
                    pipeline = b.build();
                    variants[slot] = pipeline;
                }
                return pipeline;
            };
            RenderSetup setup = RenderSetup.builder(pipelines)
                    .createRenderSetup();
            // The type is created through the mixin invoker; for style 2 its name is
            // "welmebex_aura_2".
            type = RenderTypeInvoker.welmebex$create("welmebex_aura_" + style, setup);
            WORLD_TYPES.put(style, type);
        }
        return type;
    }

    /** One quad in the frame's aura geometry. */
    static final class Quad {
        /** Corners: left-bottom, right-bottom, right-top, left-top. */
        final float[] p = new float[12];
        /** The tile's {@code u} span. */
        float u0;
        float u1;
        int color;
        /** Progress scaled to 0..32767. */
        int progress;
        /** Seed in the low byte, stage above it. */
        int packed;
    }

    /**
     * Collects the aura quads at the current partial tick and submits them as custom geometry.
     */
    private static void submit(LevelSubmitContext context) {
        // Returning on an empty AuraFx here skips the camera reads and list allocation entirely.
        if (worldFailed || AuraFx.get().count() == 0) {
            return;
        }
        try {
            Minecraft client = Minecraft.getInstance();
            CameraRenderState camera = context.levelState().cameraRenderState;
            Vec3 cameraPos = camera.pos;
            Quaternionf cameraRot = camera.orientation;
            if (cameraPos == null || cameraRot == null) {
                return;
            }
            // While the game is paused, the partial tick is pinned at 0 instead of being read from
            // the delta tracker.
            float pt = client.isPaused() ? 0f : client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The camera's local X and Y axes, rotated into world space, are passed to collect as
            // the right and up directions for the quads.
            Vector3f camRight = cameraRot.transform(new Vector3f(1f, 0f, 0f));
            Vector3f camUp = cameraRot.transform(new Vector3f(0f, 1f, 0f));

            ArrayList<Quad> quads = new ArrayList<>(64);
            AuraBridge.collect(quads, client, cameraPos, camRight, camUp, pt);
            if (quads.isEmpty()) {
                return;
            }

            // The list is local to this frame and is not changed after collect, so its size is
            // read once for the geometry callback.
            int total = quads.size();
            context.submitNodeCollector().submitCustomGeometry(new PoseStack(), worldType(),
                    (pose, vc) -> {
                        for (int i = 0; i < total; i++) {
                            Quad q = quads.get(i);
                            float[] c = q.p;
                            // Vertices follow the corner order set by corners. v runs from -1 at
                            // the bottom to +1 at the top, u takes the tile span, and the uv2 slot
                            // carries progress and packed.
                            vc.addVertex(pose, c[0], c[1], c[2]).setUv(q.u0, -1f)
                                    .setColor(q.color).setUv2(q.progress, q.packed);
                            vc.addVertex(pose, c[3], c[4], c[5]).setUv(q.u1, -1f)
                                    .setColor(q.color).setUv2(q.progress, q.packed);
                            vc.addVertex(pose, c[6], c[7], c[8]).setUv(q.u1, 1f)
                                    .setColor(q.color).setUv2(q.progress, q.packed);
                            vc.addVertex(pose, c[9], c[10], c[11]).setUv(q.u0, 1f)
                                    .setColor(q.color).setUv2(q.progress, q.packed);
                        }
                    });
        } catch (Throwable t) {
            // Catching Throwable means Errors also trip the latch, and the message is logged only
            // once because later submits return early.
            worldFailed = true;
            LOGGER.warn("[Welmebex] The aura is switched off: {}", t.toString());
        }
    }

    /**
     * Each corner is the centre plus or minus the right and up half-extent vectors. With centre
     * (0,0,0), r=(1,0,0) and u=(0,1,0), the corners are (-1,-1,0), (1,-1,0), (1,1,0) and (-1,1,0).
     */
    static void corners(Quad q, float cx, float cy, float cz, float rx, float ry, float rz,
                        float ux, float uy, float uz) {
        float[] c = q.p;
        c[0] = cx - rx - ux;
        c[1] = cy - ry - uy;
        c[2] = cz - rz - uz;
        c[3] = cx + rx - ux;
        c[4] = cy + ry - uy;
        c[5] = cz + rz - uz;
        c[6] = cx + rx + ux;
        c[7] = cy + ry + uy;
        c[8] = cz + rz + uz;
        c[9] = cx - rx + ux;
        c[10] = cy - ry + uy;
        c[11] = cz - rz + uz;
    }

    static void fill(Quad q, int tile, int rgb, float alpha, float progress, int seed, int style) {
        // The span is 2 wide and centred on 4 times the tile, so tile 6 gives 23..25. Because of
        // the spacing of 4, spans for different tiles never overlap.
        q.u0 = -1f + 4f * tile;
        q.u1 = 1f + 4f * tile;
        // Alpha is scaled to a byte and clamped: 0.5 becomes round(127.5), which is 128, and 1.5
        // clamps to 255. It fills the top byte above the RGB.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        q.color = (a << 24) | (rgb & 0x00FFFFFF);
        // Progress is clamped to 0..32767: 0.5 becomes 16384, and a negative value becomes 0.
        q.progress = Math.max(0, Math.min(Short.MAX_VALUE, Math.round(progress * Short.MAX_VALUE)));
        // The seed keeps its low 8 bits and the style takes bits 8-14. Seed 300 and style 3 give
        // 44 | 768, which is 812, and the result never exceeds 0x7FFF.
        q.packed = (seed & 0xFF) | ((style & 0x7F) << 8);
    }

}
