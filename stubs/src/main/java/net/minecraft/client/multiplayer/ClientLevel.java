// Stand-in for Minecraft's ClientLevel: the client's copy of one dimension, holding the chunks the server sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    /** Per loaded chunk (x, z packed), the 16×16 surface heights: the first air block above the ground. */
    private final Map<Long, int[]> surfaces = new ConcurrentHashMap<>();
    /** Per loaded chunk, the biome of each 4x4 column (index quartZ * 4 + quartX). */
    private final Map<Long, List<Holder<Biome>>> biomes = new ConcurrentHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, RegistryAccess registries) {
        super(dimension, minY, height, registries);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /** Host side: a chunk arrived with its surface heights (index z * 16 + x) and biome ids (index quartZ * 4 + quartX). */
    public void loadChunk(int chunkX, int chunkZ, int[] surface, String[] biomeIds) {
        Registry<Biome> registry = registryAccess().lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> holders = new ArrayList<>();
        for (String id : biomeIds) {
            holders.add(registry.get(ResourceKey.create(Registries.BIOME, Identifier.parse(id))).orElseThrow());
        }
        biomes.put(pack(chunkX, chunkZ), holders);
        surfaces.put(pack(chunkX, chunkZ), surface);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return surfaces.containsKey(pack(chunkX, chunkZ));
    }

    /** Whether a block is ground in a loaded chunk; unloaded chunks hold nothing. */
    public boolean solid(int x, int y, int z) {
        int[] surface = surfaces.get(pack(x >> 4, z >> 4));
        return surface != null && y >= getMinY() && y < surface[(z & 15) * 16 + (x & 15)];
    }

    public ClientChunkCache getChunkSource() {
        return new ClientChunkCache(this);
    }

    /** The biome at a block: its chunk's biome of that 4x4 column; a holder naming none where no chunk is loaded. */
    public Holder<Biome> getBiome(BlockPos pos) {
        List<Holder<Biome>> chunk = biomes.get(pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Holder.direct(null) : chunk.get((pos.getZ() & 15) >> 2 << 2 | (pos.getX() & 15) >> 2);
    }

    private static long pack(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
