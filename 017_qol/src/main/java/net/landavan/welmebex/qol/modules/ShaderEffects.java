package net.landavan.welmebex.qol.modules;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.HashMap;
import java.util.Map;

import net.landavan.welmebex.qol.core.IrisCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

/** Builds the single shader the level renderer applies. */
public final class ShaderEffects {
    private static final Map<String, Identifier> CACHE = new HashMap<>();

    /** Whether the sky and rain chain was applied on the level targets last frame, and this frame. */
    private static boolean levelLast;
    private static boolean levelNow;

    /** Level-target chain; only used when this class is present. */
    private static final boolean LEVEL_PASS = hasClass("com.mojang.renderpearl.api.buffers.GpuBufferSlice");

    /** What this frame was built for. */
    private static String sky;
    private static boolean rain;

    private ShaderEffects() {
    }

    private static Identifier id(String name) {
        // Each name maps to one Identifier, so per-frame calls reuse the same instance instead of
        // building a new one.
        return CACHE.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath("welmebex_qol", n));
    }

    /** The post-process shader for this frame; null when nothing needs it. */
    public static Identifier current() {
        IrisCompat.newFrame();
        // Yesterday's result must move into levelLast before levelNow is reset. Reset it here so
        // that a frame in which addToLevel returns early, or fails, counts as not applied. This
        // decision is based on the previous frame's outcome.
        levelLast = levelNow;
        levelNow = false;
        Minecraft mc = Minecraft.getInstance();
        WeatherChanger.frame(mc);
        // addToLevel reads sky and rain later in the same frame. Because of that, this method must
        // run before addToLevel.
        sky = Skybox.skyId(mc);
        rain = OptimizedRain.active(mc) || WeatherChanger.lightningPass(mc);
        int blur = MotionBlur.level();
        // Sky and rain already ran on the level targets: only motion blur is left here.
        if ((sky == null && !rain) || levelLast) {
            return blur > 0 ? MotionBlur.effect() : null;  // motion blur still needs its shader
        }
        SkyData.ensure(mc);   // fresh config for the next reload
        // Example: sky null, rain on, blur 2 gives "fx_none_r1_mb2". No sky and no rain never
        // reaches this line.
        return id("fx_" + (sky != null ? sky : "none") + "_" + (rain ? "r1" : "r0") + "_mb" + blur);
    }

    /** Add the sky and rain chain (without motion blur) directly on the level targets. */
    public static void addToLevel(FrameGraphBuilder frame, LevelTargetBundle targets) {
        // When skipped, levelNow stays false, so next frame current() returns the full chain
        // instead.
        if (!LEVEL_PASS || (sky == null && !rain) || frame == null || targets == null
                || Boolean.getBoolean("welmebex.sky.late")) {
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            SkyData.ensure(mc);
            PostChain chain = mc.getShaderManager().getPostChain(
                    id("fx_" + (sky != null ? sky : "none") + "_" + (rain ? "r1" : "r0") + "_mb0"),
                    LevelTargetBundle.MAIN_TARGETS);
            if (chain == null) {
                return;
            }
            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            chain.addToFrame(frame, main.width, main.height, targets);
            levelNow = true;
        } catch (RuntimeException e) {
            // A failed build counts as not applied, so the next frame falls back to the full
            // chain.
            levelNow = false;
        }
    }

    private static boolean hasClass(String name) {
        try {
            // false: the class is only located, never initialized.
            Class.forName(name, false, ShaderEffects.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Does this identifier belong to us? */
    public static boolean isOurs(Identifier id) {
        return id != null && "welmebex_qol".equals(id.getNamespace()) && id.getPath().startsWith("fx_");
    }
}
