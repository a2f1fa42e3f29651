/*
 * Builds and reads slime-chunk bitsets for tiles at LOD 0 to 2, one bit per 16-block chunk over a
 * square of span / 16 chunks. compute asks the supplied Chunks predicate about each chunk in the
 * tile, and get locates a chunk's bit the same way. Both use side, words and the first chunk
 * coordinates, so a bitset only reads correctly against the key that built it.
 */
package de.quavarix.jmqol.map;

import java.util.Objects;

/** Per-tile bitsets marking slime chunks, one bit per chunk. */
public final class SlimeChunks {
	public static final int MAX_LOD = 2;
	public static final long SALT = 987234911L;
	private SlimeChunks() {}
	public static boolean supported(TileKey key) { return key.lod() <= MAX_LOD; }
	public static int side(TileKey key) {
		if (!supported(key)) throw new IllegalArgumentException("Slime tiles need LOD 0..2");
		return key.span() / 16;
	}
	/**
	 * E.g. span 256 gives side 16, so 256 bits fill 4 longs.
	 */
	public static int words(TileKey key) { int side = side(key); return (side * side) / Long.SIZE; }
	public static int firstChunkX(TileKey key) { return Math.floorDiv(key.minX(), 16); }
	public static int firstChunkZ(TileKey key) { return Math.floorDiv(key.minZ(), 16); }
	/** Bit i covers chunk (firstChunkX + i % side, firstChunkZ + i / side). */
	public static long[] compute(TileKey key, Chunks chunks) {
		Objects.requireNonNull(chunks);
		int side = side(key), cx = firstChunkX(key), cz = firstChunkZ(key);
		long[] bits = new long[words(key)];
		for (int i = 0; i < side * side; i++)
			if (chunks.slime(cx + i % side, cz + i / side)) bits[i >>> 6] |= 1L << (i & 63);
		return bits;
	}
	public static boolean get(TileKey key, long[] bits, int chunkX, int chunkZ) {
		int side = side(key);
		if (bits.length != words(key)) throw new IllegalArgumentException("Wrong slime bit count");
		// Working in long keeps the subtraction from overflowing, and chunks outside the tile
		// return false instead of throwing.
		long dx = (long) chunkX - firstChunkX(key), dz = (long) chunkZ - firstChunkZ(key);
		if (dx < 0 || dz < 0 || dx >= side || dz >= side) return false;
		int i = (int) (dz * side + dx);
		return (bits[i >>> 6] & (1L << (i & 63))) != 0;
	}
	public static int count(long[] bits) { int count = 0; for (long word : bits) count += Long.bitCount(word); return count; }
	@FunctionalInterface public interface Chunks { boolean slime(int x, int z); }
}
