// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's
// connection (the wire, the channels the client can receive, the chunks sent to it).
package net.minecraft.server.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import gamehost.net.Wire;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Wire wire;
    private final Set<String> clientChannels = ConcurrentHashMap.newKeySet();
    private final PlayerChunkSender chunkSender = new PlayerChunkSender();

    public ServerGamePacketListenerImpl(ServerPlayer player, Wire wire) {
        this.player = player;
        this.wire = wire;
        player.connection = this;
    }

    public void send(String channel, byte[] body) {
        wire.send(channel, body);
    }

    public Wire wire() {
        return wire;
    }

    /** The payload channels the client has receivers for (from its registration). */
    public Set<String> clientChannels() {
        return clientChannels;
    }

    public PlayerChunkSender chunkSender() {
        return chunkSender;
    }
}
