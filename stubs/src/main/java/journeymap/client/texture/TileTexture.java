// Stand-in for JourneyMap's map tile texture: an image that is uploaded ("bound") when drawn.
package journeymap.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class TileTexture {
    private boolean bound;
    private boolean bindNeeded;
    private boolean defunct;

    /** The texture's pixels (not locked: callers lock when another thread may write). */
    protected abstract NativeImage image();

    public boolean isBound() {
        return bound;
    }

    public boolean hasImage() {
        NativeImage image = image();
        return image != null && !image.isClosed();
    }

    public boolean isDefunct() {
        return defunct;
    }

    public boolean bindNeeded() {
        return bindNeeded;
    }

    /** The pixels changed: the next draw uploads them again. */
    protected void markChanged() {
        bindNeeded = true;
    }

    /** Uploads the pending pixels (the map does this when it draws the tile). */
    public void bind() {
        if (!defunct && hasImage()) {
            bound = true;
            bindNeeded = false;
        }
    }

    protected void markDefunct() {
        defunct = true;
        bound = false;
    }
}
