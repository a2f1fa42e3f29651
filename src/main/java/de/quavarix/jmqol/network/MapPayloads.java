/*
 * Defines the version-2 map sync protocol between client and server. Each nested record is one
 * packet: its compact constructor validates the fields, and its stream codec writes them in a
 * fixed order and reads them back in that same order. Decoders check counts with bounded before
 * allocating, then rebuild the record through its constructor, so a malformed packet fails with
 * IllegalArgumentException on either side. Tile keys share writeKey and readKey. register must run
 * during setup so the Fabric registry knows each payload's direction and codec.
 */
package de.quavarix.jmqol.network;

import de.quavarix.jmqol.config.ConfigMigration;
import de.quavarix.jmqol.config.ServerPolicy;
import de.quavarix.jmqol.map.HeightTile;
import de.quavarix.jmqol.map.TileKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Network protocol v2. Tile payloads contain shared biome palettes. */
public final class MapPayloads {
    /**
     * Matches the "v2/" prefix that type puts on every payload id.
     */
    public static final int VERSION = 2;

    private MapPayloads() {}

    /**
     * Builds ids in the "jmqol" namespace under "v2/", so "hello" becomes jmqol:v2/hello; every
     * TYPE below comes from here, so each name must be unique within its direction.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("jmqol", "v2/" + name));
    }

    /**
     * Adapts a plain writer/reader pair to StreamCodec.of; the writer receives the buffer first
     * and the value second, which is the order the lambdas below use.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            BiConsumer<RegistryFriendlyByteBuf, T> write, Function<RegistryFriendlyByteBuf, T> read) {
        return StreamCodec.of(write::accept, read::apply);
    }

    public record Hello(int version) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Hello> TYPE = MapPayloads.type("hello");
        /**
         * The version goes out as a VarInt, so a small number such as 2 takes one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC =
                codec((b, p) -> b.writeVarInt(p.version), b -> new Hello(b.readVarInt()));
        @Override public CustomPacketPayload.Type<Hello> type() { return TYPE; }
    }

    public record Dimension(String id, int minY, int maxY) {
        /**
         * The id must be at most 256 characters and parse as an Identifier. minY must be at least
         * -2032, maxY at most 2032, and maxY strictly above minY, so (0, 0) is rejected. Dimension
         * has no codec of its own and travels only inside Capabilities.
         */
        public Dimension {
            if (id.length() > 256 || Identifier.tryParse(id) == null || minY < -2032
                    || maxY > 2032 || maxY <= minY) {
                throw new IllegalArgumentException("Invalid dimension descriptor");
            }
        }
    }

    public record Capabilities(UUID session, boolean allowed, String reason,
                               List<Dimension> dimensions, boolean admin, String policyJson)
            implements CustomPacketPayload {
        public Capabilities {
            // The list is copied first, so the checks and the record both use a snapshot that
            // callers cannot change afterwards.
            dimensions = List.copyOf(dimensions);
            if (policyJson == null || policyJson.length() > 32768) {
                throw new IllegalArgumentException("Policy too large");
            }
            // The policy text goes through ConfigMigration.decode after the null and length
            // checks; its return value is not kept.
            ConfigMigration.decode(policyJson);
            // These limits equal the caps passed to writeUtf and readUtf in CODEC, so any instance
            // that passes construction can also be encoded.
            if (dimensions.size() > 256 || reason.length() > 128) {
                throw new IllegalArgumentException("Capabilities too large");
            }
        }

        // Uses the default policy without admin rights.
        public Capabilities(UUID session, boolean allowed, String reason, List<Dimension> dimensions) {
            // The encoded default policy still goes through the 32768-character check in the
            // canonical constructor.
            this(session, allowed, reason, dimensions, false,
                    ConfigMigration.encode(ServerPolicy.defaults()));
        }

        public static final CustomPacketPayload.Type<Capabilities> TYPE = MapPayloads.type("capabilities");
        public static final StreamCodec<RegistryFriendlyByteBuf, Capabilities> CODEC =
                codec((b, p) -> {
                    // The write order is the wire layout, so the reader below must consume the
                    // fields in exactly this sequence.
                    b.writeUUID(p.session); b.writeBoolean(p.allowed); b.writeUtf(p.reason, 128);
                    b.writeVarInt(p.dimensions.size());
                    for (var d : p.dimensions) {
                        b.writeUtf(d.id, 256); b.writeInt(d.minY); b.writeInt(d.maxY);
                    }
                    b.writeBoolean(p.admin); b.writeUtf(p.policyJson, 32768);
                }, b -> {
                    UUID id = b.readUUID(); boolean allowed = b.readBoolean();
                    String reason = b.readUtf(128);
                    // The count is capped at 256 before the list is sized, so a huge VarInt cannot
                    // force a large allocation; each Dimension then validates its own entry as it
                    // is read.
                    int n = bounded(b.readVarInt(), 0, 256);
                    List<Dimension> ds = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Java evaluates arguments left to right, so the id, minY and maxY are
                        // read in the order they were written.
                        ds.add(new Dimension(b.readUtf(256), b.readInt(), b.readInt()));
                    }
                    // admin and policyJson are read last, as argument evaluation order guarantees,
                    // which matches the writer.
                    return new Capabilities(id, allowed, reason, ds, b.readBoolean(), b.readUtf(32768));
                });
        @Override public CustomPacketPayload.Type<Capabilities> type() { return TYPE; }
    }


    /** Identifies the world and its generation fingerprint for the client cache. */
    public record CacheIdentity(UUID session, UUID world, String fingerprint)
            implements CustomPacketPayload {
        public CacheIdentity {
            // The fingerprint must be exactly 64 lowercase hex characters, so uppercase text or
            // any other length is rejected.
            Objects.requireNonNull(session); Objects.requireNonNull(world);
            if (fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid generation fingerprint");
            }
        }

        public static final CustomPacketPayload.Type<CacheIdentity> TYPE =
                MapPayloads.type("cache_identity");
        public static final StreamCodec<RegistryFriendlyByteBuf, CacheIdentity> CODEC =
                codec((b, p) -> {
                    // The 64-character cap fits exactly, because the constructor allows no other
                    // length.
                    b.writeUUID(p.session); b.writeUUID(p.world); b.writeUtf(p.fingerprint, 64);
                },
                b -> new CacheIdentity(b.readUUID(), b.readUUID(), b.readUtf(64)));
        @Override public CustomPacketPayload.Type<CacheIdentity> type() { return TYPE; }
    }

    /**
     * Purpose travels as its ordinal in one byte, and readers accept only 0 to 2, so reordering or
     * adding constants changes what existing packets mean.
     */
    public enum Purpose { FULL_MAP, FOG_BAND, FOG_FULL }

    public record Request(UUID session, int id, TileKey key, Purpose purpose, int distance)
            implements CustomPacketPayload {
        public Request {
            // The distance range is inclusive, from 0 to 2048; the tile key is not checked here.
            if (purpose == null || distance < 0 || distance > 2048) {
                throw new IllegalArgumentException("Invalid request purpose/distance");
            }
        }

        // Defaults to a full-map request at distance 0.
        public Request(UUID session, int id, TileKey key) { this(session, id, key, Purpose.FULL_MAP, 0); }

        public static final CustomPacketPayload.Type<Request> TYPE = MapPayloads.type("tile_request");
        /**
         * On read, bounded checks the ordinal before it indexes values(), so a byte of 3 gives
         * IllegalArgumentException instead of an array index error; the distance is checked again
         * before the constructor runs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                codec((b, p) -> {
                    b.writeUUID(p.session); b.writeInt(p.id); writeKey(b, p.key);
                    b.writeByte(p.purpose.ordinal()); b.writeVarInt(p.distance);
                }, b -> new Request(b.readUUID(), b.readInt(), readKey(b),
                        Purpose.values()[bounded(b.readUnsignedByte(), 0, 2)],
                        bounded(b.readVarInt(), 0, 2048)));
        @Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
    }

    /**
     * Has no validation; it names a request only by session and id.
     */
    public record Cancel(UUID session, int id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Cancel> TYPE = MapPayloads.type("cancel");
        public static final StreamCodec<RegistryFriendlyByteBuf, Cancel> CODEC =
                codec((b, p) -> { b.writeUUID(p.session); b.writeInt(p.id); },
                        b -> new Cancel(b.readUUID(), b.readInt()));
        @Override public CustomPacketPayload.Type<Cancel> type() { return TYPE; }
    }

    /**
     * The reason is limited to 128 characters only by the writeUtf and readUtf caps.
     */
    public record Failure(UUID session, int id, String reason) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Failure> TYPE = MapPayloads.type("error");
        public static final StreamCodec<RegistryFriendlyByteBuf, Failure> CODEC =
                codec((b, p) -> { b.writeUUID(p.session); b.writeInt(p.id); b.writeUtf(p.reason, 128); },
                        b -> new Failure(b.readUUID(), b.readInt(), b.readUtf(128)));
        @Override public CustomPacketPayload.Type<Failure> type() { return TYPE; }
    }

    public record Result(UUID session, int id, TileKey key, List<String> biomes,
                         int[] colors, short[] samples) implements CustomPacketPayload {
        /**
         * A tile is a palette of biome ids, where colors[i] belongs to biomes.get(i), plus 4096
         * samples that each index into that palette.
         */
        public Result {
            biomes = List.copyOf(biomes);
            colors = colors.clone();
            samples = samples.clone();
            // Validate the internal model before serialization.
            if (biomes.isEmpty() || biomes.size() > 4096
                    || colors.length != biomes.size()
                    || samples.length != TileKey.SAMPLES) {
                throw new IllegalArgumentException("Invalid tile size");
            }
            // The running estimate counts up to 3 bytes per character plus 4 per entry. For
            // example, "minecraft:plains" has 16 characters, so it adds 52 toward the 110,000
            // limit.
            int bytes = 0;
            for (String biome : biomes) {
                if (biome.length() > 256 || Identifier.tryParse(biome) == null) {
                    throw new IllegalArgumentException("Invalid biome ID");
                }
                bytes += biome.length() * 3 + 4; // worst-case UTF-8 size plus the color int
            }
            if (bytes > 110_000) throw new IllegalArgumentException("Palette too large");
            // Samples are compared as unsigned values, so -1 counts as 65535 and fails; with a
            // three-entry palette only 0, 1 and 2 pass.
            for (short sample : samples) {
                if (Short.toUnsignedInt(sample) >= biomes.size()) {
                    throw new IllegalArgumentException("Invalid palette index");
                }
            }
        }

        public static final CustomPacketPayload.Type<Result> TYPE = MapPayloads.type("tile_result");
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC =
                codec((b, p) -> {
                    // Each palette entry is written as its name and then its color, followed by
                    // the 4096 samples at two bytes each.
                    b.writeUUID(p.session); b.writeInt(p.id); writeKey(b, p.key);
                    b.writeVarInt(p.biomes.size());
                    for (int i = 0; i < p.biomes.size(); i++) {
                        b.writeUtf(p.biomes.get(i), 256); b.writeInt(p.colors[i]);
                    }
                    for (short sample : p.samples) b.writeShort(sample);
                }, b -> {
                    UUID session = b.readUUID(); int id = b.readInt(); TileKey k = readKey(b);
                    // The palette size, from 1 to 4096, is checked before the name list and color
                    // array are allocated.
                    int n = bounded(b.readVarInt(), 1, 4096);
                    List<String> names = new ArrayList<>(n); int[] colors = new int[n]; int bytes = 0;
                    for (int i = 0; i < n; i++) {
                        String name = b.readUtf(256);
                        // The string codec validates max length, not UTF-8 byte size.
                        bytes += name.length() * 3 + 4;
                        // Checking after every name stops decoding as soon as the total passes the
                        // limit, instead of reading the whole palette first.
                        if (bytes > 110_000) throw new IllegalArgumentException("Palette too large");
                        names.add(name);
                        colors[i] = b.readInt();
                    }
                    // The sample count is fixed and not sent on the wire, so both sides must agree
                    // on 4096.
                    short[] data = new short[TileKey.SAMPLES];
                    for (int i = 0; i < data.length; i++) data[i] = b.readShort();
                    // The constructor repeats every check, including identifier parsing and
                    // palette index range.
                    return new Result(session, id, k, names, colors, data); });
        @Override public CustomPacketPayload.Type<Result> type() { return TYPE; }
    }


    public record HeightRequest(UUID session, int id, TileKey key, Purpose purpose, int distance)
            implements CustomPacketPayload {
        /**
         * Uses the same purpose and distance rules as Request but has its own type id.
         */
        public HeightRequest {
            if (purpose == null || distance < 0 || distance > 2048)
                throw new IllegalArgumentException("Invalid height request");
        }

        public static final CustomPacketPayload.Type<HeightRequest> TYPE =
                MapPayloads.type("height_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, HeightRequest> CODEC =
                codec((b, p) -> { b.writeUUID(p.session); b.writeInt(p.id); writeKey(b, p.key);
                    b.writeByte(p.purpose.ordinal()); b.writeVarInt(p.distance); },
                b -> new HeightRequest(b.readUUID(), b.readInt(), readKey(b),
                        Purpose.values()[bounded(b.readUnsignedByte(), 0, 2)],
                        bounded(b.readVarInt(), 0, 2048)));
        @Override public CustomPacketPayload.Type<HeightRequest> type() { return TYPE; }
    }

    public record Heights(UUID session, int id, TileKey key, short[] values)
            implements CustomPacketPayload {
        public Heights {
            values = values.clone();
            // 11 by 11 gives 121 values. Short.MIN_VALUE is accepted as a separate case; every
            // other value must lie between -2033 and 2032.
            if (values.length != HeightTile.COUNT) throw new IllegalArgumentException("Invalid height grid");
            for (short v : values)
                if (v != Short.MIN_VALUE && (v < -2033 || v > 2032))
                    throw new IllegalArgumentException("Invalid height value");
        }

        public static final CustomPacketPayload.Type<Heights> TYPE = MapPayloads.type("heights");
        public static final StreamCodec<RegistryFriendlyByteBuf, Heights> CODEC =
                codec((b, p) -> { b.writeUUID(p.session); b.writeInt(p.id); writeKey(b, p.key);
                    for (short v : p.values) b.writeShort(v); },
                b -> { UUID sessionId = b.readUUID(); int requestId = b.readInt();
                    TileKey heightKey = readKey(b); short[] samples = new short[HeightTile.COUNT];
                    // Exactly 121 shorts are read because the grid size is fixed and not sent on
                    // the wire.
                    for (int i = 0; i < samples.length; i++) samples[i] = b.readShort();
                    return new Heights(sessionId, requestId, heightKey, samples); });
        @Override public CustomPacketPayload.Type<Heights> type() { return TYPE; }
    }


    /** Batch of policy setting changes; keys and value sizes are checked here. */
    public record PolicyChange(UUID session, Map<String, String> changes)
            implements CustomPacketPayload {
        public PolicyChange {
            // Map.copyOf takes a snapshot and rejects null keys or values.
            changes = Map.copyOf(changes);
            // A batch must hold 1 to 16 entries. Keys are 1 to 64 letters or dots, and values are
            // at most 4096 characters.
            if (changes.isEmpty() || changes.size() > 16)
                throw new IllegalArgumentException("Invalid policy batch");
            int size = 0;
            for (var e : changes.entrySet()) {
                if (!e.getKey().matches("[A-Za-z.]{1,64}") || e.getValue().length() > 4096)
                    throw new IllegalArgumentException("Invalid setting");
                // The size counts 3 per character. One 64-character key with a 4096-character
                // value adds 12,480, so two such pairs reach 24,960 and exceed 24,000.
                size += (e.getKey().length() + e.getValue().length()) * 3;
            }
            if (size > 24_000) throw new IllegalArgumentException("Policy batch too large");
        }

        public static final CustomPacketPayload.Type<PolicyChange> TYPE =
                MapPayloads.type("policy_change");
        public static final StreamCodec<RegistryFriendlyByteBuf, PolicyChange> CODEC =
                codec((b, p) -> { b.writeUUID(p.session); b.writeVarInt(p.changes.size());
                    // The iteration order of the copied map is not specified, and the reader does
                    // not depend on order.
                    for (var e : p.changes.entrySet()) { b.writeUtf(e.getKey(), 64);
                        b.writeUtf(e.getValue(), 4096); } },
                b -> { UUID session = b.readUUID(); int n = bounded(b.readVarInt(), 1, 16);
                    Map<String, String> values = new HashMap<>(); int size = 0;
                    for (int i = 0; i < n; i++) {
                        String key = b.readUtf(64); String value = b.readUtf(4096);
                        size += (key.length() + value.length()) * 3;
                        // A non-null result from put means the key was repeated; the batch is
                        // rejected so a later value cannot silently replace an earlier one.
                        if (size > 24_000 || values.put(key, value) != null)
                            throw new IllegalArgumentException("Invalid policy batch");
                    }
                    // The constructor then applies the key pattern and the value length checks,
                    // which the loop above does not test.
                    return new PolicyChange(session, values); });
        @Override public CustomPacketPayload.Type<PolicyChange> type() { return TYPE; }
    }

    /**
     * The range is inclusive at both ends, and n comes back unchanged so the call can wrap a read
     * inline.
     */
    private static int bounded(int n, int min, int max) {
        if (n < min || n > max) throw new IllegalArgumentException("Invalid collection size");
        return n;
    }

    private static void writeKey(RegistryFriendlyByteBuf b, TileKey k) {
        // The key layout is dimension, y, lod, x, z. writeByte keeps only the low 8 bits of lod
        // and readKey reads it as unsigned, so only values from 0 to 255 come back unchanged.
        b.writeUtf(k.dimension(), 256); b.writeInt(k.y()); b.writeByte(k.lod());
        b.writeInt(k.x()); b.writeInt(k.z());
    }

    private static TileKey readKey(RegistryFriendlyByteBuf b) {
        // Arguments are evaluated left to right, which consumes the fields in the order writeKey
        // wrote them.
        return new TileKey(b.readUtf(256), b.readInt(), b.readUnsignedByte(),
                b.readInt(), b.readInt());
    }

    /**
     * The other payload groups are registered first, then this file's payloads for each direction.
     */
    public static void register() {
        DiscoveryPayloads.register();
        OverlayPayloads.register();
        PingPayloads.register();
        AccessPayloads.register();
        // Serverbound payloads go from client to server: the hello, tile and height requests,
        // cancellations and policy changes.
        PayloadTypeRegistry.serverboundPlay().register(Hello.TYPE, Hello.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Cancel.TYPE, Cancel.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HeightRequest.TYPE, HeightRequest.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PolicyChange.TYPE, PolicyChange.CODEC);
        // Clientbound payloads go from server to client: heights, cache identity, capabilities,
        // tile results and failures.
        PayloadTypeRegistry.clientboundPlay().register(Heights.TYPE, Heights.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CacheIdentity.TYPE, CacheIdentity.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Capabilities.TYPE, Capabilities.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Result.TYPE, Result.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Failure.TYPE, Failure.CODEC);
    }
}
