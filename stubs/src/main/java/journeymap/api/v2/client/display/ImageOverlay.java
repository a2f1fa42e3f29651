// Stand-in for JourneyMap's ImageOverlay: a texture stretched over a block rectangle.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;
import net.minecraft.core.BlockPos;

public class ImageOverlay extends Overlay {
    private final BlockPos northWestPoint;
    private final BlockPos southEastPoint;
    private final MapImage image;

    public ImageOverlay(String modId, BlockPos northWestPoint, BlockPos southEastPoint, MapImage image) {
        super(modId);
        this.northWestPoint = northWestPoint;
        this.southEastPoint = southEastPoint;
        this.image = image;
    }

    public BlockPos getNorthWestPoint() { return northWestPoint; }
    public BlockPos getSouthEastPoint() { return southEastPoint; }
    public MapImage getImage() { return image; }
}
