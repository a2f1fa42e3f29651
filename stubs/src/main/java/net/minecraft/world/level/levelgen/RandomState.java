// Stand-in for Minecraft's RandomState: the level's seeded noises.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public long seed() {
        return seed;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler(seed);
    }
}
