package net.landavan.welmebex.perf.core;

import java.util.Map;

/**
 * Decides whether the model/texture data actually changed. No Minecraft references.
 */
public final class ResourceDiff {
    private ResourceDiff() {}

    /**
     * Whether the world meshes can survive a resource reload without being invalidated.
     * True only when the resource fingerprint is identical to the last applied reload AND
     * every atlas layout matches exactly. Any missing or ambiguous input refuses the skip.
     */
    public static boolean canKeepMeshes(Map<String, AtlasLayout> oldAtlases,
                                       Map<String, AtlasLayout> newAtlases,
                                       Long oldFingerprint, Long newFingerprint) {
        // A null fingerprint means no comparable reload exists yet, so the skip is refused instead
        // of guessed.
        if (oldFingerprint == null || newFingerprint == null) return false;
        if (!oldFingerprint.equals(newFingerprint)) return false;
        if (oldAtlases == null || newAtlases == null) return false;
        // An empty old map would let the loop pass without checking anything; equal key sets mean
        // every old name is looked up in the new map.
        if (oldAtlases.isEmpty() || !oldAtlases.keySet().equals(newAtlases.keySet())) return false;
        for (Map.Entry<String, AtlasLayout> e : oldAtlases.entrySet()) {
            if (!e.getValue().sameAs(newAtlases.get(e.getKey()))) return false;
        }
        return true;
    }
}
