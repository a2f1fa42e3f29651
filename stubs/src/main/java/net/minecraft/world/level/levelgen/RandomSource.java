// Stand-in for Minecraft's RandomSource: a seedable random number source.
package net.minecraft.world.level.levelgen;

public interface RandomSource {
    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    double nextDouble();
}
