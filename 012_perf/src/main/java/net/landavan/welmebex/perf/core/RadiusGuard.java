package net.landavan.welmebex.perf.core;

/**
 * Remembers the radius recorded at world join so that a temporarily reduced
 * ramp radius does not shrink chunk decisions.
 */
public final class RadiusGuard {
    private int serverRadius;

    /** Record the radius at world join (negative values become 0). */
    public void login(int radius) { serverRadius = Math.max(0, radius); }

    /**
     * The radius to actually use for chunk decisions: while the {@link Ramp} is
     * artificially small, the recorded radius wins, so we never mis-bucket visible terrain as culled-far.
     *
     * @param rampActive    whether the ramp is throttling distance right now
     * @param packetRadius  the radius carried on the latest packet
     */
    public int radius(boolean rampActive, int packetRadius) {
        // The recorded radius only raises the value, and only while the ramp is active. A larger
        // packet radius always wins.
        return (rampActive && serverRadius > packetRadius) ? serverRadius : packetRadius;
    }

    public int serverRadius() { return serverRadius; }
}
