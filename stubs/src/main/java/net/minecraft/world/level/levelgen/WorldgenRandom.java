// Stand-in for Minecraft's WorldgenRandom: a random source with the world-generation seedings
// (large-feature seed, salted region seed, slime-chunk seed).
package net.minecraft.world.level.levelgen;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource random;

    public WorldgenRandom(RandomSource random) {
        super(0);
        this.random = random;
    }

    @Override
    public void setSeed(long seed) {
        if (random != null) {
            random.setSeed(seed);
        }
    }

    @Override
    protected int next(int bits) {
        // Minecraft also counts each draw, and takes the top bits of nextLong rather than nextInt
        // from a source that is not legacy.
        return random instanceof LegacyRandomSource legacy ? legacy.next(bits) : random.nextInt() >>> (32 - bits);
    }

    public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
        setSeed(levelSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed(chunkX * a ^ chunkZ * b ^ levelSeed);
    }

    public void setLargeFeatureWithSalt(long levelSeed, int regionX, int regionZ, int salt) {
        setSeed(regionX * 341873128712L + regionZ * 132897987541L + levelSeed + salt);
    }

    public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long levelSeed, long salt) {
        return new LegacyRandomSource(levelSeed + (long) (chunkX * chunkX * 4987142) + (long) (chunkX * 5947611)
                + (long) (chunkZ * chunkZ) * 4392871L + (long) (chunkZ * 389711) ^ salt);
    }
}
