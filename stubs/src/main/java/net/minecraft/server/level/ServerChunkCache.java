// Stand-in for Minecraft's ServerChunkCache: a level's generator, random state and structure state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Holds only the generator state; Minecraft's ServerChunkCache also loads, caches and ticks
 * chunks.
 */
public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState structureState) {
        this.generator = generator;
        this.randomState = randomState;
        this.structureState = structureState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return structureState;
    }
}
