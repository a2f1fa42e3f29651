// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a level can place.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public final class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final List<Holder<StructureSet>> sets;

    public ChunkGeneratorStructureState(long levelSeed, List<Holder<StructureSet>> sets) {
        this.levelSeed = levelSeed;
        this.sets = List.copyOf(sets);
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return sets;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        // Always empty in this stub, whereas Minecraft computes the placement's ring chunk
        // positions.
        return List.of();
    }
}
