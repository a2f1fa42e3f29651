/*
 * Draws structure markers onto a 128×128 ARGB tile raster. For each mark, color picks a tint from
 * substrings of the structure id, and px converts the world bounds and center to pixel indices.
 * Boxes large enough get an outline blended through SlimeRaster.over, and every mark on the tile
 * gets an opaque diamond with a dark ring. Marks are drawn in list order, so later ones paint over
 * earlier ones.
 */
package de.quavarix.jmqol.client.render;

import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.util.List;

/**
 * Draws structure piece boxes into a tile raster: flat colored outlines plus a small
 * marker dot at the element's center.
 */
public final class StructureRaster {

    public static final int SIZE = 128;

    private StructureRaster() {}

    /** Colors keyed by the structure id path. */
    public static int color(String id) {
        // Drops everything up to the first colon. Without a colon, indexOf gives −1 and the whole
        // string is kept. The first matching test wins, and unmatched ids get a fixed default.
        String path = id.substring(id.indexOf(':') + 1);
        if (path.contains("village")) return 0xE9BD54;
        if (path.contains("outpost") || path.contains("mansion")) return 0xE86760;
        if (path.contains("stronghold")) return 0xF2F2F2;
        if (path.contains("ancient_city") || path.contains("trial_chamber")) return 0x5AD1C8;
        if (path.contains("monument") || path.contains("ocean_ruin") || path.contains("shipwreck")
                || path.contains("buried_treasure")) return 0x4FA3E0;
        if (path.contains("fortress") || path.contains("bastion") || path.contains("nether")) return 0xC2413B;
        if (path.contains("end_city")) return 0xC58CF0;
        if (path.contains("ruined_portal")) return 0xA070FF;
        if (path.contains("pyramid") || path.contains("temple") || path.contains("swamp_hut")
                || path.contains("igloo")) return 0xF0A04B;
        if (path.contains("mineshaft")) return 0xB08050;
        if (path.contains("trail_ruin")) return 0xD29F6E;
        return 0xD0D0D0;
    }

    static final int OUTLINE_ALPHA = 200;
    static final int MARKER_RADIUS = 3;

    public static int[] apply(TileKey key, int[] base, List<OverlayPayloads.StructureMark> marks) {
        // Returns a copy; base is never modified, and a null base starts transparent.
        int[] out = base == null ? new int[SIZE * SIZE] : base.clone();
        if (marks == null || marks.isEmpty()) return out;
        double pixel = key.step() / 2.0;
        for (OverlayPayloads.StructureMark m : marks) {
            int rgb = color(m.structure());
            // Max bounds get +1 and the pixel result −1 so the box covers its last block. With
            // pixel = 2, minX = 0 and maxX = 5 relative to the tile, this gives x0 = 0 and x1 =
            // floor(6/2) − 1 = 2.
            int x0 = px(m.minX(), key.minX(), pixel), x1 = px(m.maxX() + 1, key.minX(), pixel) - 1;
            int z0 = px(m.minZ(), key.minZ(), pixel), z1 = px(m.maxZ() + 1, key.minZ(), pixel) - 1;
            // Boxes wholly off the tile are skipped, and so is their marker.
            if (x1 < 0 || z1 < 0 || x0 >= SIZE || z0 >= SIZE) continue;
            // An outline needs at least 3 pixels on both axes; smaller boxes show only the marker.
            if (x1 - x0 >= 2 && z1 - z0 >= 2) {
                for (int x = Math.max(0, x0); x <= Math.min(SIZE - 1, x1); x++) {
                    blend(out, x, z0, rgb, OUTLINE_ALPHA);
                    blend(out, x, z1, rgb, OUTLINE_ALPHA);
                }
                // Side edges skip the first and last rows so corner pixels are blended once, not
                // twice. Off-tile x0 or x1 are ignored by blend.
                for (int z = Math.max(0, z0 + 1); z <= Math.min(SIZE - 1, z1 - 1); z++) {
                    blend(out, x0, z, rgb, OUTLINE_ALPHA);
                    blend(out, x1, z, rgb, OUTLINE_ALPHA);
                }
            }
            // Marker dot (solid) with a dark ring.
            int cx = px(m.centerX(), key.minX(), pixel), cz = px(m.centerZ(), key.minZ(), pixel);
            // Pixels within Manhattan distance 3 of the center form the solid diamond, and those
            // at exactly 4 form the ring. Both are written with set, replacing the pixel rather
            // than blending.
            for (int dz = -MARKER_RADIUS - 1; dz <= MARKER_RADIUS + 1; dz++) {
                for (int dx = -MARKER_RADIUS - 1; dx <= MARKER_RADIUS + 1; dx++) {
                    int d = Math.abs(dx) + Math.abs(dz);
                    if (d <= MARKER_RADIUS) set(out, cx + dx, cz + dz, 0xFF000000 | rgb);
                    else if (d == MARKER_RADIUS + 1) set(out, cx + dx, cz + dz, 0xE0101010);
                }
            }
        }
        return out;
    }

    private static int px(long world, int origin, double pixel) {
        // Floors the offset in pixels and clamps it to [−128, 256], so far-off coordinates cannot
        // overflow the int cast and still land off the tile.
        return (int) Math.max(-SIZE, Math.min(2 * SIZE, Math.floor((world - origin) / pixel)));
    }

    private static void set(int[] out, int x, int z, int argb) {
        // Writes outside the tile are silently dropped.
        if (x >= 0 && z >= 0 && x < SIZE && z < SIZE) out[z * SIZE + x] = argb;
    }

    private static void blend(int[] out, int x, int z, int rgb, int alpha) {
        if (x >= 0 && z >= 0 && x < SIZE && z < SIZE) {
            out[z * SIZE + x] = SlimeRaster.over(out[z * SIZE + x], rgb, alpha);
        }
    }
}
