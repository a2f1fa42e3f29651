// Stand-in for Minecraft's ConcentricRingsStructurePlacement: fixed ring positions from the
// generator state (the host's sets use none).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return state.getRingPositionsFor(this).contains(new ChunkPos(chunkX, chunkZ));
    }
}
