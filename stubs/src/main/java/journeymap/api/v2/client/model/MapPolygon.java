// Stand-in for JourneyMap's MapPolygon: the block points of a polygon overlay.
package journeymap.api.v2.client.model;

import java.util.List;

import net.minecraft.core.BlockPos;

public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(BlockPos... points) {
        this(List.of(points));
    }

    public MapPolygon(List<BlockPos> points) {
        this.points = List.copyOf(points);
    }

    public List<BlockPos> getPoints() {
        return points;
    }
}
