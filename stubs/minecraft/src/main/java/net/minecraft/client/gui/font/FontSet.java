// Stand-in for the game's FontSet: one font's providers and its glyphs grouped by width (the stand-in bakes nothing).
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.util.RandomSource;

public class FontSet {
    private final Int2ObjectMap<IntList> glyphsByWidth = new Int2ObjectOpenHashMap<>();

    public void resetTextures() {
        glyphsByWidth.clear();
    }

    public List<GlyphProvider> selectProviders(List<GlyphProvider.Conditional> providers, Set<FontOption> options) {
        List<GlyphProvider> active = new ArrayList<>();
        for (GlyphProvider.Conditional conditional : providers) {
            if (conditional.filter().apply(options)) {
                active.add(conditional.provider());
            }
        }
        return active;
    }

    /**
     * Always null in this stub, whereas the game picks a glyph of that advance, falling back to
     * the missing glyph.
     */
    public BakedGlyph getRandomGlyph(RandomSource random, int advance) {
        return null;
    }
}
