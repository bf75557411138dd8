/*
 * Lets ForgeBackend cancel an atlas reload before it starts, and reports every atlas that finishes
 * loading to the backend. Both hooks read the atlas's uploaded-sprite map and base path.
 */
package net.landavan.welmebex.perf.forge.mixin;

import java.util.Map;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.landavan.welmebex.perf.forge.ForgeBackend;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips re-stitching a texture atlas that already has uploaded sprites when
 * the backend allows it, and records each atlas after it is loaded.
 */
@Mixin(TextureMap.class)
public abstract class TextureMapMixin {

    @Shadow @Final private Map<String, TextureAtlasSprite> mapUploadedSprites;
    @Shadow @Final private String basePath;

    @Inject(method = "loadTextureAtlas", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebexPerf$skipUnchangedAtlas(IResourceManager manager, CallbackInfo ci) {
        // A null or empty sprite map means the atlas has never been filled, so it always loads,
        // even when the backend permits skipping.
        if (ForgeBackend.canSkipTextureAtlas() && mapUploadedSprites != null && !mapUploadedSprites.isEmpty()) {
            // Atlas skips are added to the same counter as skipped reload listeners.
            PerfRuntime.skippedListeners++;
            PerfRuntime.trace("smart reload: skipped unchanged texture atlas '" + basePath + "'");
            // Cancelling at HEAD skips the whole method body, so the sprites uploaded earlier stay
            // in place.
            ci.cancel();
        }
    }

    /**
     * A cancelled load returns before reaching the method's own return points, so only atlases
     * that actually loaded reach noteAtlas.
     */
    @Inject(method = "loadTextureAtlas", at = @At("RETURN"), require = 0)
    private void welmebexPerf$captureAtlas(IResourceManager manager, CallbackInfo ci) {
        try {
            ForgeBackend.noteAtlas(basePath, mapUploadedSprites);
        } catch (RuntimeException | LinkageError ignored) {
            // never crash
        }
    }
}
