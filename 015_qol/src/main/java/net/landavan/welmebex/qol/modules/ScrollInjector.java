package net.landavan.welmebex.qol.modules;

/**
 * Hook, added by a mixin, that feeds a scroll step of the given horizontal and vertical amounts
 * into the normal scroll handling.
 */
public interface ScrollInjector {
    /**
     * The prefixed name keeps this from clashing with methods of the class it is mixed into.
     */
    void welmebexQol$injectScroll(double dx, double dy);
}
