// Stand-in for the game's AtlasGlyphProvider: glyphs drawn from the sprites of a texture atlas.
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class AtlasGlyphProvider {
    public AtlasGlyphProvider(TextureAtlas atlas) {
    }
}
