// Stand-in for JourneyMap's set of a region's images, one per map type.
package journeymap.client.model.region;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import journeymap.client.model.map.MapType;

public class RegionImageSet {
    private final RegionCoord coord;
    private final Map<MapType, ImageHolder> holders = new LinkedHashMap<>();

    RegionImageSet(RegionCoord coord) {
        this.coord = coord;
    }

    /** The holder of that map type, or null when none was made yet. */
    public synchronized ImageHolder getExistingHolder(MapType mapType) {
        return holders.get(mapType);
    }

    /** The holder of that map type, loading the saved PNG when there is one. */
    public synchronized ImageHolder getHolder(MapType mapType) {
        return holders.computeIfAbsent(mapType, type -> new ImageHolder(coord, type));
    }

    public synchronized Collection<ImageHolder> holders() {
        return java.util.List.copyOf(holders.values());
    }
}
