// Stand-in for the game's FontManager: the font sets, reloaded with the resources (the stand-in loads each font file
// under font/ as an empty set); apply (resource reload) and updateOptions are client mixin targets.
package net.minecraft.client.gui.font;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public class FontManager implements PreparableReloadListener {
    private final Map<Identifier, FontSet> fontSets = new HashMap<>();
    private final Map<Identifier, AtlasGlyphProvider> atlasProviders = new HashMap<>();
    private final AtlasManager atlasManager;
    private final GlyphCache anyGlyphs = new GlyphCache();
    private final GlyphCache nonFishyGlyphs = new GlyphCache();

    public FontManager(AtlasManager atlasManager) {
        this.atlasManager = atlasManager;
    }

    @Override
    public CompletableFuture<Void> reload(SharedState state, Executor prepareExecutor, PreparationBarrier barrier,
                                          Executor applyExecutor) {
        return CompletableFuture.supplyAsync(() -> state.resourceManager().listResources("font",
                        id -> id.getPath().endsWith(".json")).keySet(), prepareExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(fonts -> {
                    fontSets.clear();
                    fonts.forEach(id -> fontSets.put(id, new FontSet()));
                    atlasProviders.clear();
                    atlasManager.forEach((id, atlas) -> atlasProviders.put(id, new AtlasGlyphProvider(atlas)));
                    anyGlyphs.invalidate();
                    nonFishyGlyphs.invalidate();
                }, applyExecutor);
    }

    /**
     * Empty in this stub; in the game this step installs the prepared font sets.
     */
    public void apply() {
    }

    /**
     * Empty here; the game reselects each font set's providers for the current font options.
     */
    public void updateOptions() {
    }

    /** Glyphs looked up once per code point. */
    private static final class GlyphCache {
        private final Map<Integer, Object> glyphs = new HashMap<>();

        void invalidate() {
            glyphs.clear();
        }
    }
}
