package net.landavan.welmebex.perf.fabric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.perf.core.AtlasLayout;
import net.landavan.welmebex.perf.core.PerfBackend;
import net.landavan.welmebex.perf.core.PerfRuntime;
import net.minecraft.class_1532;
import net.minecraft.class_1600;
import net.minecraft.class_1649;
import net.minecraft.class_1650;
import net.minecraft.class_1655;
import net.minecraft.class_1666;
import net.minecraft.class_1909;
import net.minecraft.class_2430;
import net.minecraft.class_2532;
import net.minecraft.class_370;
import net.minecraft.class_524;
import net.minecraft.class_530;
import net.minecraft.class_560;

public final class FabricBackend implements PerfBackend {

    @Override
    public boolean inWorld() {
        class_1600 mc = class_1600.method_2965();
        return mc != null && mc.field_3803 != null;
    }

    @Override
    public int fpsLimit() {
        class_1600 mc = class_1600.method_2965();
        // Defaults 60 and 8 apply while there is no client instance or options object.
        return mc != null && mc.field_3823 != null ? mc.field_3823.field_978 : 60;
    }

    @Override
    public int renderDistance() {
        class_1600 mc = class_1600.method_2965();
        return mc != null && mc.field_3823 != null ? mc.field_3823.field_7668 : 8;
    }

    @Override
    public boolean worldHasChunks() {
        return inWorld();
    }

    /** Last captured atlas layouts, keyed by atlas name. */
    private static final Map<String, AtlasLayout> LAST_ATLASES = new HashMap<>();

    /** True when the pending reload's resource fingerprint matches the last applied reload. */
    private static volatile boolean sameTexturesAsLast;

    /** Called from the atlas mixin with the atlas name + built layout. */
    public static void noteAtlas(String name, AtlasLayout layout) {
        if (name == null || layout == null) return;
        LAST_ATLASES.put(name, layout);
        PerfRuntime.recordAtlas(name, layout);
    }

    /** May the texture-atlas reload be fully skipped right now? */
    public static boolean canSkipTextureAtlas() {
        // All four must hold: runtime ready, smartReload enabled, matching fingerprint, and at
        // least one captured atlas.
        return PerfRuntime.isInitialized() && PerfRuntime.config().smartReload
                && sameTexturesAsLast && !LAST_ATLASES.isEmpty();
    }

    /** A fingerprint of every resource pack and the file or directory it loads from. */
    private static long packFingerprint(List<class_1655> packs) {
        // Rolling base-31 hash seeded with 17. Pack order changes the result, and a null list
        // yields 17.
        long h = 17;
        if (packs == null) return h;
        for (class_1655 p : packs) {
            h = h * 31 + (p.method_5899() == null ? 0 : p.method_5899().hashCode());
            h = h * 31 + p.method_5901().hashCode();
            File f = extractPackFile(p);
            if (f != null) {
                // A single-file pack contributes size XOR mtime. A directory pack is walked.
                h = h * 31 + (f.isDirectory() ? walkMtime(f, 0) : (f.length() ^ f.lastModified()));
            }
        }
        return h;
    }

    /**
     * Find the File a pack loads its resources from: reflect over declared fields up the
     * hierarchy and take the first non-null File. Guarded, so an unexpected class shape just
     * yields null.
     */
    private static File extractPackFile(class_1655 p) {
        // Walks up the class chain and stops before Object. The first non-null File in declaration
        // order wins.
        for (Class<?> c = p.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (File.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        File file = (File) f.get(p);
                        if (file != null) return file;
                    } catch (Throwable ignored) { /* try next field */ }
                }
            }
        }
        return null;
    }

    /** Depth-limited recursion over a directory pack (file count + name + size + mtime). */
    private static long walkMtime(File dir, int depth) {
        // Subdirectories six levels below the pack root are not read and contribute 0, so changes
        // there leave the fingerprint unchanged.
        if (depth > 5) return 0;
        File[] list = dir.listFiles();
        // listFiles returns null on an I/O error, so the directory's own mtime stands in.
        if (list == null) return dir.lastModified();
        long h = list.length;
        for (File f : list) {
            if (f.isDirectory()) h = h * 31 + walkMtime(f, depth + 1);
            else h = h * 31 + f.getName().hashCode() ^ f.length() ^ f.lastModified();
        }
        return h;
    }

    /** Called before vanilla applies a reload: compute the fingerprint and begin the reload. */
    public static void beforeReload(List<class_1655> packs) {
        class_1600 mc = class_1600.method_2965();
        long packSig = packFingerprint(packs);
        // Folding field_7637 into the signature makes any change to it count as a change of
        // resources.
        if (mc != null && mc.field_3823 != null) packSig = packSig * 31 + mc.field_3823.field_7637;
        long prevTex = PerfRuntime.prevTexHash();
        // A stored hash of 0 means no previous reload, so the first reload never counts as
        // unchanged.
        sameTexturesAsLast = prevTex != 0 && prevTex == packSig;
        // language hash: selected language + pack fingerprint
        String lang = (mc != null && mc.field_3823 != null && mc.field_3823.field_963 != null)
                ? mc.field_3823.field_963 : "";
        // Differs from packSig only by the selected language, so a language switch alone changes
        // langSig.
        long langSig = packSig * 31 + lang.hashCode();
        PerfRuntime.beginReload(LAST_ATLASES, packSig, langSig, packSig, packSig);
    }

    /** Stable name for a reload listener. */
    public static String listenerKey(Object listener) {
        // The first matching type wins. Unknown listeners are keyed by class name, and null gets
        // an empty string.
        if (listener instanceof class_1532) return "texturemanager";
        if (listener instanceof class_2532) return "bakedmodelmanager";
        if (listener instanceof class_530) return "worldrenderer";
        if (listener instanceof class_524) return "gamerenderer";
        if (listener instanceof class_560) return "itemrenderer";
        if (listener instanceof class_2430) return "blockmodel";
        if (listener instanceof class_370) return "textrenderer";
        if (listener instanceof class_1650) return "grasscolor";
        if (listener instanceof class_1649) return "foliagecolor";
        if (listener instanceof class_1909) return "soundmanager";
        if (listener instanceof class_1666) return "languagemanager";
        return listener == null ? "" : listener.getClass().getName();
    }

    /** Called after vanilla applied the reload: finalize metrics/fingerprint. */
    public static void afterReload(List<class_1655> packs) {
        // Cleared once the reload has been applied, so atlas skipping is possible only between
        // beforeReload and afterReload.
        sameTexturesAsLast = false;
        long packSig = packFingerprint(packs);
        PerfRuntime.endReload(packSig);
    }
}
