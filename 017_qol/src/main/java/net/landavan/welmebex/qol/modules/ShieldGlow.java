package net.landavan.welmebex.qol.modules;

/** Shield-glow state shared with rendering. */
public interface ShieldGlow {
    /** Glow strength (0..1) of the entity currently being rendered. */
    float[] CURRENT = new float[] { 0f };

    /** Glow strength for the hand being rendered. */
    float[] HAND = new float[] { 0f };

    /**
     * Values use the same 0..1 range as CURRENT and HAND. Those are one-element arrays because
     * interface fields are final, so only their contents can change.
     */
    void welmebexQol$setShieldGlow(float value);
}
