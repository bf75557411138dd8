package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.fx.HitPost;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the hit effects' full-screen world pass once the level has been drawn, before the HUD. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void welmebex$hitWorldPass(CallbackInfo ci) {
        HitPost.apply();
    }
}
