// Stand-in for JourneyMap's mapping task: paints the chunks the player has loaded into region images.
package journeymap.client.cartography;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import journeymap.api.v2.common.Context;
import journeymap.client.model.block.BiomeMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.ImageHolder;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkMapper {
    /** Chunks around the player looked at each tick. */
    private static final int RADIUS = 10;
    private final Set<String> mapped = new HashSet<>();

    /** Forgets what was mapped (a new world). */
    public void reset() {
        mapped.clear();
    }

    /** Paints each loaded chunk near the block position that was not painted yet; returns how many. */
    public int tick(File worldDir, ClientLevel level, int blockX, int blockZ) {
        int painted = 0;
        int px = blockX >> 4;
        int pz = blockZ >> 4;
        String dimension = level.dimension().identifier().toString();
        for (int cz = pz - RADIUS; cz <= pz + RADIUS; cz++) {
            for (int cx = px - RADIUS; cx <= px + RADIUS; cx++) {
                String key = dimension + "/" + cx + "," + cz;
                if (mapped.contains(key) || level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) == null) {
                    continue;
                }
                paint(worldDir, level, cx, cz);
                mapped.add(key);
                painted++;
            }
        }
        return painted;
    }

    private static void paint(File worldDir, ClientLevel level, int chunkX, int chunkZ) {
        RegionCoord coord = RegionCoord.fromChunkPos(worldDir, chunkX, chunkZ, level.dimension());
        var set = RegionImageCache.INSTANCE.getRegionImageSet(coord);
        ImageHolder day = set.getHolder(MapType.fromApiContextMapType(Context.MapType.Day, null, level.dimension()));
        ImageHolder biomes = set.getHolder(MapType.fromApiContextMapType(Context.MapType.Biome, null, level.dimension()));
        int y = Math.max(level.getMinY(), Math.min(level.getMinY() + level.getHeight() - 1, 64));
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = chunkX * 16 + dx;
                int z = chunkZ * 16 + dz;
                Holder<Biome> biome = level.getBiome(new BlockPos(x, y, z));
                BiomeMD metadata = biome.unwrapKey().map(BiomeMD::get).orElse(null);
                boolean water = biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER);
                int rgb = metadata == null ? 0x808080 : water ? metadata.getWaterColor() : metadata.getGrassColor(chunkX, chunkZ);
                day.paint(Math.floorMod(x, 512), Math.floorMod(z, 512), 0xFF000000 | rgb);
                biomes.paint(Math.floorMod(x, 512), Math.floorMod(z, 512), 0xFF000000 | rgb);
            }
        }
        day.finishPainting();
        biomes.finishPainting();
    }
}
