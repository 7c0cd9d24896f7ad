/*
 * Two game tests of moving files. The first puts tone.ogg in the player folder, plays it, and
 * expects the server cache to hold the same bytes named by their SHA-256 hex plus .ogg. After the
 * local file is deleted and Refresh empties the list, Next still plays the track from the cache,
 * and its WAV is not silent. The second drops an OGG and a text file on the screen and expects
 * only the OGG to be copied and listed. A repeat drop is refused, a file copied in directly shows
 * up only after Refresh, and the folder button logs the folder's path.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 and 5: played files go up to the server's cache, and files dropped on the screen go into the folder. */
class TransfersGameTest {
    @TempDir
    Path dir;

    private static List<String> titles() {
        return PlayerClient.tracks.stream().map(PlayerClient.Track::title).toList();
    }

    @Test
    void uploadsAndPlaysFromCache() throws Exception {
        Path track = Files.createDirectories(dir.resolve("music_player")).resolve("a.ogg");
        Files.copy(PlayerScreenGameTest.resource("tone.ogg"), track);
        byte[] bytes = Files.readAllBytes(track);
        // The expected cache name is the lowercase hex SHA-256 of the file's bytes followed by
        // .ogg.
        Path cached = dir.resolve("music_player_cache/"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + ".ogg");
        GameHarness game = new GameHarness(dir).run(2, PlayerScreenGameTest.OPEN);

        // Playing a.ogg is what sends it up, so the cached copy must equal the local bytes.
        game.run(10, "click 100 67");
        assertArrayEquals(bytes, Files.readAllBytes(cached));

        // The player's own copy is gone: Refresh empties the list, and Next restarts the track from the cache.
        Files.delete(track);
        game.run(2, "click 330 254");
        assertTrue(PlayerClient.tracks.isEmpty());
        game.run(10, "click 330 204");
        assertEquals("a", PlayerClient.current.title());
        // 0002 is the second sound written, so Next started a new sound rather than continuing the
        // first.
        assertTrue(game.output().contains("sounds/0002-maksplayer-music.wav"));
        short[] wav = PlayerScreenGameTest.samples(PlayerScreenGameTest.lastWav(dir));
        int peak = 0;
        // A peak above 1000 shows the cached copy decoded to real audio.
        for (short sample : wav) peak = Math.max(peak, Math.abs(sample));
        assertTrue(peak > 1000, "silent");
        game.game.quit();
    }

    @Test
    void dropsRefreshesAndOpensFolder() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Path ogg = Files.copy(PlayerScreenGameTest.resource("tone.ogg"), in.resolve("x.ogg"));
        Path text = Files.writeString(in.resolve("notes.txt"), "notes");
        GameHarness game = new GameHarness(dir).run(2, PlayerScreenGameTest.OPEN);
        Path music = dir.resolve("music_player");

        // Both paths go in one drop, and only the .ogg is accepted.
        game.run(1, "drop " + ogg + " " + text);
        assertEquals("Added 1 file(s)", PlayerClient.status.getString());
        assertArrayEquals(Files.readAllBytes(ogg), Files.readAllBytes(music.resolve("x.ogg")));
        assertFalse(Files.exists(music.resolve("notes.txt")));
        assertEquals(List.of("x"), titles());
        game.run(1, "drop " + ogg + " " + text);
        // Dropping the same files again adds nothing, because x.ogg already exists and the text
        // file is never allowed.
        assertEquals("Only new MP3 or OGG files can be added", PlayerClient.status.getString());

        Files.copy(PlayerScreenGameTest.resource("tone.mp3"), music.resolve("y.mp3"));
        // A file copied in directly is not listed until Refresh rescans the folder.
        assertEquals(List.of("x"), titles());
        game.run(1, "click 330 254");
        assertEquals(List.of("x", "y"), titles());

        game.run(1, "click 150 254");
        assertTrue(game.output().contains("[open] " + music.toAbsolutePath()));
        game.game.quit();
    }
}
