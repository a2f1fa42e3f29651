/*
 * Defines the payloads for map pings: clients send PingRequest or PingSend to the server, and the
 * server sends Ping or TeamPing to clients. Each record checks its fields in its compact
 * constructor, and each decoder builds the record through that constructor, so a malformed packet
 * fails while it is being decoded. All four records share one dimension rule: at most 256
 * characters, in a lowercase namespace:path form.
 */
package de.quavarix.jmqol.network;

import de.quavarix.jmqol.map.MapPings;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PingPayloads {
    private PingPayloads() {}

    /**
     * Uses the same id scheme as the overlay payloads: the jmqol namespace with a v2/ path prefix.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("jmqol", "v2/" + name));
    }

    /**
     * matches must cover the whole string. "minecraft:the_nether" passes, while "Minecraft:x" and
     * "overworld" fail. The 256 limit is the same cap the codecs pass to writeUtf and readUtf.
     */
    private static void validateDimension(String id) {
        if (id.length() > 256 || !id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid dimension");
    }

    /**
     * Carries only a dimension and a position; no check is made beyond the dimension rule.
     */
    public record PingRequest(String dimension, int x, int y, int z) implements CustomPacketPayload {
        public PingRequest { validateDimension(dimension); }

        public static final CustomPacketPayload.Type<PingRequest> TYPE = PingPayloads.type("ping_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, PingRequest> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUtf(p.dimension, 256);
                    b.writeInt(p.x);
                    b.writeInt(p.y);
                    b.writeInt(p.z);
                }, b -> new PingRequest(b.readUtf(256), b.readInt(), b.readInt(), b.readInt()));
        @Override public Type<PingRequest> type() { return TYPE; }
    }

    /**
     * A ping addressed to an audience. A target is kept only when the audience is PLAYER.
     */
    public record PingSend(
            String dimension, int x, int y, int z, MapPings.Audience audience, UUID target)
            implements CustomPacketPayload {
        /**
         * Forcing target to null for other audiences keeps the encoder and decoder in step. The
         * encoder writes a UUID only when target is non-null, and the decoder reads one only when
         * the audience is PLAYER.
         */
        public PingSend {
            validateDimension(dimension);
            Objects.requireNonNull(audience);
            // Only player-targeted pings keep a target.
            if (audience == MapPings.Audience.PLAYER) Objects.requireNonNull(target);
            else target = null;
        }

        public static final CustomPacketPayload.Type<PingSend> TYPE = PingPayloads.type("ping_send");
        public static final StreamCodec<RegistryFriendlyByteBuf, PingSend> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUtf(p.dimension, 256);
                    b.writeInt(p.x);
                    b.writeInt(p.y);
                    b.writeInt(p.z);
                    // writeEnum sends the ordinal, so the order of the MapPings.Audience constants
                    // is part of the wire format.
                    b.writeEnum(p.audience);
                    if (p.target != null) b.writeUUID(p.target);
                }, b -> {
                    String dimension = b.readUtf(256);
                    int x = b.readInt();
                    int y = b.readInt();
                    int z = b.readInt();
                    MapPings.Audience audience = b.readEnum(MapPings.Audience.class);
                    return new PingSend(dimension, x, y, z, audience,
                            audience == MapPings.Audience.PLAYER ? b.readUUID() : null);
                });
        @Override public Type<PingSend> type() { return TYPE; }
    }

    /**
     * A ping delivered to a client. The sender name must be 1..64 chars and the lifetime 1..600
     * ticks.
     */
    public record Ping(UUID sender, String name, String dimension, int x, int y, int z, int ttlTicks)
            implements CustomPacketPayload {
        public Ping {
            Objects.requireNonNull(sender);
            if (name.isEmpty() || name.length() > 64) throw new IllegalArgumentException("Invalid sender name");
            validateDimension(dimension);
            if (ttlTicks < 1 || ttlTicks > 600) throw new IllegalArgumentException("Invalid ping lifetime");
        }

        public static final CustomPacketPayload.Type<Ping> TYPE = PingPayloads.type("ping");
        public static final StreamCodec<RegistryFriendlyByteBuf, Ping> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.sender);
                    b.writeUtf(p.name, 64);
                    b.writeUtf(p.dimension, 256);
                    b.writeInt(p.x);
                    b.writeInt(p.y);
                    b.writeInt(p.z);
                    // ttlTicks is sent as a VarInt, which takes one byte up to 127 and two bytes
                    // for larger values up to 600.
                    b.writeVarInt(p.ttlTicks);
                }, b -> new Ping(b.readUUID(), b.readUtf(64), b.readUtf(256),
                        b.readInt(), b.readInt(), b.readInt(), b.readVarInt()));
        @Override public Type<Ping> type() { return TYPE; }
    }

    /**
     * Like Ping, but the lifetime runs 0..2400 ticks and a color is added. A lifetime of 0 marks a
     * removal, as removal() reports.
     */
    public record TeamPing(
            UUID sender, String name, String dimension, int x, int y, int z, int ttlTicks, int color)
            implements CustomPacketPayload {
        public TeamPing {
            Objects.requireNonNull(sender);
            if (name.isEmpty() || name.length() > 64) throw new IllegalArgumentException("Invalid sender name");
            validateDimension(dimension);
            if (ttlTicks < 0 || ttlTicks > 2400) throw new IllegalArgumentException("Invalid ping lifetime");
            // Accepts -1 and every value from 0 through 0xFFFFFF; anything else is rejected.
            if (color < -1 || color > 0xFFFFFF) throw new IllegalArgumentException("Invalid color");
        }

        public boolean removal() { return ttlTicks == 0; }

        public static final CustomPacketPayload.Type<TeamPing> TYPE = PingPayloads.type("team_ping");
        public static final StreamCodec<RegistryFriendlyByteBuf, TeamPing> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.sender);
                    b.writeUtf(p.name, 64);
                    b.writeUtf(p.dimension, 256);
                    b.writeInt(p.x);
                    b.writeInt(p.y);
                    b.writeInt(p.z);
                    b.writeVarInt(p.ttlTicks);
                    // The color is sent as a fixed four-byte int, so -1 round-trips unchanged. The
                    // decoder reads all fields in this same order.
                    b.writeInt(p.color);
                }, b -> new TeamPing(b.readUUID(), b.readUtf(64), b.readUtf(256),
                        b.readInt(), b.readInt(), b.readInt(), b.readVarInt(), b.readInt()));
        @Override public Type<TeamPing> type() { return TYPE; }
    }

    /**
     * PingRequest and PingSend are registered serverbound, Ping and TeamPing clientbound. This
     * must run before any of these payloads is sent or received.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(PingRequest.TYPE, PingRequest.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PingSend.TYPE, PingSend.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Ping.TYPE, Ping.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TeamPing.TYPE, TeamPing.CODEC);
    }
}
