/*
 * The order in which a biome search visits points around its origin: the origin first, then
 * square rings of growing size, so a match found early is near the origin. Points lie on a grid of
 * step blocks, a multiple of 4 chosen so that the whole square of the radius takes at most
 * 259 rings (total at most 519 * 519 points). Points of the square outside the circle are still
 * visited, and inCircle tells them apart.
 */
package de.quavarix.jmqol.map;

public final class BiomeSearchPlan {
    private static final int MAX_RINGS = 259;
    public final int total, step, radius;
    private int checked, ring, index;

    public BiomeSearchPlan(int radius) {
        this.radius = radius;
        step = 4 * Math.max(1, (radius + 4 * MAX_RINGS - 1) / (4 * MAX_RINGS));
        int rings = (radius + step - 1) / step;
        total = (2 * rings + 1) * (2 * rings + 1);
    }

    public int checked() { return checked; }
    public boolean done() { return checked >= total; }

    /**
     * Ring r has 8r points, walked along its four sides in turn: the north side west to east,
     * the east side north to south, the south side east to west, the west side south to north.
     */
    public int offsetX() {
        if (ring == 0) return 0;
        int side = index / (2 * ring), along = index % (2 * ring);
        return step * switch (side) { case 0 -> -ring + along; case 1 -> ring; case 2 -> ring - along; default -> -ring; };
    }

    public int offsetZ() {
        if (ring == 0) return 0;
        int side = index / (2 * ring), along = index % (2 * ring);
        return step * switch (side) { case 0 -> -ring; case 1 -> -ring + along; case 2 -> ring; default -> ring - along; };
    }

    public boolean inCircle() {
        long x = offsetX(), z = offsetZ();
        return x * x + z * z <= (long) radius * radius;
    }

    public void advance() {
        if (done()) return;
        checked++;
        if (++index >= Math.max(1, 8 * ring)) { ring++; index = 0; }
    }
}
