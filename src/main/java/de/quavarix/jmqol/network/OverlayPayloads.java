/*
 * Defines the network payloads for map overlay tiles. Clients send a slime or structure request
 * carrying a session, an id and a TileKey, and the server answers with a tile carrying a session,
 * id, key and state. Every record checks its fields in its compact constructor, and each decoder
 * ends by calling that constructor, so the same rules apply to payloads built locally and to
 * payloads read off the wire. Nothing on the wire is tagged, so each encoder and its decoder must
 * keep exactly the same field order. register() must run before any of these payloads is sent or
 * received.
 */
package de.quavarix.jmqol.network;

import de.quavarix.jmqol.map.BiomeCustomization;
import de.quavarix.jmqol.map.SlimeChunks;
import de.quavarix.jmqol.map.StructurePredictor;
import de.quavarix.jmqol.map.TileKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

public final class OverlayPayloads {
    private OverlayPayloads() {}

    /**
     * Builds ids in the jmqol namespace under a v2/ path, so "slime_request" becomes
     * jmqol:v2/slime_request. Both sides must agree on this string.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("jmqol", "v2/" + name));
    }

    /**
     * Wraps a plain writer and reader into a StreamCodec through method references, so each record
     * can define its codec as two lambdas.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            final BiConsumer<RegistryFriendlyByteBuf, T> w,
            final Function<RegistryFriendlyByteBuf, T> r) {
        return StreamCodec.of(w::accept, r::apply);
    }

    /**
     * Writes a TileKey as dimension (at most 256 chars), y, lod, x and z, and readKey must read in
     * the same order. lod goes out as one byte and comes back unsigned, so only values 0..255
     * survive the round trip; 256, for example, would read back as 0.
     */
    private static void writeKey(
            RegistryFriendlyByteBuf b,
            TileKey k) {
        b.writeUtf(k.dimension(), 256);
        b.writeInt(k.y());
        b.writeByte(k.lod());
        b.writeInt(k.x());
        b.writeInt(k.z());
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads happen in wire order and
     * land on TileKey's dimension, y, lod, x and z parameters.
     */
    private static TileKey readKey(RegistryFriendlyByteBuf b) {
        return new TileKey(b.readUtf(256), b.readInt(), b.readUnsignedByte(), b.readInt(), b.readInt());
    }

    /**
     * Asks for one slime tile. Only keys accepted by SlimeChunks.supported can be built, so an
     * unsupported key fails both when the request is created and when it is decoded.
     */
    public record SlimeRequest(UUID session, int id, TileKey key) implements CustomPacketPayload {
        public SlimeRequest {
            Objects.requireNonNull(session);
            if (!SlimeChunks.supported(key)) throw new IllegalArgumentException("Slime tiles need LOD 0..2");
        }

        public static final CustomPacketPayload.Type<SlimeRequest> TYPE = OverlayPayloads.type("slime_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, SlimeRequest> CODEC =
                OverlayPayloads.codec((b, p) -> {
                    b.writeUUID(p.session);
                    b.writeInt(p.id);
                    writeKey(b, p.key);
                }, b -> new SlimeRequest(b.readUUID(), b.readInt(), readKey(b)));
        @Override public Type<SlimeRequest> type() { return TYPE; }
    }

    /**
     * Sent by ordinal, so reordering or inserting constants changes what values already on the
     * wire mean.
     */
    public enum SlimeState { READY, DENIED, RATE_LIMIT }

    /**
     * A slime tile answer. The bits array is copied on construction and again on every bits()
     * call, so no caller can change the array the record holds.
     */
    public record SlimeTile(
            UUID session,
            int id,
            TileKey key,
            SlimeState state,
            long[] bits) implements CustomPacketPayload {
        public SlimeTile {
            Objects.requireNonNull(session);
            Objects.requireNonNull(state);
            if (!SlimeChunks.supported(key)) throw new IllegalArgumentException("Slime tiles need LOD 0..2");
            bits = bits.clone();
            // Only READY tiles carry bits; the word count must match the tile.
            if (bits.length != (state == SlimeState.READY ? SlimeChunks.words(key) : 0))
                throw new IllegalArgumentException("Invalid slime tile");
        }

        @Override
        public long[] bits() { return bits.clone(); }

        public static final CustomPacketPayload.Type<SlimeTile> TYPE = OverlayPayloads.type("slime_tile");
        public static final StreamCodec<RegistryFriendlyByteBuf, SlimeTile> CODEC =
                OverlayPayloads.codec((b, p) -> {
                    b.writeUUID(p.session);
                    b.writeInt(p.id);
                    writeKey(b, p.key);
                    // The state is one byte holding its ordinal, and the decoder rejects ordinals
                    // past the end of the enum.
                    b.writeByte(p.state.ordinal());
                    b.writeVarInt(p.bits.length);
                    for (long word : p.bits) b.writeLong(word);
                }, b -> {
                    UUID session = b.readUUID();
                    int id = b.readInt();
                    TileKey key = readKey(b);
                    int state = b.readUnsignedByte();
                    if (state >= SlimeState.values().length) throw new IllegalArgumentException("Invalid slime state");
                    int n = b.readVarInt();
                    // The word count is capped at 64 before the array is allocated, so a corrupt
                    // length cannot force a large allocation. The constructor then checks the
                    // count exactly against the key.
                    if (n < 0 || n > 64) throw new IllegalArgumentException("Invalid slime tile size");
                    long[] bits = new long[n];
                    for (int i = 0; i < n; i++) bits[i] = b.readLong();
                    return new SlimeTile(session, id, key, SlimeState.values()[state], bits);
                });
        @Override public Type<SlimeTile> type() { return TYPE; }
    }

    /**
     * Asks for one structure tile. Keys outside StructurePredictor.supported are rejected here,
     * both when the request is created and when it is decoded.
     */
    public record StructureRequest(UUID session, int id, TileKey key) implements CustomPacketPayload {
        public StructureRequest {
            Objects.requireNonNull(session);
            if (!StructurePredictor.supported(key)) throw new IllegalArgumentException("Structure tiles need LOD 0..3");
        }

        public static final CustomPacketPayload.Type<StructureRequest> TYPE =
                OverlayPayloads.type("structure_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureRequest> CODEC =
                OverlayPayloads.codec((b, p) -> {
                    b.writeUUID(p.session);
                    b.writeInt(p.id);
                    writeKey(b, p.key);
                }, b -> new StructureRequest(b.readUUID(), b.readInt(), readKey(b)));
        @Override public Type<StructureRequest> type() { return TYPE; }
    }

    /**
     * One predicted structure: an id checked by BiomeCustomization.validateId, and a box whose min
     * corner may equal its max corner but never exceed it.
     */
    public record StructureMark(String structure, int minX, int minZ, int maxX, int maxZ) {
        public StructureMark {
            BiomeCustomization.validateId(structure);
            if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Invalid bounds");
        }

        /**
         * The sum is taken in long so extreme coordinates cannot overflow, and floorDiv rounds
         * toward negative infinity. With minX -3 and maxX 0 this gives -2, whereas plain int
         * division would give -1.
         */
        public int centerX() { return (int) Math.floorDiv((long) minX + maxX, 2); }
        public int centerZ() { return (int) Math.floorDiv((long) minZ + maxZ, 2); }
    }

    public enum StructureState { READY, DENIED, BUSY }

    public record StructureTile(
            UUID session,
            int id,
            TileKey key,
            StructureState state,
            List<StructureMark> marks) implements CustomPacketPayload {
        /**
         * The most marks one tile may carry. Both the constructor and the decoder enforce this
         * limit.
         */
        public static final int LIMIT = 4096;

        public StructureTile {
            Objects.requireNonNull(session);
            Objects.requireNonNull(state);
            if (!StructurePredictor.supported(key)) throw new IllegalArgumentException("Structure tiles need LOD 0..3");
            // List.copyOf makes an unmodifiable copy and throws on null elements. Only READY tiles
            // may carry marks, and never more than LIMIT of them.
            marks = List.copyOf(marks);
            if (marks.size() > LIMIT || state != StructureState.READY && !marks.isEmpty())
                throw new IllegalArgumentException("Invalid structure tile");
        }

        public static final CustomPacketPayload.Type<StructureTile> TYPE = OverlayPayloads.type("structure_tile");
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureTile> CODEC =
                OverlayPayloads.codec((b, p) -> {
                    b.writeUUID(p.session);
                    b.writeInt(p.id);
                    writeKey(b, p.key);
                    b.writeByte(p.state.ordinal());
                    // Structure ids are written once as a palette; marks refer to them by index.
                    Map<String, Integer> palette = new LinkedHashMap<>();
                    // LinkedHashMap keeps insertion order, so each id's index equals the position
                    // at which it is written. For example, marks A, B, A give the palette A=0, B=1
                    // and the indices 0, 1, 0.
                    for (StructureMark m : p.marks) palette.putIfAbsent(m.structure, palette.size());
                    b.writeVarInt(palette.size());
                    for (String id : palette.keySet()) b.writeUtf(id, 256);
                    b.writeVarInt(p.marks.size());
                    for (StructureMark m : p.marks) {
                        b.writeVarInt(palette.get(m.structure));
                        b.writeInt(m.minX);
                        b.writeInt(m.minZ);
                        b.writeInt(m.maxX);
                        b.writeInt(m.maxZ);
                    }
                }, b -> {
                    UUID session = b.readUUID();
                    int id = b.readInt();
                    TileKey key = readKey(b);
                    int state = b.readUnsignedByte();
                    if (state >= StructureState.values().length) throw new IllegalArgumentException("Invalid structure state");
                    int ids = b.readVarInt();
                    // The palette size is capped at 1024 before any ids are read or the list is
                    // sized.
                    if (ids < 0 || ids > 1024) throw new IllegalArgumentException("Invalid structure palette");
                    List<String> palette = new ArrayList<>(ids);
                    for (int i = 0; i < ids; i++) palette.add(b.readUtf(256));
                    int n = b.readVarInt();
                    // The mark count is capped at LIMIT before the list is sized, matching the
                    // constructor's own bound.
                    if (n < 0 || n > LIMIT) throw new IllegalArgumentException("Invalid structure count");
                    List<StructureMark> marks = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        int index = b.readVarInt();
                        // Each index must point into the palette just read. The four ints after it
                        // are read left to right as minX, minZ, maxX and maxZ.
                        if (index < 0 || index >= ids) throw new IllegalArgumentException("Invalid structure index");
                        marks.add(new StructureMark(palette.get(index), b.readInt(), b.readInt(), b.readInt(), b.readInt()));
                    }
                    return new StructureTile(session, id, key, StructureState.values()[state], marks);
                });
        @Override public Type<StructureTile> type() { return TYPE; }
    }

    /**
     * Requests are registered serverbound and tiles clientbound. This must run before any of these
     * payloads is sent or received.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(SlimeRequest.TYPE, SlimeRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SlimeTile.TYPE, SlimeTile.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StructureRequest.TYPE, StructureRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StructureTile.TYPE, StructureTile.CODEC);
    }
}
