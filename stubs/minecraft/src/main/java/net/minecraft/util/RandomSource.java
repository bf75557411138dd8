// Stand-in for the game's RandomSource: a source of random numbers.
package net.minecraft.util;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        // Backed by java.util.Random rather than the game's own random classes.
        java.util.Random random = new java.util.Random();
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    double nextDouble();
}
