// Stand-in for Minecraft's Climate: the climate noise (temperature, humidity) at quart positions,
// a smooth value noise of the level seed.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** Temperature and humidity, each in [0, 1). */
    public record TargetPoint(double temperature, double humidity) {
    }

    public static final class Sampler {
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            return new TargetPoint(noise(seed, quartX, quartZ, 48), noise(seed ^ 0x5851F42D4C957F2DL, quartX, quartZ, 32));
        }

        /** Bilinear value noise on a lattice of {@code cell} quarts. */
        public static double noise(long seed, int x, int z, int cell) {
            int cx = Math.floorDiv(x, cell);
            int cz = Math.floorDiv(z, cell);
            double fx = smooth((x - cx * (double) cell) / cell);
            double fz = smooth((z - cz * (double) cell) / cell);
            double a = lattice(seed, cx, cz) + (lattice(seed, cx + 1, cz) - lattice(seed, cx, cz)) * fx;
            double b = lattice(seed, cx, cz + 1) + (lattice(seed, cx + 1, cz + 1) - lattice(seed, cx, cz + 1)) * fx;
            return a + (b - a) * fz;
        }

        private static double smooth(double t) {
            return t * t * (3 - 2 * t);
        }

        private static double lattice(long seed, int x, int z) {
            long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
            h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
            h = (h ^ h >>> 29) * 0x94D049BB133111EBL;
            return ((h ^ h >>> 32) >>> 11) * 0x1.0p-53;
        }
    }
}
