// Stand-in for JourneyMap's MapImage: a registered texture drawn by an image overlay.
package journeymap.api.v2.client.model;

import net.minecraft.resources.Identifier;

public class MapImage {
    private final Identifier location;
    private final int width;
    private final int height;
    private boolean blur = true;
    private float opacity = 1f;

    public MapImage(Identifier location, int width, int height) {
        this.location = location;
        this.width = width;
        this.height = height;
    }

    public MapImage setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }

    public MapImage setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public Identifier getImageLocation() {
        return location;
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public boolean isBlur() {
        return blur;
    }

    public float getOpacity() {
        return opacity;
    }
}
