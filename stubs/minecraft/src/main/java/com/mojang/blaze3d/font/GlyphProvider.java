// Stand-in for the game's GlyphProvider: the glyphs of one font source, by code point.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;
import net.minecraft.client.gui.font.FontOption;

public interface GlyphProvider {
    IntSet getSupportedGlyphs();

    UnbakedGlyph getGlyph(int codepoint);

    /** A provider used only when its filter accepts the active font options. */
    record Conditional(GlyphProvider provider, FontOption.Filter filter) {
    }
}
