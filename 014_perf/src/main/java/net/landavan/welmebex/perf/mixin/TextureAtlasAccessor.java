package net.landavan.welmebex.perf.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Read-only view of TextureAtlas internals (the sprite registry and the stitched atlas dimensions)
// without widening their visibility.
@Mixin(TextureAtlas.class)
public interface TextureAtlasAccessor {
    /**
     * The accessor returns the field itself, so callers must treat the map as read-only, as the
     * interface comment requires.
     */
    @Accessor("texturesByName") Map<Identifier, TextureAtlasSprite> welmebex$sprites();
    @Accessor("width") int welmebex$width();
    @Accessor("height") int welmebex$height();
}
