// Part of the stand-in game: the link between a client and the server. Every message is bytes
// (a FriendlyByteBuf starting with its kind): in one process two queues, or between two games a
// socket carrying each message framed by its length.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.FriendlyByteBuf;

public final class Connection {
    private final Queue<byte[]> toServer = new ConcurrentLinkedQueue<>();
    private final Queue<byte[]> toClient = new ConcurrentLinkedQueue<>();
    private final Socket socket;
    private final boolean serverEnd;
    private final DataOutputStream out;
    private volatile boolean closed;

    public Connection() {
        socket = null;
        serverEnd = false;
        out = null;
    }

    /** One end of a socket: what this end sends is written, what comes in is queued for it. */
    public Connection(Socket socket, boolean serverEnd) throws IOException {
        this.socket = socket;
        this.serverEnd = serverEnd;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    (serverEnd ? toServer : toClient).add(bytes);
                }
            } catch (IOException gone) {
                close();
            }
        }, "Connection reader");
        reader.setDaemon(true);
        reader.start();
    }

    public static FriendlyByteBuf message(String kind) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130072_(kind, 64);
        return buffer;
    }

    private synchronized void write(byte[] bytes) {
        if (closed) return;
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException gone) {
            close();
        }
    }

    public void sendToServer(FriendlyByteBuf message) {
        if (socket != null && !serverEnd) write(message.array());
        else toServer.add(message.array());
    }

    public void sendToClient(FriendlyByteBuf message) {
        if (socket != null && serverEnd) write(message.array());
        else toClient.add(message.array());
    }

    public FriendlyByteBuf pollServer() {
        byte[] bytes = toServer.poll();
        return bytes == null ? null : new FriendlyByteBuf(bytes);
    }

    public FriendlyByteBuf pollClient() {
        byte[] bytes = toClient.poll();
        return bytes == null ? null : new FriendlyByteBuf(bytes);
    }

    /** The socket closed (or this end closed it); what came before it is still queued. */
    public boolean closed() {
        return closed;
    }

    public void close() {
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
