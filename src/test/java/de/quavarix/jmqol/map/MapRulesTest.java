/*
 * Unit tests for tile key validation, viewport tile planning and the measurement model. The
 * measurement tests cover path length, polygon area, portal coordinates and self-crossing
 * outlines. Each test builds its own objects, so no state is shared between them.
 */
package de.quavarix.jmqol.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapRulesTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void tileKeyRejectsBadValues() {
        // 117,187 × 256 = 29,999,872, so at LOD 0 minX is the column times 256 blocks, and 117,187
        // is still an accepted column.
        assertEquals(29_999_872, new TileKey(OVERWORLD, 64, 0, 117_187, 0).minX());
        // Every case must throw: a mixed-case or un-namespaced dimension, a null dimension, Y
        // 2032, LOD 19 or -1, column 117,188, and row -117,189.
        for (Runnable bad : List.<Runnable>of(
                () -> new TileKey("Minecraft:Overworld", 64, 0, 0, 0), () -> new TileKey("overworld", 64, 0, 0, 0),
                () -> new TileKey(null, 64, 0, 0, 0), () -> new TileKey(OVERWORLD, 2032, 0, 0, 0),
                () -> new TileKey(OVERWORLD, 64, 19, 0, 0), () -> new TileKey(OVERWORLD, 64, -1, 0, 0),
                () -> new TileKey(OVERWORLD, 64, 0, 117_188, 0), () -> new TileKey(OVERWORLD, 64, 0, 0, -117_189)))
            assertThrows(IllegalArgumentException.class, bad::run);
    }

    @Test
    void viewportPlanIsNearestFirstAndBounded() {
        // A 1000 × 300 viewport needs columns 0..3 and rows 0..1 of 256-block tiles, which is 8
        // keys. Column 1 comes first because its centre (384, 128) is nearest the view centre
        // (500, 150).
        List<TileKey> keys = ViewportPlanner.plan(OVERWORLD, 64, 0, 0, 1000, 300, 1.0);
        assertEquals(8, keys.size());
        assertEquals(new TileKey(OVERWORLD, 64, 0, 1, 0), keys.getFirst());
        double last = -1;
        for (TileKey key : keys) {
            // Distance from each tile's centre (min + 128) to the view centre; it must never
            // decrease along the list.
            double d = Math.hypot(key.minX() + 128 - 500, key.minZ() + 128 - 150);
            assertTrue(d >= last, keys.toString());
            last = d;
        }
        List<TileKey> wide = ViewportPlanner.plan(OVERWORLD, 64, -20_000, -20_000, 20_000, 20_000, 1.0);
        // A 40,000-block square would need far more LOD 0 tiles than the cap allows. The plan
        // therefore stays within MAX_TILES and starts at a coarser LOD.
        assertTrue(wide.size() <= ViewportPlanner.MAX_TILES && wide.getFirst().lod() > 0, wide.toString());
        // A zero-width viewport and a NaN corner both yield an empty plan.
        assertEquals(List.of(), ViewportPlanner.plan(OVERWORLD, 64, 10, 0, 10, 300, 1.0));
        assertEquals(List.of(), ViewportPlanner.plan(OVERWORLD, 64, Double.NaN, 0, 10, 300, 1.0));
    }

    @Test
    void measurementLengthAreaAndPortalLink() {
        MapMeasurement m = new MapMeasurement();
        // Points are refused until a dimension is set.
        assertFalse(m.add(new MapMeasurement.Point(0, 0)));
        m.dimension(OVERWORLD);
        m.add(new MapMeasurement.Point(0, 0));
        m.add(new MapMeasurement.Point(30, 0));
        m.add(new MapMeasurement.Point(30, 40));
        // Open path: 30 + 40 = 70. An open path has no area, so area is NaN.
        assertEquals(70, m.length(), 1e-9);
        assertTrue(Double.isNaN(m.area()));
        m.closed(true);
        // Closing adds the 50-block hypotenuse, giving 120, and the 30-40 right triangle gives 30
        // × 40 / 2 = 600.
        assertEquals(120, m.length(), 1e-9);
        assertEquals(600, m.area(), 1e-9);

        // No portal link is given until the PORTAL guide is chosen.
        assertNull(m.portalLink());
        m.guide(MapMeasurement.Guide.PORTAL);
        PortalLink.Link link = m.portalLink();
        assertEquals(PortalLink.NETHER, link.target());
        assertEquals(3, link.x());
        assertEquals(5, link.z());
        assertEquals(PortalLink.NETHER_SEARCH, link.search());
        assertEquals(100, PortalLink.of(PortalLink.NETHER, 12, 12, 8).x());
        // The end dimension has no portal counterpart, so the result is null.
        assertNull(PortalLink.of("minecraft:the_end", 0, 0, 8));
        // A ratio of 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> m.portalRatio(0));

        // A bow tie crosses itself, so it has no area.
        MapMeasurement tie = new MapMeasurement();
        tie.dimension(OVERWORLD);
        for (int[] p : new int[][] {{0, 0}, {10, 10}, {10, 0}, {0, 10}}) tie.add(new MapMeasurement.Point(p[0], p[1]));
        tie.closed(true);
        // The edges (0,0)-(10,10) and (10,0)-(0,10) cross, so the closed outline reports NaN
        // instead of an area.
        assertTrue(Double.isNaN(tie.area()));
    }
}
