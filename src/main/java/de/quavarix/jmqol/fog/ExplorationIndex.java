/*
 * The set of explored chunks, per dimension, kept as regions of 32 x 32 chunks with one bit per
 * chunk at (chunkZ mod 32) * 32 + (chunkX mod 32). revision() changes whenever the set changes
 * and only then. Distances are from a block position to a chunk's 16 x 16 square, 0 inside it;
 * the searches visit only the regions near the point and stop as soon as nothing nearer can
 * follow. The binary file holds, per dimension, its id and its regions with their bits; it is
 * read with every count checked and written through a temporary file.
 */
package de.quavarix.jmqol.fog;

import de.quavarix.jmqol.config.JsonConfigFile;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public final class ExplorationIndex {
    private static final int MAGIC = 0x4A4D4558, VERSION = 1, REGION_BITS = 1024;
    private static final int MAX_DIMENSIONS = 1024, MAX_REGIONS = 1 << 20;
    private final Map<String, Long2ObjectOpenHashMap<BitSet>> dimensions = new HashMap<>();
    private long revision;

    public long revision() { return revision; }

    public void mark(String dimension, int chunkX, int chunkZ) {
        BitSet bits = dimensions.computeIfAbsent(dimension, d -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(pack(Math.floorDiv(chunkX, 32), Math.floorDiv(chunkZ, 32)), r -> new BitSet(REGION_BITS));
        int bit = bit(chunkX, chunkZ);
        if (!bits.get(bit)) { bits.set(bit); revision++; }
    }

    public boolean contains(String dimension, int chunkX, int chunkZ) {
        BitSet bits = region(dimension, Math.floorDiv(chunkX, 32), Math.floorDiv(chunkZ, 32));
        return bits != null && bits.get(bit(chunkX, chunkZ));
    }

    public ExplorationIndex copy() {
        ExplorationIndex copy = new ExplorationIndex();
        copy.mergeFrom(this);
        copy.revision = revision;
        return copy;
    }

    /** Sets the region to exactly the given bits (those past 1023 are ignored). */
    public void replaceRegion(String dimension, int regionX, int regionZ, BitSet bits) {
        BitSet next = bits.get(0, REGION_BITS);
        Long2ObjectOpenHashMap<BitSet> regions = dimensions.computeIfAbsent(dimension, d -> new Long2ObjectOpenHashMap<>());
        BitSet old = next.isEmpty() ? regions.remove(pack(regionX, regionZ)) : regions.put(pack(regionX, regionZ), next);
        if (regions.isEmpty()) dimensions.remove(dimension);
        if (!next.equals(old == null ? new BitSet() : old)) revision++;
    }

    public void mergeRegion(String dimension, int regionX, int regionZ, BitSet bits) {
        BitSet added = bits.get(0, REGION_BITS);
        if (added.isEmpty()) return;
        BitSet target = dimensions.computeIfAbsent(dimension, d -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(pack(regionX, regionZ), r -> new BitSet(REGION_BITS));
        added.andNot(target);
        if (!added.isEmpty()) { target.or(added); revision++; }
    }

    public void mergeFrom(ExplorationIndex other) {
        other.dimensions.forEach((dimension, regions) -> {
            for (Long2ObjectMap.Entry<BitSet> region : regions.long2ObjectEntrySet())
                mergeRegion(dimension, (int) (region.getLongKey() >> 32), (int) region.getLongKey(), region.getValue());
        });
    }

    public int regionCount() { return dimensions.values().stream().mapToInt(Map::size).sum(); }

    public static double chunkDistance(int blockX, int blockZ, int chunkX, int chunkZ) {
        return box(blockX, blockZ, chunkX * 16, chunkZ * 16, 16);
    }

    /** Distance from a point to the square [minX, minX + size] x [minZ, minZ + size]. */
    private static double box(int x, int z, int minX, int minZ, int size) {
        return Math.hypot(Math.max(0, Math.max(minX - x, x - (minX + size))), Math.max(0, Math.max(minZ - z, z - (minZ + size))));
    }

    /** The nearest explored chunk's distance when it is at most radius, else radius itself. */
    public double distance(String dimension, int blockX, int blockZ, int radius) {
        return Math.min(radius, nearest(dimension, blockX, blockZ, radius, false));
    }

    public boolean within(String dimension, int blockX, int blockZ, int radius) {
        return nearest(dimension, blockX, blockZ, radius, true) <= radius;
    }

    /**
     * The least distance to an explored chunk that is at most radius, or infinity. Only stored
     * regions overlapping the square of the radius are read, and one whose box is already farther
     * than the best so far is skipped. With any set, the first chunk within the radius ends it.
     */
    private double nearest(String dimension, int blockX, int blockZ, int radius, boolean any) {
        Long2ObjectOpenHashMap<BitSet> regions = dimensions.get(dimension);
        if (regions == null || radius < 0) return Double.POSITIVE_INFINITY;
        if (contains(dimension, Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16))) return 0;
        double best = Double.POSITIVE_INFINITY;
        int minRX = Math.floorDiv(blockX - radius, 512), maxRX = Math.floorDiv(blockX + radius, 512);
        int minRZ = Math.floorDiv(blockZ - radius, 512), maxRZ = Math.floorDiv(blockZ + radius, 512);
        for (int rz = minRZ; rz <= maxRZ; rz++) for (int rx = minRX; rx <= maxRX; rx++) {
            BitSet bits = regions.get(pack(rx, rz));
            if (bits == null || box(blockX, blockZ, rx * 512, rz * 512, 512) > Math.min(best, radius)) continue;
            for (int bit = bits.nextSetBit(0); bit >= 0; bit = bits.nextSetBit(bit + 1)) {
                double d = chunkDistance(blockX, blockZ, rx * 32 + bit % 32, rz * 32 + bit / 32);
                if (d <= radius && d < best) { best = d; if (any) return best; }
            }
        }
        return best;
    }

    public static ExplorationIndex load(Path file) throws IOException {
        ExplorationIndex index = new ExplorationIndex();
        try (InputStream stream = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(stream))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Not an exploration index: " + file);
            int dimensionCount = in.readInt(), total = 0;
            if (dimensionCount < 0 || dimensionCount > MAX_DIMENSIONS) throw new IOException("Bad dimension count in " + file);
            for (int d = 0; d < dimensionCount; d++) {
                String dimension = in.readUTF();
                int count = in.readInt();
                if (count < 0 || count > MAX_REGIONS - total) throw new IOException("Bad region count in " + file);
                total += count;
                for (int r = 0; r < count; r++) {
                    int rx = in.readInt(), rz = in.readInt();
                    long[] words = new long[REGION_BITS / 64];
                    for (int w = 0; w < words.length; w++) words[w] = in.readLong();
                    index.mergeRegion(dimension, rx, rz, BitSet.valueOf(words));
                }
            }
            if (in.read() != -1) throw new IOException("Trailing data in " + file);
        } catch (NoSuchFileException missing) {
            return new ExplorationIndex();
        } catch (EOFException truncated) {
            throw new IOException("Truncated exploration index: " + file, truncated);
        }
        index.revision = 0;
        return index;
    }

    public void save(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC); out.writeInt(VERSION); out.writeInt(dimensions.size());
        for (Map.Entry<String, Long2ObjectOpenHashMap<BitSet>> dimension : dimensions.entrySet()) {
            out.writeUTF(dimension.getKey());
            out.writeInt(dimension.getValue().size());
            for (Long2ObjectMap.Entry<BitSet> region : dimension.getValue().long2ObjectEntrySet()) {
                out.writeLong(region.getLongKey());
                long[] words = region.getValue().toLongArray();
                for (int w = 0; w < REGION_BITS / 64; w++) out.writeLong(w < words.length ? words[w] : 0);
            }
        }
        JsonConfigFile.write(file, bytes.toByteArray());
    }

    private BitSet region(String dimension, int regionX, int regionZ) {
        Long2ObjectOpenHashMap<BitSet> regions = dimensions.get(dimension);
        return regions == null ? null : regions.get(pack(regionX, regionZ));
    }

    private static int bit(int chunkX, int chunkZ) { return Math.floorMod(chunkZ, 32) * 32 + Math.floorMod(chunkX, 32); }
    private static long pack(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }
}
