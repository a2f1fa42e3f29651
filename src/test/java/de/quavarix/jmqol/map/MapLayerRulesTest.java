/*
 * Unit tests for three map-layer rules, each calling static helpers directly with fixed numbers
 * and no shared state. The first checks when an old tile is kept while its overlapping replacement
 * is missing. The second checks how fog opacity and band visibility change with distance. The
 * third checks how a painted image is reduced to one bit per fully opaque chunk.
 */
package de.quavarix.jmqol.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavarix.jmqol.client.render.FogRaster;
import de.quavarix.jmqol.client.render.PaintedFootprint;

import java.util.BitSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the map layers rest on: tile transitions, fog distances and painted footprints. */
class MapLayerRulesTest {
    /**
     * Lower-case namespaced dimension id, the only form TileKey accepts.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void anOldTileStaysOnlyWhileAnOverlappingReplacementIsMissing() {
        // The coarse tile is LOD 1 at column 0, and the comment below says the LOD 0 tile at
        // column 2 only shares its edge, so it spans LOD 0 columns 0 and 1. The LOD 0 tile at (1,
        // 1) therefore lies inside it.
        TileKey coarse = new TileKey(OVERWORLD, 64, 1, 0, 0);
        TileKey inside = new TileKey(OVERWORLD, 64, 0, 1, 1);
        TileKey beside = new TileKey(OVERWORLD, 64, 0, 2, 0);
        // The third argument is the set of replacements already present. While the overlapping
        // tile is absent the old tile is kept, and once it is present the old tile is dropped.
        assertTrue(TileTransition.retain(coarse, List.of(inside), Set.of()));
        assertFalse(TileTransition.retain(coarse, List.of(inside), Set.of(inside)));
        // Tiles that only share an edge, or sit at another height, do not cover each other.
        assertFalse(TileTransition.retain(coarse, List.of(beside), Set.of()));
        // Same column and row as the inside tile, but at Y 80 instead of 64, so it does not count
        // as an overlap.
        assertFalse(TileTransition.retain(coarse, List.of(new TileKey(OVERWORLD, 80, 0, 1, 1)), Set.of()));
        // With no replacements at all there is nothing to wait for, so the old tile is not kept.
        assertFalse(TileTransition.retain(coarse, List.of(), Set.of()));
    }

    @Test
    void fogThickensOverItsRampAndTheBandFadesToItsDistance() {
        // Opacity starts at 0.5 at zero distance, is 0.75 at 64 blocks and reaches 1.0 at the ramp
        // length. Infinite and NaN distances both give full fog instead of propagating NaN.
        assertEquals(0.5, FogRaster.fogOpacity(0, 50, 100), 1e-9);
        assertEquals(0.75, FogRaster.fogOpacity(64, 50, 100), 1e-9);
        assertEquals(1.0, FogRaster.fogOpacity(FogRaster.FOG_RAMP_BLOCKS, 50, 100), 1e-9);
        assertEquals(1.0, FogRaster.fogOpacity(Double.POSITIVE_INFINITY, 50, 100), 1e-9);
        assertEquals(1.0, FogRaster.fogOpacity(Double.NaN, 50, 100), 1e-9);
        // Visibility falls from 1 to 0 over the band distance (64 of 128 gives 0.5). Infinity
        // gives 0, and a band distance of 0 gives 0 instead of dividing by zero.
        assertEquals(1.0, FogRaster.bandVisibility(0, 128), 1e-9);
        assertEquals(0.5, FogRaster.bandVisibility(64, 128), 1e-9);
        assertEquals(0.0, FogRaster.bandVisibility(128, 128), 1e-9);
        assertEquals(0.0, FogRaster.bandVisibility(Double.POSITIVE_INFINITY, 128), 1e-9);
        assertEquals(0.0, FogRaster.bandVisibility(10, 0), 1e-9);
    }

    @Test
    void aChunkCountsAsPaintedOnlyWhenAllItsPixelsAreOpaque() {
        // A 512-pixel region: chunk (1, 0) is fully painted, chunk (2, 0) misses one pixel.
        BitSet bits = PaintedFootprint.scan(512, 512, (x, z) -> z < 16 && x >= 16 && x < 48 && !(x == 40 && z == 3)
                ? 0xFF00FF00 : 0x7F00FF00);
        // At 512 pixels per 32 chunks each chunk is 16 pixels wide. Chunk (1, 0) covers x 16..31
        // and is fully opaque, so bit 1 is set. The single 0x7F-alpha pixel at (40, 3) keeps chunk
        // (2, 0) unset.
        assertEquals(BitSet.valueOf(new long[] {0b10}), bits);
        // A reduced image: one pixel per 4x4 blocks still maps onto the same 32x32 chunk grid.
        BitSet reduced = PaintedFootprint.scan(128, 128, (x, z) -> x < 4 && z >= 4 && z < 8 ? 0xFF000000 : 0);
        // At 128 pixels each chunk is 4 pixels. The opaque block x 0..3, z 4..7 is chunk (0, 1),
        // and 1 × 32 + 0 gives bit 32, so bits are numbered row by row.
        assertEquals(Set.of(32), reduced.stream().boxed().collect(java.util.stream.Collectors.toSet()));
        // A width that does not fit the chunk grid (513) and a zero width are both refused.
        assertThrows(IllegalArgumentException.class, () -> PaintedFootprint.scan(513, 512, (x, z) -> -1));
        assertThrows(IllegalArgumentException.class, () -> PaintedFootprint.scan(0, 512, (x, z) -> -1));
    }
}
