// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import gamehost.client.ClientHost;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Handles a received payload on the client thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().codec(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type is registered with ID " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the server has a receiver for that payload. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ClientHost.serverReceives(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientHost.send(payload);
    }

    /** The channels this client has receivers for (announced to the server on joining). */
    public static List<Identifier> receivers() {
        return List.copyOf(RECEIVERS.keySet());
    }

    /** The host's lookup: the receiver of a channel, or null. */
    public static PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }
}
