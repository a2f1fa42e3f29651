/*
 * Defines two play-phase packets for an access check: the client sends AccessQuery with a session
 * UUID, and the server sends AccessInfo with a session UUID and a level from 0 to 4. Both types
 * must be registered through register before either is sent or received.
 */
package de.quavarix.jmqol.network;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class AccessPayloads {
    private AccessPayloads() {}

    /**
     * Builds the packet id in the jmqol namespace with a v2/ path prefix, so "access_info" becomes
     * jmqol:v2/access_info.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("jmqol", "v2/" + name));
    }

    public record AccessInfo(UUID session, int level) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AccessInfo> TYPE = AccessPayloads.type("access_info");
        public static final StreamCodec<RegistryFriendlyByteBuf, AccessInfo> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.session());
                    // The level goes out as a single byte; because the constructor limits it to
                    // 0..4, the signed readByte on decode returns the same value.
                    b.writeByte(p.level());
                },
                b -> new AccessInfo(b.readUUID(), b.readByte()));

        public AccessInfo(UUID session, int level) {
            // Decoding also goes through this constructor, so a received byte outside 0..4 throws
            // instead of producing a payload.
            if (level < 0 || level > 4) throw new IllegalArgumentException("Invalid level");
            this.session = session;
            this.level = level;
        }

        @Override
        public CustomPacketPayload.Type<AccessInfo> type() {
            return TYPE;
        }
    }

    public record AccessQuery(UUID session) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AccessQuery> TYPE = AccessPayloads.type("access_query");
        public static final StreamCodec<RegistryFriendlyByteBuf, AccessQuery> CODEC = StreamCodec.of(
                (b, p) -> b.writeUUID(p.session()),
                b -> new AccessQuery(b.readUUID()));

        @Override
        public CustomPacketPayload.Type<AccessQuery> type() {
            return TYPE;
        }
    }

    public static void register() {
        // AccessInfo is registered only for the clientbound direction and AccessQuery only for the
        // serverbound direction.
        PayloadTypeRegistry.clientboundPlay().register(AccessInfo.TYPE, AccessInfo.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AccessQuery.TYPE, AccessQuery.CODEC);
    }
}
