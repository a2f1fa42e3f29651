/*
 * Turns a 64×64 tile of cell colours into a 128×128 ARGB raster, two pixels per cell, styled by a
 * ClientPreferences.RenderStyle. Colors must answer for cells -1..64 and may name biomes for edge
 * tests; heights drive relief shading and contour lines. Every drawn pixel gets the given alpha,
 * while cells whose colour has zero alpha stay transparent.
 */
package de.quavarix.jmqol.client.render;

import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.map.HeightTile;
import de.quavarix.jmqol.map.TileKey;

public final class BiomeRaster {
    public static final int SIZE = 128;

    @FunctionalInterface
    public interface Colors {
        int at(int x, int z);
        /**
         * Returning null makes different() fall back to comparing colours.
         */
        default String biomeAt(int x, int z) { return null; }
    }

    private BiomeRaster() {
    }

    public static int[] render(TileKey key, Colors colors, short[] heights, ClientPreferences.RenderStyle style,
                               int contourInterval, float alpha) {
        // These styles give each pixel its cell's colour directly; the other styles blend the
        // pre-averaged grid bilinearly.
        boolean crisp = style == ClientPreferences.RenderStyle.FLAT_CLASSIC
            || style == ClientPreferences.RenderStyle.CRISP_OUTLINES
            || style == ClientPreferences.RenderStyle.BIOME_EDGES;
        boolean lit = style == ClientPreferences.RenderStyle.RELIEF
            || style == ClientPreferences.RenderStyle.CONTOURS
            || style == ClientPreferences.RenderStyle.VIBRANT_CONTOUR;
        boolean contours = style == ClientPreferences.RenderStyle.CONTOURS
            || style == ClientPreferences.RenderStyle.VIBRANT_CONTOUR;
        int[] out = new int[SIZE * SIZE];
        // A padded 66×66 grid covers cells -1..64, indexed (z+1)*66 + x+1, so interpolation at the
        // tile edges has neighbours.
        int[] grid = new int[66 * 66];
        for (int z = -1; z <= 64; z++) {
            for (int x = -1; x <= 64; x++) grid[(z + 1) * 66 + x + 1] =
                crisp ? colors.at(x, z) : average(colors, x, z);
        }
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                double fx = (px + 0.5) / 2.0;
                double fz = (py + 0.5) / 2.0;
                int nearest = colors.at((int) fx, (int) fz);
                if (nearest >>> 24 == 0) continue; // transparent cells stay empty
                // The pixel centre fx is in cell units; subtracting 0.5 aligns it to cell centres.
                // So px 3 gives fx 1.75 and blends a quarter of the way from cell 1 to cell 2.
                int argb = crisp ? nearest : interpolate(grid, fx - 0.5, fz - 0.5);
                if (style == ClientPreferences.RenderStyle.BIOME_EDGES || style == ClientPreferences.RenderStyle.CRISP_OUTLINES) {
                    int x = (int) fx, z = (int) fz;
                    int right = colors.at(x + 1, z), down = colors.at(x, z + 1);
                    // Odd pixels are a cell's right or lower half and compare with the next cell;
                    // even pixels compare with the previous cell. Both sides of a boundary
                    // therefore darken, and transparent neighbours never count as an edge.
                    boolean onX = (px & 1) == 1 && right >>> 24 != 0 && different(colors, x, z, x + 1, z, nearest, right);
                    boolean onZ = (py & 1) == 1 && down >>> 24 != 0 && different(colors, x, z, x, z + 1, nearest, down);
                    boolean leftEdge = (px & 1) == 0 && colors.at(x - 1, z) >>> 24 != 0 && different(colors, x, z, x - 1, z, nearest, colors.at(x - 1, z));
                    boolean topEdge = (py & 1) == 0 && colors.at(x, z - 1) >>> 24 != 0 && different(colors, x, z, x, z - 1, nearest, colors.at(x, z - 1));
                    if (style == ClientPreferences.RenderStyle.BIOME_EDGES) {
                        // subtle noise shading (±3.5%)
                        int blockX = key.minX() + (int) ((px + 0.5) * key.step() / 2.0);
                        int blockZ = key.minZ() + (int) ((py + 0.5) * key.step() / 2.0);
                        double noise = FogRaster.noise(blockX, blockZ, Math.max(24, key.step()));
                        argb = scale(argb, 1.0 + (noise - 0.5) * 0.07);
                    }
                    if (onX || onZ || leftEdge || topEdge) argb = scale(argb, style
                        == ClientPreferences.RenderStyle.CRISP_OUTLINES ? 0.62 : 0.80);
                }
                double height = HeightTile.sample(heights, fx, fz);

                if (lit && Double.isFinite(height)) {
                    double left = HeightTile.sample(heights, fx - 0.5, fz);
                    double right = HeightTile.sample(heights, fx + 0.5, fz);
                    double up = HeightTile.sample(heights, fx, fz - 0.5);
                    double down = HeightTile.sample(heights, fx, fz + 0.5);
                    if (Double.isFinite(left + right + up + down)) {
                        // The samples sit half a cell either side of the pixel, one cell or step
                        // blocks apart, so dividing by step gives rise per block.
                        double eastSlope = (right - left) / key.step();
                        double southSlope = (down - up) / key.step();
                        // Cosine between the surface normal and a fixed light from negative x and
                        // negative z. Flat ground gives 0.78, hence a shade of about 0.98; the
                        // clamp keeps shade within 0.662..1.04.
                        double light = (0.5 * eastSlope + 0.78 + 0.35 * southSlope)
                            / Math.sqrt(eastSlope * eastSlope + 1.0 + southSlope * southSlope);
                        double shade = 0.77 + 0.27 * Math.max(-0.4, Math.min(1.0, light));
                        if (contours) {
                            // The interval grows with tile scale: step 64 with interval 4 gives 8
                            // blocks, while steps below 64 keep the configured interval.
                            double interval = contourInterval * Math.max(1, key.step() / 32);
                            // Distance in blocks to the nearest contour: height 70 at interval 8
                            // gives |8.75-9|*8 = 2.
                            double distance = Math.abs(height / interval - Math.rint(height / interval)) * interval;
                            // The line width is capped at a tenth of the interval (0.8 for
                            // interval 8), so the example above draws no line.
                            double width = Math.min(interval * 0.1, 0.55 + Math.hypot(eastSlope, southSlope) * key.step() * 0.3);
                            if (distance < width) shade *= 0.81;
                        }
                        argb = scale(argb, shade);
                    }
                }
                out[py * SIZE + px] = Math.round(alpha * 255.0f) << 24 | argb & 0x00FFFFFF;
            }
        }
        return out;
    }

    private static boolean different(Colors colors, int x, int z, int x2, int z2, int a, int b) {
        String left = colors.biomeAt(x, z);
        String right = colors.biomeAt(x2, z2);
        // Biome names win when both are known; otherwise equal colours count as the same area.
        return left != null && right != null ? !left.equals(right) : a != b;
    }

    private static int average(Colors source, int x, int z) {
        int center = source.at(x, z);
        // A transparent centre yields 0; otherwise the weight is at least 4, so the division never
        // divides by zero.
        if (center >>> 24 == 0) return 0;
        int red = 0, green = 0, blue = 0, weight = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int sample = source.at(x + dx, z + dz);
                if (sample >>> 24 == 0) continue;
                int factor = (dx == 0 ? 2 : 1) * (dz == 0 ? 2 : 1);
                red += (sample >> 16 & 255) * factor;
                green += (sample >> 8 & 255) * factor;
                blue += (sample & 255) * factor;
                weight += factor;
            }
        }
        return 0xFF000000 | red / weight << 16 | green / weight << 8 | blue / weight;
    }

    private static int interpolate(int[] grid, double x, double z) {
        // Clamping to -1..63 keeps sx+2 and sz+2 inside the 66-wide grid; render's range of
        // -0.25..63.25 already stays within it.
        int sx = Math.max(-1, Math.min(63, (int) Math.floor(x)));
        int sz = Math.max(-1, Math.min(63, (int) Math.floor(z)));
        double tx = x - sx;
        double tz = z - sz;
        int leftTop = grid[(sz + 1) * 66 + sx + 1];
        int rightTop = grid[(sz + 1) * 66 + sx + 2];
        int leftBottom = grid[(sz + 2) * 66 + sx + 1];
        int rightBottom = grid[(sz + 2) * 66 + sx + 2];
        return mix(mix(leftTop, rightTop, tx), mix(leftBottom, rightBottom, tx), tz);
    }

    public static int mix(int first, int second, double amount) {
        // Clamps amount to 0..1; the result is always opaque, and input alpha is ignored.
        amount = Math.max(0.0, Math.min(1.0, amount));
        return 0xFF000000 | (int) ((first >> 16 & 255) * (1.0 - amount) + (second >> 16 & 255) * amount) << 16
            | (int) ((first >> 8 & 255) * (1.0 - amount) + (second >> 8 & 255) * amount) << 8
            | (int) ((first & 255) * (1.0 - amount) + (second & 255) * amount);
    }

    private static int scale(int argb, double factor) {
        return 0xFF000000 | Math.min(255, (int) ((argb >> 16 & 255) * factor)) << 16
            | Math.min(255, (int) ((argb >> 8 & 255) * factor)) << 8
            | Math.min(255, (int) ((argb & 255) * factor));
    }
}
