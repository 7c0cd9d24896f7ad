// Stand-in for the Discord desktop app's local IPC socket (not Minecraft): the Unix socket
// discord-ipc-0 in a folder of the run, which the game finds through XDG_RUNTIME_DIR (run.sh exports it).
// A frame is a little-endian op and body length, then the JSON body; each frame it gets is printed.
// The handshake (op 0) is answered with READY, or, for the app id it is told to refuse, with a close
// frame (op 2) of code 4000 "Invalid Client ID"; a command (op 1) is answered with its cmd and nonce,
// and its activity as the data.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Discord {
    /** The app id whose handshake is refused. */
    public static volatile String refused = "";

    private Discord() {
    }

    public static void start(Path dir) throws IOException {
        Path socket = Files.createDirectories(dir).resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        dir.toFile().deleteOnExit();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        socket.toFile().deleteOnExit();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    SocketChannel channel = server.accept();
                    new Thread(() -> serve(channel), "Discord").start();
                } catch (IOException error) {
                    return;
                }
            }
        }, "Discord socket");
        accept.setDaemon(true);
        accept.start();
        Log.line("discord", "listening on " + socket);
    }

    private static void serve(SocketChannel channel) {
        try (channel) {
            while (true) {
                ByteBuffer head = read(channel, 8);
                int op = head.getInt();
                JsonObject frame = JsonParser.parseString(StandardCharsets.UTF_8.decode(read(channel, head.getInt())).toString())
                        .getAsJsonObject();
                Log.line("discord", "op " + op + " " + frame);
                JsonObject reply = new JsonObject();
                if (op == 0 && frame.get("client_id").getAsString().equals(refused)) {
                    reply.addProperty("code", 4000);
                    reply.addProperty("message", "Invalid Client ID");
                    send(channel, 2, reply);
                    Log.line("discord", "refused app id " + refused);
                    return;
                } else if (op == 0) {
                    reply.addProperty("cmd", "DISPATCH");
                    reply.addProperty("evt", "READY");
                    reply.add("data", new JsonObject());
                } else if (op == 1) {
                    reply.add("cmd", frame.get("cmd"));
                    reply.add("data", frame.getAsJsonObject("args").get("activity"));
                    reply.add("nonce", frame.get("nonce"));
                } else {
                    return;
                }
                send(channel, 1, reply);
            }
        } catch (IOException | RuntimeException closed) {
            // The game closed the socket.
        }
    }

    private static ByteBuffer read(SocketChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw new IOException("closed");
        return buffer.flip();
    }

    private static void send(SocketChannel channel, int op, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(bytes.length).put(bytes).flip();
        while (frame.hasRemaining()) channel.write(frame);
    }
}
