// Stand-in for the game's UnbakedGlyph: a glyph a provider loaded, not yet on a texture.
package com.mojang.blaze3d.font;

public interface UnbakedGlyph {
    GlyphInfo info();
}
