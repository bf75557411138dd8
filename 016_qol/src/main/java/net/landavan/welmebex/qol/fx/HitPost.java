/*
 * Draws combat hit effects as one fullscreen shader pass over the main render target.
 * captureCamera must run earlier in the frame: it stores the view-projection matrix, its inverse
 * and the camera position, and apply draws nothing without them. apply reads the state of HitFx,
 * turns the ticks since hurt, kill, crit and hit into fading strengths, and packs them with up to
 * six waves into a uniform ring buffer slice. It then copies the colour texture and draws a pass
 * that samples that copy and the depth buffer. Any throwable in that path sets failed, which
 * switches off both needsDepth and apply for the rest of the session.
 */
package net.landavan.welmebex.qol.fx;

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
 * The world pass: draws the hit effects in one fullscreen shader pass.
 *
 * One copy of the frame is taken into a GPU texture; the pass reads from that
 * copy together with the depth buffer and writes to the main target.
 */
public final class HitPost {
    private static final Logger LOGGER = LoggerFactory.getLogger("WelmeBexUtilities/HitPost");

    private static final int WAVES = 6;
    /**
     * Byte size of each ring buffer slice; the fields written in apply have to fit inside it.
     */
    private static final int UBO_SIZE = 464;

    /**
     * These four are created lazily and reused from frame to frame; the copy texture and its view
     * are rebuilt together by apply or released together by releaseCopy.
     */
    private static RenderPipeline pipeline;
    private static MappableRingBuffer ubo;
    private static GpuTexture copy;
    private static GpuTextureView copyView;

    private static boolean failed;
    /**
     * Counts consecutive frames in which the compiled pipeline was not yet available; a successful
     * frame resets it, and going past 600 throws, so the pass is switched off.
     */
    private static int waitFrames;
    private static int drawn;

    /**
     * viewProj is written by captureCamera and read by project; invViewProj is uploaded as the
     * first field of the uniform block.
     */
    private static final Matrix4f viewProj = new Matrix4f();
    private static final Matrix4f invViewProj = new Matrix4f();
    private static Vec3 cameraPos;
    private static boolean haveCamera;

    private HitPost() {}

    /** Whether the world pass has failed and is switched off for good. */
    public static boolean isFailed() {
        return failed;
    }

    /** Frames the world pass has actually run. */
    public static int framesDrawn() {
        return drawn;
    }

    /** Snapshot the matrices and camera the world pass projects with. */
    public static void captureCamera(CameraRenderState camera) {
        if (camera == null || camera.pos == null || camera.projectionMatrix == null || camera.viewRotationMatrix == null) {
            haveCamera = false;
            return;
        }
        // Only the view rotation is used, not a translation, so positions must be made relative to
        // the camera before projecting, as apply does for the focus and the waves.
        viewProj.set(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        viewProj.invert(invViewProj);
        cameraPos = camera.pos;
        haveCamera = true;
    }

    /**
     * Built once and cached, so the debug system property is read only on the first call.
     */
    private static RenderPipeline pipeline() {
        if (pipeline == null) {
            RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                    .withVertexShader("core/screenquad")
                    .withFragmentShader(Identifier.fromNamespaceAndPath("welmebex_qol", "post/hitwave"))
                    .withLocation(Identifier.fromNamespaceAndPath("welmebex_qol", "pipeline/hitwave"))
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("HitWave", UniformType.UNIFORM_BUFFER)
                            .build())
                    .withColorTargetState(ColorTargetState.DEFAULT);
            // Debug variant of the shader, switched on by a system property.
            if (Boolean.getBoolean("welmebex.fxdebug")) {
                builder.withShaderDefine("DEBUG_WAVE");
            }
            pipeline = builder.build();
        }
        return pipeline;
    }

    /** Cubic ease-out, with t clamped to [0, 1]. */
    private static float ease(float t) {
        // For example, ease(0.5) gives u = 0.5 and returns 1 - 0.125 = 0.875; inputs outside [0,
        // 1] give 0 or 1.
        float u = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - u * u * u;
    }

    /** Whether the world pass can add anything this frame. */
    public static boolean needsDepth() {
        // The tick limits here are the same cut-offs apply uses for hurt, drain, slash and
        // exposure, so a true result means at least one of them can still be non-zero.
        if (failed) return false;
        HitFx fx = HitFx.get();
        if (!fx.postActive()) return false;
        return !fx.waves().isEmpty()
                || fx.comboHeat() > 0
                || fx.ticksSinceHurt() < 14
                || fx.ticksSinceKill() < 22
                || fx.ticksSinceCrit() < 9
                || fx.ticksSinceHit() < 6;
    }

    public static void apply() {
        // haveCamera is false until captureCamera has run, and again whenever the last capture
        // lacked a position or matrix.
        if (failed || !haveCamera) return;
        HitFx fx = HitFx.get();
        if (!fx.postActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // The partial tick is 0 while paused, so every fade below holds still.
        float pt = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<HitFx.Wave> waves = fx.waves();

        float heat = fx.comboHeat();
        float hurtT = fx.ticksSinceHurt() + pt;
        // Decays with a time constant of 3.5 ticks: at hurtT = 3.5 it is e^-1, about 0.37, and it
        // is cut to 0 from 14 ticks on.
        float hurt = hurtT < 14f ? (float) Math.exp(-hurtT / 3.5f) : 0f;
        float killT = fx.ticksSinceKill() + pt;
        // The second factor ramps from 0.4 at killT = 0 up to 1 at killT = 0.9, so the drain
        // starts at 0.22 and peaks just after the kill before decaying.
        float drain = killT < 22f
                ? 0.55f * (float) Math.exp(-killT / 6.0f) * Math.min(1f, killT / 1.5f + 0.4f)
                : 0f;
        float critT = fx.ticksSinceCrit() + pt;
        // Rises linearly from 0 to 1 over nine ticks; the 0.001 floor keeps it above 0 at critT =
        // 0, because 0 means no slash.
        float slash = critT < 9 ? Math.max(0.001f, critT / 9f) : 0f;

        float punch = 0f;
        if (critT < 8) punch = Math.max(punch, (float) Math.exp(-critT / 2.2f));
        // The larger of the crit and kill pulses wins; the kill pulse can reach 1.4, above the
        // crit pulse's 1.
        if (killT < 12) punch = Math.max(punch, 1.4f * (float) Math.exp(-killT / 3.5f));

        float hitT = fx.ticksSinceHit() + pt;
        // Its peak is 0.035 and the early exit below needs it under 0.002, which it falls below at
        // about 4.6 ticks.
        float exposure = hitT < 6 ? 0.035f * (float) Math.exp(-hitT / 1.6f) : 0f;

        // Nothing visible to draw this frame.
        if (waves.isEmpty() && heat <= 0f && hurt < 0.01f && drain < 0.01f
                && slash <= 0f && punch < 0.01f && exposure < 0.002f) return;

        try {
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(pipeline());
            if (compiled == null) {
                // The pipeline may compile asynchronously, so a frame without it is skipped; after
                // 600 skipped frames in a row the throw switches the pass off through the catch
                // below.
                if (++waitFrames > 600) throw new IllegalStateException("pipeline never compiled");
                return;
            }
            waitFrames = 0;

            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            GpuTexture color = main.getColorTexture();
            GpuTextureView depth = main.getDepthTextureView();
            if (color == null || depth == null) return;

            int w = color.getWidth(0);
            int h = color.getHeight(0);

            GpuDevice device = RenderSystem.getDevice();
            // The copy must match the colour texture in size and format for copyTextureToTexture,
            // so it is rebuilt when missing, closed, resized or of another format.
            if (copy == null || copy.isClosed() || copy.getWidth(0) != w || copy.getHeight(0) != h || copy.getFormat() != color.getFormat()) {
                releaseCopy();
                copy = device.createTexture(() -> "welmebex hit wave copy", 5, color.getFormat(), w, h, 1, 1);
                copyView = device.createTextureView(copy);
            }
            if (ubo == null) {
                ubo = new MappableRingBuffer(() -> "welmebex hit wave", 130, UBO_SIZE);
            }

            Vec3 cam = cameraPos;
            // w in the result is 1 when the focus projects within 0.2 of the screen's edges and 0
            // when it is off screen or behind the camera.
            Vector4f focus = project(fx.focusX() - cam.x, fx.focusY() - cam.y, fx.focusZ() - cam.z);
            int heatColor = fx.stageColor();

            try (GpuBufferSlice.MappedView view = ubo.currentBuffer().map(false, true)) {
                Std140Builder builder = Std140Builder.intoBuffer(view.data());
                // The order and count of these puts is the uniform layout, so it must match the
                // HitWave block in the fragment shader.
                builder.putMat4f(invViewProj);
                int count = Math.min(WAVES, waves.size());
                // Seconds of game time, so a paused game freezes it too.
                float time = ((mc.level.getGameTime() % 24000L) + pt) / 20f;
                // Width over height, with the height floored at 1 so a zero height cannot divide
                // by zero; the intensity is capped at 1.2.
                builder.putVec4(time, count, (float) w / Math.max(1, h), Math.min(1.2f, fx.intensity()));
                builder.putVec4(0f, heat * 0.04f, exposure, drain);
                builder.putVec4(0f, 0f, 0f, 0f);
                builder.putVec4(hurt, heat, punch, slash);
                builder.putVec4(focus.x, focus.y, fx.critRoll() + 0.5f, focus.w);
                // Splits the 0xRRGGBB stage colour into channels in 0 to 1.
                builder.putVec4(((heatColor >> 16) & 0xFF) / 255f, ((heatColor >> 8) & 0xFF) / 255f, (heatColor & 0xFF) / 255f, HitFxRender.hitStyle());

                // The arrays are always WAVES long, so the unused entries upload as zeros; the
                // shader gets the real count in the second field above.
                float[][] positions = new float[WAVES][4];
                float[][] colors = new float[WAVES][4];
                float[][] params = new float[WAVES][4];
                for (int i = 0; i < count; i++) {
                    // Takes the last count entries of the list, in list order.
                    HitFx.Wave wave = waves.get(waves.size() - count + i);
                    // For example, with age 5, pt 0.5 and life 11, p = 0.5, fade = 0.5^1.3, about
                    // 0.41, and the radius is 0.15 + reach * 0.875.
                    float p = Math.min(1f, (wave.age + pt) / wave.life);
                    float fade = (float) Math.pow(1f - p, 1.3f);
                    positions[i][0] = (float) (wave.x - cam.x);
                    positions[i][1] = (float) (wave.y - cam.y);
                    positions[i][2] = (float) (wave.z - cam.z);
                    positions[i][3] = 0.15f + wave.reach * ease(p);

                    colors[i][0] = ((wave.color >> 16) & 0xFF) / 255f;
                    colors[i][1] = ((wave.color >> 8) & 0xFF) / 255f;
                    colors[i][2] = (wave.color & 0xFF) / 255f;
                    colors[i][3] = wave.strength * fade;

                    params[i][0] = wave.kind;
                    // The ring widens as it ages, up to 1.8 times its width at p = 1.
                    params[i][1] = wave.width * (1f + p * 0.8f);
                    params[i][2] = p;
                    params[i][3] = wave.seed;
                }
                for (float[] v : positions) builder.putVec4(v[0], v[1], v[2], v[3]);
                for (float[] v : colors) builder.putVec4(v[0], v[1], v[2], v[3]);
                for (float[] v : params) builder.putVec4(v[0], v[1], v[2], v[3]);
            }

            CommandEncoder encoder = device.createCommandEncoder();
            // The pass writes to the main colour texture, so it samples this copy of the frame
            // rather than the texture it draws into.
            encoder.copyTextureToTexture(color, copy, 0, 0, 0, 0, 0, w, h);
            try (RenderPass pass = encoder.createRenderPass(() -> "welmebex hit wave", main.getColorTextureView(), Optional.empty())) {
                pass.setPipeline(compiled);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("HitWave", ubo.currentBuffer());
                pass.setUniform("InSampler", copyView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setUniform("DepthSampler", depth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                // Three vertices and no vertex buffer: the screenquad vertex shader makes the
                // fullscreen shape.
                pass.draw(3, 1, 0, 0);
            }
            // Rotated after the draw, so the next frame maps a different slice.
            ubo.rotate();
            drawn++;
        } catch (Throwable t) {
            failed = true;
            HitFx.get().setPostAvailable(false);
            releaseCopy();
            LOGGER.warn("[WelmeBex Utilities] The hit effect world shader is switched off: {}", t.toString());
        }
    }

    private static Vector4f project(double x, double y, double z) {
        Vector4f v = new Vector4f((float) x, (float) y, (float) z, 1f);
        viewProj.transform(v);
        // Points behind or nearly at the camera plane go to the screen centre, flagged off.
        if (v.w <= 0.05f) return new Vector4f(0.5f, 0.5f, 0f, 0f);
        // Maps NDC from [-1, 1] to [0, 1]: x/w = 0.6 gives sx = 0.8.
        float sx = v.x / v.w * 0.5f + 0.5f;
        float sy = v.y / v.w * 0.5f + 0.5f;
        boolean on = sx > -0.2f && sx < 1.2f && sy > -0.2f && sy < 1.2f;
        return new Vector4f(sx, sy, 0f, on ? 1f : 0f);
    }

    /**
     * Closes the view before its texture and ignores errors from closing; nulling both fields
     * makes the next apply build them afresh.
     */
    private static void releaseCopy() {
        try {
            if (copyView != null) copyView.close();
            if (copy != null) copy.close();
        } catch (RuntimeException ignored) {}
        copyView = null;
        copy = null;
    }
}
