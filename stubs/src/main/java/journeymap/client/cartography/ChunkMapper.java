// Stand-in for JourneyMap's mapping task: paints the chunks the player has loaded into region images.
package journeymap.client.cartography;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import journeymap.api.v2.common.Context;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.ImageHolder;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ChunkMapper {
    /** Chunks around the player looked at each tick. */
    private static final int RADIUS = 10;
    private static final int SEA_LEVEL = 63;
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
                if (mapped.contains(key) || !level.hasChunk(cx, cz)) {
                    continue;
                }
                paint(worldDir, level, cx, cz);
                mapped.add(key);
                painted++;
            }
        }
        return painted;
    }

    /** The day map: water blue below sea level, land from green to grey with height, lit from the north-west. */
    private static void paint(File worldDir, ClientLevel level, int chunkX, int chunkZ) {
        RegionCoord coord = RegionCoord.fromChunkPos(worldDir, chunkX, chunkZ, level.dimension());
        ImageHolder day = RegionImageCache.INSTANCE.getRegionImageSet(coord)
                .getHolder(MapType.fromApiContextMapType(Context.MapType.Day, null, level.dimension()));
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = chunkX * 16 + dx;
                int z = chunkZ * 16 + dz;
                int height = surface(level, x, z);
                int rgb;
                if (height <= SEA_LEVEL) {
                    int depth = Math.min(40, SEA_LEVEL + 1 - height);
                    rgb = shade(0x3F76E4, 255 - depth * 3);
                } else {
                    int up = Math.min(255, (height - SEA_LEVEL) * 2);
                    rgb = mix(0x5C9E3A, 0x8A8A8A, up);
                    int west = level.hasChunk((x - 1) >> 4, z >> 4) ? surface(level, x - 1, z) : height;
                    rgb = shade(rgb, height > west ? 255 : height < west ? 200 : 228);
                }
                day.paint(Math.floorMod(x, 512), Math.floorMod(z, 512), 0xFF000000 | rgb);
            }
        }
        day.finishPainting();
    }

    /** The first air block above the ground (the level's ground is solid below its surface). */
    private static int surface(ClientLevel level, int x, int z) {
        int low = level.getMinY();
        int high = level.getMaxY();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (level.solid(x, middle, z)) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private static int shade(int rgb, int by) {
        return mix(0, rgb, by);
    }

    /** a..b by t/255 per channel. */
    private static int mix(int a, int b, int t) {
        int r = ((a >> 16 & 0xFF) * (255 - t) + (b >> 16 & 0xFF) * t) / 255;
        int g = ((a >> 8 & 0xFF) * (255 - t) + (b >> 8 & 0xFF) * t) / 255;
        int bl = ((a & 0xFF) * (255 - t) + (b & 0xFF) * t) / 255;
        return r << 16 | g << 8 | bl;
    }
}
