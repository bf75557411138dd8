package net.landavan.welmebex.qol.core;

/**
 * Hook to ask for the lighting to be refreshed on demand.
 */
public interface LightingHook {
    /**
     * Implementations refresh the lighting when called. The prefixed name keeps it apart from
     * other methods on the implementing class.
     */
    void welmebexQol$refresh();
}
