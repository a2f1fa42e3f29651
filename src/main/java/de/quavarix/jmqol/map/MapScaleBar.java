/*
 * Picks the longest 1-2-5 stepped distance that fits the given pixel width and labels it in metres
 * or kilometres.
 */
package de.quavarix.jmqol.map;

import java.util.Locale;

public final class MapScaleBar {
	private static final int[] STEPS = {1, 2, 5};
	public record Bar(int blocks, int pixels) {
		public String label() {
			if (blocks < 1000) return blocks + " m";
			// Whole kilometres drop the decimal, so 2000 shows "2 km" and 1500 shows "1.5 km".
			return blocks % 1000 == 0
					? (blocks / 1000) + " km" : String.format(Locale.ROOT, "%.1f km", blocks / 1000D);
		}
	}
	private MapScaleBar() {}
	public static Bar choose(double pixelsPerBlock, int maxPixels) {
		if (!Double.isFinite(pixelsPerBlock) || pixelsPerBlock <= 0 || maxPixels < 1) return null;
		Bar best = null;
		// Lengths rise 1, 2, 5, 10, 20, 50 … and the previous fit is returned at the first
		// overflow; e.g. 0.5 px per block with 100 px allowed stops at 500 and returns 200 blocks
		// at 100 px. It is null when even one block is too wide.
		for (long magnitude = 1; magnitude <= 100_000_000L; magnitude *= 10L) {
			for (int step : STEPS) {
				long blocks = step * magnitude;
				double pixels = blocks * pixelsPerBlock;
				if (pixels > maxPixels) return best;
				best = new Bar((int) blocks, (int) Math.round(pixels));
			}
		}
		return best;
	}
}
