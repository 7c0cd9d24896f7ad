/*
 * Keeps a cache of audio files in a folder under the game directory, each named by the SHA-256 hex
 * of its content, and moves those files in pieces. A Sender reads a cached file into
 * offset-numbered chunks. A Receiver writes the chunks to a temporary file, checks their order,
 * size, hash and header, then moves the result into the cache. A TrackInfo's hash and byte count
 * are what both sides compare against. The 512 MB cap is checked when a Receiver is created.
 */
package ru.ralrotia.musicplayer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraftforge.fml.loading.FMLPaths;

public final class MusicFiles {
    /**
     * CHUNK bounds every piece sent and accepted.
     */
    public static final int MAX_FILE = 32 * 1024 * 1024, CHUNK = 24_000;
    public static final long MAX_CACHE = 512L * 1024 * 1024;

    public static Path folder() {
        return FMLPaths.GAMEDIR.get().resolve("music_player_cache");
    }

    public static Path path(String hash) {
        // Only 64 lowercase hex digits pass, so the name holds no separator and the path always
        // lies directly inside the cache folder.
        if (!hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid hash");
        return folder().resolve(hash + ".ogg");
    }

    public static String hash(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public static boolean cached(TrackInfo track) {
        try {
            // All three checks must hold: the file exists, it has the expected size, and it
            // rehashes to its own name. The size test comes first, so a file of the wrong size is
            // never read in full. Any read error counts as not cached.
            return Files.isRegularFile(path(track.hash()))
                    && Files.size(path(track.hash())) == track.bytes()
                    && hash(path(track.hash())).equals(track.hash());
        } catch (IOException invalid) {
            return false;
        }
    }

    public static class Sender implements AutoCloseable {
        final TrackInfo track;
        final InputStream input;
        /**
         * Offset of the next piece, equal to the bytes sent so far.
         */
        int offset;

        public Sender(TrackInfo track, Path path) throws IOException {
            this.track = track;
            input = Files.newInputStream(path);
        }

        public PlayerNetwork.Chunk next() throws IOException {
            // Each piece is at most CHUNK bytes and never runs past the track's length: a
            // 50,000-byte track gives pieces of 24,000, 24,000 and 2,000. Asking again after done
            // reads zero bytes and throws, as does a file shorter than the track claims.
            byte[] data = input.readNBytes(Math.min(CHUNK, track.bytes() - offset));
            if (data.length == 0) throw new EOFException();
            PlayerNetwork.Chunk chunk = new PlayerNetwork.Chunk(track.hash(), offset, track.bytes(), data);
            offset += data.length;
            return chunk;
        }

        public boolean done() {
            return offset == track.bytes();
        }

        @Override
        public void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static class Receiver implements AutoCloseable {
        final TrackInfo track;
        final Path temp;
        final OutputStream output;
        final MessageDigest digest;
        int received;
        long touched = System.nanoTime();
        boolean complete;

        public Receiver(TrackInfo track) throws IOException {
            if (!track.valid() || track.hash().isEmpty()) throw new IOException("Invalid audio metadata");
            this.track = track;
            Files.createDirectories(folder());
            try (var files = Files.list(folder())) {
                // Sums every regular file in the folder, part files included. A file that can't be
                // sized counts as the whole cap, which alone rejects the new track.
                long size = files.filter(Files::isRegularFile).mapToLong(file -> {
                    try {
                        return Files.size(file);
                    } catch (IOException error) {
                        return MAX_CACHE;
                    }
                }).sum();
                // Example: 500 MB already cached plus a 20 MB track gives 520 MB, which is over
                // 512, so the transfer is refused before any temporary file is made.
                if (size + track.bytes() > MAX_CACHE) throw new IOException("Music cache full (512 MB)");
            }
            // The temporary file exists from here on; close deletes it unless accept has already
            // moved it into the cache.
            temp = Files.createTempFile(folder(), "transfer-", ".part");
            output = Files.newOutputStream(temp);
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }
        }

        public boolean accept(PlayerNetwork.Chunk chunk) throws IOException {
            // Chunks must arrive in order, each continuing exactly where the last one ended.
            if (!chunk.hash().equals(track.hash()) || chunk.offset() != received
                    || chunk.total() != track.bytes() || chunk.data().length == 0
                    || chunk.data().length > CHUNK || received + chunk.data().length > track.bytes())
                throw new IOException("Invalid chunk");
            output.write(chunk.data());
            digest.update(chunk.data());
            received += chunk.data().length;
            touched = System.nanoTime();
            // Only the final piece finishes the file. The output is closed before the hash is
            // compared and the first four bytes are checked, and the move replaces any file
            // already stored under that hash.
            if (received != track.bytes()) return false;
            output.close();
            if (!HexFormat.of().formatHex(digest.digest()).equals(track.hash()))
                throw new IOException("Audio checksum mismatch");
            try (InputStream input = Files.newInputStream(temp)) {
                if (!AudioFormats.looksSupported(input.readNBytes(4)))
                    throw new IOException("Not OGG or MP3");
            }
            Files.move(temp, path(track.hash()), StandardCopyOption.REPLACE_EXISTING);
            complete = true;
            return true;
        }

        public boolean expired() {
            // A receiver counts as expired once more than 60 seconds pass since it was created or
            // last accepted a piece.
            return System.nanoTime() - touched > 60_000_000_000L;
        }

        @Override
        public void close() {
            try {
                output.close();
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }
}
