package net.landavan.welmebex.perf.core;

import java.util.Map;

/**
 * Decides whether a reload may keep the existing atlas textures and sprite meshes.
 *
 * <p>Both the fingerprints and every atlas layout must match; otherwise the answer is "rebuild".
 */
public final class ResourceDiff {

    private ResourceDiff() {}

    public static boolean canKeepMeshes(
            Map<String, AtlasLayout> oldAtlases, Map<String, AtlasLayout> newAtlases,
            Long oldFingerprint, Long newFingerprint) {
        // An unknown fingerprint on either side always forces a rebuild.
        if (oldFingerprint == null || newFingerprint == null) return false;
        // Compares values, not Long identity.
        if (!oldFingerprint.equals(newFingerprint)) return false;
        return sameLayouts(oldAtlases, newAtlases);
    }

    public static boolean sameLayouts(Map<String, AtlasLayout> oldAtlases, Map<String, AtlasLayout> newAtlases) {
        // An empty old set means nothing to keep.
        if (oldAtlases == null || newAtlases == null || oldAtlases.isEmpty()) return false;
        // Same names on both sides, so no atlas was added or dropped.
        if (!oldAtlases.keySet().equals(newAtlases.keySet())) return false;
        for (Map.Entry<String, AtlasLayout> entry : oldAtlases.entrySet()) {
            if (!entry.getValue().sameAs(newAtlases.get(entry.getKey()))) return false;
        }
        return true;
    }
}
