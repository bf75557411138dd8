package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Shortens the loading overlay fade-out when {@code fastStart} is on by
 * replacing the 1000 divisor in {@code fadeOutAnim} with 200.
 *
 * <p>{@code require = 0}: if the constant is not found, only this change
 * is lost and the rest of the mod still loads.
 */
@Mixin(LoadingOverlay.class)
abstract class LoadingOverlayMixin {

    @ModifyConstant(method = "fadeOutAnim", constant = @Constant(floatValue = 1000f), require = 0)
    private float welmebex$fadeDivisor(float original) {
        // The config is read on every call, so toggling fastStart acts on the next fade. At 200,
        // 100 ms gives 0.5 instead of 0.1.
        return PerfClientMod.CONFIG.fastStart ? 200f : original;
    }
}
