// Stand-in for Minecraft's Structure: a structure that starts in a chunk when the biome at the
// chunk's centre passes the biome check; its box is a square of the structure's size there.
package net.minecraft.world.level.levelgen.structure;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class Structure {
    private final Set<Holder<Biome>> biomes;
    private final int size;
    private final int depth;

    public Structure(Set<Holder<Biome>> biomes, int size, int depth) {
        this.biomes = Set.copyOf(biomes);
        this.size = size;
        this.depth = depth;
    }

    public Set<Holder<Biome>> biomes() {
        return biomes;
    }

    public StructureStart generate(Holder<Structure> self, ResourceKey<Level> dimension, RegistryAccess registries,
            ChunkGenerator generator, BiomeSource biomeSource, Climate.Sampler sampler, RandomState random,
            StructureTemplateManager templates, long seed, ChunkPos pos, int references, LevelHeightAccessor height,
            Predicate<Holder<Biome>> validBiome) {
        // Minecraft's Structure is abstract, and each kind picks its own start point and pieces;
        // this stub always tests the chunk centre at base height and ignores the seed, registries,
        // templates and references.
        int x = pos.getMinBlockX() + 8;
        int z = pos.getMinBlockZ() + 8;
        int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
        if (!validBiome.test(biomeSource.getNoiseBiome(x >> 2, y >> 2, z >> 2, sampler))) {
            return StructureStart.INVALID_START;
        }
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        return new StructureStart(new BoundingBox(minX, y - depth, minZ, minX + size - 1, y + 12, minZ + size - 1));
    }
}
