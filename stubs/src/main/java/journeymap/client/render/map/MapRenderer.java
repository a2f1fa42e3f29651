// Stand-in for JourneyMap's map renderer: the region tiles around the map's centre at its zoom.
package journeymap.client.render.map;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;

public class MapRenderer {
    /** Below this many screen pixels per block, tiles draw their reduced (LOD) texture. */
    static final double LOD_BELOW = 0.5;

    private final TileGrid<RegionCoord, RegionTile> regions = new TileGrid<>();
    private MapType mapType;
    private File worldDir;

    public MapType getMapType() {
        return mapType;
    }

    /** Loads the tiles of every region the block rectangle touches and drops the rest. */
    public void update(File worldDir, MapType mapType, double minX, double minZ, double maxX, double maxZ, double blockSize) {
        if (!mapType.equals(this.mapType) || !worldDir.equals(this.worldDir)) {
            regions.values().forEach(RegionTile::close);
            regions.clear();
            this.mapType = mapType;
            this.worldDir = worldDir;
        }
        List<RegionCoord> wanted = new ArrayList<>();
        for (int rz = (int) Math.floor(minZ / 512); rz <= (int) Math.floor(maxZ / 512); rz++) {
            for (int rx = (int) Math.floor(minX / 512); rx <= (int) Math.floor(maxX / 512); rx++) {
                wanted.add(new RegionCoord(worldDir, rx, rz, mapType.dimension));
            }
        }
        regions.retain(wanted).forEach(RegionTile::close);
        boolean lod = blockSize < LOD_BELOW;
        for (RegionCoord coord : wanted) {
            regions.computeIfAbsent(coord, RegionTile::new).load(mapType, lod);
        }
    }

    /** The pixel the map draws at a block, or 0 where nothing is mapped. */
    public int pixelAt(int blockX, int blockZ) {
        if (mapType == null) {
            return 0;
        }
        RegionTile tile = regions.get(new RegionCoord(worldDir, Math.floorDiv(blockX, 512), Math.floorDiv(blockZ, 512), mapType.dimension));
        return tile == null ? 0 : tile.pixel(Math.floorMod(blockX, 512), Math.floorMod(blockZ, 512));
    }

    public void clear() {
        regions.values().forEach(RegionTile::close);
        regions.clear();
        mapType = null;
        worldDir = null;
    }
}
