/*
 * ExplorationIndex keeps a set of marked chunks for each dimension, grouped into regions. Its
 * distance and within queries are compared with a brute-force search over 300 random chunks. The
 * tests also cover revision counting, deep copies, whole-region replacement and merging, and a
 * save and load that refuses truncated or foreign files.
 */
package de.quavarix.jmqol.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExplorationIndexTest {
    private static final String OVERWORLD = "minecraft:overworld";
    @TempDir Path dir;

    @Test
    void distanceAndWithinMatchTheNearestMarkedChunk() {
        // The distance runs from block x, z to the nearest edge of the chunk's 16-block square:
        // (-3, 20) lies 3 west of x 0 and 4 past z 16, so the result is sqrt(9 + 16) = 5.
        assertEquals(0, ExplorationIndex.chunkDistance(8, 8, 0, 0));
        assertEquals(4, ExplorationIndex.chunkDistance(20, 8, 0, 0));
        assertEquals(5, ExplorationIndex.chunkDistance(-3, 20, 0, 0));

        ExplorationIndex index = new ExplorationIndex();
        Random random = new Random(7);
        List<int[]> marked = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            int[] chunk = {random.nextInt(200) - 100, random.nextInt(200) - 100};
            marked.add(chunk);
            index.mark(OVERWORLD, chunk[0], chunk[1]);
        }
        for (int i = 0; i < 2000; i++) {
            int x = random.nextInt(4000) - 2000, z = random.nextInt(4000) - 2000, radius = random.nextInt(300);
            // The brute force starts at the radius, so when no chunk is nearer the expected
            // distance is the radius itself, just as the empty nether returns 64 below.
            double best = radius;
            for (int[] c : marked) best = Math.min(best, ExplorationIndex.chunkDistance(x, z, c[0], c[1]));
            assertEquals(best, index.distance(OVERWORLD, x, z, radius), 1e-9, x + "," + z + " r" + radius);
            boolean near = false;
            // within counts a chunk exactly at the radius as near, because the comparison uses <=.
            for (int[] c : marked) near |= ExplorationIndex.chunkDistance(x, z, c[0], c[1]) <= radius;
            assertEquals(near, index.within(OVERWORLD, x, z, radius), x + "," + z + " r" + radius);
        }
        assertFalse(index.within("minecraft:the_nether", 8, 8, 2048));
        assertEquals(64, index.distance("minecraft:the_nether", 8, 8, 64));
    }

    @Test
    void revisionMovesOnlyOnChangeAndCopiesAreDeep() {
        ExplorationIndex index = new ExplorationIndex();
        index.mark(OVERWORLD, -1, 33);
        long revision = index.revision();
        // Marking a chunk that is already marked must leave the revision unchanged.
        index.mark(OVERWORLD, -1, 33);
        assertEquals(revision, index.revision());
        assertTrue(index.contains(OVERWORLD, -1, 33));
        // Chunk (31, 33) sits at the same place within its region as (-1, 33), since 31 and -1 are
        // both 31 after a floor modulo of 32, so this checks that the two regions stay apart.
        assertFalse(index.contains(OVERWORLD, 31, 33));

        ExplorationIndex copy = index.copy();
        // Marking the copy must not reach the original, which shows the copy does not share region
        // bits.
        copy.mark(OVERWORLD, 5, 5);
        assertFalse(index.contains(OVERWORLD, 5, 5));
        BitSet bits = new BitSet();
        bits.set(33);
        // Bit 33 is local (1, 1) in 32-chunk rows (1 * 32 + 1), which is chunk (-32 + 1, 32 + 1) =
        // (-31, 33). Replacing the region clears every other bit in it, including (-1, 33).
        copy.replaceRegion(OVERWORLD, -1, 1, bits);
        assertTrue(copy.contains(OVERWORLD, -31, 33) && !copy.contains(OVERWORLD, -1, 33));
        // The merge is a union: the index keeps its own (-1, 33) and gains the copy's (-31, 33)
        // and (5, 5).
        index.mergeFrom(copy);
        assertTrue(index.contains(OVERWORLD, -1, 33) && index.contains(OVERWORLD, -31, 33) && index.contains(OVERWORLD, 5, 5));
        // (-1, 33) and (-31, 33) share one region, and (5, 5) is in the second.
        assertEquals(2, index.regionCount());
    }

    @Test
    void savedIndexLoadsBackAndDamagedFilesAreRefused() throws IOException {
        Path file = dir.resolve("data/jmqol-exploration/player.bin");
        // Loading a file that does not exist gives an empty index rather than an error.
        assertEquals(0, ExplorationIndex.load(file).regionCount());
        ExplorationIndex index = new ExplorationIndex();
        index.mark(OVERWORLD, 100_000, -5);
        index.mark("minecraft:the_nether", -3, 7);
        // The save must create the missing data/jmqol-exploration folders.
        index.save(file);
        ExplorationIndex loaded = ExplorationIndex.load(file);
        assertTrue(loaded.contains(OVERWORLD, 100_000, -5) && loaded.contains("minecraft:the_nether", -3, 7));
        assertEquals(2, loaded.regionCount());

        byte[] data = Files.readAllBytes(file);
        // Dropping only the last byte already makes the file unreadable.
        Files.write(file, java.util.Arrays.copyOf(data, data.length - 1));
        assertThrows(IOException.class, () -> ExplorationIndex.load(file));
        Files.write(file, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertThrows(IOException.class, () -> ExplorationIndex.load(file));
    }
}
