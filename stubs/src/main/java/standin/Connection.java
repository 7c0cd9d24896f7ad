// Part of the stand-in game: the link between a client and the server. Every message is bytes
// (a FriendlyByteBuf starting with its kind), so a second game could later join over a socket.
package standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.FriendlyByteBuf;

public final class Connection {
    private final Queue<byte[]> toServer = new ConcurrentLinkedQueue<>();
    private final Queue<byte[]> toClient = new ConcurrentLinkedQueue<>();

    public static FriendlyByteBuf message(String kind) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130072_(kind, 64);
        return buffer;
    }

    public void sendToServer(FriendlyByteBuf message) {
        toServer.add(message.array());
    }

    public void sendToClient(FriendlyByteBuf message) {
        toClient.add(message.array());
    }

    public FriendlyByteBuf pollServer() {
        byte[] bytes = toServer.poll();
        return bytes == null ? null : new FriendlyByteBuf(bytes);
    }

    public FriendlyByteBuf pollClient() {
        byte[] bytes = toClient.poll();
        return bytes == null ? null : new FriendlyByteBuf(bytes);
    }
}
