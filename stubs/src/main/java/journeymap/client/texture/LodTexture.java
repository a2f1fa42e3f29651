// Stand-in for JourneyMap's reduced-detail region texture, used when the map is zoomed far out.
package journeymap.client.texture;

import java.util.concurrent.locks.ReentrantLock;

import com.mojang.blaze3d.platform.NativeImage;

public class LodTexture extends TileTexture {
    private NativeImage image;
    private final ReentrantLock bufferLock = new ReentrantLock();

    public LodTexture(NativeImage image) {
        this.image = image;
        markChanged();
    }

    @Override
    protected NativeImage image() {
        return image;
    }

    /** Reads the image under the buffer lock. */
    public int pixel(int x, int y) {
        bufferLock.lock();
        try {
            return image == null ? 0 : image.getPixel(x, y);
        } finally {
            bufferLock.unlock();
        }
    }

    public void close() {
        bufferLock.lock();
        try {
            if (image != null) {
                image.close();
                image = null;
            }
            markDefunct();
        } finally {
            bufferLock.unlock();
        }
    }
}
