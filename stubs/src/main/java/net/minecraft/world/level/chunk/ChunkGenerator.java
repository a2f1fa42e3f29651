// Stand-in for Minecraft's ChunkGenerator: a level's biome source and plain base heights (a smooth
// noise of the seed around a base level), and a codec that describes it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator generator) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("type"), ops.createString("host:plain_noise"));
            map.put(ops.createString("base_height"), ops.createNumeric(generator.baseHeight));
            map.put(ops.createString("amplitude"), ops.createNumeric(generator.amplitude));
            map.put(ops.createString("biomes"), ops.createList(generator.biomeSource.possibleBiomes().stream()
                    .map(h -> ops.createString(h.unwrapKey().map(k -> k.identifier().toString()).orElse("?")))));
            return DataResult.success(ops.createMap(map));
        }
    };

    private final BiomeSource biomeSource;
    private final int baseHeight;
    private final int amplitude;

    public ChunkGenerator(BiomeSource biomeSource, int baseHeight, int amplitude) {
        this.biomeSource = biomeSource;
        this.baseHeight = baseHeight;
        this.amplitude = amplitude;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * Unlike Minecraft's abstract generator, the stub ignores the heightmap type and gives
     * baseHeight plus a seeded noise in [0, 1), shifted by -0.5 and scaled by 2 * amplitude,
     * clamped to the level: noise 0.75 with amplitude 20 adds 10.
     */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        double noise = Climate.Sampler.noise(random.seed() ^ 0x2545F4914F6CDD1DL, Math.floorDiv(x, 4), Math.floorDiv(z, 4), 24);
        int height = baseHeight + (int) Math.round((noise - .5) * 2 * amplitude);
        return Math.max(level.getMinY(), Math.min(level.getMaxY() - 1, height));
    }
}
