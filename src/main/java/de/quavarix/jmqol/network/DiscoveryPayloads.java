/*
 * Defines the client–server packets of a biome search. The client asks for a dimension's biome ids
 * with CatalogRequest and receives a Catalog. It then starts a search with SearchRequest and
 * receives SearchUpdate messages that carry a session, an id, a state and progress counters. Every
 * record validates its fields in its constructor, and every decoder ends in that constructor, so
 * malformed incoming data throws during decoding instead of yielding a payload. register must run
 * before any of these packets are sent or received.
 */
package de.quavarix.jmqol.network;

import de.quavarix.jmqol.map.BiomeCustomization;
import de.quavarix.jmqol.map.TileKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class DiscoveryPayloads {
    private DiscoveryPayloads() {}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("jmqol", "v2/" + name));
    }

    /**
     * Adapts a plain writer and reader to StreamCodec.of, so each record can pass two lambdas
     * typed on RegistryFriendlyByteBuf.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            BiConsumer<RegistryFriendlyByteBuf, T> w, Function<RegistryFriendlyByteBuf, T> r) {
        return StreamCodec.of(w::accept, r::apply);
    }

    /**
     * Writes dimension, y, x, z in this order, which must match the argument order the reader
     * below passes to TileKey; the key's lod is never sent.
     */
    private static void writeKey(RegistryFriendlyByteBuf b, TileKey k) {
        b.writeUtf(k.dimension(), 256);
        b.writeInt(k.y());
        b.writeInt(k.x());
        b.writeInt(k.z());
    }

    private static TileKey readKey(RegistryFriendlyByteBuf b) {
        // The writer sends no lod, so a decoded key always carries the constant 0 given here; the
        // request records accept only lod 0 contexts, which keeps what is sent and what is rebuilt
        // the same.
        return new TileKey(b.readUtf(256), b.readInt(), 0, b.readInt(), b.readInt());
    }

    public record CatalogRequest(UUID session, TileKey context) implements CustomPacketPayload {
        public CatalogRequest {
            Objects.requireNonNull(session);
            // Only lod 0 keys can be sent, because writeKey() drops the lod on the wire; a null
            // context fails here with a NullPointerException from the lod() call.
            if (context.lod() != 0) throw new IllegalArgumentException("Base context required");
        }

        public static final CustomPacketPayload.Type<CatalogRequest> TYPE = DiscoveryPayloads.type("biome_catalog_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, CatalogRequest> CODEC =
                codec((b, p) -> {
                    b.writeUUID(p.session());
                    writeKey(b, p.context());
                }, b -> new CatalogRequest(b.readUUID(), readKey(b)));

        @Override
        public CustomPacketPayload.Type<CatalogRequest> type() {
            return TYPE;
        }
    }

    public record Catalog(UUID session, String dimension, List<String> biomes) implements CustomPacketPayload {
        /**
         * Caps the number of biome ids; the decoder checks it before reading any id, and the
         * constructor checks it again.
         */
        public static final int LIMIT = 2048;

        public Catalog {
            Objects.requireNonNull(session);
            // Built only so that TileKey checks the dimension id.
            new TileKey(dimension, 64, 0, 0, 0);
            // List.copyOf makes the stored list unmodifiable and throws on null elements.
            biomes = List.copyOf(biomes);
            // Comparing against a HashSet detects duplicates: ["a", "a"] gives a set of size 1
            // against a list of size 2 and is rejected.
            if (biomes.size() > LIMIT || new HashSet<>(biomes).size() != biomes.size()) {
                throw new IllegalArgumentException("Invalid biome catalog");
            }
            biomes.forEach(BiomeCustomization::validateId);
        }

        public static final CustomPacketPayload.Type<Catalog> TYPE = DiscoveryPayloads.type("biome_catalog");
        public static final StreamCodec<RegistryFriendlyByteBuf, Catalog> CODEC = codec((b, p) -> {
            b.writeUUID(p.session());
            b.writeUtf(p.dimension(), 256);
            // The count precedes the ids so the decoder knows how many strings to read.
            b.writeVarInt(p.biomes().size());
            p.biomes().forEach(id -> b.writeUtf(id, 256));
        }, b -> {
            UUID s = b.readUUID();
            String d = b.readUtf(256);
            int n = b.readVarInt();
            // Checking the count before the loop keeps a huge or negative varint from driving the
            // reads.
            if (n < 0 || n > LIMIT) throw new IllegalArgumentException("Catalog too large");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < n; i++) ids.add(b.readUtf(256));
            return new Catalog(s, d, ids);
        });

        @Override
        public CustomPacketPayload.Type<Catalog> type() {
            return TYPE;
        }
    }

    public record SearchRequest(UUID session, int id, TileKey context, int x, int z, String biome)
            implements CustomPacketPayload {
        public SearchRequest {
            Objects.requireNonNull(session);
            BiomeCustomization.validateId(biome);
            // The origin must lie on multiples of 4 and inside the context tile, which spans 256
            // units per axis. For example, x = -4 gives floorDiv(-4, 256) = -1, so context.x()
            // must be -1, while x = -6 fails because -6 % 4 is -2. Widening to long before
            // Math.abs stops Integer.MIN_VALUE, whose int absolute value stays negative, from
            // slipping under the 30,000,000 bound.
            if (context.lod() != 0
                    || x % 4 != 0
                    || z % 4 != 0
                    || Math.floorDiv(x, 256) != context.x()
                    || Math.floorDiv(z, 256) != context.z()
                    || Math.abs((long) x) >= TileKey.WORLD_LIMIT
                    || Math.abs((long) z) >= TileKey.WORLD_LIMIT) {
                throw new IllegalArgumentException("Invalid search origin");
            }
        }

        public static final CustomPacketPayload.Type<SearchRequest> TYPE = DiscoveryPayloads.type("biome_search_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, SearchRequest> CODEC =
                codec((b, p) -> {
                    b.writeUUID(p.session());
                    b.writeInt(p.id());
                    writeKey(b, p.context());
                    b.writeInt(p.x());
                    b.writeInt(p.z());
                    b.writeUtf(p.biome(), 256);
                }, b -> new SearchRequest(
                        b.readUUID(), b.readInt(), readKey(b), b.readInt(), b.readInt(), b.readUtf(256)));

        @Override
        public CustomPacketPayload.Type<SearchRequest> type() {
            return TYPE;
        }
    }

    /**
     * Written with writeEnum as its ordinal, so both sides must list these constants in the same
     * order.
     */
    public enum State {
        SEARCHING,
        FOUND,
        NOT_FOUND,
        DENIED,
        BUSY,
        TIMED_OUT,
        UNSUPPORTED
    }

    public record SearchUpdate(
            UUID session,
            int id,
            State state,
            int x,
            int z,
            int checked,
            int total,
            int step,
            int radius)
            implements CustomPacketPayload {
        public SearchUpdate {
            Objects.requireNonNull(session);
            Objects.requireNonNull(state);
            // Bounds every counter and requires checked ≤ total, so checked 10 with total 5 is
            // rejected. The coordinates get the same long-widened bound as in SearchRequest, and
            // decoded values pass through this check too.
            if (checked < 0
                    || total < 0
                    || checked > total
                    || total > 270_400
                    || step < 0
                    || step > 4096
                    || radius < 0
                    || radius > 65536
                    || Math.abs((long) x) >= TileKey.WORLD_LIMIT
                    || Math.abs((long) z) >= TileKey.WORLD_LIMIT) {
                throw new IllegalArgumentException("Invalid search update");
            }
            // Only a FOUND update must name a position on multiples of 4; other states may carry
            // any in-range x and z.
            if (state == State.FOUND && (x % 4 != 0 || z % 4 != 0)) {
                throw new IllegalArgumentException("Quart target required");
            }
        }

        public static final CustomPacketPayload.Type<SearchUpdate> TYPE = DiscoveryPayloads.type("biome_search_update");
        public static final StreamCodec<RegistryFriendlyByteBuf, SearchUpdate> CODEC =
                codec((b, p) -> {
                    b.writeUUID(p.session());
                    b.writeInt(p.id());
                    b.writeEnum(p.state());
                    b.writeInt(p.x());
                    b.writeInt(p.z());
                    // The counters go out as varints, while id, x and z stay fixed four-byte ints;
                    // the reader below must consume them in exactly this order.
                    b.writeVarInt(p.checked());
                    b.writeVarInt(p.total());
                    b.writeVarInt(p.step());
                    b.writeVarInt(p.radius());
                }, b -> new SearchUpdate(
                        b.readUUID(),
                        b.readInt(),
                        b.readEnum(State.class),
                        b.readInt(),
                        b.readInt(),
                        b.readVarInt(),
                        b.readVarInt(),
                        b.readVarInt(),
                        b.readVarInt()));

        @Override
        public CustomPacketPayload.Type<SearchUpdate> type() {
            return TYPE;
        }
    }

    public static void register() {
        // Requests are registered serverbound and the catalog and updates clientbound, matching
        // the side that sends each one.
        PayloadTypeRegistry.serverboundPlay().register(CatalogRequest.TYPE, CatalogRequest.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SearchRequest.TYPE, SearchRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Catalog.TYPE, Catalog.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SearchUpdate.TYPE, SearchUpdate.CODEC);
    }
}
