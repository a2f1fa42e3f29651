/*
 * Slime chunks marked in a SlimeChunks bit array are painted onto a new copy of a base tile by
 * SlimeRaster.apply. Pixels on a chunk's border get EDGE_ALPHA and pixels inside get FILL_ALPHA.
 * Pixels outside slime chunks keep their base value, and the base array is left unchanged.
 */
package de.quavarix.jmqol.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quavarix.jmqol.map.SlimeChunks;
import de.quavarix.jmqol.map.TileKey;

import org.junit.jupiter.api.Test;

class SlimeRasterTest {
    @Test
    void slimeChunksAreFilledWithStrongerEdges() {
        TileKey key = new TileKey("minecraft:overworld", 64, 0, 0, 0);
        // Only chunk (1, 0) passes the predicate, so it is the one slime chunk in this tile.
        long[] bits = SlimeChunks.compute(key, (x, z) -> x == 1 && z == 0);
        int[] base = new int[SlimeRaster.SIZE * SlimeRaster.SIZE];
        // An opaque pixel at column 20 lies outside chunk (1, 0), whose pixels are columns 8..15,
        // so it must come through unchanged.
        base[3 * 128 + 20] = 0xFF000000;
        int[] out = SlimeRaster.apply(key, base, bits);
        // Two blocks per pixel: chunk (1, 0) covers pixels 8..15 of rows 0..7.
        assertEquals(SlimeRaster.FILL_ALPHA << 24 | SlimeRaster.COLOR, out[3 * 128 + 10]);
        // Column 8 is the chunk's first pixel column, and row 7 in the next assertion is its last
        // row, so both are edge pixels.
        assertEquals(SlimeRaster.EDGE_ALPHA << 24 | SlimeRaster.COLOR, out[3 * 128 + 8]);
        assertEquals(SlimeRaster.EDGE_ALPHA << 24 | SlimeRaster.COLOR, out[7 * 128 + 12]);
        assertEquals(0, out[3 * 128 + 7]);
        assertEquals(0, out[8 * 128 + 10]);
        assertEquals(0xFF000000, out[3 * 128 + 20]);
        assertEquals(0, base[3 * 128 + 10]);
        // Over an opaque pixel the result stays opaque.
        assertEquals(0xFF, SlimeRaster.over(0xFF000000, SlimeRaster.COLOR, SlimeRaster.FILL_ALPHA) >>> 24);
        // A bit array of the right length with no bits set must give back the base pixels exactly.
        assertArrayEquals(base, SlimeRaster.apply(key, base, new long[SlimeChunks.words(key)]));
    }
}
