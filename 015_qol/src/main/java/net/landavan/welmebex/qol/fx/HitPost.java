/*
 * Draws the hit effects as one full-screen shader pass over the main color target. captureCamera
 * stores a view-projection matrix, its inverse and the camera position; apply does nothing until a
 * complete capture has set haveCamera. Each time apply draws, it keeps a copy texture matching the
 * target's size and format, fills a ring-buffered std140 uniform block with timing, effect
 * strengths and up to six waves, copies the color target, and draws one triangle that samples the
 * copy and depth. All state is static, and any throwable sets failed, after which apply and
 * needsDepth both stop early.
 */
package net.landavan.welmebex.qol.fx;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPassLayouts;
import net.minecraft.client.renderer.pipeline.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen post pass for the hit effects.
 *
 * <p>Copies the main color target, then draws the hit wave shader over the
 * main target, sampling the copy and the depth texture. Any failure, or a
 * pipeline that never compiles, switches the effect off for good.</p>
 */
public final class HitPost {

    private static final Logger LOGGER = LoggerFactory.getLogger("WelmeBexUtilities/HitPost");

    /**
     * Caps how many waves are uploaded; the uniform always holds this many position, color and
     * extra slots.
     */
    private static final int WAVES = 6;

    /** Size of the HitWave uniform buffer in bytes. */
    private static final int UBO_SIZE = 16 * 29;

    /**
     * Built lazily on first use and then reused.
     */
    private static RenderPipeline pipeline;
    /**
     * Created on first draw and rotated after each draw.
     */
    private static MappableRingBuffer ubo;
    /**
     * Recreated whenever the main target's width, height or format no longer match.
     */
    private static GpuTexture copy;
    private static GpuTextureView copyView;
    /**
     * Only ever set to true, so a failure disables the pass for the rest of the session.
     */
    private static boolean failed;
    /**
     * Consecutive frames the compiled pipeline was not ready; reset to zero once it is.
     */
    private static int waitFrames;
    private static int drawn;

    /**
     * Projection times view rotation with no translation, so it only takes camera-relative points.
     */
    private static final Matrix4f viewProj = new Matrix4f();
    private static final Matrix4f invViewProj = new Matrix4f();
    private static Vec3 cameraPos;
    private static boolean haveCamera;

    private HitPost() {}

    public static boolean isFailed() {
        return failed;
    }

    public static int framesDrawn() {
        return drawn;
    }

    /**
     * Stores the camera matrices and position for the next {@link #apply()};
     * an incomplete camera state disables the pass until the next capture.
     */
    public static void captureCamera(CameraRenderState camera) {
        // Any missing piece clears haveCamera, so apply skips the frame rather than use a partial
        // state.
        if (camera == null || camera.pos == null || camera.projectionMatrix == null || camera.viewRotationMatrix == null) {
            haveCamera = false;
            return;
        }
        // Order matters: points are rotated into view space first, then projected.
        viewProj.set(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        // Writes the inverse into invViewProj and leaves viewProj unchanged.
        viewProj.invert(invViewProj);
        cameraPos = camera.pos;
        haveCamera = true;
    }

    /**
     * The fxdebug property is read only when the pipeline is first built; changing it later has no
     * effect.
     */
    private static RenderPipeline pipeline() {
        if (pipeline == null) {
            RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withVertexShader("core/screentriangle")
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex_qol", "post/hitwave"))
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex_qol", "pipeline/hitwave"))
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("HitWave", UniformType.UNIFORM_BUFFER)
                            .build())
                    .withColorTargetState(ColorTargetState.DEFAULT);
            // Shader debug define, enabled by the welmebex.fxdebug system property.
            if (Boolean.getBoolean("welmebex.fxdebug")) {
                builder.withShaderDefine("DEBUG_WAVE");
            }
            pipeline = builder.build();
        }
        return pipeline;
    }

    /** Ease-out for the wave radius: 1 - (1-t)^3 with t clamped to 0..1. */
    private static float ease(float t) {
        // For example, t = 0.5 gives u = 0.5 and returns 0.875; t below 0 returns 0 and t above 1
        // returns 1.
        float u = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - u * u * u;
    }

    /**
     * Whether the pass is available and any effect is currently active.
     */
    public static boolean needsDepth() {
        if (failed) return false;
        HitFx fx = HitFx.get();
        // These tick limits match the cutoffs apply uses for hurt (14), kill (22), crit (9) and
        // hit (6).
        return fx.postActive() && (!fx.waves().isEmpty() || fx.comboHeat() > 0
                || fx.ticksSinceHurt() < 14 || fx.ticksSinceKill() < 22
                || fx.ticksSinceCrit() < 9 || fx.ticksSinceHit() < 6);
    }

    /**
     * Draws the hit effect pass over the main render target.
     */
    public static void apply() {
        if (failed || !haveCamera) {
            return;
        }
        HitFx fx = HitFx.get();
        if (!fx.postActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }

        // While paused the partial tick is 0, so effect ages stop between ticks.
        float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<HitFx.Wave> waves = fx.waves();
        float heat = fx.comboHeat();

        // Hurt flash, decaying over 14 ticks.
        float hurtAge = fx.ticksSinceHurt() + pt;
        // At hurtAge 3.5 this is e^-1, about 0.37.
        float hurt = hurtAge < 14f ? (float) Math.exp(-hurtAge / 3.5f) : 0f;
        // Kill drain: short fade-in, then decay over 22 ticks.
        float killAge = fx.ticksSinceKill() + pt;
        // At killAge 0 the fade-in factor is 0.4, giving 0.22; it reaches 1 at killAge 0.9, and at
        // killAge 6 drain is about 0.20.
        float drain = killAge < 22f
                ? 0.55f * (float) Math.exp(-killAge / 6f) * Math.min(1f, killAge / 1.5f + 0.4f) : 0f;
        // Crit slash progress, and a punch from crits and kills.
        float critAge = fx.ticksSinceCrit() + pt;
        // The 0.001 floor keeps slash above zero at critAge 0, so the check below still sees an
        // active crit.
        float slash = critAge < 9f ? Math.max(0.001f, critAge / 9f) : 0f;
        float punch = 0f;
        if (critAge < 8f) {
            punch = Math.max(punch, (float) Math.exp(-critAge / 2.2f));
        }
        if (killAge < 12f) {
            // The larger punch wins; a kill starts at 1.4 and outweighs a crit's 1.0.
            punch = Math.max(punch, 1.4f * (float) Math.exp(-killAge / 3.5f));
        }
        // Short exposure bump after landing a hit.
        float hitAge = fx.ticksSinceHit() + pt;
        float exposure = hitAge < 6f ? 0.035f * (float) Math.exp(-hitAge / 1.6f) : 0f;

        // Skips all GPU work once every effect has faded below its threshold.
        if (waves.isEmpty() && heat <= 0 && hurt < 0.01f && drain < 0.01f
                && slash <= 0 && punch < 0.01f && exposure < 0.002f) {
            return;
        }

        try {
            // A null result means the pipeline is not ready yet; after 600 straight frames the
            // throw below is caught and disables the pass.
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(pipeline(),
                    RenderPassLayouts.COLOR_ONLY.subpass(0));
            if (compiled == null) {
                // The pipeline may still be compiling; give up after 600 frames.
                if (++waitFrames > 600) {
                    throw new IllegalStateException("pipeline never compiled");
                }
                return;
            }
            waitFrames = 0;

            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            GpuTexture color = main.getColorTexture();
            GpuTextureView depth = main.getDepthTextureView();
            // A missing texture skips this frame without marking the pass as failed.
            if (color == null || depth == null) {
                return;
            }

            int w = color.getWidth(0);
            int h = color.getHeight(0);

            GpuDevice device = RenderSystem.getDevice();

            // The shader samples a copy of the color target, not the target it draws to.
            if (copy == null || copy.isClosed()
                    || copy.getWidth(0) != w || copy.getHeight(0) != h
                    || copy.getFormat() != color.getFormat()) {
                // Frees the old texture and view before making ones that match the target.
                releaseCopy();
                copy = device.createTexture(() -> "welmebex hit wave copy", 5,
                        color.getFormat(), w, h, 1, 1);
                copyView = device.createTextureView(copy);
            }

            if (ubo == null) {
                ubo = new MappableRingBuffer(() -> "welmebex hit wave", 130, UBO_SIZE);
            }

            // Non-null here because haveCamera is only true after captureCamera stored a position.
            Vec3 cam = cameraPos;
            // Hit focus in screen coordinates.
            Vector4f focus = project(
                    fx.focusX() - cam.x, fx.focusY() - cam.y, fx.focusZ() - cam.z);

            // Packed RGB in the low 24 bits; for example, 0xFF8000 becomes 1.0, 0.502, 0.0.
            int heatColor = fx.stageColor();
            // The order of the writes in this block is the HitWave layout the shader reads, so any
            // change must be made in both places.
            try (GpuBufferSlice.MappedView view = ubo.currentBuffer().map(false, true)) {
                Std140Builder writer = Std140Builder.intoBuffer(view.data());
                writer.putMat4f(invViewProj);
                int count = Math.min(WAVES, waves.size());
                // Game time wraps every 24000 ticks; dividing by 20 gives seconds, so time runs
                // from 0 up to 1200.
                float time = (mc.level.getGameTime() % 24000L + pt) / 20f;
                // x time, y wave count, z aspect ratio (max guards a zero height), w intensity
                // capped at 1.2.
                writer.putVec4(time, count, (float) w / Math.max(1, h),
                        Math.min(1.2f, fx.intensity()));
                writer.putVec4(0f, heat * 0.04f, exposure, drain);
                writer.putVec4(0f, 0f, 0f, 0f);
                writer.putVec4(hurt, heat, punch, slash);
                // Focus position, crit roll offset and focus visibility.
                writer.putVec4(focus.x, focus.y, fx.critRoll() + 0.5f, focus.w);
                // Stage color and hit style.
                writer.putVec4(((heatColor >> 16) & 255) / 255f, ((heatColor >> 8) & 255) / 255f,
                        (heatColor & 255) / 255f, HitFxRender.hitStyle());

                // Per wave: position and radius, color and strength, kind/width/progress/seed.
                float[][] positions = new float[WAVES][4];
                float[][] colors = new float[WAVES][4];
                float[][] extras = new float[WAVES][4];
                for (int i = 0; i < count; i++) {
                    // Uses the last count entries; with 8 waves and WAVES at 6 it reads indices 2
                    // to 7.
                    HitFx.Wave wave = waves.get(waves.size() - count + i);
                    // For example, age 5, pt 0 and life 20 give p = 0.25 and a fade of 0.75^1.3,
                    // about 0.69.
                    float p = Math.min(1f, (wave.age + pt) / wave.life);
                    float fade = (float) Math.pow(1f - p, 1.3f);
                    positions[i][0] = (float) (wave.x - cam.x);
                    positions[i][1] = (float) (wave.y - cam.y);
                    positions[i][2] = (float) (wave.z - cam.z);
                    // The radius eases from 0.15 up to 0.15 plus reach as p goes from 0 to 1.
                    positions[i][3] = 0.15f + wave.reach * ease(p);
                    colors[i][0] = ((wave.color >> 16) & 255) / 255f;
                    colors[i][1] = ((wave.color >> 8) & 255) / 255f;
                    colors[i][2] = (wave.color & 255) / 255f;
                    colors[i][3] = wave.strength * fade;
                    extras[i][0] = wave.kind;
                    // The ring widens to 1.8 times its base width at p = 1.
                    extras[i][1] = wave.width * (1f + p * 0.8f);
                    extras[i][2] = p;
                    extras[i][3] = wave.seed;
                }
                // All WAVES slots are written; slots past count stay zero because the arrays are
                // new each frame.
                for (float[] v : positions) writer.putVec4(v[0], v[1], v[2], v[3]);
                for (float[] v : colors) writer.putVec4(v[0], v[1], v[2], v[3]);
                for (float[] v : extras) writer.putVec4(v[0], v[1], v[2], v[3]);
            }

            CommandEncoder encoder = device.createCommandEncoder();

            // Copy the color target before drawing over it.
            encoder.copyTextureToTexture(color, copy, 0, 0, 0, 0, 0, w, h);

            try (RenderPass pass = encoder.createRenderPass(() -> "welmebex hit wave",
                    RenderPassLayouts.COLOR_ONLY, main.getColorTextureView())) {
                pass.setPipeline(compiled);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("HitWave", ubo.currentBuffer());
                pass.setUniform("InSampler", copyView,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setUniform("DepthSampler", depth,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                // Three vertices and one instance, with no vertex buffer bound.
                pass.draw(3, 1, 0, 0);
            }

            // Rotates after the pass, so the next frame maps a different buffer from the one this
            // draw used.
            ubo.rotate();
            drawn++;
        } catch (Throwable t) {
            // Any failure switches the effect off for good instead of breaking rendering.
            failed = true;
            // Tells HitFx the pass is gone, so HitFx state checked by needsDepth and apply can
            // reflect it.
            HitFx.get().setPostAvailable(false);
            releaseCopy();
            // Only the throwable's toString is logged, not its stack trace.
            LOGGER.warn("[WelmeBex Utilities] The hit effect world shader is switched off: {}", t.toString());
        }
    }

    /** Camera-relative point as screen coordinates 0..1; w is 1 when it is near the screen. */
    private static Vector4f project(double x, double y, double z) {
        Vector4f v = new Vector4f((float) x, (float) y, (float) z, 1f);
        viewProj.transform(v);
        // Points behind the camera or almost on its plane are treated as off screen.
        if (v.w <= 0.05f) {
            // Behind the camera: the center of the screen, not visible.
            return new Vector4f(0.5f, 0.5f, 0f, 0f);
        }
        // Maps clip-space x from -1..1 to 0..1; for example, x/w = 0.4 gives 0.7.
        float sx = v.x / v.w * 0.5f + 0.5f;
        float sy = v.y / v.w * 0.5f + 0.5f;
        // Keeps points up to 0.2 of the screen beyond each edge visible, so the focus does not
        // vanish at the border.
        boolean on = sx > -0.2f && sx < 1.2f && sy > -0.2f && sy < 1.2f;
        return new Vector4f(sx, sy, 0f, on ? 1f : 0f);
    }

    private static void releaseCopy() {
        try {
            if (copyView != null) {
                copyView.close();
            }
            if (copy != null) {
                copy.close();
            }
        } catch (RuntimeException ignored) {
            // Ignored; the references are dropped anyway.
        }
        copyView = null;
        copy = null;
    }
}
