package net.landavan.welmebex.qol.modules;

import java.lang.reflect.Method;
import java.util.UUID;

import net.landavan.welmebex.client.EloCacheManager;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.qol.QolFeatureRegistry;

// The coupling between the QoL modules and the main mod, kept behind reflection so a missing or
// differently built main mod only turns the stats off.
final class StatsBridge {

    private static final String MAIN = "net.landavan.welmebex.client.WelmebexClientMod";

    /**
     * Sticky: after the first failure neither stats() nor category() tries again for the rest of
     * the session.
     */
    private static boolean broken;
    private static Method cacheMethod;
    private static Method autoKit;
    private static Method autoCategory;
    private static Method selected;
    /**
     * The four methods are looked up once and cached. The flag is set only after all four lookups
     * succeed.
     */
    private static boolean reflectionReady;
    private static boolean logged;

    private StatsBridge() {
    }

    // Whether the registry offers a stats source; preferred over reflection when present.
    private static boolean viaRegistry() {
        try {
            return QolFeatureRegistry.hasStatsSource();
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    private static void prepare() throws ReflectiveOperationException {
        if (reflectionReady) return;
        Class<?> main = Class.forName(MAIN);
        cacheMethod = main.getMethod("getCacheManager");
        autoKit = main.getMethod("isAutoKitEnabled");
        autoCategory = main.getMethod("getLastAutoKitCategory");
        selected = main.getMethod("getSelectedCategory");
        reflectionReady = true;
    }

    // The player's stats as the main mod caches them. Null until cached; a missing entry asks the
    // cache to fetch it.
    static PlayerStats stats(UUID uuid) {
        if (broken || uuid == null) return null;
        try {
            // The registry is checked on every call, so it takes over from reflection as soon as
            // it reports a source.
            if (viaRegistry()) return QolFeatureRegistry.stats(uuid);
            prepare();
            // The method is static, hence the null receiver. An unexpected return type throws
            // ClassCastException, which sets broken below.
            EloCacheManager cache = (EloCacheManager) cacheMethod.invoke(null);
            if (cache == null) return null;
            PlayerStats stats = cache.getStale(uuid);
            // A stale entry is returned as it is. Only a miss asks the cache to fetch.
            if (stats == null) cache.requestStats(uuid);
            return stats;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            broken = true;
            System.err.println("[WelmeBex Utilities] No player stats from the main mod,"
                    + " opponent overlays show estimates only: " + e);
            return null;
        }
    }

    // The kit category the player is on: the last autokit category while autokit is on, otherwise
    // the manually picked one. Null if the main mod is not available.
    static String category() {
        if (broken) return null;
        try {
            if (viaRegistry()) return QolFeatureRegistry.category();
            prepare();
            // A null from isAutoKitEnabled fails on unboxing and is caught below, disabling the
            // bridge.
            String category = (boolean) autoKit.invoke(null)
                    ? (String) autoCategory.invoke(null) : (String) selected.invoke(null);
            // Logged once, on the first successful category read.
            if (!logged) {
                logged = true;
                System.out.println("[WelmeBex Utilities] Stats come from the main mod ("
                        + (viaRegistry() ? "registry" : "direct access") + ")");
            }
            return category;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            broken = true;
            System.err.println("[WelmeBex Utilities] Kit category not available from the main mod: " + e);
            return null;
        }
    }
}
