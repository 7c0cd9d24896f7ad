/*
 * Tests the chunked transfer in MusicFiles without a game. A Sender reads a file into
 * PlayerNetwork chunks, and a Receiver takes them in order and writes the file into the cache
 * folder under the track's hash. The standin.gamedir property points MusicFiles at the temporary
 * folder and is cleared after each test. One test checks that a full transfer arrives byte for
 * byte; the other checks that a changed byte or a skipped chunk throws IOException and leaves the
 * cache empty.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicFilesTest {
    @TempDir
    Path dir;
    Path file;
    TrackInfo track;

    @BeforeEach
    void setUp() throws IOException {
        System.setProperty("standin.gamedir", dir.toString());
        // "ID3" passes the receiver's format check; 60,000 bytes make three chunks.
        byte[] data = new byte[60_000];
        // Seed 1 makes the random bytes the same on every run.
        new Random(1).nextBytes(data);
        data[0] = 'I';
        data[1] = 'D';
        data[2] = '3';
        file = Files.write(dir.resolve("big.mp3"), data);
        // The hash and length come from the written file itself, so the Receiver has the values it
        // checks the assembled file against.
        track = new TrackInfo("file:big.mp3", "big", 0, MusicFiles.hash(file), data.length);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("standin.gamedir");
    }

    /**
     * Drains the Sender until done() is true and closes it through try-with-resources; 60,000
     * bytes give three chunks.
     */
    private List<PlayerNetwork.Chunk> chunks() throws IOException {
        List<PlayerNetwork.Chunk> chunks = new ArrayList<>();
        try (MusicFiles.Sender sender = new MusicFiles.Sender(track, file)) {
            while (!sender.done()) {
                chunks.add(sender.next());
            }
        }
        return chunks;
    }

    /**
     * Checks both that MusicFiles no longer reports the track as cached and that the cache folder
     * holds no file at all, partial ones included.
     */
    private void assertNothingCached() throws IOException {
        assertFalse(MusicFiles.cached(track));
        try (var files = Files.list(MusicFiles.folder())) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void transfersIntoCache() throws IOException {
        List<PlayerNetwork.Chunk> chunks = chunks();
        assertEquals(3, chunks.size());
        try (MusicFiles.Receiver receiver = new MusicFiles.Receiver(track)) {
            // accept returns false until the last chunk completes the file, and then returns true.
            assertFalse(receiver.accept(chunks.get(0)));
            assertFalse(receiver.accept(chunks.get(1)));
            assertTrue(receiver.accept(chunks.get(2)));
        }
        assertTrue(MusicFiles.cached(track));
        // Files.mismatch returns -1 only when the cached copy and the source are equal.
        assertEquals(-1, Files.mismatch(file, MusicFiles.path(track.hash())));
        try (var files = Files.list(MusicFiles.folder())) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void refusesBadChunks() throws IOException {
        List<PlayerNetwork.Chunk> chunks = chunks();
        // Flipping one bit in the middle chunk goes unnoticed until the last chunk, where the
        // whole-file checksum fails.
        chunks.get(1).data()[100] ^= 1;
        try (MusicFiles.Receiver receiver = new MusicFiles.Receiver(track)) {
            receiver.accept(chunks.get(0));
            receiver.accept(chunks.get(1));
            IOException error = assertThrows(IOException.class, () -> receiver.accept(chunks.get(2)));
            assertEquals("Audio checksum mismatch", error.getMessage());
        }
        assertNothingCached();

        try (MusicFiles.Receiver receiver = new MusicFiles.Receiver(track)) {
            receiver.accept(chunks.get(0));
            // Skipping the middle chunk also throws, but the message is not checked here.
            assertThrows(IOException.class, () -> receiver.accept(chunks.get(2)));
        }
        assertNothingCached();
    }
}
