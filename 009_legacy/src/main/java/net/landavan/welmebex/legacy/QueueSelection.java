/*
 * Keeps an insertion-ordered set of kit and ranked pairs, capped at 24. toggle adds or removes a
 * pair, retainKits drops pairs whose kit is not allowed, and snapshot returns a read-only copy in
 * insertion order.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class QueueSelection {
    static final int MAX_MODES = 24;

    static final class Mode {
        final String kit; final boolean ranked;
        Mode(String kit, boolean ranked) {
            // A kit must be 1 to 24 characters of lowercase letters, digits, underscore or hyphen,
            // and any other value throws.
            if (kit == null || !kit.matches("[a-z0-9_-]{1,24}")) throw new IllegalArgumentException("Invalid kit");
            this.kit = kit; this.ranked = ranked;
        }
        @Override public boolean equals(Object o) {
            if (!(o instanceof Mode)) return false; Mode m = (Mode) o;
            // Equality covers both fields, so one kit can be held twice, once ranked and once
            // unranked.
            return kit.equals(m.kit) && ranked == m.ranked;
        }
        @Override public int hashCode() { return 31 * kit.hashCode() + (ranked ? 1 : 0); }
    }

    private final Set<Mode> modes = new LinkedHashSet<Mode>();

    boolean toggle(String kit, boolean ranked) {
        // The kit is lowercased before validation, so "Sword" is stored as "sword". Removal always
        // succeeds, even at the cap, and only adding past 24 returns false.
        Mode mode = new Mode(kit.toLowerCase(Locale.ROOT), ranked);
        if (modes.remove(mode)) return true;
        if (modes.size() >= MAX_MODES) return false;
        modes.add(mode);
        return true;
    }

    boolean contains(String kit, boolean ranked) {
        return kit != null && modes.contains(new Mode(kit, ranked));
    }

    void retainKits(Set<String> allowed) {
        for (Iterator<Mode> it = modes.iterator(); it.hasNext();) if (!allowed.contains(it.next().kit)) it.remove();
    }

    int size() { return modes.size(); }
    List<Mode> snapshot() { return Collections.unmodifiableList(new ArrayList<Mode>(modes)); }
}
