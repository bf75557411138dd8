package net.landavan.welmebex.perf.mixin;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Computes the glyph widths of a font set off the render thread.
 *
 * <p>{@code selectProviders} is answered here and the grouping of glyphs by advance width runs on
 * a worker. The result is put into the set's {@code glyphsByWidth} map the first time
 * {@code getRandomGlyph} is called. If the interception fails, the vanilla selection runs.
 */
@Mixin(FontSet.class)
abstract class FontSetMixin {
    @Shadow
    @Final
    private Int2ObjectMap<IntList> glyphsByWidth;

    /**
     * The background build launched by {@link #welmebex$select}; null if not launched or used up.
     */
    private CompletableFuture<Int2ObjectMap<IntList>> welmebex$widths;

    /**
     * Groups all the glyphs of the providers by rounded-up advance width.
     */
    private static Int2ObjectMap<IntList> welmebex$compute(List<GlyphProvider> providers) {
        Int2ObjectMap<IntList> out = new Int2ObjectOpenHashMap<>();
        IntSet codepoints = new IntOpenHashSet();
        // The first provider that has a glyph for a codepoint decides its width.
        for (GlyphProvider provider : providers) codepoints.addAll(provider.getSupportedGlyphs());
        // Each codepoint lands in at most one width group.
        codepoints.forEach((int codepoint) -> {
            for (GlyphProvider provider : providers) {
                UnbakedGlyph glyph = provider.getGlyph(codepoint);
                if (glyph != null) {
                    // A codepoint whose first glyph is the missing glyph goes into no group. Later
                    // providers are not asked for it.
                    if (glyph.info() != SpecialGlyphs.MISSING) {
                        // The width is rounded up: an advance of 5.5 gives group 6, and 6.0 stays
                        // 6.
                        out.computeIfAbsent(Mth.ceil(glyph.info().getAdvance(false)),
                                        width -> new IntArrayList())
                                .add(codepoint);
                    }
                    break;
                }
            }
        });
        return out;
    }

    /**
     * With require = 0, this hook is skipped if the target is absent. The mixin still applies.
     */
    @Inject(method = "resetTextures", at = @At("HEAD"), require = 0)
    private void welmebex$forget(CallbackInfo ci) {
        // A pending build is dropped.
        welmebex$widths = null;
    }

    @Inject(method = "selectProviders", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebex$select(List<GlyphProvider.Conditional> all, Set<FontOption> options,
                                 CallbackInfoReturnable<List<GlyphProvider>> cir) {
        try {
            if (!PerfClientMod.CONFIG.asyncFonts) return;

            // The providers whose filter accepts the active font options.
            List<GlyphProvider> active = new ArrayList<>();
            for (GlyphProvider.Conditional conditional : all) {
                if (conditional.filter().apply(options)) active.add(conditional.provider());
            }
            // The worker reads an immutable copy, so later changes to the returned list do not
            // affect it.
            List<GlyphProvider> snapshot = List.copyOf(active);
            long start = System.nanoTime();
            // Because selectProviders is cancelled, glyphsByWidth stays empty until
            // welmebex$publish copies this result into it.
            welmebex$widths = CompletableFuture.supplyAsync(() -> welmebex$compute(snapshot), PerfClientMod.FONT_WORKER);
            // The time measured covers only launching the build, not the build itself.
            PerfClientMod.trace(String.format(
                    "font: glyph widths are computed on a worker (the render thread spent %.2f ms)",
                    (System.nanoTime() - start) / 1.0e6));
            cir.setReturnValue(active);
        } catch (RuntimeException | LinkageError error) {
            // The vanilla selection runs instead.
            welmebex$widths = null;
            PerfClientMod.trace("font: not intercepted: " + error);
        }
    }

    @Inject(method = "getRandomGlyph", at = @At("HEAD"), require = 0)
    private void welmebex$publish(RandomSource random, int advance, CallbackInfoReturnable<BakedGlyph> cir) {
        CompletableFuture<Int2ObjectMap<IntList>> pending = welmebex$widths;
        if (pending == null) return;       // Nothing pending.
        welmebex$widths = null;            // Published at most once.
        try {
            // Contents into the map instance the set keeps.
            glyphsByWidth.putAll(pending.join());
        } catch (RuntimeException error) {
            // The future was already cleared, so no retry follows. The map keeps whatever it held
            // before.
            System.err.println("[WelmeBex Perf] glyph widths failed: " + error);
        }
    }
}
