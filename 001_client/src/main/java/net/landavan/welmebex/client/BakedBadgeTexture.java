package net.landavan.welmebex.client;

import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * A baked nametag badge as a registered texture: its pixels are the colour attachment of the
 * off-screen target it was drawn into. The target's buffers stay owned by NametagTextureCache,
 * which frees them after releasing this texture.
 */
public final class BakedBadgeTexture extends AbstractTexture {
    public BakedBadgeTexture(TextureTarget target) {
        this.texture = target.getColorTexture();
        this.textureView = target.getColorTextureView();
    }

    /** Frees nothing: the texture and view belong to the target, which NametagTextureCache destroys. */
    @Override
    public void close() {
    }
}
