package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.perf.AtlasUploads;
import net.landavan.welmebex.perf.PerfClientMod;
import net.landavan.welmebex.perf.core.UploadSlicer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the upload of an atlas whose layout is unchanged to {@link AtlasUploads}, which uploads the
 * sprites in batches into the existing texture; otherwise the atlas is uploaded in one go.
 *
 * <p>The layout comparison is in {@link UploadSlicer}.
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
    private void uploadInitialContents() {
        // The real method replaces this body when the mixin is applied. The error only shows if
        // the body ever runs unmixed.
        throw new AssertionError();
    }

    /**
     * Whether the current upload keeps the layout; reset at the start of every upload.
     */
    @Unique
    private boolean welmebex$inPlace;

    @Inject(method = "upload", at = @At("HEAD"))
    private void welmebex$decide(SpriteLoader.Preparations preps, CallbackInfo ci) {
        // The flag is reset before anything that can fail, so a true left by an earlier upload
        // cannot carry over.
        welmebex$inPlace = false;
        try {
            // A new upload always supersedes the rest of an old one.
            AtlasUploads.drop(this);
            // Without an existing texture there is nothing to upload into, so the upload is done
            // in one go.
            if (!AtlasUploads.allowed() || ((AbstractTexture) (Object) this).getTexture() == null) return;

            // The current layout, from texturesByName, is compared with the incoming one, from
            // preps. Each sprite is keyed by its identifier string and holds x, y, width and
            // height.
            welmebex$inPlace = UploadSlicer.samePlaces(
                    width, height, maxMipLevel,
                    welmebex$places(texturesByName),
                    preps.width(), preps.height(), preps.mipLevel(),
                    welmebex$places(preps.regions()));
            if (!welmebex$inPlace) {
                PerfClientMod.trace("atlas " + location + ": layout changed, uploaded in one go");
            }
        } catch (RuntimeException | LinkageError error) {
            // On failure the atlas is uploaded in one go.
            welmebex$inPlace = false;
        }
    }

    @Unique
    private static Map<String, int[]> welmebex$places(Map<Identifier, TextureAtlasSprite> sprites) {
        // Twice the size keeps the map below the default load factor. For example, 100 sprites
        // give a table of 256 with a threshold of 192, so no rehash occurs.
        Map<String, int[]> out = new HashMap<>(sprites.size() * 2);
        for (Map.Entry<Identifier, TextureAtlasSprite> e : sprites.entrySet()) {
            TextureAtlasSprite sprite = e.getValue();
            out.put(e.getKey().toString(), new int[] {
                    sprite.getX(), sprite.getY(),
                    sprite.contents().width(), sprite.contents().height() });
        }
        return out;
    }

    /**
     * Keeps the existing texture when the layout and dimensions are unchanged.
     */
    @WrapOperation(method = "upload",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/TextureAtlas;"
                    + "createTexture(III)V"))
    private void welmebex$keepTexture(TextureAtlas self, int width, int height, int levels,
                                      Operation<Void> original) {
        // Skipping the original keeps the existing texture. The dimensions are checked again
        // because createTexture may be called with values other than those compared.
        if (welmebex$inPlace && width == this.width && height == this.height && levels == this.maxMipLevel) return;
        // Other dimensions: the texture is recreated and uploaded in one go.
        welmebex$inPlace = false;
        original.call(self, width, height, levels);
    }

    @WrapOperation(method = "upload",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/TextureAtlas;"
                    + "uploadInitialContents()V"))
    private void welmebex$spread(TextureAtlas self, Operation<Void> original) {
        if (!welmebex$inPlace) {
            original.call(self);
            return;
        }
        // The flag is cleared before queueing, so it never outlives this upload.
        welmebex$inPlace = false;
        try {
            // AtlasUploads later hands batches of these sprites back through
            // welmebex$uploadSprites.
            AtlasUploads.queue(this, sprites);
        } catch (RuntimeException | LinkageError error) {
            System.err.println("[WelmeBex Perf] atlas " + location
                    + ": spread upload not possible, uploaded in one go: " + error);
            original.call(self);
        }
    }

    @Inject(method = "clearTextureData", at = @At("HEAD"))
    private void welmebex$forget(CallbackInfo ci) {
        try {
            // Batches still pending for this atlas are dropped along with its data.
            AtlasUploads.drop(this);
        } catch (RuntimeException | LinkageError ignored) {
            // Optimisations do not break the client.
        }
    }

    @Override
    public void welmebex$uploadSprites(List<TextureAtlasSprite> regions) {
        // An empty batch makes no upload call.
        if (regions.isEmpty()) return;
        // uploadInitialContents iterates over the sprites field, so it is swapped for the batch
        // for the duration of the call.
        List<TextureAtlasSprite> all = sprites;
        sprites = regions;
        try {
            uploadInitialContents();
        } finally {
            // The full list is restored even if the upload throws.
            sprites = all;
        }
    }

    @Override
    public String welmebex$name() {
        // String.valueOf yields "null" instead of throwing if location is null.
        return String.valueOf(location);
    }
}
