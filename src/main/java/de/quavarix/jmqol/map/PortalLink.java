/*
 * Converts a position between the overworld and the nether by the portal ratio and gives the
 * target block, the search radius there, and the area in source coordinates that that search
 * covers. Any other dimension yields null.
 */
package de.quavarix.jmqol.map;

public final class PortalLink {
	public record Link(String target, int x, int z, int search, double minX, double minZ, double maxX, double maxZ,
			boolean clamped) {}
	public static final String OVERWORLD = "minecraft:overworld", NETHER = "minecraft:the_nether";
	public static final int NETHER_SEARCH = 16, OVERWORLD_SEARCH = 128, BORDER_LIMIT = TileKey.WORLD_LIMIT - 16;
	public static final double DEFAULT_RATIO = 8D;
	private PortalLink() {}
	public static boolean supported(String dimension) {
		return OVERWORLD.equals(dimension) || NETHER.equals(dimension);
	}
	public static Link of(String dimension, int x, int z, double ratio) {
		if (!Double.isFinite(ratio) || ratio <= 0D) throw new IllegalArgumentException("Invalid portal ratio");
		if (!supported(dimension)) return null;
		boolean toNether = OVERWORLD.equals(dimension);
		double factor = toNether ? 1D / ratio : ratio;
		int search = toNether ? NETHER_SEARCH : OVERWORLD_SEARCH;
		// Scales the block centre and floors it; e.g. overworld x 100 at ratio 8 gives 100.5 / 8 =
		// 12.56, so 12, and nether x 12 gives 12.5 * 8 = 100.
		long tx = (long) Math.floor((x + 0.5D) * factor), tz = (long) Math.floor((z + 0.5D) * factor);
		boolean clamped = clamp(tx) != tx || clamp(tz) != tz;
		int cx = clamp(tx), cz = clamp(tz);
		return new Link(toNether ? NETHER : OVERWORLD, cx, cz, search,
				(cx - search) / factor, (cz - search) / factor, (cx + search + 1) / factor, (cz + search + 1) / factor, clamped);
	}
	/**
	 * Keeps targets within -29,999,984..29,999,983; clamped reports whether either axis was cut.
	 */
	private static int clamp(long value) { return (int) Math.max(-BORDER_LIMIT, Math.min(BORDER_LIMIT - 1L, value)); }
}
