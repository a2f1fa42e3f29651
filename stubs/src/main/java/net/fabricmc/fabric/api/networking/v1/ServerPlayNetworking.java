// Stand-in for Fabric API's ServerPlayNetworking: receivers for client payloads and sending
// payloads to a player, as bytes through the codecs registered with PayloadTypeRegistry.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Offers only server() and player(); Fabric's own Context also gives a response sender for
     * replying.
     */
    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().codec(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for SERVERBOUND PLAY");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.clientChannels().contains(type.id().toString());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for CLIENTBOUND PLAY");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.getServer().registryAccess());
        codec.encode(buf, payload);
        player.connection.send(id.toString(), buf.toByteArray());
    }

    /** The host's dispatch of a payload that arrived from the player's client; false if unknown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(ServerPlayer player, Identifier id, byte[] body) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        PlayPayloadHandler handler = RECEIVERS.get(id);
        if (codec == null || handler == null) {
            return false;
        }
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(body, player.getServer().registryAccess()));
        MinecraftServer server = player.getServer();
        // The handler runs at once on the thread that called receive, with none of the hand-off to
        // the server thread that Fabric makes for play payloads.
        handler.receive(payload, new Context() {
            public MinecraftServer server() {
                return server;
            }

            public ServerPlayer player() {
                return player;
            }
        });
        return true;
    }
}
