// Stand-in for the game's SpecialGlyphs: the glyphs the game draws itself, such as the missing glyph box.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

public enum SpecialGlyphs implements GlyphInfo {
    MISSING;

    @Override
    public float getAdvance(boolean bold) {
        return bold ? 6.0F : 5.0F;
    }
}
