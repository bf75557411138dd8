package net.landavan.welmebex.legacy;

/** Builds a name label with an optional tag prefix and badge suffix. */
public final class LegacyLabels {
    private LegacyLabels() {}

    public static String compose(String name, String tag, String badge,
            boolean showTag, boolean showBadge) {
        // A null name yields null. A null tag or badge is treated as hidden.
        if (name == null) return null;
        String prefix = showTag && tag != null ? tag : "";
        String suffix = showBadge && badge != null ? badge : "";
        return prefix + name + suffix;
    }
}
