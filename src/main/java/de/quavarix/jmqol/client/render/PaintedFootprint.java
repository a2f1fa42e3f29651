/*
 * Checks a 32x32 grid laid over a map image of up to 512x512 pixels, read through a callback, and
 * reports each cell whose pixels all have alpha 255 as a set bit at cellY * 32 + cellX.
 */
package de.quavarix.jmqol.client.render;

import java.util.BitSet;

/** Finds which cells of a 32x32 grid over a map image are fully painted. */
public final class PaintedFootprint {
    private PaintedFootprint() {}

    /** Scans every pixel, splitting overlapping cells exactly. A cell is set only if all its pixels are opaque. */
    public static BitSet scan(int width, int height, Pixels pixels) {
        if (width < 1 || height < 1 || width > 512 || height > 512) {
            throw new IllegalArgumentException("Invalid map image");
        }
        BitSet result = new BitSet(32 * 32);
        for (int cellY = 0; cellY < 32; cellY++) {
            for (int cellX = 0; cellX < 32; cellX++) {
                boolean complete = true;
                // Starts round down and ends round up, so neighbouring cells share boundary pixels
                // when the size is not a multiple of 32; with width 100, cell 0 covers pixels 0-3
                // and cell 1 starts at pixel 3.
                int startX = cellX * width / 32;
                int endX = ((cellX + 1) * width + 31) / 32;
                int startZ = cellY * height / 32;
                int endZ = ((cellY + 1) * height + 31) / 32;
                // The outer loop stops at the first non-opaque pixel found, so the rest of the
                // cell is never read.
                for (int z = startZ; z < endZ && complete; z++) {
                    for (int x = startX; x < endX; x++) {
                        if (pixels.at(x, z) >>> 24 != 0xFF) {
                            complete = false;
                            break;
                        }
                    }
                }
                if (complete) {
                    result.set(cellY * 32 + cellX);
                }
            }
        }
        return result;
    }

    @FunctionalInterface
    public interface Pixels {
        int at(int x, int z);
    }
}
