/*
 * Predicts where structures would start inside a chunk range, and how large they would be, without
 * loading terrain. candidates() walks every structure set the generator state can place and lists
 * chunks that pass the set's placement rule. evaluate() then runs normal structure generation at
 * one candidate. For sets with several structures it repeats a weighted pick until one yields a
 * valid start. The Context record bundles the world-generation objects that generate() passes
 * through unchanged, so callers build it once and reuse it for every candidate.
 */
package de.quavarix.jmqol.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Structure-start prediction for supplied Worldgen data.
 *
 * The predicted start is generated at the candidate start chunk using normal Minecraft structure
 * generation. It returns whether a valid start exists and the resulting overall bounding box; it
 * never claims that every internal piece intersects later terrain chunks.
 */
public final class StructurePredictor {
    public static final int MAX_LOD = 3;
    /**
     * Accepts tiles up to LOD 3, where TileKey.step() is 4<<3 = 32 blocks between samples; coarser
     * tiles are rejected.
     */
    public static boolean supported(TileKey key){return key.lod()<=MAX_LOD;}

    public record Found(String structure, int chunkX, int chunkZ, int minX, int minZ, int maxX, int maxZ) {}
    public record Candidate(Holder<StructureSet> set, int chunkX, int chunkZ) {}

    public record Context(ResourceKey<Level> dimension, RegistryAccess registries, ChunkGenerator generator,
                          RandomState random, ChunkGeneratorStructureState state,
                          StructureTemplateManager templates, LevelHeightAccessor height) {}

    private StructurePredictor() {}

    /**
     * Only the two placement kinds that candidates() knows how to enumerate count as supported;
     * any other set yields no candidates there.
     */
    public static boolean supported(StructureSet set) {
        StructurePlacement placement = set.placement();
        return placement instanceof RandomSpreadStructurePlacement
                || placement instanceof ConcentricRingsStructurePlacement;
    }

    /**
     * Chunk bounds are inclusive on both ends. The result may hold several candidates for the same
     * chunk when different sets choose it.
     */
    public static List<Candidate> candidates(ChunkGeneratorStructureState state, int minChunkX,
                                             int minChunkZ, int maxChunkX, int maxChunkZ) {
        List<Candidate> result = new ArrayList<>();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            StructurePlacement placement = set.value().placement();
            if (placement instanceof RandomSpreadStructurePlacement spread) {
                int spacing = spread.spacing();
                // Random-spread placement picks at most one potential chunk per spacing-by-spacing
                // region, so every region touching the range is scanned. floorDiv keeps negatives
                // right: with spacing 32, chunk -1 lies in region -1 (chunks -32..-1), not region
                // 0.
                for (int rz = Math.floorDiv(minChunkZ, spacing);
                     rz <= Math.floorDiv(maxChunkZ, spacing); rz++)
                for (int rx = Math.floorDiv(minChunkX, spacing);
                     rx <= Math.floorDiv(maxChunkX, spacing); rx++) {
                    ChunkPos p = spread.getPotentialStructureChunk(
                            state.getLevelSeed(), rx * spacing, rz * spacing);
                    // A region's chosen chunk can fall outside the requested range even when the
                    // region overlaps it, so inside() filters it. isStructureChunk then applies
                    // the placement's own acceptance check.
                    if (inside(p,minChunkX,minChunkZ,maxChunkX,maxChunkZ)
                            && placement.isStructureChunk(state,p.x(),p.z())) {
                        result.add(new Candidate(set,p.x(),p.z()));
                    }
                }
            } else if (placement instanceof ConcentricRingsStructurePlacement rings) {
                // Ring placements have a fixed list of positions from the generator state, so they
                // are filtered rather than computed per region.
                for (ChunkPos p : state.getRingPositionsFor(rings))
                    if (inside(p,minChunkX,minChunkZ,maxChunkX,maxChunkZ)
                            && placement.isStructureChunk(state,p.x(),p.z()))
                        result.add(new Candidate(set,p.x(),p.z()));
            }
        }
        return result;
    }

    private static boolean inside(ChunkPos p,int minX,int minZ,int maxX,int maxZ) {
        return p.x()>=minX && p.x()<=maxX && p.z()>=minZ && p.z()<=maxZ;
    }

    public static Optional<Found> evaluate(Context c, Candidate candidate) {
        List<StructureSet.StructureSelectionEntry> entries = candidate.set().value().structures();
        ChunkPos pos = new ChunkPos(candidate.chunkX(), candidate.chunkZ());
        // One caching climate sampler is built per call and shared by every retry below.
        Climate.Sampler sampler = c.random().createClimateSampler(
                SamplerContext.builder().enableCaches().build());
        long seed = c.state().getLevelSeed();
        // With a single entry no random draw is needed, and a failed start is final.
        if (entries.size() == 1) return generate(c, entries.getFirst(), pos, seed, sampler);

        // Weighted pick seeded with the large-feature seed; an entry without a valid start is
        // dropped and the pick repeats over the remaining entries.
        List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(entries);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0));
        random.setLargeFeatureSeed(seed, pos.x(), pos.z());
        int total = 0; for (var e : left) total += e.weight();
        while (!left.isEmpty()) {
            // Walks the cumulative weights. With weights [3,1] and total 4, pick 0..2 stops at
            // index 0 and pick 3 reaches index 1 (3-3=0, then 0-1<0).
            int pick = random.nextInt(total), index = 0;
            for (var e : left) { pick -= e.weight(); if (pick < 0) break; index++; }
            var entry = left.get(index);
            Optional<Found> found = generate(c, entry, pos, seed, sampler);
            if (found.isPresent()) return found;
            // The removed entry's weight is also subtracted so total always equals the sum over
            // left. Otherwise nextInt could return a pick past the last entry and index would run
            // off the list.
            left.remove(index);
            total -= entry.weight();
        }
        return Optional.empty();
    }

    private static Optional<Found> generate(Context c, StructureSet.StructureSelectionEntry entry,
                                            ChunkPos pos, long seed, Climate.Sampler sampler) {
        Holder<Structure> holder = entry.structure();
        Structure structure = holder.value();
        // Reference count 0 is passed, and the structure's own biome set acts as the biome filter
        // at the candidate. A structure in an unfitting biome therefore yields an invalid start.
        StructureStart start = structure.generate(holder, c.dimension(), c.registries(),
                c.generator(), c.generator().getBiomeSource(), sampler, c.random(),
                c.templates(), seed, pos, 0, c.height(), structure.biomes()::contains);
        if (!start.isValid()) return Optional.empty();
        BoundingBox box = start.getBoundingBox();
        // Structures without a registry key are reported under a fixed placeholder id instead of
        // failing.
        String id = holder.unwrapKey().map(k -> k.identifier().toString()).orElse("unknown:structure");
        return Optional.of(new Found(id,pos.x(),pos.z(),box.minX(),box.minZ(),box.maxX(),box.maxZ()));
    }
}
