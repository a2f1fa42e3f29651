// Stand-in for JourneyMap's map tile of one region: which texture it draws and whether it is ready.
package journeymap.client.render.map;

import com.mojang.blaze3d.platform.NativeImage;

import journeymap.client.model.map.MapType;
import journeymap.client.model.region.ImageHolder;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.texture.LodTexture;
import journeymap.client.texture.RegionTexture;
import journeymap.client.texture.TileTexture;

public class RegionTile {
    /** Region pixels per LOD pixel. */
    static final int LOD_STEP = 4;

    private final RegionCoord regionCoord;
    private MapType loadedMapType;
    private boolean textureReady;
    private TileTexture texture;
    private long lodSource = -1;
    private boolean shouldRender = true;

    public RegionTile(RegionCoord regionCoord) {
        this.regionCoord = regionCoord;
    }

    public RegionCoord getRegionCoord() {
        return regionCoord;
    }

    public boolean shouldRender() {
        return shouldRender;
    }

    public TileTexture getTexture() {
        return texture;
    }

    void setShouldRender(boolean shouldRender) {
        this.shouldRender = shouldRender;
    }

    /** Loads the region image of that map type, full size or reduced (LOD), and uploads it. */
    void load(MapType mapType, boolean lod) {
        ImageHolder holder = RegionImageCache.INSTANCE.getRegionImageSet(regionCoord).getHolder(mapType);
        RegionTexture full = holder.getTexture();
        if (!lod) {
            if (texture instanceof LodTexture old) {
                old.close();
            }
            texture = full;
        } else if (!(texture instanceof LodTexture) || !mapType.equals(loadedMapType)
                || lodSource != full.getLastImageUpdate()) {
            if (texture instanceof LodTexture old) {
                old.close();
            }
            texture = new LodTexture(reduce(full));
            lodSource = full.getLastImageUpdate();
        }
        loadedMapType = mapType;
        textureReady = true;
        texture.bind();
    }

    /** A LOD pixel is the top-left pixel of its block, opaque only when the whole block is. */
    private static NativeImage reduce(RegionTexture full) {
        int size = 512 / LOD_STEP;
        NativeImage image = new NativeImage(size, size, true);
        full.lockImage();
        try {
            NativeImage source = full.getNativeImage();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int pixel = source.getPixel(x * LOD_STEP, y * LOD_STEP);
                    for (int i = 0; i < LOD_STEP * LOD_STEP && pixel >>> 24 == 255; i++) {
                        if (source.getPixel(x * LOD_STEP + i % LOD_STEP, y * LOD_STEP + i / LOD_STEP) >>> 24 != 255) {
                            pixel &= 0x00FFFFFF;
                        }
                    }
                    image.setPixel(x, y, pixel);
                }
            }
        } finally {
            full.unlockImage();
        }
        return image;
    }

    void close() {
        if (texture instanceof LodTexture lod) {
            lod.close();
        }
        textureReady = false;
        texture = null;
    }

    /** The pixel drawn for a block inside this region (x, z in 0..511), or 0 when nothing is loaded. */
    public int pixel(int x, int z) {
        if (!textureReady || texture == null) {
            return 0;
        }
        if (texture instanceof LodTexture lod) {
            return lod.pixel(x / LOD_STEP, z / LOD_STEP);
        }
        RegionTexture region = (RegionTexture) texture;
        region.lockImage();
        try {
            return region.getNativeImage().getPixel(x, z);
        } finally {
            region.unlockImage();
        }
    }
}
