/*
 * Hooks the start of each level render, casts the renderer's Lighting to LightingHook and calls
 * its refresh, so the custom or restored light directions are in place before that frame's world
 * is drawn.
 */
package net.landavan.welmebex.qol.mixin;

import com.mojang.blaze3d.platform.Lighting;

import net.landavan.welmebex.qol.core.LightingHook;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refreshes entity lighting once per frame, at the start of
 * {@code GameRenderer.renderLevel}.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererLightingMixin {

    /**
     * Shadowed accessor for the renderer's Lighting; the cast below works because LightingMixin
     * makes Lighting implement LightingHook.
     */
    @Shadow
    public abstract Lighting lighting();

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void welmebexQol$entityLighting(CallbackInfo ci) {
        ((LightingHook) lighting()).welmebexQol$refresh();
    }
}
