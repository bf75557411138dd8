package net.landavan.welmebex.client;

import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * A baked nametag badge as a registered texture: its pixels are the colour attachment of the
 * off-screen target it was drawn into. The target's buffers stay owned by NametagTextureCache,
 * which frees them after releasing this texture.
 */
public final class BakedBadgeTexture extends AbstractTexture {
    private final TextureTarget target;

    public BakedBadgeTexture(TextureTarget target) {
        this.target = target;
    }
}
