// Stand-in for Minecraft's BiomeSource: picks one of a dimension's biomes from the climate at a
// quart position (temperature and humidity split the list into a grid).
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private final List<Holder<Biome>> biomes;

    /** biomes: a square number of entries, row = temperature band, column = humidity band. */
    public BiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return new LinkedHashSet<>(biomes);
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        Climate.TargetPoint point = sampler.sample(x, y, z);
        int side = (int) Math.round(Math.sqrt(biomes.size()));
        int row = Math.min(side - 1, (int) (point.temperature() * side));
        int column = Math.min(side - 1, (int) (point.humidity() * side));
        return biomes.get(row * side + column);
    }

    public BiomeResolver createUncachedResolver(RandomState random) {
        return (x, y, z) -> getNoiseBiome(x, y, z, random.sampler());
    }

    public BiomeResolver createCachingResolver(RandomState random) {
        Map<Long, Holder<Biome>> cache = new HashMap<>();
        return (x, y, z) -> {
            if (cache.size() > 65_536) {
                cache.clear();
            }
            return cache.computeIfAbsent((long) x << 32 ^ z & 0xFFFFFFFFL, k -> getNoiseBiome(x, y, z, random.sampler()));
        };
    }
}
