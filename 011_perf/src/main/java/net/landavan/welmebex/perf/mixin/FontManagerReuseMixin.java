package net.landavan.welmebex.perf.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.landavan.welmebex.perf.FontReuse;
import net.landavan.welmebex.perf.PerfClientMod;
import net.landavan.welmebex.perf.core.FontInputs;
import net.minecraft.client.gui.font.AtlasGlyphProvider;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips a font reload whose inputs have not changed.
 *
 * <p>A fingerprint of the font inputs is compared with the one of the loaded fonts. When they
 * match, the loaded fonts stay: the atlas glyph providers are renewed against the current atlases
 * and the glyph caches are invalidated through reflection. A failing {@link RuntimeException} or
 * {@link LinkageError} is logged and the normal reload runs.
 */
@Mixin(FontManager.class)
abstract class FontManagerReuseMixin {
    @Shadow
    @Final
    private Map<Identifier, FontSet> fontSets;
    @Shadow
    @Final
    private Map<Identifier, AtlasGlyphProvider> atlasProviders;
    @Shadow
    @Final
    private AtlasManager atlasManager;

    /**
     * Fingerprint of the fonts that are loaded, or null if it is not known.
     */
    @Unique
    private volatile Long welmebex$loaded;

    /**
     * Runs before every font reload. Returning without a value lets the vanilla reload run.
     * Setting a return value replaces the reload with the future built here.
     */
    @Inject(method = "reload", at = @At("HEAD"), cancellable = true)
    private void welmebex$reuse(PreparableReloadListener.SharedState state, Executor prepare,
                                PreparableReloadListener.PreparationBarrier barrier, Executor apply,
                                CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        try {
            // When reuse is off, or the reload was started by welmebex$original, the vanilla
            // reload runs.
            if (!PerfClientMod.CONFIG.reuseFonts || FontReuse.BYPASS.get()) return;

            ResourceManager manager = state.resourceManager();
            PreparableReloadListener self = (PreparableReloadListener) this;
            Long loaded = welmebex$loaded;
            // The fingerprint is cleared before the decision. If this reload fails before a new
            // one is stored, the next reload finds none and loads the fonts in full.
            welmebex$loaded = null;
            if (loaded == null) {
                // No fingerprint known. It is computed off-thread while the load runs.
                // A computation that fails counts as a fingerprint of 0.
                CompletableFuture<Long> hash = CompletableFuture.supplyAsync(
                        () -> FontReuse.fingerprint(manager), prepare).exceptionally(error -> 0L);
                CompletableFuture<Void> load = welmebex$original(self, state, prepare, barrier, apply);
                // The fingerprint is stored only after the load has completed. A fingerprint of 0
                // is stored as null, so it never allows a later skip.
                cir.setReturnValue(load.thenCombine(hash, (v, h) -> h)
                        .thenAccept(h -> welmebex$loaded = h == 0L ? null : h));
                return;
            }
            // The fingerprint has to be known before deciding, so it completes first.
            // A computation that fails counts as a fingerprint of 0, which never allows a skip.
            cir.setReturnValue(CompletableFuture.supplyAsync(() -> FontReuse.fingerprint(manager), prepare)
                    .exceptionally(error -> 0L)
                    .thenCompose(now -> {
                        // Whether any font sets are loaded is passed along with both fingerprints.
                        if (FontInputs.canReuse(loaded, now, !fontSets.isEmpty())) {
                            PerfClientMod.trace("font: inputs unchanged, the loaded fonts stay");
                            // Waiting on the barrier keeps this listener in the reload's two-phase
                            // order. The renewal then runs on the apply executor, as a normal
                            // apply step would.
                            return barrier.wait(null).thenAcceptAsync(v -> welmebex$renewSpriteGlyphs(now), apply);
                        }
                        PerfClientMod.trace("font: inputs changed, fonts are reloaded");
                        return welmebex$original(self, state, prepare, barrier, apply)
                                .thenAccept(v -> welmebex$loaded = now == 0L ? null : now);
                    }));
        } catch (RuntimeException | LinkageError error) {
            // The reload is let through unchanged: the fonts load, merely unskipped.
            PerfClientMod.trace("font: reuse check not possible, fonts are reloaded: " + error);
        }
    }

    /**
     * The reload this mixin intercepts, with the bypass set so the injection lets it through.
     */
    @Unique
    private static CompletableFuture<Void> welmebex$original(PreparableReloadListener self,
                                                             PreparableReloadListener.SharedState state, Executor prepare,
                                                             PreparableReloadListener.PreparationBarrier barrier, Executor apply) {
        // The flag is set only around the synchronous call. The nested reload's HEAD injection
        // therefore returns early instead of recursing into this method.
        FontReuse.BYPASS.set(Boolean.TRUE);
        try {
            return self.reload(state, prepare, barrier, apply);
        } finally {
            FontReuse.BYPASS.set(Boolean.FALSE);
        }
    }

    /**
     * Re-binds the atlas providers to the current atlases and invalidates the glyph caches. The
     * providers map is mutated in place.
     *
     * <p>The caches are resolved by name through reflection: on failure the error is reported and
     * {@link #welmebex$loaded} stays null, so the next reload loads the fonts again.
     */
    @Unique
    private void welmebex$renewSpriteGlyphs(long now) {
        try {
            // The map is cleared first, so providers of atlases that no longer exist are dropped.
            atlasProviders.clear();
            atlasManager.forEach((id, atlas) -> atlasProviders.put(id, new AtlasGlyphProvider(atlas)));
            // Both caches are invalidated so that they fill again through the renewed providers.
            for (String name : new String[] { "anyGlyphs", "nonFishyGlyphs" }) {
                Field field = FontManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object cache = field.get(this);
                Method invalidate = cache.getClass().getDeclaredMethod("invalidate");
                invalidate.setAccessible(true);
                invalidate.invoke(cache);
            }
            // The fingerprint is stored only once every step has succeeded, so the next reload may
            // skip again.
            welmebex$loaded = now;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // The fonts themselves are untouched. Without the renewal glyphs could be missing, so
            // the next reload reloads the fonts as if none were loaded.
            welmebex$loaded = null;
            System.err.println("[WelmeBex Perf] font caches could not be renewed, the next reload loads the fonts again: " + error);
        }
    }
}
