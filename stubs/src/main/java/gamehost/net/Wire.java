// Game stand-in: one end of a connection between the client and the server. Messages travel as
// bytes (a channel name and a body), in memory for singleplayer or over a loopback socket; what
// arrives waits in the inbox until the receiving side drains it on its own thread.
package gamehost.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Wire {
    /** One message: a channel (a payload type id, or a host channel) and its bytes. */
    public record Packet(String channel, byte[] data) {
    }

    private final ConcurrentLinkedQueue<Packet> inbox = new ConcurrentLinkedQueue<>();
    private Wire peer;
    private Socket socket;
    private DataOutputStream out;
    private volatile boolean closed;

    private Wire() {
    }

    /** Two ends joined in memory. */
    public static Wire[] pair() {
        Wire a = new Wire();
        Wire b = new Wire();
        a.peer = b;
        b.peer = a;
        return new Wire[] {a, b};
    }

    /** An end over a socket; a reader thread fills the inbox until the socket closes. */
    public static Wire over(Socket socket) throws IOException {
        Wire wire = new Wire();
        wire.socket = socket;
        wire.out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    String channel = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    wire.inbox.add(new Packet(channel, data));
                }
            } catch (IOException e) {
                wire.closed = true;
            }
        }, "wire-reader");
        reader.setDaemon(true);
        reader.start();
        return wire;
    }

    public void send(String channel, byte[] data) {
        if (closed) {
            return;
        }
        if (peer != null) {
            peer.inbox.add(new Packet(channel, data.clone()));
            return;
        }
        try {
            synchronized (out) {
                out.writeUTF(channel);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    /** The next message that arrived, or null. */
    public Packet poll() {
        return inbox.poll();
    }

    public boolean closed() {
        return closed && inbox.isEmpty();
    }

    public void close() {
        closed = true;
        if (peer != null) {
            peer.closed = true;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
