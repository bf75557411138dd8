package net.landavan.welmebex.qol.modules;

import java.util.HashMap;
import java.util.Map;

import net.landavan.welmebex.qol.core.IrisCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Resolves which of our dynamic shader-effect post-chain files is active for the current frame —
 * persistent overlays like a motion blur, or a weather like rain — or {@code null} for none.
 */
public final class ShaderEffects {

    /**
     * Keeps one Identifier per distinct name. It gains an entry for each new sky, rain and blur
     * combination seen.
     */
    private static final Map<String, Identifier> CACHE = new HashMap<>();

    private ShaderEffects() {
    }

    /**
     * Builds the current effect's id. With no sky override and no rain this is only the shared
     * {@link MotionBlur#effect()} while motion blur is on, or {@code null}; otherwise an id naming
     * the sky, the rain and the blur level.
     */
    public static Identifier current() {
        // These frame hooks run on every call, even when the result is null.
        IrisCompat.newFrame();
        Minecraft mc = Minecraft.getInstance();
        WeatherChanger.frame(mc);
        String sky = Skybox.skyId(mc);
        boolean rain = OptimizedRain.active(mc) || WeatherChanger.lightningPass(mc);
        int blur = MotionBlur.level();

        if (sky == null && !rain) {
            return blur > 0 ? MotionBlur.effect() : null;
        }

        // Worked example: no sky, rain on, blur level 2 give "fx_none_r1_mb2".
        SkyData.ensure(mc); // the sky data texture must exist before the effect uses it
        String name = "fx_" + (sky == null ? "none" : sky) + "_" + (rain ? "r1" : "r0") + "_mb" + blur;
        return CACHE.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath("welmebex_qol", n));
    }

    /** True when an id is one of ours (named with the {@code fx_} prefix), rather than a vanilla one. */
    public static boolean isOurs(Identifier id) {
        return id != null && "welmebex_qol".equals(id.getNamespace()) && id.getPath().startsWith("fx_");
    }
}
