// Stand-in for JourneyMap's PolygonOverlay: a filled, stroked or textured polygon.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PolygonOverlay extends Overlay {
    private final ShapeProperties shapeProperties;
    private final MapPolygon outerArea;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea) {
        super(modId);
        setDimension(dimension);
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
    }

    public ShapeProperties getShapeProperties() { return shapeProperties; }
    public MapPolygon getOuterArea() { return outerArea; }
}
