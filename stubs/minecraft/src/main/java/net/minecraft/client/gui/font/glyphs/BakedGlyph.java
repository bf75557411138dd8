// Stand-in for the game's BakedGlyph: a glyph placed on a font texture.
package net.minecraft.client.gui.font.glyphs;

public interface BakedGlyph {
}
