// Stand-in for JourneyMap's ShapeProperties: fill, stroke and texture of a polygon overlay.
package journeymap.api.v2.client.model;

import net.minecraft.resources.Identifier;

public class ShapeProperties {
    private int strokeColor = 0xffffff;
    private int fillColor = 0xffffff;
    private float strokeOpacity = 1f;
    private float fillOpacity = 0.5f;
    private float strokeWidth = 2f;
    private Identifier imageLocation;
    private double texturePositionX;
    private double texturePositionY;
    private double textureScaleX = 1;
    private double textureScaleY = 1;

    public ShapeProperties setStrokeColor(int color) { strokeColor = color; return this; }
    public ShapeProperties setFillColor(int color) { fillColor = color; return this; }
    public ShapeProperties setStrokeOpacity(float opacity) { strokeOpacity = opacity; return this; }
    public ShapeProperties setFillOpacity(float opacity) { fillOpacity = opacity; return this; }
    public ShapeProperties setStrokeWidth(float width) { strokeWidth = width; return this; }
    public ShapeProperties setImageLocation(Identifier location) { imageLocation = location; return this; }
    public ShapeProperties setTexturePositionX(double x) { texturePositionX = x; return this; }
    public ShapeProperties setTexturePositionY(double y) { texturePositionY = y; return this; }
    public ShapeProperties setTextureScaleX(double scale) { textureScaleX = scale; return this; }
    public ShapeProperties setTextureScaleY(double scale) { textureScaleY = scale; return this; }

    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getStrokeOpacity() { return strokeOpacity; }
    public float getFillOpacity() { return fillOpacity; }
    public float getStrokeWidth() { return strokeWidth; }
    public Identifier getImageLocation() { return imageLocation; }
    public double getTexturePositionX() { return texturePositionX; }
    public double getTexturePositionY() { return texturePositionY; }
    public double getTextureScaleX() { return textureScaleX; }
    public double getTextureScaleY() { return textureScaleY; }
}
