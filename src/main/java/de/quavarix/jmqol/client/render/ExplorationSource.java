/*
 * Works out which chunks of each dimension count as explored, and how far any block is from the
 * nearest explored chunk. It merges a locally saved ExplorationIndex, chunks reported through
 * received(), and chunk footprints read from map PNG tiles on disk. It can also overlay or replace
 * that data with externally supplied painted regions. File reads run on one background thread, and
 * their results are queued and applied only when tick() runs, so all shared state changes on the
 * caller's thread. open() must come before prefetch() does anything, close() saves the index and
 * advances the epoch so stale background results are dropped, and every state change bumps the
 * revision.
 */
package de.quavarix.jmqol.client.render;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.fog.ExplorationIndex;

import it.unimi.dsi.fastutil.longs.Long2DoubleLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ExplorationSource {
    /**
     * Answer of coverage(): PENDING means the map inventory or the region's tiles are not read
     * yet, and UNAVAILABLE means reading them failed or was refused.
     */
    public enum Coverage {
        KNOWN,
        UNKNOWN,
        PENDING,
        UNAVAILABLE
    }

    /**
     * x and z are region coordinates, each region spanning 32 by 32 chunks or 512 by 512 blocks.
     */
    private record Region(String dimension, int x, int z) {
    }

    /**
     * Packed region coordinates found among a dimension's map tiles; valid is false when the
     * listing failed or was over budget.
     */
    private record Inventory(Set<Long> regions, boolean valid) {
    }

    /**
     * A single daemon worker with a queue of 16 tasks; when the queue is full, AbortPolicy throws
     * and submit() runs the caller's rejection callback instead.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), runnable -> {
                Thread thread = new Thread(runnable, "jmqol-map-footprints");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Hand-off from the worker thread: it posts closures here, and tick() runs them on the
     * caller's thread.
     */
    private final ConcurrentLinkedQueue<Runnable> completed = new ConcurrentLinkedQueue<>();
    private final Map<String, Inventory> inventories = new HashMap<>();
    /**
     * A region is in at most one of pending, loaded or unavailable, which prefetch() checks so
     * that no region is read twice.
     */
    private final Set<Region> pending = new HashSet<>();
    private final Set<Region> loaded = new HashSet<>();
    private final Set<Region> unavailable = new HashSet<>();
    private final Set<String> inventoryPending = new HashSet<>();
    private ExplorationIndex index = new ExplorationIndex();
    /**
     * Cached merge of index and painted, valid while displayRevision equals revision.
     */
    private ExplorationIndex displayIndex;
    /**
     * Insertion-ordered, so eviction drops the oldest region first; re-putting an existing key
     * keeps its place.
     */
    private final Map<Region, BitSet> painted = new LinkedHashMap<>();
    private long displayRevision = -1L;
    private String paintedContext = "";
    private Path root;
    private Path ownFile;
    /**
     * Incremented by close(); background results carry the epoch they were submitted under and are
     * ignored once it differs.
     */
    private long epoch;
    private long revision;

    public boolean inWorld(Path directory) {
        // root is the world folder, two levels above the directory passed to open().
        return root != null && root.equals(directory.toAbsolutePath().normalize());
    }

    public long session() {
        return epoch;
    }

    /**
     * A non-empty context switches display and coverage to painted regions only; changing it
     * discards all painted data and cached distances.
     */
    public void paintedContext(String context) {
        if (paintedContext.equals(context)) {
            return;
        }
        paintedContext = context;
        painted.clear();
        distances.clear();
        changed();
    }

    public void paintedRegion(String dimension, int x, int z, BitSet bits) {
        Region region = new Region(dimension, x, z);
        // A region holds 1024 chunk bits, so a set bit beyond index 1023 makes the whole update be
        // ignored.
        if (bits.length() > 1024) {
            return;
        }
        BitSet previous = painted.get(region);
        if (bits.equals(previous)) {
            return;
        }
        BitSet added = (BitSet) bits.clone();
        if (previous != null) {
            added.andNot(previous);
        }
        // Checks that no bit was cleared: previous {1,2} and bits {2,3} give added {3}, and 2 != 2
        // + 1, so distances are rebuilt instead of shortened.
        boolean monotonic = previous == null || bits.cardinality() == previous.cardinality() + added.cardinality();
        painted.put(region, (BitSet) bits.clone());
        boolean evicted = false;
        // Evicting drops known chunks, which can lengthen distances, so it also forces a cache
        // clear below.
        while (painted.size() > 128) {
            painted.remove(painted.keySet().iterator().next());
            evicted = true;
        }
        // Incremental shortening only fits the painted-only display; with an empty context,
        // painted regions replace parts of a copied index, so the cache is dropped.
        if (monotonic && !evicted && !paintedContext.isEmpty()) {
            shorten(dimension, x, z, added);
        } else {
            distances.clear();
        }
        changed();
    }

    public void forgetPaintedRegion(String dimension, int x, int z) {
        if (painted.remove(new Region(dimension, x, z)) != null) {
            distances.clear();
            changed();
        }
    }

    private void changed() {
        revision++;
        displayIndex = null;
    }

    private ExplorationIndex displayIndex() {
        if (displayIndex == null || displayRevision != revision) {
            if (paintedContext.isEmpty() && painted.isEmpty()) {
                // With nothing painted, the live index object itself is shown, so later marks
                // appear without a copy.
                displayIndex = index;
            } else {
                displayIndex = paintedContext.isEmpty() ? index.copy() : new ExplorationIndex();
                painted.forEach((region, bits) -> displayIndex.replaceRegion(region.dimension, region.x, region.z, bits));
            }
            displayRevision = revision;
        }
        return displayIndex;
    }

    private void shorten(String dimension, int rx, int rz, BitSet added) {
        if (distances.isEmpty() || !dimension.equals(distanceDimension) || added.isEmpty()) {
            return;
        }
        // Caps the cost of shortening: 1024 new bits against 8192 cached entries is about 8.4
        // million checks, so the cache is cleared instead.
        if ((long) added.cardinality() * distances.size() > 2_000_000L) {
            distances.clear();
            return;
        }
        for (int bit = added.nextSetBit(0); bit >= 0 && bit < 1024; bit = added.nextSetBit(bit + 1)) {
            // The bit index is row-major within the region: region (-1, 2) with bit 33 gives chunk
            // (-32 + 1, 64 + 1) = (-31, 65).
            shorten(rx * 32 + bit % 32, rz * 32 + bit / 32);
        }
    }

    private void shorten(int chunkX, int chunkZ) {
        for (ObjectBidirectionalIterator<Long2DoubleMap.Entry> iterator = distances.long2DoubleEntrySet().fastIterator(); iterator.hasNext();) {
            Long2DoubleMap.Entry entry = iterator.next();
            double old = entry.getDoubleValue();
            // Zero is already the minimum and cannot shrink.
            if (old == 0.0D) {
                continue;
            }
            long key = entry.getLongKey();
            int cx = (int) (key >> 32);
            int cz = (int) key;
            double distance = ExplorationIndex.chunkDistance(cx * 16 + 8, cz * 16 + 8, chunkX, chunkZ);
            // Only lowers entries, and only to values within the current radius, so the result
            // matches what a full recomputation would find for this new chunk.
            if (distance <= distanceRadius && distance < old) {
                entry.setValue(distance);
            }
        }
    }

    /**
     * LRU cache of chunk-center distances, valid for one dimension and radius at a time; access
     * moves an entry to the end, and trimming removes from the front.
     */
    private final Long2DoubleLinkedOpenHashMap distances = new Long2DoubleLinkedOpenHashMap(8192);
    private String distanceDimension;
    private int distanceRadius = -1;

    public ExplorationSource() {
        // NaN marks a cache miss in centerDistance(), since real distances are never NaN here.
        distances.defaultReturnValue(Double.NaN);
    }

    public long revision() {
        return revision;
    }

    public ExplorationIndex index() {
        return index;
    }

    public boolean ready(String dimension) {
        Inventory inventory = inventories.get(dimension);
        return inventory != null && inventory.valid;
    }

    public void open(Path directory) {
        if (directory == null) {
            return;
        }
        Path file = directory.resolve("exploration-v2.bin");
        if (file.equals(ownFile)) {
            return;
        }
        // Chunks received while no world was open are kept and merged into the loaded index, even
        // if loading fails and the index stays empty.
        ExplorationIndex received = root == null ? index : null;
        close();
        ownFile = directory.resolve("exploration-v2.bin");
        root = directory.toAbsolutePath().normalize().getParent().getParent();
        try {
            index = ExplorationIndex.load(ownFile);
        } catch (IOException exception) {
            JourneyMapBiomeAddon.LOGGER.warn("Local exploration index unavailable; native maps will still be imported", exception);
        }
        if (received != null) {
            index.mergeFrom(received);
        }
        distances.clear();
        changed();
    }

    public void close() {
        if (ownFile != null) {
            try {
                index.save(ownFile);
            } catch (IOException exception) {
                JourneyMapBiomeAddon.LOGGER.warn("Local exploration could not be saved", exception);
            }
        }
        // Bumping the epoch makes any still-running reads discard their results in tick().
        epoch++;
        root = null;
        ownFile = null;
        inventories.clear();
        pending.clear();
        loaded.clear();
        unavailable.clear();
        inventoryPending.clear();
        index = new ExplorationIndex();
        painted.clear();
        paintedContext = "";
        distances.clear();
        changed();
    }

    public void received(String dimension, int x, int z) {
        long old = index.revision();
        index.mark(dimension, x, z);
        // Only a newly marked chunk changes the revision, and with a painted context the index is
        // not displayed at all.
        if (old != index.revision() && paintedContext.isEmpty()) {
            if (dimension.equals(distanceDimension)) {
                // Without painted regions the display is the index itself, so one new chunk can
                // only shorten distances.
                if (painted.isEmpty()) {
                    shorten(x, z);
                } else {
                    distances.clear();
                }
            }
            changed();
        }
    }

    public void tick() {
        // Applies at most 16 queued results per call, so a large backlog is spread across several
        // ticks.
        for (int i = 0; i < 16; i++) {
            Runnable work = completed.poll();
            if (work == null) {
                return;
            }
            work.run();
        }
    }

    private static long pack(int x, int z) {
        // The mask stops a negative z from filling the high bits: pack(-1, -2) is
        // 0xFFFFFFFFFFFFFFFE, and it unpacks as key >> 32 = -1 and (int) key = -2.
        return (((long) x) << 32) | (z & 0xFFFFFFFFL);
    }

    private Path dimensionPath(String dimension) {
        if (root == null) {
            return null;
        }
        // "minecraft:overworld" becomes "overworld", and "mod:realm" becomes "mod~realm".
        String name = dimension.startsWith("minecraft:") ? dimension.substring(10) : dimension.replace(':', '~');
        Path path = root.resolve(name).normalize();
        // A name that normalizes to a path outside root yields null, and prefetch() then does
        // nothing.
        return path.startsWith(root) ? path : null;
    }

    public void prefetch(String dimension, double minX, double minZ, double maxX, double maxZ, int radius) {
        Path directory = dimensionPath(dimension);
        if (directory == null) {
            return;
        }
        Inventory inventory = inventories.get(dimension);
        if (inventory == null) {
            // Only one inventory scan runs per dimension; the first call just queues it and
            // returns.
            if (!inventoryPending.add(dimension)) {
                return;
            }
            long token = epoch;
            Path worldRoot = root;
            // The worker uses only captured locals, and the rejection callback clears the pending
            // flag so a later prefetch retries.
            submit(() -> {
                Set<Long> regions = new HashSet<>();
                boolean valid = true;
                try {
                    if (!Files.isDirectory(worldRoot)) {
                        valid = false;
                    } else {
                        for (String layer : List.of("biome", "day")) {
                            Path folder = directory.resolve(layer);
                            if (Files.notExists(folder)) {
                                continue;
                            }
                            try (Stream<Path> files = Files.list(folder)) {
                                int count = 0;
                                for (Iterator<Path> iterator = files.iterator(); iterator.hasNext();) {
                                    Path path = iterator.next();
                                    String name = path.getFileName().toString();
                                    if (!name.matches("-?\\d+,-?\\d+\\.png")) {
                                        continue;
                                    }
                                    // The budget counts matching files per layer, and exceeding it
                                    // lands in the catch below, which marks the whole inventory
                                    // invalid.
                                    if (++count > 16_384) {
                                        throw new IOException("Map inventory exceeds budget");
                                    }
                                    String[] xy = name.substring(0, name.length() - 4).split(",");
                                    regions.add(pack(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    valid = false;
                }
                Inventory result = new Inventory(Set.copyOf(regions), valid);
                completed.add(() -> {
                    if (epoch != token) {
                        return;
                    }
                    inventoryPending.remove(dimension);
                    inventories.put(dimension, result);
                    if (paintedContext.isEmpty()) {
                        changed();
                    }
                });
            }, () -> inventoryPending.remove(dimension));
            return;
        }
        if (!inventory.valid) {
            return;
        }
        // Expands the view by the radius and converts to region indices: minX = -100 with radius
        // 200 gives floor(-300 / 512) = -1.
        int x0 = (int) Math.floor((minX - radius) / 512.0D);
        int x1 = (int) Math.floor((maxX + radius) / 512.0D);
        int z0 = (int) Math.floor((minZ - radius) / 512.0D);
        int z1 = (int) Math.floor((maxZ + radius) / 512.0D);
        int scheduled = 0;
        for (long encoded : inventory.regions) {
            int rx = (int) (encoded >> 32);
            int rz = (int) encoded;
            if (rx < x0 || rx > x1 || rz < z0 || rz > z1) {
                continue;
            }
            Region region = new Region(dimension, rx, rz);
            if (loaded.contains(region) || unavailable.contains(region) || pending.contains(region)) {
                continue;
            }
            // At most four new region reads are queued per call, taken in the set's iteration
            // order.
            if (scheduled++ >= 4) {
                break;
            }
            pending.add(region);
            long token = epoch;
            submit(() -> {
                BitSet bits = new BitSet(1024);
                boolean valid = true;
                try {
                    for (String layer : List.of("biome", "day")) {
                        Path file = directory.resolve(layer).resolve(rx + "," + rz + ".png");
                        if (Files.notExists(file)) {
                            continue;
                        }
                        readFootprint(file, bits);
                    }
                } catch (Exception exception) {
                    valid = false;
                }
                boolean good = valid;
                completed.add(() -> {
                    if (epoch != token) {
                        return;
                    }
                    pending.remove(region);
                    // Once the index holds 4096 regions, further footprints are refused and their
                    // regions marked unavailable.
                    if (good && index.regionCount() < 4096) {
                        index.mergeRegion(dimension, rx, rz, bits);
                        loaded.add(region);
                        if (paintedContext.isEmpty()) {
                            if (painted.isEmpty()) {
                                // Merging only adds chunks, so shortening by every footprint bit
                                // is enough; bits already known cannot lower any distance.
                                shorten(dimension, rx, rz, bits);
                            } else {
                                distances.clear();
                            }
                            changed();
                        }
                    } else {
                        unavailable.add(region);
                        if (paintedContext.isEmpty()) {
                            changed();
                        }
                    }
                });
            }, () -> pending.remove(region));
        }
    }

    private void submit(Runnable task, Runnable rejected) {
        try {
            io.execute(task);
        } catch (RejectedExecutionException exception) {
            rejected.run();
        }
    }

    private static void readFootprint(Path file, BitSet bits) throws IOException {
        // Rejects files over 4 MiB before any decoding starts.
        if (Files.size(file) > 4 * 1024 * 1024) {
            throw new IOException("Map PNG exceeds budget");
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
            if (input == null) {
                throw new IOException("PNG unavailable");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("No PNG reader");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                // Checks the size from the header before read(0) decodes the pixels.
                if (reader.getWidth(0) != 512 || reader.getHeight(0) != 512) {
                    throw new IOException("Unexpected map dimensions");
                }
                BufferedImage image = reader.read(0);
                for (int cz = 0; cz < 32; cz++) {
                    for (int cx = 0; cx < 32; cx++) {
                        boolean known = false;
                        for (int z = cz * 16; z < cz * 16 + 16 && !known; z++) {
                            for (int x = cx * 16; x < cx * 16 + 16; x++) {
                                // A chunk counts as known if any of its 16 by 16 pixels has
                                // non-zero alpha; the break plus the !known loop condition stop
                                // scanning at the first such pixel.
                                if (image.getRGB(x, z) >>> 24 != 0) {
                                    known = true;
                                    break;
                                }
                            }
                        }
                        if (known) {
                            bits.set(cz * 32 + cx);
                        }
                    }
                }
            } finally {
                reader.dispose();
            }
        }
    }

    public Coverage coverage(String dimension, int x, int z) {
        int cx = Math.floorDiv(x, 16);
        int cz = Math.floorDiv(z, 16);
        // Negative blocks floor correctly: x = -1 gives chunk -1, region -1, and column
        // floorMod(-1, 32) = 31.
        BitSet live = painted.get(new Region(dimension, Math.floorDiv(cx, 32), Math.floorDiv(cz, 32)));
        if (live != null) {
            return live.get(Math.floorMod(cz, 32) * 32 + Math.floorMod(cx, 32)) ? Coverage.KNOWN : Coverage.UNKNOWN;
        }
        if (!paintedContext.isEmpty()) {
            // With a painted context only painted regions count as known.
            return Coverage.UNKNOWN;
        }
        if (index.contains(dimension, cx, cz)) {
            return Coverage.KNOWN;
        }
        // From here on, chunks missing from the index are classed by how far their map tiles have
        // been read.
        Inventory inventory = inventories.get(dimension);
        if (inventory == null) {
            return Coverage.PENDING;
        }
        if (!inventory.valid) {
            return Coverage.UNAVAILABLE;
        }
        Region region = new Region(dimension, Math.floorDiv(x, 512), Math.floorDiv(z, 512));
        if (unavailable.contains(region)) {
            return Coverage.UNAVAILABLE;
        }
        // A region listed on disk but not yet loaded may still add chunks, so it reports PENDING;
        // otherwise the chunk is plainly unexplored.
        return inventory.regions.contains(pack(region.x, region.z)) && !loaded.contains(region) ? Coverage.PENDING : Coverage.UNKNOWN;
    }

    public double distance(String dimension, int x, int z, int radius) {
        // Bilinear interpolation between the distances of the four surrounding chunk centers.
        double gx = (x - 8) / 16.0D;
        double gz = (z - 8) / 16.0D;
        // Grid coordinates put chunk centers on integers: x = 24 gives 1.0, the center of chunk 1,
        // and x = 16 gives 0.5, halfway between the centers of chunks 0 and 1.
        int cx = (int) Math.floor(gx);
        int cz = (int) Math.floor(gz);
        double tx = gx - cx;
        double tz = gz - cz;
        double a = centerDistance(dimension, cx, cz, radius);
        double b = centerDistance(dimension, cx + 1, cz, radius);
        double c = centerDistance(dimension, cx, cz + 1, radius);
        double d = centerDistance(dimension, cx + 1, cz + 1, radius);
        return (a * (1.0D - tx) + b * tx) * (1.0D - tz) + (c * (1.0D - tx) + d * tx) * tz;
    }

    private double centerDistance(String dimension, int cx, int cz, int radius) {
        // Chunks contained in the displayed index are at distance zero; other results are cached.
        if (displayIndex().contains(dimension, cx, cz)) {
            return 0;
        }
        // Cached values depend on dimension and radius, so a change to either resets the cache.
        if (radius != distanceRadius || !dimension.equals(distanceDimension)) {
            distances.clear();
            distanceDimension = dimension;
            distanceRadius = radius;
        }
        long key = pack(cx, cz);
        // Also marks the entry most recently used, so the trim below evicts the coldest entries.
        double found = distances.getAndMoveToLast(key);
        if (!Double.isNaN(found)) {
            return found;
        }
        double distance = displayIndex().distance(dimension, cx * 16 + 8, cz * 16 + 8, radius);
        distances.putAndMoveToLast(key, distance);
        while (distances.size() > 8192) {
            distances.removeFirstDouble();
        }
        return distance;
    }
}
