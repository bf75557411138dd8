package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

// With fast-start enabled, the 1000 ms fade constants in LoadingOverlay.extractRenderState are
// replaced with 200, so the loading overlay fades faster. Both hooks are require = 0 so a missing
// constant only disables the tweak.
@Mixin(LoadingOverlay.class)
abstract class LoadingOverlayMixin {

    /**
     * Every float 1000.0 in the method is replaced, not only the first match.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(floatValue = 1000.0F),
        require = 0)
    private float welmebex$fadeDivisor(float original) {
        // CONFIG is read on each call, so toggling fastStart takes effect on the next render
        // without reapplying the mixin.
        return PerfClientMod.CONFIG.fastStart ? 200.0F : original;
    }

    @ModifyConstant(method = "extractRenderState", constant = @Constant(longValue = 1000L),
        require = 0)
    private long welmebex$fadeTime(long original) {
        return PerfClientMod.CONFIG.fastStart ? 200L : original;
    }
}
