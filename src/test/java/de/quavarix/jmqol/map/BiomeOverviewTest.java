package de.quavarix.jmqol.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quavarix.jmqol.network.MapPayloads;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BiomeOverviewTest {
    private static final String OVERWORLD = "minecraft:overworld";

    /** Columns below 16 are plains, the rest forest; the last row is unavailable. */
    private static MapPayloads.Result tile(TileKey key) {
        short[] samples = new short[TileKey.SAMPLES];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i / 64 == 63 ? 2 : i % 64 < 16 ? 0 : 1);
        return new MapPayloads.Result(UUID.randomUUID(), 1, key, List.of("minecraft:plains", "minecraft:forest", "jmqol:unavailable"),
                new int[] {1, 2, 0}, samples);
    }

    @Test
    void sharesCountReceivedSamplesInBoundsAndCoverageTheReceivedPart() {
        TileKey held = new TileKey(OVERWORLD, 64, 0, 0, 0), missing = new TileKey(OVERWORLD, 64, 0, 1, 0);
        TileKey otherY = new TileKey(OVERWORLD, 0, 0, 0, 0);
        Map<TileKey, MapPayloads.Result> tiles = Map.of(held, tile(held), otherY, tile(otherY), missing, tile(held));
        BiomeOverview.Bounds wide = new BiomeOverview.Bounds(OVERWORLD, 64, 0, 0, 512, 256);
        BiomeOverview.Bounds bounds = new BiomeOverview.Bounds(OVERWORLD, 64, 0, 0, 128, 256);
        BiomeOverview.Snapshot snapshot = BiomeOverview.collect(wide, List.of(held, missing, otherY, held), tiles::get);
        // The missing key's lookup answers with another key's tile, so it does not count.
        assertEquals(0.5, snapshot.coverage(), 1e-9);
        assertEquals(List.of("minecraft:forest", "minecraft:plains"), snapshot.entries().stream().map(BiomeOverview.Entry::biome).toList());
        // 16 of 64 columns are plains; the unavailable row covers area but has no share.
        assertEquals(0.75, snapshot.entries().get(0).share(), 1e-9);
        assertEquals(0.25, snapshot.entries().get(1).share(), 1e-9);
        assertEquals(48 * 63 * 16.0, snapshot.entries().get(0).area(), 1e-9);

        // The left half of the tile holds 16 columns of each; ties go by id.
        BiomeOverview.Snapshot half = BiomeOverview.collect(bounds, List.of(held), tiles::get);
        assertEquals(1.0, half.coverage(), 1e-9);
        assertEquals(0.5, half.entries().get(0).share(), 1e-9);
        BiomeOverview.Entry plains = half.entries().stream().filter(e -> e.biome().equals("minecraft:plains")).findFirst().orElseThrow();
        assertEquals(60, plains.x());
        assertEquals(128, plains.z());
        assertEquals(half, BiomeOverview.collect(bounds, List.of(held), tiles::get));
        assertEquals(BiomeOverview.Snapshot.empty(OVERWORLD, 64), BiomeOverview.collect(bounds, List.of(), tiles::get));
    }
}
