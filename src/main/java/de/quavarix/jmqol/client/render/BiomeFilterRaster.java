/*
 * Works on the 128×128 output of BiomeRaster and asks Matches about the 64×64 cell behind each
 * pixel. Writes go to a clone, so the caller's array is never modified.
 */
package de.quavarix.jmqol.client.render;

/**
 * Applies the "highlight one biome" filter to a pixel raster: matching cells keep their colour,
 * the rest are dimmed to 30%, and matching cells bordering a non-matching one get a gold outline.
 */
public final class BiomeFilterRaster {
    private BiomeFilterRaster() {
    }

    /** A predicate over raster cells (cell coordinates, 0..63). */
    @FunctionalInterface
    public interface Matches {
        boolean at(int cellX, int cellZ);
    }

    /** Returns a filtered copy of the 128-px raster; transparent pixels are left unchanged. */
    public static int[] apply(int[] source, Matches matches) {
        int[] out = source.clone();
        final int size = BiomeRaster.SIZE;
        final int outline = 0xFFE9BD54;
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                int index = py * size + px;
                int argb = source[index];
                if (argb >>> 24 == 0) continue;
                int cx = px / 2, cy = py / 2; // 128 px source back to 64-cell space
                // Example of the dim: a channel of 200 becomes 60, since 200*3/10 truncates to 60.
                if (!matches.at(cx, cy)) {
                    // dim each channel to 30%, keep alpha
                    out[index] = argb & 0xFF000000 | (argb >> 16 & 255) * 3 / 10 << 16
                        | (argb >> 8 & 255) * 3 / 10 << 8 | (argb & 255) * 3 / 10;
                } else {
                    // matching cell: outline the edge shared with a non-matching neighbour
                    boolean edge = !matches.at(Math.floorDiv(px - 1, 2), cy) || !matches.at((px + 1) / 2, cy)
                        || !matches.at(cx, Math.floorDiv(py - 1, 2)) || !matches.at(cx, (py + 1) / 2);
                    // Each pixel tests only the neighbour on its own side: px 4 (cell 2) checks
                    // cells 1 and 2, and px 5 checks cells 2 and 3, so the outline is one pixel
                    // wide. Border pixels ask about cells -1 and 64, so Matches must accept those.
                    if (edge) out[index] = argb & 0xFF000000 | outline & 0x00FFFFFF;
                }
            }
        }
        return out;
    }
}
