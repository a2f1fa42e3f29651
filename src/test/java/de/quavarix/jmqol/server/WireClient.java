/*
 * Acts as a modded client over a raw socket. join sends the player name on the JOIN channel, then
 * a REGISTER listing the ids of the eleven clientbound payload types the tests read. send encodes
 * serverbound payloads with the registered codec and uses the payload id as the channel name.
 * Replies are read only inside take, which decodes chat lines to Strings and payloads with their
 * clientbound codec into a backlog. await, within and message all scan that backlog first, so a
 * reply that arrives before it is asked for is kept rather than lost.
 */
package de.quavarix.jmqol.server;

import static org.junit.jupiter.api.Assertions.fail;

import de.quavarix.jmqol.network.AccessPayloads;
import de.quavarix.jmqol.network.DiscoveryPayloads;
import de.quavarix.jmqol.network.MapPayloads;
import de.quavarix.jmqol.network.OverlayPayloads;
import de.quavarix.jmqol.network.PingPayloads;

import gamehost.net.Protocol;
import gamehost.net.Wire;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Plays a modded client's part on a dedicated game stand-in: host channels and payload bytes over a socket. */
final class WireClient implements AutoCloseable {
    /**
     * Static, so the payload registration runs once per JVM; join is synchronized to keep two
     * joins from both registering.
     */
    private static boolean registered;
    private final Wire wire;
    private final List<Object> backlog = new ArrayList<>();

    private WireClient(Wire wire) {
        this.wire = wire;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free port, which is returned once this socket
        // closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static synchronized WireClient join(int port, String name) throws Exception {
        if (!registered) {
            MapPayloads.register();
            registered = true;
        }
        Socket socket = new Socket("127.0.0.1", port);
        // Without Nagle's delay, each small packet goes out at once.
        socket.setTcpNoDelay(true);
        WireClient client = new WireClient(Wire.over(socket));
        // The JOIN body is only the name, written as a UTF string.
        FriendlyByteBuf join = new FriendlyByteBuf();
        join.writeUtf(name);
        client.wire.send(Protocol.JOIN, join.toByteArray());
        List<CustomPacketPayload.Type<?>> types = List.of(MapPayloads.Capabilities.TYPE, MapPayloads.CacheIdentity.TYPE,
                MapPayloads.Result.TYPE, MapPayloads.Failure.TYPE, MapPayloads.Heights.TYPE, AccessPayloads.AccessInfo.TYPE,
                DiscoveryPayloads.Catalog.TYPE, DiscoveryPayloads.SearchUpdate.TYPE, OverlayPayloads.SlimeTile.TYPE,
                OverlayPayloads.StructureTile.TYPE, PingPayloads.TeamPing.TYPE);
        // The REGISTER body is a VarInt count followed by each channel id as a UTF string.
        FriendlyByteBuf channels = new FriendlyByteBuf();
        channels.writeVarInt(types.size());
        types.forEach(t -> channels.writeUtf(t.id().toString()));
        client.wire.send(Protocol.REGISTER, channels.toByteArray());
        return client;
    }

    void send(CustomPacketPayload payload) {
        // The buffer is built with null registry access; the codec comes from the serverbound
        // registry, looked up by the payload's id.
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(null);
        PayloadTypeRegistry.serverboundPlay().codec(payload.type().id()).encode(out, payload);
        wire.send(payload.type().id().toString(), out.toByteArray());
    }

    void command(String line) {
        // Host channels carry plain FriendlyByteBuf bodies, not payload codecs.
        host(Protocol.COMMAND, new FriendlyByteBuf().writeUtf(line));
    }

    void move(double x, double y, double z) {
        // The MOVE body is three doubles in x, y, z order.
        host(Protocol.MOVE, new FriendlyByteBuf().writeDouble(x).writeDouble(y).writeDouble(z));
    }

    private void host(String channel, FriendlyByteBuf body) {
        wire.send(channel, body.toByteArray());
    }

    /** The next payload of that type matching the test, waiting up to 30 s. */
    <T extends CustomPacketPayload> T await(CustomPacketPayload.Type<T> type, Predicate<T> match) {
        // A 30 s wait fails the test at the deadline instead of returning null (see take).
        return take(type, match, 30_000);
    }

    /** A chat line containing the text, waiting up to 30 s. */
    String message(String text) {
        // A null type makes take match Strings, the decoded chat lines, instead of payloads.
        return take(null, (String m) -> m.contains(text), 30_000);
    }

    /** The next payload of that type matching the test within the time, or null. */
    <T extends CustomPacketPayload> T within(CustomPacketPayload.Type<T> type, Predicate<T> match, long millis) {
        return take(type, match, millis);
    }

    @SuppressWarnings("unchecked")
    private <T> T take(CustomPacketPayload.Type<?> type, Predicate<T> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Returning right after the remove keeps the for-each loop from going on over a list
            // that has just changed.
            for (Object item : backlog) {
                // type == null selects chat Strings; otherwise a payload must have exactly this
                // type.
                boolean fits = type == null ? item instanceof String : item instanceof CustomPacketPayload p && p.type().equals(type);
                if (fits && match.test((T) item)) {
                    backlog.remove(item);
                    return (T) item;
                }
            }
            Wire.Packet packet = wire.poll();
            // After each new packet is stored, the loop rescans the whole backlog. The deadline is
            // checked only when poll gives null.
            if (packet != null) {
                if (packet.channel().equals(Protocol.MESSAGE)) {
                    backlog.add(new FriendlyByteBuf(packet.data()).readUtf());
                } else if (!packet.channel().startsWith("host:")) {
                    var codec = PayloadTypeRegistry.clientboundPlay().codec(net.minecraft.resources.Identifier.parse(packet.channel()));
                    backlog.add(codec.decode(new RegistryFriendlyByteBuf(packet.data(), null)));
                }
            } else if (System.currentTimeMillis() > end) {
                // The 30 s waits of await and message end in a test failure that lists the
                // backlog; shorter waits from within return null.
                if (millis >= 30_000) {
                    fail("nothing matching arrived for " + (type == null ? "chat" : type.id()) + "; backlog " + backlog);
                }
                return null;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // The thread's interrupt flag is restored, and the wait ends as if nothing had
                    // arrived.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    @Override
    public void close() {
        // The server is told about the leave before the connection is closed.
        wire.send(Protocol.LEAVE, new byte[0]);
        wire.close();
    }
}
