// Stand-in for JourneyMap's full-resolution region texture (512x512 pixels, one per block).
package journeymap.client.texture;

import java.util.concurrent.locks.ReentrantLock;

import com.mojang.blaze3d.platform.NativeImage;

public class RegionTexture extends TileTexture {
    private final ReentrantLock lock = new ReentrantLock();
    private final NativeImage image;
    private long lastImageUpdate;

    public RegionTexture(NativeImage image) {
        this.image = image;
    }

    @Override
    protected NativeImage image() {
        return image;
    }

    public NativeImage getNativeImage() {
        return image;
    }

    public long getLastImageUpdate() {
        return lastImageUpdate;
    }

    public void lockImage() {
        lock.lock();
    }

    public void unlockImage() {
        lock.unlock();
    }

    /** Called under the image lock after pixels were painted. */
    public void imageChanged() {
        lastImageUpdate++;
        markChanged();
    }
}
