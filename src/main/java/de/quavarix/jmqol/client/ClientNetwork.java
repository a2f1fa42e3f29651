/*
 * Wraps Fabric client play networking for the addon's packets: register installs one global
 * receiver per channel id that decodes the buffer with the given codec, insists every byte was
 * consumed, and only then passes the packet and a Context holding the client to the handler. send
 * encodes a packet and transmits it only when the server accepts that channel.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.network.MapPayloads;

import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClientNetwork {
    private ClientNetwork() {
    }

    public static <T extends MapPayloads.Packet> void register(class_2960 id,
                                                              MapPayloads.Codec<T> codec,
                                                              BiConsumer<T, Context> handler) {
        ClientPlayNetworking.registerGlobalReceiver(id,
                (client, connection, buffer, response) -> {
                    try {
                        T packet = codec.decode(buffer);
                        // A codec that leaves bytes unread is treated as a decode failure, so a
                        // packet with the wrong layout never reaches the handler.
                        if (buffer.isReadable()) {
                            throw new IllegalArgumentException("Trailing packet data");
                        }
                        handler.accept(packet, new Context(client));
                    } catch (RuntimeException ex) {
                        // Exceptions from decoding, the trailing check or the handler all land
                        // here and are logged with the channel id and the exception, then dropped.
                        JourneyMapBiomeAddon.LOGGER.warn("Rejected or failed addon packet on {}", id, ex);
                    }
                });
    }

    public static void send(MapPayloads.Packet packet) {
        // When the channel is not sendable the packet is silently discarded rather than raising an
        // error.
        if (ClientPlayNetworking.canSend(packet.type())) {
            ClientPlayNetworking.send(packet.type(), MapPayloads.encode(packet));
        }
    }

    @Environment(EnvType.CLIENT)
    public record Context(class_310 client) {
    }
}
