// Stand-in for JourneyMap's holder of one region image of one map type; saved as a region PNG.
package journeymap.client.model.region;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.platform.NativeImage;

import journeymap.client.model.map.MapType;
import journeymap.client.texture.RegionTexture;

public class ImageHolder {
    private final RegionCoord coord;
    private final MapType mapType;
    private RegionTexture texture;
    private boolean dirty;

    ImageHolder(RegionCoord coord, MapType mapType) {
        this.coord = coord;
        this.mapType = mapType;
        NativeImage image = null;
        Path file = file();
        if (Files.isRegularFile(file)) {
            try {
                image = NativeImage.read(file);
                if (image.getWidth() != 512 || image.getHeight() != 512) {
                    image.close();
                    image = null;
                }
            } catch (IOException ignored) {
                image = null;
            }
        }
        this.texture = new RegionTexture(image == null ? new NativeImage(512, 512, true) : image);
        this.texture.imageChanged();
    }

    public RegionTexture getTexture() {
        return texture;
    }

    public MapType getMapType() {
        return mapType;
    }

    /** {@code <world>/<dimension>/<map type>/<rx>,<rz>.png}. */
    public Path file() {
        return coord.worldDir.toPath().resolve(coord.dimensionFolder()).resolve(mapType.folder())
                .resolve(coord.regionX + "," + coord.regionZ + ".png");
    }

    /** Paints one block column's colour (x, z inside the region, 0..511). */
    public void paint(int x, int z, int argb) {
        texture.lockImage();
        try {
            if (texture.getNativeImage().getPixel(x, z) != argb) {
                texture.getNativeImage().setPixel(x, z, argb);
                dirty = true;
            }
        } finally {
            texture.unlockImage();
        }
    }

    /** Ends a batch of paints: the texture is re-uploaded on its next draw. */
    public void finishPainting() {
        if (dirty) {
            texture.lockImage();
            try {
                texture.imageChanged();
            } finally {
                texture.unlockImage();
            }
        }
    }

    /** Writes the region PNG when pixels changed since the last save. */
    public void writeToDisk() throws IOException {
        if (!dirty) {
            return;
        }
        texture.lockImage();
        try {
            texture.getNativeImage().writeToFile(file());
            dirty = false;
        } finally {
            texture.unlockImage();
        }
    }
}
