/*
 * Checks DiscordStatus.Pipe.receive against one scripted frame: a body that is not JSON comes back
 * as it is, an ERROR event becomes an IOException with "error: " in front of the body, and a
 * declared length above 1 MiB is refused as a bad frame.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DiscordStatusTest {
    /** A pipe whose reads come from one frame (little-endian op and length, then the body). */
    private static DiscordStatus.Pipe reading(int op, int length, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The 8-byte header is op then length, both little-endian; flip makes the buffer ready to
        // read.
        ByteBuffer in = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(length).put(bytes).flip();
        return new DiscordStatus.Pipe() {
            void write(ByteBuffer b) {
            }

            // Throws once fewer bytes are left than asked for, as a closed pipe would; it copies
            // straight into b's array, so b has to be array-backed.
            void readFully(ByteBuffer b) throws IOException {
                if (in.remaining() < b.remaining()) throw new IOException("eof");
                in.get(b.array(), b.position(), b.remaining());
                b.position(b.limit());
            }

            void close() {
            }
        };
    }

    @Test
    void repliesErrorsAndBadFrames() throws IOException {
        assertEquals("not json", reading(1, 8, "not json").receive());
        String error = "{\"cmd\":\"SET_ACTIVITY\",\"evt\":\"ERROR\",\"data\":{\"code\":4000}}";
        assertEquals("error: " + error, assertThrows(IOException.class, () -> reading(1, error.length(), error).receive()).getMessage());
        // Declares 1,048,577 bytes with no body, so the "bad frame" message can only come from the
        // length check and not from running out of data.
        assertEquals("bad frame", assertThrows(IOException.class, () -> reading(1, (1 << 20) + 1, "").receive()).getMessage());
    }
}
