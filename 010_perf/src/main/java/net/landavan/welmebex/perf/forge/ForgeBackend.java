package net.landavan.welmebex.perf.forge;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.landavan.welmebex.perf.core.AtlasLayout;
import net.landavan.welmebex.perf.core.PerfBackend;
import net.landavan.welmebex.perf.core.PerfRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.FoliageColorReloadListener;
import net.minecraft.client.resources.GrassColorReloadListener;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;

/**
 * 1.8.9 Forge/MCP backend: game-state queries, atlas layout capture,
 * resource-pack fingerprinting and reload listener classification.
 */
public final class ForgeBackend implements PerfBackend {

    /**
     * Keyed by atlas base path. Entries are replaced per atlas but never removed here. Non-empty
     * is one of the conditions for skipping.
     */
    private static final Map<String, AtlasLayout> LAST_ATLASES = new HashMap<>();
    /** Resolved once via reflection on TextureMap. */
    private static Field uploadedField;
    private static Field basePathField;

    /** Set when a reload starts if the pack fingerprint matches the previous
     *  one; read by {@link #canSkipTextureAtlas}. */
    private static volatile boolean sameTexturesAsLast;

    @Override
    public boolean inWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc != null && mc.field_71441_e != null;
    }

    @Override
    public int fpsLimit() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc != null && mc.field_71474_y != null ? mc.field_71474_y.field_74350_i : 60;
    }

    @Override
    public int renderDistance() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc != null && mc.field_71474_y != null ? mc.field_71474_y.field_151451_c : 8;
    }

    @Override
    public boolean worldHasChunks() {
        return inWorld();
    }

    // ===== Delta-skip decision =====

    /** True when smart reload is enabled, the upcoming reload carries the same
     *  pack fingerprint as last time, and a prior atlas layout is recorded. */
    public static boolean canSkipTextureAtlas() {
        // sameTexturesAsLast is cleared in afterReload, so this can only be true between
        // beforeReload and afterReload.
        return PerfRuntime.isInitialized() && PerfRuntime.config().smartReload
                && sameTexturesAsLast && !LAST_ATLASES.isEmpty();
    }

    // ===== Atlas layout capture =====

    /** Record the layout of a stitched atlas; the atlas size is each extent
     *  rounded up to a power of two. */
    public static void noteAtlas(String name, Map<String, TextureAtlasSprite> sprites) {
        // A null or empty input keeps the previously recorded layout for that name.
        if (name == null || sprites == null || sprites.isEmpty()) return;
        Map<String, AtlasLayout.Sprite> entries = new TreeMap<>();
        // Starts at 16, so the atlas is at least 16x16 even when every sprite is smaller.
        int maxW = 16, maxH = 16;
        for (Map.Entry<String, TextureAtlasSprite> e : sprites.entrySet()) {
            TextureAtlasSprite s = e.getValue();
            int x = s.func_130010_a(), y = s.func_110967_i();
            int w = s.func_94211_a(), h = s.func_94216_b();
            if (x + w > maxW) maxW = x + w;
            if (y + h > maxH) maxH = y + h;
            // The TreeMap keeps entries in name order whatever the source map's iteration order.
            // The last value is clamped to at least 1.
            entries.put(e.getKey(), new AtlasLayout.Sprite(
                    x, y, w, h, 0, Math.max(1, s.func_110970_k())));
        }
        // highestOneBit(n * 2 - 1) rounds up to a power of two: 300 gives 599, then 512; 256 gives
        // 511, then stays 256.
        AtlasLayout layout = new AtlasLayout(
                Integer.highestOneBit(maxW * 2 - 1),
                Integer.highestOneBit(maxH * 2 - 1), entries);
        LAST_ATLASES.put(name, layout);
        PerfRuntime.recordAtlas(name, layout);
    }

    /** Read the stitched sprite map off a TextureMap via reflection and feed
     *  {@link #noteAtlas}. Called from the Forge TextureStitchEvent.Post.
     *  Never throws; a failed lookup just skips that atlas. */
    public static void captureFromMap(TextureMap map) {
        if (map == null) return;
        try {
            if (uploadedField == null) {
                uploadedField = TextureMap.class.getDeclaredField("mapUploadedSprites");
                uploadedField.setAccessible(true);
            }
            if (basePathField == null) {
                basePathField = TextureMap.class.getDeclaredField("basePath");
                basePathField.setAccessible(true);
            }
            // A wrong field type throws ClassCastException, which the catch below swallows.
            String path = (String) basePathField.get(map);
            @SuppressWarnings("unchecked")
            Map<String, TextureAtlasSprite> sprites =
                    (Map<String, TextureAtlasSprite>) uploadedField.get(map);
            noteAtlas(path, sprites);
        } catch (Throwable ignored) { }
    }

    // ===== Resource-pack fingerprint =====

    /** Polynomial hash over each pack's name, metadata set and backing file
     *  (size and mtime, or a depth-bounded mtime walk for directories). */
    private static long packFingerprint(List<IResourcePack> packs) {
        // Seed 17, multiplier 31. A null list yields 17, and reordering packs changes the result.
        long h = 17;
        if (packs == null) return h;
        for (IResourcePack p : packs) {
            h = h * 31 + (p.func_130077_b() == null ? 0 : p.func_130077_b().hashCode());
            h = h * 31 + p.func_110587_b().hashCode();
            File f = extractPackFile(p);
            if (f != null) {
                // A file contributes size XOR mtime; a directory contributes its recursive walk.
                h = h * 31 + (f.isDirectory() ? walkMtime(f, 0) : f.length() ^ f.lastModified());
            }
        }
        return h;
    }

    /** Pull a pack's underlying File via reflection: the first non-null File
     *  field found on its class hierarchy. */
    private static File extractPackFile(IResourcePack p) {
        // Searches from the concrete class upward and returns the first non-null File field.
        for (Class<?> c = p.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (File.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        File file = (File) f.get(p);
                        if (file != null) return file;
                    } catch (Throwable ignored) { }
                }
            }
        }
        return null;
    }

    private static long walkMtime(File dir, int depth) {
        // Depths 0 to 5 are walked. Anything deeper contributes 0, so changes there do not alter
        // the hash.
        if (depth > 5) return 0; // bound pathological trees
        File[] list = dir.listFiles();
        // listFiles returns null on an I/O error or for a non-directory. The directory's own mtime
        // is used instead.
        if (list == null) return dir.lastModified();
        // Seeded with the entry count, so adding or removing an entry changes the hash.
        long h = list.length;
        for (File f : list) {
            if (f.isDirectory()) h = h * 31 + walkMtime(f, depth + 1);
            else h = h * 31 + f.getName().hashCode() ^ f.length() ^ f.lastModified();
        }
        return h;
    }

    // ===== Reload-phase entry points =====

    /** Before the reload listeners notify: compute the fingerprints and start
     *  the engine reload session. */
    public static void beforeReload(List<IResourcePack> packs) {
        Minecraft mc = Minecraft.func_71410_x();
        long packSig = packFingerprint(packs);
        if (mc != null && mc.field_71474_y != null) {
            // This options value is folded in, so changing it prevents the reload from counting as
            // the same textures.
            packSig = packSig * 31 + mc.field_71474_y.field_151442_I;
        }
        long prevTex = PerfRuntime.prevTexHash();
        // A previous hash of 0 is treated as "none recorded", so the first reload can never skip.
        sameTexturesAsLast = prevTex != 0 && prevTex == packSig;
        // Language signature: pack fingerprint combined with the selected language code.
        long langSig = packSig * 31
                + ((mc != null && mc.field_71474_y != null && mc.field_71474_y.field_74363_ab != null)
                ? mc.field_71474_y.field_74363_ab : "").hashCode();
        // The same packSig is passed for three of the signatures.
        PerfRuntime.beginReload(LAST_ATLASES, packSig, langSig, packSig, packSig);
    }

    // ===== Listener classification =====

    /** Classify a listener into a stable engine key. */
    public static String listenerKey(Object listener) {
        // The first matching instanceof wins, so a listener that is a subclass of an earlier type
        // gets that earlier key.
        if (listener instanceof TextureManager) return "texturemanager";
        if (listener instanceof ModelManager) return "modelmanager";
        if (listener instanceof RenderGlobal) return "renderglobal";
        if (listener instanceof EntityRenderer) return "entityrenderer";
        if (listener instanceof ItemRenderer) return "itemrenderer";
        if (listener instanceof BlockRendererDispatcher) return "blockmodel";
        if (listener instanceof FontRenderer) return "fontrenderer";
        if (listener instanceof GrassColorReloadListener) return "grasscolor";
        if (listener instanceof FoliageColorReloadListener) return "foliagecolor";
        if (listener instanceof SoundHandler) return "soundhandler";
        if (listener instanceof LanguageManager) return "languagemanager";
        // Unknown listener: keyed by class name.
        return listener == null ? "" : listener.getClass().getName();
    }

    // ===== After reload =====

    public static void afterReload(List<IResourcePack> packs) {
        // Cleared before endReload, so skipping is disabled once the reload ends even if endReload
        // throws.
        sameTexturesAsLast = false;
        long packSig = packFingerprint(packs);
        PerfRuntime.endReload(packSig);
    }

}
