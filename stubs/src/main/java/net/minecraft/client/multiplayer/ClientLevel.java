// Stand-in for Minecraft's ClientLevel: the client's copy of one dimension, holding the chunks the server sent.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    /** Per loaded chunk (x, z packed), the 16×16 surface heights: the first air block above the ground. */
    private final Map<Long, int[]> surfaces = new ConcurrentHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, RegistryAccess registries) {
        super(dimension, minY, height, registries);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /** Host side: a chunk arrived with its surface heights (index z * 16 + x). */
    public void loadChunk(int chunkX, int chunkZ, int[] surface) {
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

    /** The biome at a block. The stand-in's chunks carry no biomes, so the holder names none (callers fall back). */
    public Holder<Biome> getBiome(BlockPos pos) {
        return Holder.direct(null);
    }

    private static long pack(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
