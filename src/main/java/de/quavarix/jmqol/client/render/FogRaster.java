/*
 * Builds a 128x128 ARGB fog overlay for one map tile in two stages. prepare maps each pixel to a
 * world position, classifies its chunk as known or unknown through a per-call chunk cache, and
 * stores kind, cloud noise, opacity and a biome-tinted backdrop in a Layer. compose turns that
 * Layer into colours and can be called again each frame with a new time, since only the small sine
 * wobble depends on it. Known pixels get translucent fog only near unknown chunks, unknown pixels
 * come out fully opaque, and every other pixel stays zero.
 */
package de.quavarix.jmqol.client.render;

import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.map.TileKey;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

/** Renders visible fog and biome-aware far-band color without painting the neutral background. */
public final class FogRaster {
    /**
     * Distance in blocks over which fogOpacity climbs from the minimum to the maximum; outside
     * BAND mode it is also the distance prepare passes to Field.distance.
     */
    public static final int FOG_RAMP_BLOCKS = 128;
    /** Width of the feathered band along borders between known and unknown chunks. */
    private static final int EDGE_FEATHER_BLOCKS = 16;
    /**
     * 128 x 128 pixels per tile; every per-pixel array is indexed y * 128 + x.
     */
    private static final int PIXELS = 16384;
    /**
     * SKIP is the array default, so any pixel prepare never writes is left out by compose.
     */
    private static final byte SKIP = 0;
    private static final byte KNOWN = 1;
    private static final byte UNKNOWN = 2;

    private FogRaster() {
    }

    public interface Field {
        ExplorationSource.Coverage coverage(int x, int z);

        /**
         * prepare passes 128 here, or the band distance raised to at least 128 in BAND mode.
         */
        double distance(int x, int z, int distance);
    }

    /** Reusable rolling-cloud layer. Only the tiny animation breakup changes between frames. */
    public static final class Layer {
        private final TileKey key;
        private final ClientPreferences.WarFogStyle style;
        /**
         * All four arrays are null for an empty Layer (FogMode.OFF), which compose treats as a
         * fully transparent tile.
         */
        private final byte[] kind;
        private final double[] noise;
        private final double[] alpha;
        /**
         * Filled only for UNKNOWN pixels; KNOWN pixels take their colour from the cloud palette
         * alone.
         */
        private final int[] backdrop;

        private Layer(TileKey key, ClientPreferences.WarFogStyle style, boolean empty) {
            this.key = key;
            this.style = style;
            this.kind = empty ? null : new byte[PIXELS];
            this.noise = empty ? null : new double[PIXELS];
            this.alpha = empty ? null : new double[PIXELS];
            this.backdrop = empty ? null : new int[PIXELS];
        }

        public long bytes() {
            // 64 bytes of overhead plus 1 + 8 + 8 + 4 bytes per pixel, so a filled layer reports
            // 64 + 16384 + 262144 + 65536 = 344128.
            return kind == null ? 64L : 64L + PIXELS + (PIXELS * 8L * 2L) + (PIXELS * 4L);
        }
    }

    public static int[] render(TileKey key, int[] biome, Field field, ClientPreferences.FogMode mode,
                               ClientPreferences.WarFogStyle style, boolean animate, int bandDistance,
                               double time) {
        // Uses an opacity range of 50 to 100 percent.
        return render(key, biome, field, mode, style, animate, bandDistance, 50, 100, time);
    }

    public static int[] render(TileKey key, int[] biome, Field field, ClientPreferences.FogMode mode,
                               ClientPreferences.WarFogStyle style, boolean animate, int bandDistance,
                               int minimumOpacity, int maximumOpacity, double time) {
        return compose(prepare(key, biome, field, mode, style, bandDistance, minimumOpacity, maximumOpacity),
                animate, time);
    }

    public static Layer prepare(TileKey key, int[] biome, Field field, ClientPreferences.FogMode mode,
                                ClientPreferences.WarFogStyle style, int bandDistance,
                                int minimumOpacity, int maximumOpacity) {
        // Opacities are percentages and must satisfy 10 <= minimum <= maximum <= 100; 50/100
        // passes, while 5/100 or 60/40 throws.
        if (minimumOpacity < 10
                || maximumOpacity > 100
                || minimumOpacity > maximumOpacity) {
            throw new IllegalArgumentException("Invalid fog opacity range");
        }
        // OFF builds a Layer with null arrays, so no per-pixel work or memory is spent.
        if (mode == ClientPreferences.FogMode.OFF) return new Layer(key, style, true);
        Layer layer = new Layer(key, style, false);
        // A fresh cache per call, so coverage is read once per chunk while the 3x3 neighbour scans
        // below revisit the same chunks many times.
        EdgeField edge = new EdgeField(field);
        // Cloud cells are 96 blocks wide, and the second octave uses max(16, 96 / 4) = 24 blocks.
        int scale = 96;
        int distance = mode == ClientPreferences.FogMode.BAND ? Math.max(128, bandDistance) : FOG_RAMP_BLOCKS;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int offset = y * 128 + x;
                // Each pixel covers step / 2 blocks and is sampled at its centre; with step 4,
                // pixel x = 3 maps to minX + (int) (3.5 * 4 / 2) = minX + 7.
                int worldX = key.minX() + (int) (((x + 0.5) * key.step()) / 2.0);
                int worldZ = key.minZ() + (int) (((y + 0.5) * key.step()) / 2.0);
                ExplorationSource.Coverage coverage = edge.coverage(worldX, worldZ);
                boolean known = coverage == ExplorationSource.Coverage.KNOWN;
                // Any coverage other than KNOWN or UNKNOWN leaves the pixel SKIP.
                if (!known && coverage != ExplorationSource.Coverage.UNKNOWN) continue;
                // Distance to the nearest unknown chunk among the 3x3 neighbours, or infinity when
                // there is none, which the next check then skips.
                double inner = known ? edge.nearestOpposite(worldX, worldZ, coverage) : 0.0;
                // Known ground stays clear once it lies 16 or more blocks inside the explored
                // area.
                if (known && inner >= EDGE_FEATHER_BLOCKS) continue;

                double fogDistance = known ? 0.0 : field.distance(worldX, worldZ, distance);
                // Within 32 blocks of the field's edge, the field distance is blended with the
                // distance to the nearest known neighbour chunk. blend = smooth((outer - 8) / 16)
                // is 0 at outer <= 8, so outer alone is used, and 1 at outer >= 24, so the field
                // distance alone is used; at outer = 16 the two are averaged.
                if (!known && fogDistance < EDGE_FEATHER_BLOCKS * 2.0) {
                    double outer = edge.nearestOpposite(worldX, worldZ, coverage);
                    if (Double.isFinite(outer)) {
                        double blend = smooth((outer - EDGE_FEATHER_BLOCKS / 2.0) / EDGE_FEATHER_BLOCKS);
                        fogDistance = outer * (1.0 - blend) + fogDistance * blend;
                    }
                }
                // Both octaves lie in [0, 1], so the 0.7 / 0.3 weighted sum does too.
                layer.noise[offset] = 0.7 * noise(worldX, worldZ, scale)
                        + 0.3 * noise(worldX, worldZ, Math.max(16, scale / 4));
                double opacity = fogOpacity(fogDistance, minimumOpacity, maximumOpacity);
                if (known) {
                    layer.kind[offset] = KNOWN;
                    // Fades from the full opacity at the border (inner 0) to none at 16 blocks in;
                    // at inner = 8, smooth(0.5) = 0.5 halves it.
                    layer.alpha[offset] = opacity * (1.0 - smooth(inner / EDGE_FEATHER_BLOCKS));
                } else {
                    // Without biome data the terrain colour is 0, whose alpha byte of 0 makes the
                    // mix weight below zero.
                    int terrain = biome == null ? 0 : biome[offset];
                    // FULL shows the biome colour fully, BAND fades it with distance, and any
                    // other non-OFF mode gives weight 0.
                    double visibility = mode == ClientPreferences.FogMode.FULL ? 1.0
                            : mode == ClientPreferences.FogMode.BAND
                            ? bandVisibility(fogDistance, bandDistance) : 0.0;
                    layer.kind[offset] = UNKNOWN;
                    layer.alpha[offset] = opacity;
                    // The weight is also scaled by the biome pixel's alpha, so visibility 1 with
                    // alpha 255 gives weight 1, and alpha 128 gives about 0.5.
                    layer.backdrop[offset] = BiomeRaster.mix(
                            0xFF000000, terrain,
                            visibility * (terrain >>> 24) / 255.0);
                }
            }
        }
        return layer;
    }

    public static int[] compose(Layer layer, boolean animate, double time) {
        int[] output = new int[PIXELS];
        if (layer.kind == null) return output;
        TileKey key = layer.key;
        boolean fantasy = layer.style == ClientPreferences.WarFogStyle.FANTASY;
        boolean parchment = layer.style == ClientPreferences.WarFogStyle.PARCHMENT;
        // The palette is chosen by style; any style other than PARCHMENT or FANTASY gets the third
        // pair.
        int warm = parchment ? 0xFFBCA67C : fantasy ? 0xFF81959C : 0xFF141B29;
        int cool = parchment ? 0xFFD4C29A : fantasy ? 0xFFDCE5DF : 0xFF324158;
        // Grid-line coverage depends only on the column or only on the row, so it is computed once
        // per column and once per row rather than per pixel.
        double[] dotX = parchment ? new double[128] : null;
        double[] dotZ = parchment ? new double[128] : null;
        if (parchment) for (int offset = 0; offset < 128; offset++) {
            dotX[offset] = gridCoverage(key.minX() + (int)(((offset + 0.5) * key.step()) / 2.0), key.step() / 2.0);
            dotZ[offset] = gridCoverage(key.minZ() + (int)(((offset + 0.5) * key.step()) / 2.0), key.step() / 2.0);
        }
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int offset = y * 128 + x;
                byte kind = layer.kind[offset];
                if (kind == SKIP) continue;

                double sample = layer.noise[offset];
                // The phase comes from the pixel's own noise value, so neighbouring pixels wobble
                // out of step; the shift is at most +/-0.025.
                double moving = animate ? 0.025 * Math.sin(time * 0.55 + sample * 6.28) : 0.0;
                // Without animation 0.25 + 0.65 * sample already lies in [0.25, 0.9]; the clamp
                // only matters once the wobble is added.
                double mixed = Math.max(0.0, Math.min(1.0, 0.25 + sample * 0.65 + moving));
                int colour = BiomeRaster.mix(warm, cool, mixed);
                if (parchment) {
                    // Union of the column and row coverage, a + b - ab; 0.5 and 0.5 give 0.75
                    // rather than 1.0.
                    double dot = dotX[x] + dotZ[y] - dotX[x] * dotZ[y];
                    // Blends by at most 32 percent toward the ink colour where grid lines fully
                    // cover the pixel.
                    colour = BiomeRaster.mix(colour, 0xFF806B49, 0.32 * dot);
                }
                double opacity = layer.alpha[offset];
                // KNOWN pixels carry the opacity in their alpha byte and show the map through
                // them. UNKNOWN pixels are always opaque, mixing the backdrop toward the cloud
                // colour by the opacity.
                output[offset] = kind == KNOWN
                        ? (((int)Math.round(opacity * 255.0)) << 24) | (colour & 0xFFFFFF)
                        : 0xFF000000 | (BiomeRaster.mix(layer.backdrop[offset], colour, opacity) & 0xFFFFFF);
            }
        }
        return output;
    }

    /** Biome visibility in the band: full at distance zero, fading smoothly to none at the band distance. */
    public static double bandVisibility(double distance, int bandDistance) {
        // A band of zero or less, or an infinite or NaN distance, hides the biome; distance 64 in
        // a 128 band gives 1 - smooth(0.5) = 0.5.
        if (bandDistance <= 0 || !Double.isFinite(distance)) return 0.0;
        return 1.0 - smooth(distance / bandDistance);
    }

    /** 128-block neutral-to-unknown edge, with the selected configurable fog opacity as its high end. */
    public static double fogOpacity(double distance, int minimumOpacity, int maximumOpacity) {
        // With 50 to 100 percent: distance 0 gives 0.5, distance 64 gives 0.75, and 128 or more
        // (or infinity) gives 1.0.
        double percent = minimumOpacity + (maximumOpacity - minimumOpacity)
                * smooth(distance / FOG_RAMP_BLOCKS);
        return percent / 100.0;
    }

    /**
     * Clamped smoothstep on [0, 1]; NaN is treated as 1, so it yields 1 rather than spreading NaN
     * into opacities.
     */
    private static double smooth(double value) {
        double t = Double.isNaN(value) ? 1.0 : Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Caches per-chunk coverage sampled at each chunk's centre, under a key that packs chunkX into
     * the high 32 bits and chunkZ into the low 32 bits.
     */
    private static final class EdgeField {
        private static final ExplorationSource.Coverage[] VALUES = ExplorationSource.Coverage.values();
        private final Field field;
        private final Long2ByteOpenHashMap chunks = new Long2ByteOpenHashMap(1024);

        EdgeField(Field field) {
            this.field = field;
            // -1 marks a cache miss, since stored values are non-negative ordinals.
            chunks.defaultReturnValue((byte) -1);
        }

        ExplorationSource.Coverage coverage(int x, int z) {
            int chunkX = Math.floorDiv(x, 16);
            int chunkZ = Math.floorDiv(z, 16);
            long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            byte cached = chunks.get(key);
            if (cached >= 0) return VALUES[cached];
            // Once 8192 chunks are cached, the whole cache is dropped and refilled on demand,
            // which bounds memory at the cost of repeated lookups.
            if (chunks.size() >= 8192) chunks.clear();
            ExplorationSource.Coverage coverage = field.coverage(chunkX * 16 + 8, chunkZ * 16 + 8);
            chunks.put(key, (byte) coverage.ordinal());
            return coverage;
        }

        /**
         * Distance from the point to the closest 16x16 chunk box of the opposite coverage among
         * the 3x3 chunks around it; 0 if the point touches such a box, infinity if none is found.
         * A point 2 blocks into its chunk with an opposite chunk to the west gets 2.
         */
        double nearestOpposite(int x, int z, ExplorationSource.Coverage current) {
            int chunkX = Math.floorDiv(x, 16);
            int chunkZ = Math.floorDiv(z, 16);
            double nearest = Double.POSITIVE_INFINITY;
            ExplorationSource.Coverage opposite = current == ExplorationSource.Coverage.KNOWN
                    ? ExplorationSource.Coverage.UNKNOWN : ExplorationSource.Coverage.KNOWN;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                int minX = (chunkX + dx) * 16;
                int minZ = (chunkZ + dz) * 16;
                if (coverage(minX + 8, minZ + 8) != opposite) continue;
                double ex = Math.max(0, Math.max(minX - x, x - (minX + 16)));
                double ez = Math.max(0, Math.max(minZ - z, z - (minZ + 16)));
                nearest = Math.min(nearest, Math.hypot(ex, ez));
            }
            return nearest;
        }
    }

    /** Fraction of a pixel's width covered by the 6-block-wide grid lines repeating every 512 blocks. */
    private static double gridCoverage(int centre, double step) {
        // When a pixel spans 512 blocks or more, every pixel holds one 6-block line on average,
        // giving the fixed fraction 6 / 512 = 0.01171875.
        if (step >= 512.0) return 0.01171875;
        // Offset of the pixel centre from the nearest grid line, in [-256, 256).
        double offset = Math.floorMod(centre + 256, 512) - 256;
        double cover = 0.0;
        // Overlaps the pixel's span with the line at offset 0 and the lines at -512 and +512 on
        // either side. With step 4 and offset 1, [-1, 3] lies inside [-3, 3], giving a cover of 4
        // / 4 = 1.0.
        for (int lineX = -512; lineX <= 512; lineX += 512) {
            cover += Math.max(0.0, Math.min(offset + step / 2.0, lineX + 3)
                    - Math.max(offset - step / 2.0, lineX - 3));
        }
        return Math.min(1.0, cover / step);
    }

    /**
     * Value noise: bilinear interpolation of hashed lattice corners with smoothstepped weights,
     * which keeps the result in [0, 1] and continuous across cell edges.
     */
    static double noise(int x, int z, int scale) {
        int cellX = Math.floorDiv(x, scale);
        int cellZ = Math.floorDiv(z, scale);
        double u = (double) Math.floorMod(x, scale) / scale, v = (double) Math.floorMod(z, scale) / scale;
        u = u * u * (3 - 2 * u);
        v = v * v * (3 - 2 * v);
        return lerp(lerp(hash(cellX, cellZ), hash(cellX + 1, cellZ), u),
                lerp(hash(cellX, cellZ + 1), hash(cellX + 1, cellZ + 1), u), v);
    }

    private static double hash(int x, int z) {
        // The ints are widened to long before multiplying; the xor-shift rounds spread the bits,
        // and the low 16 bits are scaled to [0, 1].
        long hash = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        hash = (hash ^ (hash >>> 30)) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ (hash >>> 27)) * 0x94D049BB133111EBL;
        return ((hash ^ (hash >>> 31)) & 0xFFFFL) / 65535.0;
    }

    private static double lerp(double a, double b, double t) {
        return a * (1 - t) + b * t;
    }
}
