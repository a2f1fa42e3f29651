// Stand-in for JourneyMap's cache of region images.
package journeymap.client.model.region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegionImageCache {
    public static final RegionImageCache INSTANCE = new RegionImageCache();

    private final Map<RegionCoord, RegionImageSet> sets = new LinkedHashMap<>();

    public synchronized RegionImageSet getRegionImageSet(RegionCoord coord) {
        return sets.computeIfAbsent(coord, RegionImageSet::new);
    }

    /** Writes every changed region image to disk. */
    public void flushToDisk() throws IOException {
        List<RegionImageSet> all;
        synchronized (this) {
            all = new ArrayList<>(sets.values());
        }
        for (RegionImageSet set : all) {
            for (ImageHolder holder : set.holders()) {
                holder.writeToDisk();
            }
        }
    }

    /** Forgets every image (world left). */
    public synchronized void clear() {
        sets.clear();
    }
}
