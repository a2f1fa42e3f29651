// Stand-in for Minecraft's StructurePlacement: which chunks may start a set's structure.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
