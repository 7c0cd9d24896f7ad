/*
 * Checks that AudioStreams turns the bundled tone.mp3 and tone.ogg into 16-bit little-endian PCM,
 * measures and seeks MP3 data, refuses text and too-short files, and follows a .pls playlist to an
 * ICY radio stream whose metadata it strips and reports. The drain helper pulls buffers until an
 * empty one and counts their bytes, so the MP3 tests compare that count with MP3_PCM. The radio
 * test builds the stream body itself, with a metadata slot after every 1000 audio bytes, and
 * serves it and a playlist from a local HttpServer.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * tone.mp3: 2.000 s of 440 Hz sine, mono 22050 Hz, 24 kbit/s (lame 3.100 with its info frame and an ID3v2 tag):
 * 79 frames of 576 samples, 2063.67 ms, 91008 bytes of PCM. tone.ogg: the same sine, oggenc -q -1, 44100 samples.
 */
class AudioStreamsTest {
    /** tone.mp3's frames: 79 x 576 samples at 22050 Hz. */
    private static final long MP3_MS = 2063;
    /**
     * 79 frames x 576 samples x 2 bytes per mono 16-bit sample gives 91008 bytes; the same 45504
     * samples at 22050 Hz are 2.0637 s, which MP3_MS holds as whole milliseconds.
     */
    private static final long MP3_PCM = 79 * 576 * 2;

    @TempDir
    Path dir;

    /**
     * The leading slash makes the name absolute from the classpath root instead of relative to
     * this class's package.
     */
    private static Path resource(String name) throws URISyntaxException {
        return Path.of(AudioStreamsTest.class.getResource("/" + name).toURI());
    }

    /** Pulls the stream to its end (an empty buffer), returning the PCM byte count. */
    private static long drain(AudioStream stream) throws IOException {
        long total = 0;
        // The 10,000-call cap turns a stream that never returns an empty buffer into an
        // AssertionError instead of a hung test.
        for (int calls = 0; calls < 10_000; calls++) {
            ByteBuffer buffer = stream.m_7118_(8192);
            // An empty buffer marks the end; remaining() is summed, not the asked size, because a
            // call may return fewer than 8192 bytes.
            if (!buffer.hasRemaining()) {
                return total;
            }
            total += buffer.remaining();
        }
        throw new AssertionError("stream does not end");
    }

    @Test
    void mp3DecodesAndMeasures() throws Exception {
        Path mp3 = resource("tone.mp3");
        // Files.newInputStream has no mark support, so open must wrap it and hand back the peeked bytes.
        try (AudioStream stream = AudioStreams.open(Files.newInputStream(mp3), false)) {
            // The input carries no file name, so open has to pick the MP3 decoder from the bytes
            // themselves.
            assertInstanceOf(AudioStreams.Mp3Stream.class, stream);
            AudioFormat format = stream.m_6206_();
            assertEquals(22050, format.getSampleRate());
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            assertFalse(format.isBigEndian());
            // Exactly 91008 bytes means every one of the 79 frames is decoded, none lost or
            // doubled.
            assertEquals(MP3_PCM, drain(stream));
        }
        // mp3Duration works from the path on its own, without the decoding stream above.
        assertEquals(MP3_MS, AudioStreams.mp3Duration(mp3));
    }

    @Test
    void mp3SkipMovesPosition() throws Exception {
        try (AudioStreams.Mp3Stream stream = (AudioStreams.Mp3Stream) AudioStreams.open(
                Files.newInputStream(resource("tone.mp3")), false)) {
            // The tolerance 2 * 1152 is two frames of 576 two-byte samples, so the rest must be
            // 91008 - 44100 = 46908 bytes, give or take 2304.
            stream.skipMs(1000);
            // 1000 ms is 44100 bytes; within two frames (skipping lands on a frame boundary)
            assertEquals(MP3_PCM - 44100, drain(stream), 2 * 1152);
        }
    }

    @Test
    void oggDecodes() throws Exception {
        // Only the format and a nonzero PCM count are checked for Ogg; its length is not compared.
        try (AudioStream stream = AudioStreams.open(Files.newInputStream(resource("tone.ogg")), false)) {
            AudioFormat format = stream.m_6206_();
            assertEquals(22050, format.getSampleRate());
            assertEquals(1, format.getChannels());
            assertTrue(drain(stream) > 0);
        }
    }

    @Test
    void refusesOtherData() throws Exception {
        byte[] text = "just some text, not audio".getBytes(StandardCharsets.UTF_8);
        // Plain text must make open throw rather than hand back a stream.
        assertThrows(IOException.class, () -> AudioStreams.open(new ByteArrayInputStream(text), false));
        // Written to disk because mp3Duration takes a path; the .mp3 name alone does not get it
        // accepted.
        Path junk = Files.write(dir.resolve("junk.mp3"), text);
        assertThrows(IOException.class, () -> AudioStreams.mp3Duration(junk));
        // The first 2000 bytes are about 0.65 s of frames: under the one-second minimum.
        Path shortMp3 = Files.write(dir.resolve("short.mp3"),
                Arrays.copyOf(Files.readAllBytes(resource("tone.mp3")), 2000));
        assertThrows(IOException.class, () -> AudioStreams.mp3Duration(shortMp3));
    }

    @Test
    void radioStripsMetadataAndReportsTitle() throws Exception {
        byte[] mp3 = Files.readAllBytes(resource("tone.mp3"));
        // After every metaint audio bytes the stream carries one length byte, counting 16-byte
        // units, followed by that many bytes of metadata.
        int metaint = 1000;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (int at = 0; at < mp3.length; at += metaint) {
            int length = Math.min(metaint, mp3.length - at);
            wire.write(mp3, at, length);
            // Only full 1000-byte runs get a metadata slot; 91008 mod 1000 leaves a last run of 8
            // bytes with none after it.
            if (length == metaint) {
                if (at == 0) {
                    // 25 characters padded with NULs to two 16-byte units
                    wire.write(2);
                    wire.write(Arrays.copyOf("StreamTitle='Test Title';".getBytes(StandardCharsets.UTF_8), 32));
                } else {
                    // A zero length byte is an empty slot, so the title appears on the wire just
                    // once.
                    wire.write(0);
                }
            }
        }
        byte[] body = wire.toByteArray();
        // Port 0 lets the system pick a free port, which is why base is built only after create
        // has bound it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The playlist's File1 entry points at /stream, so openRadio has to read the PLS and then
        // open the address it names.
        server.createContext("/radio.pls", exchange -> {
            byte[] playlist = ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Test\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/x-scpls");
            exchange.sendResponseHeaders(200, playlist.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(playlist);
            }
        });
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The icy-metaint header tells the reader where the slots are; the bytes are only
            // taken out when it knows this interval.
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // A thread-safe list, so titles added from whichever thread reads the stream are seen
            // here.
            List<String> titles = new CopyOnWriteArrayList<>();
            try (InputStream raw = AudioStreams.openRadio(base + "/radio.pls", titles::add)) {
                // With every slot removed, the raw bytes must equal the original file exactly.
                assertTrue(Arrays.equals(mp3, raw.readAllBytes()));
            }
            // The title arrives without the StreamTitle key and quotes, once, since the later
            // slots are empty.
            assertEquals(List.of("Test Title"), titles);

            titles.clear();
            try (AudioStream stream = AudioStreams.openRadioStream(base + "/radio.pls", titles::add)) {
                // Decoding the same radio source must give the same 91008 bytes of PCM as the
                // file.
                assertEquals(MP3_PCM, drain(stream));
            }
            assertEquals(List.of("Test Title"), titles);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
