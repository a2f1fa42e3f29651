/*
 * Checks the on-disk tile store: tiles written under a scope read back under the session the
 * reader passes, a later write to the same key replaces the earlier one, and scope fields and tile
 * keys keep entries apart. Also covers resets that clear one token or the whole world, and pins
 * the hex digest helper.
 */
package de.quavarix.jmqol.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.MapPayloads;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BiomeTileStoreTest {
    @TempDir Path dir;
    private static final UUID WORLD = UUID.randomUUID();
    private static final String PRINT = "ab".repeat(32);

    /**
     * Samples cycle 0, 1, 2 over the three biome ids, which carry colours 1, 2 and 0; the session
     * is random, so only a read that substitutes its own session passes the check below.
     */
    private static BiomeTileStore.Tile tile(TileKey key, short[] heights) {
        short[] samples = new short[TileKey.SAMPLES];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i % 3);
        return new BiomeTileStore.Tile(new MapPayloads.Result(UUID.randomUUID(), 9, key,
                List.of("minecraft:plains", "minecraft:forest", "jmqol:unavailable"), new int[] {1, 2, 0}, samples), heights);
    }

    @Test
    void tilesRoundTripUnderTheAskingSessionAndLatestWriteWins() throws IOException {
        BiomeTileStore store = new BiomeTileStore(dir);
        BiomeTileStore.Scope scope = new BiomeTileStore.Scope("play.example:25565", WORLD, PRINT, "policy\nline two");
        TileKey key = new TileKey("minecraft:overworld", 64, 1, -3, 4);
        UUID session = UUID.randomUUID();
        // A store that has never been written to yields an empty Optional rather than throwing.
        assertTrue(store.read(scope, key, session).isEmpty());

        BiomeTileStore.Tile written = tile(key, null);
        store.write(scope, written);
        // Read with a session other than the one written; the assertion below expects the returned
        // result to carry the reader's session.
        BiomeTileStore.Tile read = store.read(scope, key, session).orElseThrow();
        assertEquals(session, read.biomes().session());
        assertEquals(key, read.biomes().key());
        assertEquals(written.biomes().biomes(), read.biomes().biomes());
        assertArrayEquals(written.biomes().colors(), read.biomes().colors());
        assertArrayEquals(written.biomes().samples(), read.biomes().samples());
        // A tile written without heights reads back with null heights, not an empty array.
        assertNull(read.heights());

        // 121 heights, with the smallest short value at the last index, so both ends of the array
        // and the range must survive the trip.
        short[] heights = new short[121];
        heights[120] = -32768;
        heights[0] = 70;
        // Same scope and key as before; the read after it shows this write replaced the first
        // one's heights.
        store.write(scope, tile(key, heights));
        assertArrayEquals(heights, store.read(scope, key, session).orElseThrow().heights());
        // A scope that differs only in its first field finds nothing.
        assertTrue(store.read(new BiomeTileStore.Scope("singleplayer", WORLD, PRINT, "policy\nline two"), key, session).isEmpty());
        // Changing only the last tile-key coordinate from 4 to 5 also finds nothing.
        assertTrue(store.read(scope, new TileKey("minecraft:overworld", 64, 1, -3, 5), session).isEmpty());
    }

    @Test
    void resetWithTheEmptyTokenClearsEveryTokenOfTheWorld() throws IOException {
        BiomeTileStore store = new BiomeTileStore(dir);
        TileKey key = new TileKey("minecraft:overworld", 64, 0, 0, 0);
        BiomeTileStore.Scope a = new BiomeTileStore.Scope("singleplayer", WORLD, PRINT, "a");
        BiomeTileStore.Scope b = new BiomeTileStore.Scope("singleplayer", WORLD, PRINT, "b");
        BiomeTileStore.Scope other = new BiomeTileStore.Scope("singleplayer", UUID.randomUUID(), PRINT, "a");
        for (BiomeTileStore.Scope scope : List.of(a, b, other)) store.write(scope, tile(key, null));

        // Resetting scope a removes its tile but leaves b, which differs only in the last field.
        store.reset(a);
        assertTrue(store.read(a, key, WORLD).isEmpty());
        assertTrue(store.read(b, key, WORLD).isPresent());
        store.write(a, tile(key, null));
        // A scope whose last field is empty clears both a and b of this world, while the tile of
        // the other world stays.
        store.reset(new BiomeTileStore.Scope("singleplayer", WORLD, PRINT, ""));
        assertTrue(store.read(a, key, WORLD).isEmpty() && store.read(b, key, WORLD).isEmpty());
        assertTrue(store.read(other, key, WORLD).isPresent());
        // trim keeps the remaining tile of the other world readable.
        store.trim();
        assertTrue(store.read(other, key, WORLD).isPresent());

        // Pins digestHex to a fixed 64-digit lowercase hex value for the three bytes of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                BiomeTileStore.digestHex("abc".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
