/*
 * Wraps Fabric server play networking: register installs one global receiver per channel id that
 * decodes incoming packets with the supplied codec, rejects any with unread trailing bytes, and
 * hands the packet plus a Context of server and sending player to the handler. send delivers a
 * packet to a single player only when that player's client has registered the channel.
 */
package de.quavarix.jmqol.network;

import de.quavarix.jmqol.JourneyMapBiomeAddon;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerNetwork {
    private ServerNetwork() {
    }

    public static <T extends MapPayloads.Packet> void register(class_2960 id,
                                                              MapPayloads.Codec<T> codec,
                                                              BiConsumer<T, Context> handler) {
        ServerPlayNetworking.registerGlobalReceiver(id,
                (server, player, connection, buffer, response) -> {
                    try {
                        T packet = codec.decode(buffer);
                        if (buffer.isReadable()) {
                            throw new IllegalArgumentException("Trailing packet data");
                        }
                        handler.accept(packet, new Context(server, player));
                    } catch (RuntimeException ex) {
                        // Failures from decoding, the trailing check or the handler are logged with
                        // the channel id and the exception and swallowed, so none leaves the receiver.
                        JourneyMapBiomeAddon.LOGGER.warn("Rejected or failed addon packet on {}", id, ex);
                    }
                });
    }

    public static void send(class_3222 player, MapPayloads.Packet packet) {
        // Players whose client lacks this channel receive nothing, and no error is raised.
        if (!ServerPlayNetworking.canSend(player, packet.type())) {
            return;
        }

        ServerPlayNetworking.send(player, packet.type(), MapPayloads.encode(packet));
    }

    public record Context(MinecraftServer server, class_3222 player) {
    }
}
