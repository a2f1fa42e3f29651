// Stand-in for JourneyMap's draw step of a polygon overlay: places it on a map UI, culling the minimap's.
package journeymap.client.render.draw;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class DrawPolygonStep {
    private final PolygonOverlay overlay;
    private boolean onScreen;

    public DrawPolygonStep(PolygonOverlay overlay) {
        this.overlay = overlay;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public boolean isOnScreen() {
        return onScreen;
    }

    /** Decides whether the polygon is drawn on that UI; on the minimap, polygons outside its bounds are culled. */
    public void updatePositions(UIState ui) {
        List<BlockPos> points = new ArrayList<>(overlay.getOuterArea().getPoints());
        if (ui.ui == Context.UI.Minimap) {
            onScreen = overlapsMinimapBounds(points, ui.blockBounds);
        } else {
            onScreen = ui.blockBounds != null;
        }
    }

    /** True when a point of the polygon lies inside the minimap's block bounds. */
    private static boolean overlapsMinimapBounds(List<BlockPos> points, AABB bounds) {
        if (bounds == null) {
            return false;
        }
        for (BlockPos point : points) {
            if (point.getX() >= bounds.minX && point.getX() <= bounds.maxX
                    && point.getZ() >= bounds.minZ && point.getZ() <= bounds.maxZ) {
                return true;
            }
        }
        return false;
    }
}
