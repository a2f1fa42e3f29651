/*
 * What the visible part of the map holds: the share of each biome among the received samples
 * inside the view's bounds, and how much of the view the received tiles cover. Samples count by
 * the area they stand for (step squared), so tiles of different detail weigh alike. Placeholder
 * ids in the jmqol namespace cover area but are no biome.
 */
package de.quavarix.jmqol.map;

import de.quavarix.jmqol.network.MapPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class BiomeOverview {
    /** The shown area, max exclusive. */
    public record Bounds(String dimension, int y, double minX, double minZ, double maxX, double maxZ) {}

    /** One biome: its area in square blocks, its share 0..1 (NaN when unknown) and a sample position. */
    public record Entry(String biome, double area, double share, int x, int z) {}

    /** Entries by share, largest first; coverage is the received fraction of the view, 0..1. */
    public record Snapshot(String dimension, int y, List<Entry> entries, double coverage) {
        public static Snapshot empty(String dimension, int y) { return new Snapshot(dimension, y, List.of(), 0); }
    }

    private BiomeOverview() {}

    public static Snapshot collect(Bounds bounds, List<TileKey> keys, Function<TileKey, MapPayloads.Result> lookup) {
        double cx = (bounds.minX() + bounds.maxX()) / 2, cz = (bounds.minZ() + bounds.maxZ()) / 2;
        double wanted = 0, received = 0;
        Map<String, double[]> biomes = new HashMap<>();
        for (TileKey key : new LinkedHashSet<>(keys)) {
            if (!key.dimension().equals(bounds.dimension()) || key.y() != bounds.y()) continue;
            MapPayloads.Result tile = lookup.apply(key);
            boolean held = tile != null && tile.key().equals(key);
            double area = (double) key.step() * key.step();
            for (int i = 0; i < TileKey.SAMPLES; i++) {
                int x = key.sampleX(i), z = key.sampleZ(i);
                if (x < bounds.minX() || x >= bounds.maxX() || z < bounds.minZ() || z >= bounds.maxZ()) continue;
                wanted += area;
                if (!held) continue;
                received += area;
                String biome = tile.biomes().get(Short.toUnsignedInt(tile.samples()[i]));
                if (biome.startsWith("jmqol:")) continue;
                // Per biome: area, then the sample nearest the centre and its squared distance.
                double[] sum = biomes.computeIfAbsent(biome, b -> new double[] {0, x, z, Double.POSITIVE_INFINITY});
                sum[0] += area;
                double d = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                if (d < sum[3]) { sum[1] = x; sum[2] = z; sum[3] = d; }
            }
        }
        double counted = biomes.values().stream().mapToDouble(sum -> sum[0]).sum();
        List<Entry> entries = new ArrayList<>();
        biomes.forEach((biome, sum) -> entries.add(new Entry(biome, sum[0], sum[0] / counted, (int) sum[1], (int) sum[2])));
        entries.sort(Comparator.comparingDouble(Entry::share).reversed().thenComparing(Entry::biome));
        return new Snapshot(bounds.dimension(), bounds.y(), List.copyOf(entries), wanted == 0 ? 0 : received / wanted);
    }
}
