package net.landavan.welmebex.qol.modules;

/**
 * Fog colors for the Skybox skies.
 */
final class SkyFog {

    private SkyFog() {
    }

    /** Three RGB colors per Skybox sky, indexed by sky. */
    static final float[][][] COLORS = {
        {
            {.795f, .708f, .772f}, {.702f, .559f, .681f}, {.082f, .091f, .148f},},
        {
            {.755f, .800f, .842f}, {.779f, .589f, .544f}, {.151f, .194f, .291f},},
        {
            {.800f, .861f, .991f}, {.826f, .585f, .694f}, {.197f, .356f, .395f},},
        {
            {.814f, .804f, .624f}, {.634f, .457f, .473f}, {.148f, .160f, .292f},},
        {
            {.930f, .763f, .876f}, {.942f, .333f, .614f}, {.292f, .054f, .389f},},
    };
}
