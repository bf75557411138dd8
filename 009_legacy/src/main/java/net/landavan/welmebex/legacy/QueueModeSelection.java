/*
 * Holds the chosen kits and the ranked/unranked switches of a queue selection and expands them
 * into queue modes, one per kit per enabled type. Every mutation keeps that product within the 24
 * modes QueueManager.join accepts, and at least one type always stays enabled. Kits are stored
 * lowercased in insertion order.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class QueueModeSelection {
    private final LinkedHashSet<String> kits = new LinkedHashSet<>();
    /**
     * Unranked starts enabled so a new selection already has one type.
     */
    private boolean unranked = true;
    private boolean ranked;

    boolean setUnranked(boolean enabled) {
        return setMode(enabled, ranked);
    }

    boolean setRanked(boolean enabled) {
        return setMode(unranked, enabled);
    }

    /**
     * Example: with 13 kits and only unranked, enabling ranked would mean 26 modes, so it is
     * refused and false is returned.
     */
    private boolean setMode(boolean nextUnranked, boolean nextRanked) {
        if (!nextUnranked && !nextRanked) return false;
        int enabledModes = (nextUnranked ? 1 : 0) + (nextRanked ? 1 : 0);
        if (kits.size() * enabledModes > 24) return false;
        unranked = nextUnranked;
        ranked = nextRanked;
        return true;
    }

    boolean unranked() {
        return unranked;
    }

    boolean ranked() {
        return ranked;
    }

    boolean toggleKit(String key) {
        if (key == null || !key.toLowerCase(Locale.ROOT).matches("[a-z0-9_-]{1,24}")) return false;
        String normalized = key.toLowerCase(Locale.ROOT);
        // Toggling a present kit removes it. The return is true for both add and remove and false
        // only when the toggle is refused.
        if (kits.remove(normalized)) return true;
        int enabledModes = (unranked ? 1 : 0) + (ranked ? 1 : 0);
        // Uses >= because one more kit adds enabledModes modes: with both types, 12 kits make 24
        // and a 13th is refused; with one type, the 25th kit is refused.
        if (kits.size() * enabledModes >= 24) return false;
        kits.add(normalized);
        return true;
    }

    boolean contains(String kit) {
        return kit != null && kits.contains(kit);
    }

    int kitCount() {
        return kits.size();
    }

    /**
     * Returns a copy, so later toggles are not reflected in it.
     */
    Set<String> kits() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(kits));
    }

    void retainKits(Set<String> allowed) {
        Iterator<String> iterator = kits.iterator();
        while (iterator.hasNext()) if (!allowed.contains(iterator.next())) iterator.remove();
    }

    List<QueueSelection.Mode> modes() {
        return modesForKits(kits);
    }

    /**
     * Filters, lowercases and de-duplicates the kits, and returns an empty list rather than a
     * partial one if the total would exceed 24. Example: ["Sumo", "sumo", "nodebuff"] with both
     * types gives sumo unranked, sumo ranked, nodebuff unranked, nodebuff ranked.
     */
    List<QueueSelection.Mode> modesForKits(Collection<String> requested) {
        if (requested == null) return Collections.emptyList();
        List<QueueSelection.Mode> result = new ArrayList<>();
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String kit : requested) {
            if (kit != null && kit.toLowerCase(Locale.ROOT).matches("[a-z0-9_-]{1,24}")) unique.add(kit.toLowerCase(Locale.ROOT));
        }
        int modesPerKit = (unranked ? 1 : 0) + (ranked ? 1 : 0);
        for (String kit : unique) {
            if (result.size() + modesPerKit > 24) return Collections.emptyList();
            if (unranked) result.add(new QueueSelection.Mode(kit, false));
            if (ranked) result.add(new QueueSelection.Mode(kit, true));
        }
        return Collections.unmodifiableList(result);
    }
}
