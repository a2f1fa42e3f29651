/*
 * Copies which pixels of the fullscreen map's own region textures are painted into an
 * ExplorationSource. tick() is the single entry point: it resets all state when the session or map
 * type changes or after pause(). Every fifth call it then walks the renderer's tiles from a
 * rotating cursor and keeps those in the current dimension, world and visible block rectangle. It
 * reads at most two changed textures under their image lock through footprint(). The stamps map
 * decides whether a region is reread, evicted or forgotten, and each removal from it is paired
 * with forgetPaintedRegion on the source.
 */
package de.quavarix.jmqol.client.journeymap;

import com.mojang.blaze3d.platform.NativeImage;

import de.quavarix.jmqol.client.mixin.NativeImageHolderAccess;
import de.quavarix.jmqol.client.mixin.NativeLodTextureAccess;
import de.quavarix.jmqol.client.mixin.NativeMapRendererAccess;
import de.quavarix.jmqol.client.mixin.NativeRegionTileAccess;
import de.quavarix.jmqol.client.render.ExplorationSource;
import de.quavarix.jmqol.client.render.PaintedFootprint;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.util.UIState;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.ImageHolder;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.render.map.MapRenderer;
import journeymap.client.render.map.RegionTile;
import journeymap.client.texture.LodTexture;
import journeymap.client.texture.RegionTexture;
import journeymap.client.texture.TileTexture;

/**
 * Mirrors the painted footprint of JourneyMap's native region textures into the
 * {@link ExplorationSource}.
 *
 * <p>Every fifth tick the visible tiles of the fullscreen map renderer are checked, and at most
 * two regions are sampled. A stamp of the texture's identity and
 * {@link RegionTexture#getLastImageUpdate()} keeps an unchanged region from being read again.
 *
 * <p>A region whose texture is not ready is forgotten and its stamp cleared, so it is read
 * again once it is ready. Regions no longer seen are forgotten as well.
 */
final class NativePaintedCoverage {
    /**
     * Two stamps are equal only when both the texture's identity hash and its update time match;
     * LOD textures always use 0 for the time, so for them only a different texture object changes
     * the stamp.
     */
    private record Stamp(int identity, long updated) {
    }

    /**
     * Maps a region key to the stamp of the footprint last sent to the source; insertion order
     * makes the first key the oldest one for the 128-entry cap, and put on an existing key keeps
     * its place.
     */
    private final Map<Long, Stamp> stamps = new LinkedHashMap<>();
    private String context = "";
    /**
     * Counts calls since the last reset; only calls where it is a multiple of 5 do the work, so
     * the first call after a reset samples at once.
     */
    private int ticks;
    /**
     * Tile index to resume from, so the two-read budget moves on through all tiles instead of
     * rereading the first ones each pass.
     */
    private int cursor;
    private boolean active;

    /** Makes the next tick start over with a fresh painted context. */
    void pause() {
        this.active = false;
    }

    void tick(ExplorationSource source, IFullscreen fullscreen, UIState ui,
              double minX, double minZ, double maxX, double maxZ) {
        // Without the fullscreen renderer (the minimap) nothing painted can be read, so the
        // exploration index is shown instead of fog over everything.
        if (fullscreen == null) { pause(); source.paintedContext(""); return; }
        MapType type = MapType.fromApiContextMapType(ui.mapType, ui.chunkY, ui.dimension);
        String next = source.session() + ":" + type.toCacheKey();
        // After a reset no stamps survive, so every visible region is read again; the source is
        // handed the empty string and then the new key, even when pause() restarts with an
        // unchanged key.
        if (!this.active || !next.equals(this.context)) {
            this.active = true;
            this.context = next;
            this.stamps.clear();
            source.paintedContext("");
            source.paintedContext(next);
            this.ticks = 0;
        }
        if (this.ticks++ % 5 != 0) return;

        String dimension = ui.dimension.identifier().toString();
        Set<Long> seen = new HashSet<>();
        int budget = 2;

        if (fullscreen != null && fullscreen.getScreen() instanceof NativeFullscreenAccess access) {
            MapRenderer renderer = access.biomeAtlasMapRenderer();
            // Only tiles rendered for the map type currently shown are mirrored.
            if (renderer != null && type.equals(renderer.getMapType())) {
                RegionTile[] tiles = ((NativeMapRendererAccess) renderer).biomeAtlasTiles()
                    .values()
                    .toArray(RegionTile[]::new);
                // floorMod keeps the start in range when the tile count shrank since the cursor
                // was set; with 6 tiles and cursor 8, scanning starts at tile 2 and wraps around
                // to tile 1.
                int start = tiles.length == 0 ? 0 : Math.floorMod(this.cursor, tiles.length);
                for (int offset = 0; offset < tiles.length; offset++) {
                    int position = (start + offset) % tiles.length;
                    RegionTile tile = tiles[position];
                    RegionCoord coord = tile.getRegionCoord();
                    // A region spans 512 blocks per axis, so regionX 2 covers x 1024 to 1536 and
                    // is skipped only when that span lies wholly outside minX to maxX; z is tested
                    // the same way.
                    if (!tile.shouldRender()
                        || !coord.dimension.equals(ui.dimension)
                        || !source.inWorld(coord.worldDir.toPath())
                        || coord.regionX * 512.0 > maxX
                        || (coord.regionX + 1) * 512.0 < minX
                        || coord.regionZ * 512.0 > maxZ
                        || (coord.regionZ + 1) * 512.0 < minZ) {
                        continue;
                    }

                    // Region x in the high half, region z in the low half.
                    long key = ((long) coord.regionX << 32) | (coord.regionZ & 0xFFFFFFFFL);
                    // Every region that passed the filter is marked seen, ready or not; only
                    // unmarked regions are dropped by the loop after the scan.
                    seen.add(key);
                    TileTexture texture = tile.getTexture();
                    boolean ready = texture != null
                        && ((NativeRegionTileAccess) tile).biomeAtlasTextureReady()
                        && texture.isBound()
                        && texture.hasImage()
                        && !texture.isDefunct();
                    if (ready && texture instanceof LodTexture) {
                        ready = type.equals(((NativeRegionTileAccess) tile).biomeAtlasLoadedMapType());
                    }
                    if (ready && texture instanceof RegionTexture) {
                        // A region texture only counts while the image cache still holds it
                        // for this map type.
                        ImageHolder holder = RegionImageCache.INSTANCE
                            .getRegionImageSet(coord).getExistingHolder(type);
                        ready = holder != null
                            && ((NativeImageHolderAccess) holder).biomeAtlasExistingTexture() == texture;
                    }

                    if (!ready) {
                        source.forgetPaintedRegion(dimension, coord.regionX, coord.regionZ);
                        this.stamps.remove(key);
                        continue;
                    }

                    Stamp stamp = new Stamp(
                        System.identityHashCode(texture),
                        texture instanceof RegionTexture regionTexture
                            ? regionTexture.getLastImageUpdate()
                            : 0L
                    );
                    // While an upload is pending the image is not read; a stamp equal to the
                    // stored one keeps the mirrored footprint, while a new or different stamp
                    // forgets the region until the texture settles.
                    if (texture.bindNeeded()) {
                        Stamp previous = this.stamps.get(key);
                        if (previous == null || !previous.equals(stamp)) {
                            source.forgetPaintedRegion(dimension, coord.regionX, coord.regionZ);
                            this.stamps.remove(key);
                        }
                        continue;
                    }
                    // Unchanged regions cost nothing from the budget; changed ones beyond the two
                    // per pass wait for a later pass, which starts right after the last tile read.
                    if (stamp.equals(this.stamps.get(key)) || budget <= 0) continue;
                    budget--;
                    this.cursor = position + 1;

                    BitSet bits = null;
                    if (texture instanceof RegionTexture regionTexture) {
                        // State is checked again under the lock, since the texture may have been
                        // rebound or lost its image after the checks above.
                        regionTexture.lockImage();
                        try {
                            if (!regionTexture.bindNeeded() && regionTexture.isBound() && regionTexture.hasImage()) {
                                bits = footprint(regionTexture.getNativeImage());
                            }
                        } finally {
                            regionTexture.unlockImage();
                        }
                    } else if (texture instanceof NativeLodTextureAccess lod) {
                        ReentrantLock lock = lod.biomeAtlasImageLock();
                        lock.lock();
                        try {
                            if (!texture.bindNeeded() && texture.isBound() && texture.hasImage()) {
                                bits = footprint(lod.biomeAtlasImage());
                            }
                        } finally {
                            lock.unlock();
                        }
                    }
                    // A failed read stores no stamp, so the region is tried again on a later pass.
                    if (bits == null) continue;

                    source.paintedRegion(dimension, coord.regionX, coord.regionZ, bits);
                    this.stamps.put(key, stamp);
                    // Past 128 stamps the oldest inserted regions are evicted; the key is split
                    // back with an arithmetic shift, so key 0xFFFFFFFF00000002 gives regionX -1
                    // and regionZ 2.
                    while (this.stamps.size() > 128) {
                        long oldest = this.stamps.keySet().iterator().next();
                        this.stamps.remove(oldest);
                        source.forgetPaintedRegion(dimension, (int) (oldest >> 32), (int) oldest);
                    }
                }
            }
        }

        // Runs only on sampling ticks and iterates a copy so stamps can be removed while looping;
        // when no matching fullscreen renderer was found, seen is empty and every mirrored region
        // is forgotten.
        for (Long key : new ArrayList<>(this.stamps.keySet())) {
            long value = key;
            if (!seen.contains(value)) {
                this.stamps.remove(value);
                source.forgetPaintedRegion(dimension, (int) (value >> 32), (int) value);
            }
        }
    }

    /**
     * Returns null for a missing or out-of-range image, which the caller treats as a read to
     * retry; otherwise PaintedFootprint.scan reads pixels through getPixel.
     */
    private static BitSet footprint(NativeImage image) {
        // Only images of 1 to 512 pixels on each side are scanned.
        if (image == null
            || image.getWidth() < 1 || image.getWidth() > 512
            || image.getHeight() < 1 || image.getHeight() > 512) return null;
        return PaintedFootprint.scan(image.getWidth(), image.getHeight(), image::getPixel);
    }
}
