/*
 * Biome tiles saved on disk, one folder per server, world, fingerprint and token under the root:
 * <digest of server>/<world>/<fingerprint>/<digest of token>/<digest of tile key>.bin. A file holds
 * its tile key, the palette ids with their colours, the 4096 samples and, when known, the 121
 * heights. Reads check everything and give empty for a file that is not there or belongs to
 * another key; a damaged file throws. trim() keeps the whole root under a fixed size, dropping
 * the oldest written files first. Callers run all of this on one disk thread.
 */
package de.quavarix.jmqol.cache;

import de.quavarix.jmqol.config.JsonConfigFile;
import de.quavarix.jmqol.map.HeightTile;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.MapPayloads;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

public final class BiomeTileStore {
    private static final int MAGIC = 0x4A4D4254, VERSION = 1, MAX_FILE = 4 << 20;
    private static final long CAP = 128L << 20;

    /** Where a tile set belongs: a server address, a world, its fingerprint and the client's token. */
    public record Scope(String server, UUID world, String fingerprint, String token) {}

    /** A saved tile; heights is null or the 121 heights of the tile's 11 x 11 grid. */
    public record Tile(MapPayloads.Result biomes, short[] heights) {}

    private final Path root;

    public BiomeTileStore(Path root) { this.root = root; }

    public static String digestHex(byte[] data) { return HexFormat.of().formatHex(WorldCacheIdentity.sha256().digest(data)); }

    public Optional<Tile> read(Scope scope, TileKey key, UUID session) throws IOException {
        byte[] data;
        try {
            Path file = file(scope, key);
            if (Files.size(file) > MAX_FILE) throw new IOException("Saved tile too large: " + file);
            data = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Not a saved tile");
        TileKey stored = new TileKey(in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        if (!stored.equals(key)) return Optional.empty();
        int count = in.readInt();
        if (count < 1 || count > TileKey.SAMPLES) throw new IOException("Bad palette size");
        List<String> biomes = new ArrayList<>(count);
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) { biomes.add(in.readUTF()); colors[i] = in.readInt(); }
        short[] samples = shorts(in, TileKey.SAMPLES);
        int heightCount = in.readInt();
        if (heightCount != 0 && heightCount != HeightTile.COUNT) throw new IOException("Bad height count");
        short[] heights = heightCount == 0 ? null : shorts(in, heightCount);
        if (in.read() != -1) throw new IOException("Trailing data in saved tile");
        return Optional.of(new Tile(new MapPayloads.Result(session, 0, key, biomes, colors, samples), heights));
    }

    public void write(Scope scope, Tile tile) throws IOException {
        MapPayloads.Result result = tile.biomes();
        TileKey key = result.key();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16_384);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC); out.writeInt(VERSION);
        out.writeUTF(key.dimension()); out.writeInt(key.y()); out.writeInt(key.lod()); out.writeInt(key.x()); out.writeInt(key.z());
        out.writeInt(result.biomes().size());
        for (int i = 0; i < result.biomes().size(); i++) { out.writeUTF(result.biomes().get(i)); out.writeInt(result.colors()[i]); }
        for (short sample : result.samples()) out.writeShort(sample);
        short[] heights = tile.heights();
        if (heights != null && heights.length != HeightTile.COUNT) throw new IllegalArgumentException("A tile has 121 heights");
        out.writeInt(heights == null ? 0 : heights.length);
        if (heights != null) for (short height : heights) out.writeShort(height);
        JsonConfigFile.write(file(scope, key), bytes.toByteArray());
    }

    /** Deletes the oldest written files until the whole root holds at most CAP bytes. */
    public void trim() throws IOException {
        if (!Files.isDirectory(root)) return;
        record Saved(Path file, long size, long written) {}
        List<Saved> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk::iterator) {
                BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                if (attributes.isRegularFile()) files.add(new Saved(file, attributes.size(), attributes.lastModifiedTime().toMillis()));
            }
        }
        long total = files.stream().mapToLong(Saved::size).sum();
        files.sort(Comparator.comparingLong(Saved::written));
        for (int i = 0; i < files.size() && total > CAP; i++) {
            Files.deleteIfExists(files.get(i).file());
            total -= files.get(i).size();
        }
    }

    /** Deletes the scope's token folder; the empty token deletes every token of that world. */
    public void reset(Scope scope) throws IOException {
        Path folder = scope.token().isEmpty() ? world(scope) : world(scope).resolve(digest(scope.token()));
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }

    private Path world(Scope scope) {
        return root.resolve(digest(scope.server())).resolve(scope.world().toString()).resolve(digest(scope.fingerprint()));
    }

    private Path file(Scope scope, TileKey key) {
        return world(scope).resolve(digest(scope.token()))
                .resolve(digest(key.dimension() + '/' + key.y() + '/' + key.lod() + '/' + key.x() + '/' + key.z()) + ".bin");
    }

    private static String digest(String text) { return digestHex(text.getBytes(StandardCharsets.UTF_8)); }

    private static short[] shorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) values[i] = in.readShort();
        return values;
    }
}
