package net.landavan.welmebex.client.fx;

import static java.lang.Math.max;
import static java.lang.Math.min;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The full-screen world pass for hit effects: world-anchored waves read back
 * from the depth buffer, plus the hurt flash, kill drain, crit slash, screen
 * punch and hit exposure. Any throwable escaping {@link #apply()} sets
 * {@link #failed} for good and reports the pass as unavailable to
 * {@link HitFx}.
 */
public final class HitPost {
    private static final Logger LOGGER = LoggerFactory.getLogger("Welmebex/HitPost");
    /**
     * Must equal the wave array length in the HitWave block; it also fixes the byte offsets of
     * everything after the header.
     */
    private static final int WAVES = 6;
    /** Room for one mat4, six vec4 and three vec4[6] wave arrays, std140. */
    private static final int UBO_SIZE = 464;

    private static RenderPipeline pipeline;
    private static MappableRingBuffer ubo;
    /** Persistent color-target snapshot (the pass cannot sample the attachment it writes). */
    private static GpuTexture copy;
    private static GpuTextureView copyView;

    /** One-way, never cleared. */
    private static boolean failed;
    /** Consecutive frames the pipeline has spent waiting to compile, bounded. */
    private static int waitFrames;
    /** Frames the pass has drawn. */
    private static int drawn;

    private static final Matrix4f viewProj = new Matrix4f();
    private static final Matrix4f invViewProj = new Matrix4f();
    private static Vec3 cameraPos;
    private static boolean haveCamera;

    private HitPost() {}

    /** True once the pass threw or the pipeline never compiled. One-way. */
    public static boolean isFailed() {
        return failed;
    }

    /** Number of frames the pass has drawn. */
    public static int framesDrawn() {
        return drawn;
    }

    /**
     * Captures the world camera's view-projection and position so the pass
     * can reconstruct world positions from depth later.
     */
    public static void captureCamera(CameraRenderState camera) {
        // With any part missing, apply() skips frames until a complete camera arrives; the old
        // matrices stay in place but are not used.
        if (camera == null || camera.pos == null || camera.projectionMatrix == null
                || camera.viewRotationMatrix == null) {
            haveCamera = false;
            return;
        }
        // Only the view rotation is used, with no translation, so every position sent to the
        // shader must be camera-relative, as the origins and focus are.
        viewProj.set(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        // The inverse goes to the shader so it can rebuild camera-relative positions from depth.
        viewProj.invert(invViewProj);
        cameraPos = camera.pos;
        haveCamera = true;
    }

    private static RenderPipeline pipeline() {
        if (pipeline == null) {
            RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                    .withVertexShader("core/screenquad")
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex", "post/hitwave"))
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex", "pipeline/hitwave"))
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("HitWave", UniformType.UNIFORM_BUFFER)
                            .build())
                    .withColorTargetState(ColorTargetState.DEFAULT);
            // Debug define, enabled by the welmebex.fxdebug system property.
            if (Boolean.getBoolean("welmebex.fxdebug")) {
                builder.withShaderDefine("DEBUG_WAVE");
            }
            // Built once and cached, so the debug property is read only on the first call.
            pipeline = builder.build();
        }
        return pipeline;
    }

    /**
     * Cubic ease-out with t clamped to [0, 1]. For example, t = 0.5 gives 1 - 0.5^3 = 0.875.
     */
    private static float ease(float t) {
        float u = 1f - max(0f, min(1f, t));
        return 1f - u * u * u;
    }

    /** Whether this frame carries any world pass, i.e. needs the depth texture. */
    public static boolean needsDepth() {
        // These tick windows match the cutoffs in apply() (14, 22, 9, 6); changing one without the
        // other either requests depth for nothing or drops the effect early.
        if (failed) return false;
        HitFx fx = HitFx.get();
        if (!fx.postActive()) return false;
        return !fx.waves().isEmpty()
                || fx.comboHeat() > 0f
                || fx.ticksSinceHurt() < 14
                || fx.ticksSinceKill() < 22
                || fx.ticksSinceCrit() < 9
                || fx.ticksSinceHit() < 6;
    }

    /** Draws the pass if any effect is active this frame. */
    public static void apply() {
        if (failed || !haveCamera) return;
        HitFx fx = HitFx.get();
        if (!fx.postActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Partial tick is 0 while paused, so the effects freeze instead of drifting between ticks.
        float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<HitFx.Wave> waves = fx.waves();
        float heat = fx.comboHeat();
        // Hurt flash, kill drain and crit slash, each decaying over ticks.
        float hurtT = fx.ticksSinceHurt() + pt;
        // This is about 0.37 at 3.5 ticks and about 0.018 at the 14-tick cutoff.
        float hurt = hurtT < 14f ? (float) Math.exp(-hurtT / 3.5f) : 0f;
        float killT = fx.ticksSinceKill() + pt;
        // Ramps in from 0.4 and reaches full strength at 0.9 ticks. At t = 0 it is 0.22; at its
        // peak it is about 0.47.
        float drain = killT < 22f ? 0.55f * (float) Math.exp(-killT / 6.0f) * min(1f, killT / 1.5f + 0.4f) : 0f;
        float critT = fx.ticksSinceCrit() + pt;
        // Floored at 0.001 so a crit on its first frame is not taken as idle by the slash <= 0
        // check below.
        float slash = critT < 9f ? max(0.001f, critT / 9f) : 0f;
        // Screen punch from crits and kills.
        float punch = 0f;
        if (critT < 8f) punch = max(punch, (float) Math.exp(-critT / 2.2f));
        // A kill starts at 1.4, so punch can go above 1.
        if (killT < 12f) punch = max(punch, 1.4f * (float) Math.exp(-killT / 3.5f));
        float hitT = fx.ticksSinceHit() + pt;
        float exposure = hitT < 6f ? 0.035f * (float) Math.exp(-hitT / 1.6f) : 0f;
        // Returns before any GPU work when nothing would be visible.
        if (waves.isEmpty() && heat <= 0f && hurt < 0.01f && drain < 0.01f && slash <= 0f && punch < 0.01f && exposure < 0.002f) return;

        try {
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(pipeline());
            if (compiled == null) {
                // Still compiling: keep waiting, but never forever (a shader
                // that will not land turns the pass off for good).
                if (++waitFrames > 600) throw new IllegalStateException("pipeline never compiled");
                return;
            }
            // Only consecutive waiting frames count toward the limit.
            waitFrames = 0;

            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            GpuTexture color = main.getColorTexture();
            GpuTextureView depth = main.getDepthTextureView();
            if (color == null || depth == null) return; // Degenerate target: try again next frame.
            int w = color.getWidth(0);
            int h = color.getHeight(0);
            GpuDevice device = RenderSystem.getDevice();
            // Rebuilt on resize or format change. The old handles are closed first.
            if (copy == null || copy.isClosed() || copy.getWidth(0) != w || copy.getHeight(0) != h
                    || copy.getFormat() != color.getFormat()) {
                releaseCopy();
                copy = device.createTexture(() -> "welmebex hit wave copy", 5,
                        color.getFormat(), w, h, 1, 1);
                copyView = device.createTextureView(copy);
            }
            if (ubo == null) {
                ubo = new MappableRingBuffer(() -> "welmebex hit wave",
                        130, UBO_SIZE);
            }

            // Camera-relative coordinates keep float precision far from the origin.
            Vec3 cam = cameraPos;
            Vector4f focus = project(fx.focusX() - cam.x, fx.focusY() - cam.y, fx.focusZ() - cam.z);
            int heatColor = fx.stageColor();
            try (GpuBufferSlice.MappedView view = ubo.currentBuffer().map(false, true)) {
                Std140Builder std140 = Std140Builder.intoBuffer(view.data());
                // The put order is the std140 layout: a mat4, six vec4, then the three wave
                // arrays. Reordering any put shifts every later field.
                std140.putMat4f(invViewProj);
                int count = min(WAVES, waves.size());
                // Wrapping at 24000 ticks keeps time below 1200 seconds, so float precision holds.
                float time = ((mc.level.getGameTime() % 24000L) + pt) / 20f;
                // max(1, h) keeps the aspect ratio finite for a zero-height target. Intensity is
                // capped at 1.2.
                std140.putVec4(time, count, (float) w / max(1, h), min(1.2f, fx.intensity()));
                std140.putVec4(0f, heat * 0.04f, exposure, drain);
                std140.putVec4(0f, 0f, 0f, 0f);
                std140.putVec4(hurt, heat, punch, slash);
                std140.putVec4(focus.x, focus.y, fx.critRoll() + 0.5f, focus.w);
                // Unpacks 0xRRGGBB into 0..1 channels. For example, 0xFF8800 becomes (1.0, 0.533,
                // 0.0).
                std140.putVec4(
                        ((heatColor >> 16) & 255) / 255f,
                        ((heatColor >> 8) & 255) / 255f,
                        (heatColor & 255) / 255f,
                        HitFxBridge.hitStyle());

                float[][] origins = new float[WAVES][4];
                float[][] params = new float[WAVES][4];
                float[][] geom = new float[WAVES][4]; // Per-wave kind, width, progress and seed.
                for (int i = 0; i < count; i++) {
                    // Takes the newest count waves from the end of the list. With 9 waves, it uses
                    // indices 3 to 8.
                    HitFx.Wave wave = waves.get(waves.size() - count + i);
                    float p = min(1f, (wave.age + pt) / wave.life);
                    // Fade out over the wave's life.
                    float fade = (float) Math.pow(1f - p, 1.3f);
                    origins[i][0] = (float) (wave.x - cam.x);
                    origins[i][1] = (float) (wave.y - cam.y);
                    origins[i][2] = (float) (wave.z - cam.z);
                    // Radius eases out toward the wave's reach.
                    origins[i][3] = 0.15f + wave.reach * ease(p);
                    params[i][0] = ((wave.color >> 16) & 255) / 255f;
                    params[i][1] = ((wave.color >> 8) & 255) / 255f;
                    params[i][2] = (wave.color & 255) / 255f;
                    params[i][3] = wave.strength * fade;
                    geom[i][0] = wave.kind;
                    // Width grows to 1.8 times its start by the end of the life.
                    geom[i][1] = wave.width * (1f + p * 0.8f);
                    geom[i][2] = p;
                    geom[i][3] = wave.seed;
                }
                // All WAVES slots are written, zero past count, so the block size never depends on
                // how many waves are live.
                for (float[] v : origins) std140.putVec4(v[0], v[1], v[2], v[3]);
                for (float[] v : params) std140.putVec4(v[0], v[1], v[2], v[3]);
                for (float[] v : geom) std140.putVec4(v[0], v[1], v[2], v[3]);
            }

            CommandEncoder encoder = device.createCommandEncoder();
            // The pass writes the main color view, so the shader samples this copy instead.
            encoder.copyTextureToTexture(color, copy, 0, 0, 0, 0, 0, w, h);
            try (RenderPass pass = encoder.createRenderPass(() -> "welmebex hit wave",
                    main.getColorTextureView(), Optional.empty())) {
                pass.setPipeline(compiled);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("HitWave", ubo.currentBuffer());
                pass.setUniform("InSampler", copyView,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setUniform("DepthSampler", depth,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                // Three vertices, with no vertex buffer bound.
                pass.draw(3, 1, 0, 0);
            }
            // Advances the ring only after the draw that bound currentBuffer().
            ubo.rotate();
            // Counts only frames that reached a draw.
            drawn++;
        } catch (Throwable t) {
            // Turn the pass off for good.
            failed = true;
            HitFx.get().setPostAvailable(false);
            releaseCopy();
            LOGGER.warn("[Welmebex] The hit effect world shader is switched off: {}", t.toString());
        }
    }

    /** Projects a camera-relative world point to screen space: {@code (x, y, 0, visible)}. */
    private static Vector4f project(double x, double y, double z) {
        Vector4f v = new Vector4f((float) x, (float) y, (float) z, 1f);
        viewProj.transform(v);
        // Points behind or very near the camera plane map to the center and are flagged not
        // visible.
        if (v.w <= 0.05f) return new Vector4f(0.5f, 0.5f, 0f, 0f);
        // NDC -1..1 maps to 0..1.
        float sx = v.x / v.w * 0.5f + 0.5f;
        float sy = v.y / v.w * 0.5f + 0.5f;
        // Up to 20% of the screen beyond each edge still counts as visible.
        boolean on = sx > -0.2f && sx < 1.2f && sy > -0.2f && sy < 1.2f;
        return new Vector4f(sx, sy, 0f, on ? 1f : 0f);
    }

    private static void releaseCopy() {
        try {
            if (copyView != null) copyView.close();
            if (copy != null) copy.close();
        } catch (RuntimeException ignored) {
            // Teardown after the failure: nothing left to do about GPU handles.
        }
        copyView = null;
        copy = null;
    }
}
