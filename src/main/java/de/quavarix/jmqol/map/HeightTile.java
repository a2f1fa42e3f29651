/*
 * Stores one tile's heights as an 11x11 short grid: nine corner samples across the eight cells
 * plus one extra sample on each side. The grid is row-major, z then x, and Short.MIN_VALUE marks a
 * height that is not known. x and z turn a grid index back into block coordinates from the
 * TileKey's minimum and span. sample reads the grid at tile-local coordinates and interpolates a
 * height from the surrounding samples.
 */
package de.quavarix.jmqol.map;

public final class HeightTile {
	public static final int CELLS = 8;
	public static final int GRID = CELLS + 3;
	public static final int COUNT = GRID * GRID;
	public static final short UNKNOWN = Short.MIN_VALUE;
	private HeightTile() {}
	/**
	 * Column and row 0 are the border one step before minX/minZ; e.g. with span 64 the step is 8,
	 * so index 0 maps to minX - 8 and index 1 to minX.
	 */
	public static int x(TileKey key, int index) { return key.minX() + (index % GRID - 1) * (key.span() / CELLS); }
	public static int z(TileKey key, int index) { return key.minZ() + (index / GRID - 1) * (key.span() / CELLS); }
	/** Samples the height grid; NaN when one of the four surrounding corners is unknown.
	 * A complete 4x4 neighbourhood uses Catmull-Rom interpolation; otherwise the result is bilinear. */
	public static double sample(short[] data, double sampleX, double sampleZ) {
		if (data == null || data.length != COUNT) return Double.NaN;
		// Treats local coordinates 0..64 as the eight cells, shifted by the border; e.g. sampleX
		// 20 gives gx 3.5, so ix 3 and tx 0.5.
		double gx = sampleX / TileKey.SIZE * CELLS + 1, gz = sampleZ / TileKey.SIZE * CELLS + 1;
		// Capping at GRID - 2 keeps ix + 1 and iz + 1 inside the grid; tx and tz are clamped so
		// samples past the edge use the edge value instead of extrapolating.
		int ix = Math.max(0, Math.min(GRID - 2, (int) Math.floor(gx))), iz = Math.max(0, Math.min(GRID - 2, (int) Math.floor(gz)));
		double tx = Math.max(0, Math.min(1, gx - ix)), tz = Math.max(0, Math.min(1, gz - iz));
		short a = data[iz * GRID + ix], b = data[iz * GRID + ix + 1], c = data[(iz + 1) * GRID + ix], d = data[(iz + 1) * GRID + ix + 1];
		if (a == UNKNOWN || b == UNKNOWN || c == UNKNOWN || d == UNKNOWN) return Double.NaN;
		boolean complete = true;
		// point clamps indices, so at the grid edge the 4x4 neighbourhood reuses edge samples and
		// never reads outside the array.
		for (int z = -1; z <= 2; z++) for (int x = -1; x <= 2; x++) if (point(data, ix + x, iz + z) == UNKNOWN) complete = false;
		if (complete) return cubic(row(data, ix, iz - 1, tx), row(data, ix, iz, tx), row(data, ix, iz + 1, tx), row(data, ix, iz + 2, tx), tz);
		return (a * (1 - tx) + b * tx) * (1 - tz) + (c * (1 - tx) + d * tx) * tz;
	}
	private static short point(short[] data, int x, int z) { return data[Math.max(0, Math.min(GRID - 1, z)) * GRID + Math.max(0, Math.min(GRID - 1, x))]; }
	private static double row(short[] data, int x, int z, double t) { return cubic(point(data, x - 1, z), point(data, x, z), point(data, x + 1, z), point(data, x + 2, z), t); }
	/**
	 * Catmull-Rom segment between b and c: t = 0 returns b and t = 1 returns c, with a and d
	 * shaping the curve.
	 */
	private static double cubic(double a, double b, double c, double d, double t) { return b + 0.5 * t * (c - a + t * (2 * a - 5 * b + 4 * c - d + t * (3 * (b - c) + d - a))); }
}
