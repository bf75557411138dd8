package net.landavan.welmebex.client.qol;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import net.landavan.welmebex.client.model.PlayerStats;

/**
 * Registry of client QOL (quality-of-life) features. Feature modules register
 * themselves through {@link QolFeatureToggle}; the registry also holds an
 * optional menu opener and player stats source.
 */
public final class QolFeatureRegistry {

    /** A QOL feature exposing an on / off switch. */
    public interface QolFeatureToggle {
        /** Identifier of the feature. */
        String id();

        /** Human-readable label of the feature. */
        String label();

        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    /**
     * Copy-on-write lets features register from any thread while others iterate. Duplicates are
     * not rejected.
     */
    private static final List<QolFeatureToggle> FEATURES = new CopyOnWriteArrayList<>();

    /** Opens the QOL settings menu, when registered. */
    private static volatile Runnable menuOpener;

    /** Player stats lookup; registered together with {@link #categorySource}. */
    private static volatile Function<UUID, PlayerStats> statsSource;
    /**
     * Written together with statsSource by setStatsSource, but the two volatile writes are
     * separate. A reader can briefly see the new stats source with the old category source.
     */
    private static volatile Supplier<String> categorySource;

    private QolFeatureRegistry() {
    }

    /** Adds a feature; {@code null} is ignored. */
    public static void register(QolFeatureToggle feature) {
        if (feature != null) {
            FEATURES.add(feature);
        }
    }

    /** Read-only view of all registered features, in registration order. */
    public static List<QolFeatureToggle> features() {
        // The view is live, so it reflects features registered after it was obtained.
        return Collections.unmodifiableList(FEATURES);
    }

    public static boolean isEmpty() {
        return FEATURES.isEmpty();
    }

    /** Registers the runner for the menu entry. */
    public static void setMenuOpener(Runnable opener) {
        menuOpener = opener;
    }

    /** Whether a menu runner is registered. */
    public static boolean hasMenu() {
        return menuOpener != null;
    }

    /** Opens the registered settings menu, when one is registered. */
    public static void openMenu() {
        // The volatile field is read once, so a concurrent setMenuOpener(null) cannot slip in
        // between the null check and run().
        Runnable opener = menuOpener;
        if (opener != null) {
            opener.run();
        }
    }

    /** Registers the lookups for player stats and the current category. */
    public static void setStatsSource(Function<UUID, PlayerStats> stats, Supplier<String> category) {
        statsSource = stats;
        categorySource = category;
    }

    /** Whether a stats source is registered. */
    public static boolean hasStatsSource() {
        return statsSource != null;
    }

    /** Stats for {@code uuid} from the registered source, or {@code null} if unavailable. */
    public static PlayerStats stats(UUID uuid) {
        Function<UUID, PlayerStats> source = statsSource;
        // A null uuid returns null without calling the source.
        return source == null || uuid == null ? null : source.apply(uuid);
    }

    /** Category from the registered source, or {@code null} if none is registered. */
    public static String category() {
        Supplier<String> source = categorySource;
        return source == null ? null : source.get();
    }
}
