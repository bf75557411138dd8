// Stand-in for the game's GlyphInfo: how far a glyph advances the pen.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance(boolean bold);
}
