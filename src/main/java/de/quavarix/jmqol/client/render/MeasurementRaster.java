/*
 * Draws a measurement over a copy of a 128x128 tile: path segments plus a closing edge, endpoint
 * squares, a midpoint cross, a circle outline, chunk bounds and a portal-link rectangle. They are
 * drawn in that order, so later shapes overwrite earlier ones. All shapes go through line and dot,
 * which map world blocks onto the tile at step / 2 blocks per pixel and clip to the tile.
 */
package de.quavarix.jmqol.client.render;

import de.quavarix.jmqol.map.MapMeasurement;
import de.quavarix.jmqol.map.PortalLink;
import de.quavarix.jmqol.map.TileKey;

import java.util.List;

/** Thick measurement overlay drawn onto map tile pixels. */
public final class MeasurementRaster {
    /**
     * Same RGB as the opaque portal rectangle colour in apply, without an alpha byte.
     */
    public static final int PORTAL_COLOR = 0xB48CF2;
    private MeasurementRaster() {}

    /**
     * Draws the active measurement model above the base map. The base is returned unchanged when the
     * model has no points or belongs to another dimension; otherwise a copy is drawn on.
     */
    public static int[] apply(TileKey key, int[] base, MapMeasurement model, double blockSize) {
        if (model.points().isEmpty() || !key.dimension().equals(model.dimension())) return base;
        int[] output = base.clone();
        double blocks = key.step() / 2.0;
        // Stroke half-width in blocks: at least 0.55 of a pixel and at least 1.25 / blockSize,
        // with blockSize floored to avoid dividing by zero. With step 2 and blockSize 0.5, this is
        // max(0.55, 2.5) = 2.5.
        double half = Math.max(blocks * 0.55, Math.max(0.75, 1.25 / Math.max(0.0001, blockSize)));
        // A closed shape whose area is not finite gets the red colour; every other shape gets
        // amber.
        int pathColor = model.closed() && !Double.isFinite(model.area()) ? 0xFFE86760 : 0xFFE9BD54;
        List<MapMeasurement.Point> points = model.points();

        for (int index = 1; index < points.size(); index++) {
            line(key, output, points.get(index - 1).x(), points.get(index - 1).z(),
                    points.get(index).x(), points.get(index).z(), half, pathColor);
        }
        // A closed shape also joins its last point back to the first; with a single point this is
        // a zero-length segment, drawn as a disc.
        if (model.closed()) line(key, output, points.getLast().x(), points.getLast().z(),
                points.getFirst().x(), points.getFirst().z(), half, pathColor);
        dot(key, output, points.getFirst(), half * 2.0, pathColor);
        // With a single point, only one square is drawn.
        if (points.size() > 1) dot(key, output, points.getLast(), half * 2.0, pathColor);

        MapMeasurement.ExactPoint midpoint = model.target(MapMeasurement.Target.MIDPOINT);
        if (midpoint != null) {
            double extent = half * 3.0;
            int crossing = 0xFF66CDDA;
            line(key, output, midpoint.x() - extent, midpoint.z(), midpoint.x() + extent, midpoint.z(), half, crossing);
            line(key, output, midpoint.x(), midpoint.z() - extent, midpoint.x(), midpoint.z() + extent, half, crossing);
        }

        List<MapMeasurement.Point> circle = model.circlePoints();
        // The modulo wraps the last point back to the first, closing the outline; an empty list
        // draws nothing.
        for (int index = 0; index < circle.size(); index++) {
            line(key, output, circle.get(index).x(), circle.get(index).z(),
                    circle.get((index + 1) % circle.size()).x(), circle.get((index + 1) % circle.size()).z(),
                    half, 0xFF66CDDA);
        }

        if (model.guide() == MapMeasurement.Guide.CHUNK && model.chunkBounds() != null) {
            MapMeasurement.ChunkBounds bounds = model.chunkBounds();
            line(key, output, bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.minZ(), half, 0xFF66CDDA);
            line(key, output, bounds.maxX(), bounds.minZ(), bounds.maxX(), bounds.maxZ(), half, 0xFF66CDDA);
            line(key, output, bounds.maxX(), bounds.maxZ(), bounds.minX(), bounds.maxZ(), half, 0xFF66CDDA);
            line(key, output, bounds.minX(), bounds.maxZ(), bounds.minX(), bounds.minZ(), half, 0xFF66CDDA);
        }

        PortalLink.Link portal = model.portalLink();
        if (portal != null) {
            int twin = 0xFFB48CF2;
            line(key, output, portal.minX(), portal.minZ(), portal.maxX(), portal.minZ(), half, twin);
            line(key, output, portal.maxX(), portal.minZ(), portal.maxX(), portal.maxZ(), half, twin);
            line(key, output, portal.maxX(), portal.maxZ(), portal.minX(), portal.maxZ(), half, twin);
            line(key, output, portal.minX(), portal.maxZ(), portal.minX(), portal.minZ(), half, twin);
        }
        return output;
    }

    private static void dot(TileKey key, int[] pixels, MapMeasurement.Point point, double extent, int color) {
        double blocks = key.step() / 2.0;
        // low clamps to [0, 128] and high to [-1, 127], so a shape wholly outside the tile gives
        // an empty loop rather than an out-of-range index.
        int minX = low((point.x() - extent - key.minX()) / blocks), maxX = high((point.x() + extent - key.minX()) / blocks);
        int minZ = low((point.z() - extent - key.minZ()) / blocks), maxZ = high((point.z() + extent - key.minZ()) / blocks);
        for (int y = minZ; y <= maxZ; y++) for (int x = minX; x <= maxX; x++) {
            double worldX = key.minX() + (x + 0.5) * blocks, worldZ = key.minZ() + (y + 0.5) * blocks;
            if (Math.abs(worldX - point.x()) <= extent && Math.abs(worldZ - point.z()) <= extent) pixels[y * 128 + x] = color;
        }
    }

    private static void line(TileKey key, int[] pixels, double startX, double startZ,
                             double endX, double endZ, double half, int color) {
        double blocks = key.step() / 2.0;
        int minX = low((Math.min(startX, endX) - half - key.minX()) / blocks);
        int maxX = high((Math.max(startX, endX) + half - key.minX()) / blocks);
        int minZ = low((Math.min(startZ, endZ) - half - key.minZ()) / blocks);
        int maxZ = high((Math.max(startZ, endZ) + half - key.minZ()) / blocks);
        double deltaX = endX - startX, deltaZ = endZ - startZ;
        // Squared segment length, compared against squared distances below to avoid square roots.
        double length = deltaX * deltaX + deltaZ * deltaZ, halfSquared = half * half;
        for (int y = minZ; y <= maxZ; y++) for (int x = minX; x <= maxX; x++) {
            double worldX = key.minX() + (x + 0.5) * blocks, worldZ = key.minZ() + (y + 0.5) * blocks;
            // Projects the pixel centre onto the segment and clamps the result to its ends; a
            // zero-length segment uses the start point, giving a round dot of radius half.
            double ratio = length == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0,
                    ((worldX - startX) * deltaX + (worldZ - startZ) * deltaZ) / length));
            double nearestX = worldX - (startX + ratio * deltaX), nearestZ = worldZ - (startZ + ratio * deltaZ);
            // Pixels within half of the nearest point on the segment are painted, giving round
            // caps at both ends.
            if (nearestX * nearestX + nearestZ * nearestZ <= halfSquared) pixels[y * 128 + x] = color;
        }
    }
    private static int low(double value) { return (int) Math.max(0, Math.min(128, Math.floor(value))); }
    private static int high(double value) { return (int) Math.max(-1, Math.min(127, Math.ceil(value))); }
}
