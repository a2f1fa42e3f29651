/*
 * Overlays slime-chunk highlighting onto a 128×128 ARGB tile raster. apply maps each pixel center
 * to a world block and asks SlimeChunks whether that block's chunk is set in the bitmap. Where it
 * is, apply composites the fixed color through over, using a stronger alpha on chunk-border pixels
 * when zoomed in. StructureRaster reuses over for its outlines.
 */
package de.quavarix.jmqol.client.render;

import de.quavarix.jmqol.map.SlimeChunks;
import de.quavarix.jmqol.map.TileKey;

/**
 * Turns a tile's slime-chunk bitmap into ARGB pixels drawn over the base tile pixels.
 * Pixels inside slime chunks get a translucent fill, with stronger chunk-border outlines
 * when zoomed in far enough.
 */
public final class SlimeRaster {

    public static final int SIZE = 128;

    /** Slime green; edges are the same color drawn at higher alpha. */
    public static final int COLOR = 0x5FC95A;
    static final int FILL_ALPHA = 90;
    static final int EDGE_ALPHA = 216;

    private SlimeRaster() {}

    /**
     * Returns a new array and never writes to base; a null base starts fully transparent, and an
     * empty or null bitmap returns that copy untouched.
     */
    public static int[] apply(TileKey key, int[] base, long[] bits) {
        int[] out = base == null ? new int[SIZE * SIZE] : base.clone();
        if (bits == null || SlimeChunks.count(bits) == 0) {
            return out;
        }
        // pixel is the width of one pixel in blocks. Edges are drawn only when pixel is at most 4,
        // i.e. when a chunk spans at least 4 pixels.
        double pixel = key.step() / 2.0;
        // Outlines only where pixels are big enough for an outline to be visible at all.
        boolean edges = 16.0 / pixel >= 4.0;
        for (int z = 0; z < SIZE; z++) {
            int wz = (int) Math.floor(key.minZ() + (z + 0.5) * pixel);
            int cz = Math.floorDiv(wz, 16);
            // A pixel is an edge when its sampled block lies within one pixel width of a chunk
            // boundary; with pixel = 1 that means offsets 0 and 15. floorDiv/floorMod keep
            // negatives right: block −1 is in chunk −1 at offset 15.
            boolean edgeZ = edges && (Math.floorMod(wz, 16) < pixel || Math.floorMod(wz, 16) >= 16 - pixel);
            for (int x = 0; x < SIZE; x++) {
                int wx = (int) Math.floor(key.minX() + (x + 0.5) * pixel);
                if (SlimeChunks.get(key, bits, Math.floorDiv(wx, 16), cz)) {
                    boolean edge = edgeZ || (edges && (Math.floorMod(wx, 16) < pixel || Math.floorMod(wx, 16) >= 16 - pixel));
                    int i = z * SIZE + x;
                    out[i] = over(out[i], COLOR, edge ? EDGE_ALPHA : FILL_ALPHA);
                }
            }
        }
        return out;
    }

    /** Composites rgb at the given alpha over an ARGB pixel ("over" alpha blend). */
    static int over(int dst, int rgb, int alpha) {
        // Integer over operator on non-premultiplied colors. Over an opaque pixel oa stays 255;
        // over a transparent one oa equals alpha and the color is rgb itself. oa is 0 only when
        // both alphas are 0, and the early return avoids dividing by it.
        int da = dst >>> 24;
        int oa = alpha + da * (255 - alpha) / 255;
        if (oa == 0) return 0;
        int r = mix(rgb >>> 16 & 255, dst >>> 16 & 255, alpha, da, oa);
        int g = mix(rgb >>> 8 & 255, dst >>> 8 & 255, alpha, da, oa);
        int b = mix(rgb & 255, dst & 255, alpha, da, oa);
        return oa << 24 | r << 16 | g << 8 | b;
    }

    private static int mix(int src, int dst, int sa, int da, int oa) {
        // Adding oa/2 rounds to nearest, and the min caps any rounding overshoot at 255.
        return Math.min(255, (src * sa + dst * da * (255 - sa) / 255 + oa / 2) / oa);
    }
}
