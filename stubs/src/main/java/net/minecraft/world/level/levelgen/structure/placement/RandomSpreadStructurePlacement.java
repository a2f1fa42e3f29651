// Stand-in for Minecraft's RandomSpreadStructurePlacement: one potential chunk per
// spacing x spacing region, at a salted random offset below spacing - separation.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0));
        random.setLargeFeatureWithSalt(seed, regionX, regionZ, salt);
        // Only linear spread, one draw per axis; Minecraft's RandomSpreadStructurePlacement can
        // also use triangular spread, which averages two draws.
        int x = random.nextInt(spacing - separation);
        int z = random.nextInt(spacing - separation);
        return new ChunkPos(regionX * spacing + x, regionZ * spacing + z);
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // No frequency reduction or exclusion-zone check here, unlike Minecraft's
        // StructurePlacement.
        return getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ));
    }
}
