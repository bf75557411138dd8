package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.SkyData;
import net.minecraft.client.renderer.PostChain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Updates {@link SkyData} before a post chain is added to the frame or
 * processed. Both hooks are optional so a missing method does not fail.
 */
@Mixin(PostChain.class)
public abstract class PostChainMixin {

    /**
     * If both hooks fire for one chain in a frame, update runs twice, so it must tolerate repeated
     * calls.
     */
    @Inject(method = "addToFrame", require = 0, at = @At("HEAD"))
    private void welmebexQol$skyDataFrame(CallbackInfo ci) {
        SkyData.update();
    }

    @Inject(method = "process", require = 0, at = @At("HEAD"))
    private void welmebexQol$skyDataProcess(CallbackInfo ci) {
        SkyData.update();
    }
}
