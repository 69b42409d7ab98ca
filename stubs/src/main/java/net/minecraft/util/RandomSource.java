// Stand-in for the host (Minecraft 26.1): a seeded random stream over java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Lacks vanilla's setSeed, fork and ranged helpers; each stream is a plain java.util.Random.
 */
public interface RandomSource {
    static RandomSource create(long seed) { return new Plain(new Random(seed)); }

    static RandomSource create() { return new Plain(new Random()); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    boolean nextBoolean();

    record Plain(Random random) implements RandomSource {
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public double nextGaussian() { return random.nextGaussian(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
    }
}
