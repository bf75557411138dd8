package net.landavan.welmebex.client;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Caches the text-layout work that nametag renderers repeat every frame. Three layers:
 *
 * <ol>
 *   <li>a Component to its canonical FormattedCharSequence, so the same component yields the very
 *       same object every frame (which layers 2 and 3 key on by identity);</li>
 *   <li>per-text width;</li>
 *   <li>per-text Font.PreparedText, kept for a few (position, color, styling) variants.</li>
 * </ol>
 *
 * Entries carry a last-seen timestamp; everything unseen for TTL_MS is swept about once a second.
 * Each map is also capped at MAX_TEXTS. invalidateFonts() clears everything.
 */
public final class NametagLayoutCache {
    // Anything unseen for this long is dropped by the next sweep.
    private static final long TTL_MS = 10_000L;

    // Hard cap per map; once exceeded, a sweep runs and trims the excess in iteration order.
    private static final int MAX_TEXTS = 4096;
    /**
     * Each text keeps at most four variants. A fifth overwrites the oldest.
     */
    private static final int MAX_VARIANTS = 4;

    // The PreparedText for one (origin, color, styling) variant of one text.
    private static final class Variant {
        final float x;
        final float y;
        final int color;
        final boolean shadow;
        final boolean includeEmpty;
        final int background;
        final Font.PreparedText prepared;

        Variant(float x, float y, int color, boolean shadow, boolean includeEmpty, int background, Font.PreparedText prepared) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.shadow = shadow;
            this.includeEmpty = includeEmpty;
            this.background = background;
            this.prepared = prepared;
        }

        boolean matches(float x, float y, int color, boolean shadow, boolean includeEmpty, int background) {
            return this.x == x
                    && this.y == y
                    && this.color == color
                    && this.shadow == shadow
                    && this.includeEmpty == includeEmpty
                    && this.background == background;
        }
    }

    // Per-layout record: last-seen timestamp for TTL eviction, a width (filled by whoever measures
    // first), and a small ring of PreparedText variants.
    private static final class Entry {
        final Variant[] variants = new Variant[MAX_VARIANTS];
        /**
         * count is the number of filled slots; next is the slot overwritten once all four are
         * full.
         */
        int count;
        int next;
        /**
         * -1 means not measured yet.
         */
        int width = -1;
        long lastSeenMs;
    }

    // Component to its canonical text, so the same component yields the same text instance every frame.
    private static final class Canonical {
        final FormattedCharSequence text;
        long lastSeenMs;

        Canonical(FormattedCharSequence text, long now) {
            this.text = text;
            this.lastSeenMs = now;
        }
    }

    /**
     * Keyed by identity, so an equal text from another getVisualOrderText call is a different key.
     * This is why canonical() exists.
     */
    private static final Map<FormattedCharSequence, Entry> TEXTS = new IdentityHashMap<>();
    private static final Map<Component, Canonical> CANONICAL = new HashMap<>();
    /**
     * The shared clock only moves in tickSweep(), so every timestamp is as fresh as the last tick.
     */
    private static long now = System.currentTimeMillis();
    private static long lastSweepMs = now;

    // One-slot front: consecutive lookups of the same component skip the map lookup.
    private static Component lastComponent;
    private static Canonical lastCanonical;

    private NametagLayoutCache() {}

    public static void invalidateFonts() {
        TEXTS.clear();
        CANONICAL.clear();
        lastComponent = null;
        lastCanonical = null;
    }

    /** Registers the component's visual-order text so measure/prepare reuse it. */
    public static FormattedCharSequence track(Component component) {
        // Registers a fresh text object that is not stored in CANONICAL. A later canonical() for
        // the same component returns a different instance.
        FormattedCharSequence text = component.getVisualOrderText();
        touch(text);
        return text;
    }

    /** The canonical text for this component. */
    public static FormattedCharSequence canonical(Component component) {
        return canonicalEntry(component).text;
    }

    public static int width(Font font, FormattedCharSequence text) {
        Entry entry = TEXTS.get(text);
        if (entry == null) {
            // Untracked text is measured on every call and nothing is cached.
            return font.width(text);
        }
        if (entry.width < 0) {
            entry.width = font.width(text);
        }
        return entry.width;
    }

    public static int width(Font font, Component component) {
        return width(font, canonicalEntry(component).text);
    }

    public static Font.PreparedText prepare(
            Font font,
            FormattedCharSequence text,
            float x,
            float y,
            int color,
            boolean shadow,
            boolean includeEmpty,
            int background
    ) {
        Entry entry = TEXTS.get(text);
        if (entry == null) {
            // Text is not tracked (never registered or already evicted).
            return null;
        }
        entry.lastSeenMs = now;
        for (int i = 0; i < entry.count; i++) {
            Variant variant = entry.variants[i];
            if (variant.matches(x, y, color, shadow, includeEmpty, background)) {
                return variant.prepared;
            }
        }

        Font.PreparedText prepared = font.prepareText(text, x, y, color, shadow, includeEmpty, background);
        Variant variant = new Variant(x, y, color, shadow, includeEmpty, background, prepared);
        // Slots 0 to 3 fill in order. The fifth variant then goes to slot 0, the sixth to slot 1,
        // and so on.
        if (entry.count < MAX_VARIANTS) {
            entry.variants[entry.count++] = variant;
        } else {
            entry.variants[entry.next] = variant;
            entry.next = (entry.next + 1) % MAX_VARIANTS;
        }
        return prepared;
    }

    /**
     * The layout already prepared for this component at this origin, colour and styling, or null
     * when there is none yet.
     */
    public static Font.PreparedText get(Font font, Component component, float x, float y, int color, boolean shadow, int background) {
        Canonical canonical = CANONICAL.get(component);
        Entry entry = canonical == null ? null : TEXTS.get(canonical.text);
        if (entry == null) {
            return null;
        }
        for (int i = 0; i < entry.count; i++) {
            if (entry.variants[i].matches(x, y, color, shadow, false, background)) {
                canonical.lastSeenMs = now;
                entry.lastSeenMs = now;
                return entry.variants[i].prepared;
            }
        }
        return null;
    }

    /** The layout for this component, prepared now and kept when it is not cached yet. */
    public static Font.PreparedText getDynamic(Font font, Component component, float x, float y, int color, boolean shadow, int background) {
        return prepare(font, canonical(component), x, y, color, shadow, false, background);
    }

    // Updates the clock and, at most once a second, sweeps entries past their TTL.
    public static void tickSweep() {
        now = System.currentTimeMillis();
        // This limits full sweeps to one per 1000 ms, however often it is called.
        if (now - lastSweepMs < 1_000L) {
            return;
        }
        lastSweepMs = now;
        sweep();
    }

    private static Canonical canonicalEntry(Component component) {
        // Compared by identity, so an equal but distinct component still goes through the map.
        if (component == lastComponent && lastCanonical != null) {
            lastCanonical.lastSeenMs = now;
            return lastCanonical;
        }
        Canonical canonical = CANONICAL.get(component);
        if (canonical == null) {
            canonical = new Canonical(component.getVisualOrderText(), now);
            CANONICAL.put(component, canonical);
            // Keep the map bounded between regular sweeps.
            if (CANONICAL.size() > MAX_TEXTS) {
                sweep();
            }
        } else {
            canonical.lastSeenMs = now;
        }
        // This also keeps the text's layout entry alive for TTL eviction.
        touch(canonical.text);
        lastComponent = component;
        lastCanonical = canonical;
        return canonical;
    }

    private static void touch(FormattedCharSequence text) {
        Entry entry = TEXTS.get(text);
        if (entry == null) {
            entry = new Entry();
            TEXTS.put(text, entry);
            if (TEXTS.size() > MAX_TEXTS) {
                sweep();
            }
        }
        entry.lastSeenMs = now;
    }

    private static void sweep() {
        long cutoff = now - TTL_MS;
        // With TTL_MS at 10 000, an entry last seen at t=5 000 is dropped by any sweep at t=15 001
        // or later.
        TEXTS.values().removeIf(e -> e.lastSeenMs < cutoff);
        CANONICAL.values().removeIf(c -> c.lastSeenMs < cutoff);
        // The cached front entry may just have been evicted above.
        lastComponent = null;
        lastCanonical = null;
        trim(TEXTS);
        trim(CANONICAL);
    }

    /**
     * Removal follows hash-map iteration order, which is unrelated to age, so recently seen
     * entries can be trimmed.
     */
    private static void trim(Map<?, ?> map) {
        if (map.size() <= MAX_TEXTS) {
            return;
        }
        Iterator<?> it = map.values().iterator();
        while (map.size() > MAX_TEXTS && it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
