package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Map;

import net.landavan.welmebex.perf.AtlasUploads;
import net.landavan.welmebex.perf.PerfClientMod;
import net.landavan.welmebex.perf.core.UploadSlicer;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureResources;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes a repeat atlas upload reuse the existing texture instead of redoing it whole.
 *
 * <p>When the size, mip level and every sprite's position and size are
 * unchanged, the texture and its mip views are kept, no new texture is
 * created, and the sprites are queued with {@link AtlasUploads} to be
 * uploaded in batches. Otherwise, or on any failure, vanilla uploads the
 * atlas in one go.
 */
@Mixin(TextureAtlas.class)
abstract class TextureAtlasUploadMixin implements AtlasUploads.Target {

    @Shadow
    private List<TextureAtlasSprite> sprites;
    @Shadow
    private Map<Identifier, TextureAtlasSprite> texturesByName;
    @Shadow
    private int width;
    @Shadow
    private int height;
    @Shadow
    private int maxMipLevel;
    @Shadow
    @Final
    private Identifier location;
    @Shadow
    private TextureResources texture;
    @Shadow
    private GpuTextureView[] mipViews;

    /** Here is the decision that is also used further down the method. */
    @Unique
    private boolean welmebex$inPlace;

    @Shadow
    private void uploadInitialContents() {
        // Never runs; Mixin links this to the real method.
        throw new AssertionError();
    }

    @Inject(method = "upload", at = @At("HEAD"))
    private void welmebex$decide(SpriteLoader.Preparations spritesToLoad, CallbackInfo ci) {
        // Reset on every upload so a decision from the previous upload never carries over.
        welmebex$inPlace = false;
        try {
            // Anything queued by an earlier upload is stale now.
            AtlasUploads.drop(this);
            // Without an existing texture there is nothing to keep.
            if (!AtlasUploads.allowed() || texture == null) {
                return;
            }
            // Current size, mip level and sprite places against the incoming ones; any difference
            // means a full upload.
            welmebex$inPlace = UploadSlicer.samePlaces(width, height, maxMipLevel,
                    welmebex$places(texturesByName), spritesToLoad.width(), spritesToLoad.height(),
                    spritesToLoad.mipLevel(), welmebex$places(spritesToLoad.regions()));
            if (!welmebex$inPlace) {
                PerfClientMod.trace("atlas "
                        + location + ": layout changed, uploaded in one go");
            }
        } catch (RuntimeException | LinkageError error) {
            // Any failure means vanilla handles it.
            welmebex$inPlace = false;
        }
    }

    /**
     * Position and size of each sprite, keyed by name, so that a size
     * mismatch stops the reuse just like a different position does.
     */
    @Unique
    private static java.util.Map<String, int[]> welmebex$places(java.util.Map<Identifier, TextureAtlasSprite> regions) {
        // With the default 0.75 load factor, twice the entry count holds every sprite without a
        // resize.
        java.util.Map<String, int[]> out = new java.util.HashMap<>(regions.size() * 2);
        for (java.util.Map.Entry<Identifier, TextureAtlasSprite> e : regions.entrySet()) {
            TextureAtlasSprite s = e.getValue();
            out.put(e.getKey().toString(),
                    new int[]{s.getX(), s.getY(), s.contents().width(), s.contents().height()});
        }
        return out;
    }

    @WrapOperation(method = "upload", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/renderer/texture/TextureAtlas;clearTextureData()V"))
    private void welmebex$keepOnClear(TextureAtlas atlas, Operation<Void> original) {
        if (!welmebex$inPlace) {
            original.call(atlas);
            return;
        }
        TextureResources kept = texture;
        GpuTextureView[] keptViews = mipViews;
        // Hide the texture and its views from the vanilla clear so they survive it.
        texture = null;
        // An empty array rather than the kept one, so the clear finds no views to release.
        mipViews = new GpuTextureView[0];
        try {
            // The finally block puts the texture and views back even if the clear throws.
            original.call(atlas);
        } finally {
            texture = kept;
            mipViews = keptViews;
        }
    }

    @WrapOperation(method = "upload", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/renderer/texture/TextureAtlas;createTexture(III)V"))
    private void welmebex$keepTexture(TextureAtlas atlas, int w, int h, int mip, Operation<Void> original) {
        // Checked again against the call's own arguments, since the decision at HEAD used the
        // prepared values.
        if (welmebex$inPlace && w == width && h == height && mip == maxMipLevel) {
            return;
        }
        // If vanilla creates a new texture, the spread upload further down
        // has to stop as well.
        welmebex$inPlace = false;
        original.call(atlas, w, h, mip);
    }

    @WrapOperation(method = "upload", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/renderer/texture/TextureAtlas;uploadInitialContents()V"))
    private void welmebex$spread(TextureAtlas atlas, Operation<Void> original) {
        if (welmebex$inPlace) {
            // If queueing fails, fall through to the vanilla upload.
            welmebex$inPlace = false;
            try {
                AtlasUploads.queue(this, sprites);
                return;
            } catch (RuntimeException | LinkageError error) {
                System.err.println("[WelmeBex Perf] atlas " + location + ": spread upload not possible, uploaded in one go: " + error);
            }
        }
        original.call(atlas);
    }

    /**
     * Every clear, including ones outside upload, drops whatever is still queued for this atlas.
     */
    @Inject(method = "clearTextureData", at = @At("HEAD"))
    private void welmebex$forget(CallbackInfo ci) {
        try {
            AtlasUploads.drop(this);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Uploads one batch of sprites by swapping it in as the sprite list for
     * the vanilla upload.
     */
    @Override
    public void welmebex$uploadSprites(java.util.List<TextureAtlasSprite> batch) {
        if (batch.isEmpty()) {
            // Nothing to upload.
            return;
        }
        java.util.List<TextureAtlasSprite> all = sprites;
        // The vanilla upload reads sprites, so it uploads only this batch.
        sprites = batch;
        try {
            uploadInitialContents();
        } finally {
            // The full list is restored even if the upload throws.
            sprites = all;
        }
    }

    @Override
    public String welmebex$name() {
        // valueOf gives "null" instead of throwing when location is null.
        return String.valueOf(location);
    }
}
