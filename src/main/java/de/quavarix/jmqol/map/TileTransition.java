/*
 * Decides whether a previously shown tile should stay on screen. It stays while some desired tile
 * covering the same area has not been uploaded, so the map shows no holes during a LOD or viewport
 * change.
 */
package de.quavarix.jmqol.map;

import java.util.Collection;
import java.util.Set;

/** Rules for keeping old tiles visible while their replacements are missing. */
public final class TileTransition {
    private TileTransition() {}

    /**
     * Tiles of different LODs can overlap. Extents are half-open, so tiles that only share an edge
     * do not overlap, and long sums avoid int overflow near the limit.
     */
    public static boolean overlaps(TileKey a, TileKey b) {
        return a.dimension().equals(b.dimension()) && a.y() == b.y()
                && (long) a.minX() + a.span() > b.minX()
                && (long) b.minX() + b.span() > a.minX()
                && (long) a.minZ() + a.span() > b.minZ()
                && (long) b.minZ() + b.span() > a.minZ();
    }

    /**
     * An old tile stays while any overlapping desired tile has not been uploaded yet;
     * replaced or disjoint tiles may be dropped.
     */
    public static boolean retain(TileKey old, Collection<TileKey> desired, Set<TileKey> uploaded) {
        // An empty desired collection drops every old tile.
        for (TileKey next : desired) if (overlaps(old,next) && !uploaded.contains(next)) return true;
        return false;
    }
}
