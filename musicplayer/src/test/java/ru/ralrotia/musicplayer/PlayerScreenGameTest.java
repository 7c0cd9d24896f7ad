/*
 * Plays copies of small test tones through the music player block in a scripted game, then checks
 * the track list pages, the player's controls, the server's sessions and the audio written out.
 * OPEN places the block and opens its screen; resource finds test files and labels reads the open
 * screen's widget texts. The two samples helpers turn a written WAV file and a decoded stream into
 * 16-bit samples, so the sound heard can be compared with the track. lastWav picks the newest file
 * in the sounds folder.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.sounds.AudioStream;

/** Jobs 2 and 3: the music screen lists the folder's tracks by pages, and plays them with its controls. */
class PlayerScreenGameTest {
    /**
     * Gives the player block, places it on the ground at 0 64 2 and uses it from the north to open
     * its screen.
     */
    static final String[] OPEN = {"give maksplayer:player", "use 0 63 2 up", "use 0 64 2 north"};

    @TempDir
    Path dir;

    static Path resource(String name) throws Exception {
        return Path.of(PlayerScreenGameTest.class.getResource("/" + name).toURI());
    }

    /** The 16-bit samples of a WAV file the stand-in wrote. */
    static short[] samples(Path wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav);
        // The first 44 bytes are a plain PCM WAV header; halving the rest drops an odd trailing
        // byte.
        short[] out = new short[(bytes.length - 44) / 2];
        ByteBuffer.wrap(bytes, 44, out.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** Every sample of a decoded track. */
    static short[] samples(AudioStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks until the stream returns an empty buffer, which ends the loop.
        for (ByteBuffer buffer; (buffer = stream.m_7118_(8192)).hasRemaining(); ) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
        }
        // Halving the byte count drops an odd last byte, if any.
        short[] result = new short[out.size() / 2];
        ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
        return result;
    }

    static Path lastWav(Path dir) throws IOException {
        try (var files = Files.list(dir.resolve("sounds"))) {
            // Sorting by path and keeping the last element picks the highest numbered name, such
            // as 0001-maksplayer-music.wav.
            return files.sorted().reduce((a, b) -> b).orElseThrow();
        }
    }

    static List<String> labels() {
        // Each child is cast to AbstractWidget, so a screen holding any other kind of child makes
        // this throw.
        return Minecraft.m_91087_().f_91080_.children().stream()
                .map(widget -> ((AbstractWidget) widget).getMessage().getString()).toList();
    }

    @Test
    void listsAudioFilesFourAPage() throws Exception {
        Path music = Files.createDirectories(dir.resolve("music_player"));
        // notes.txt is not audio and must not be listed; the five audio files fill one page of
        // four and a second page of one.
        for (String name : List.of("a.mp3", "b.mp3", "c.mp3", "d.ogg", "e.ogg", "notes.txt")) {
            Files.copy(resource(name.endsWith("mp3") ? "tone.mp3" : "tone.ogg"), music.resolve(name));
        }
        GameHarness game = new GameHarness(dir).run(2, OPEN);
        assertInstanceOf(PlayerScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(List.of("a", "b", "c", "d", "e"), PlayerClient.tracks.stream().map(PlayerClient.Track::title).toList());
        // Both test tones last 2 s, so each label shows 0:02.
        assertTrue(labels().containsAll(List.of("♪ a 0:02", "♪ b 0:02", "♪ c 0:02", "♪ d 0:02")));
        assertFalse(labels().contains("♪ e 0:02"));

        game.run(1, "click 406 162");
        assertTrue(labels().contains("♪ e 0:02"));
        assertFalse(labels().contains("♪ a"));
        game.game.quit();
    }

    @Test
    void playsAndControls() throws Exception {
        // a.mp3: tone.mp3's frames three times over, 6.19 s; b.ogg: tone.ogg, 2 s.
        byte[] tone = Files.readAllBytes(resource("tone.mp3"));
        // An ID3v2 size is stored in bytes 6 to 9 at 7 bits each, with a 10-byte header added; for
        // example bytes 0 0 2 1 give 2 × 128 + 1 + 10 = 267.
        int tag = 10 + ((tone[6] & 127) << 21 | (tone[7] & 127) << 14 | (tone[8] & 127) << 7 | tone[9] & 127);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(tone);
        // Only the first copy keeps the tag, so the file is one tag followed by the tone's frames
        // three times.
        mp3.write(tone, tag, tone.length - tag);
        mp3.write(tone, tag, tone.length - tag);
        Path music = Files.createDirectories(dir.resolve("music_player"));
        Path a = Files.write(music.resolve("a.mp3"), mp3.toByteArray());
        Files.copy(resource("tone.ogg"), music.resolve("b.ogg"));
        GameHarness game = new GameHarness(dir).run(2, OPEN);

        game.run(10, "click 100 67");
        assertEquals(1, PlayerServer.sessions.size());
        assertEquals("a", PlayerClient.current.title());
        assertTrue(Files.isRegularFile(dir.resolve("sounds/0001-maksplayer-music.wav")));
        game.run(3, "click 330 204");
        assertEquals("b", PlayerClient.current.title());
        game.run(3, "click 150 204");
        assertEquals("a", PlayerClient.current.title());

        // Out of hearing and back: the sound starts again where the session has got to.
        game.run(20, "tp 0 64 150");
        assertNull(PlayerClient.current);
        game.run(20, "tp 0 64 0.5");
        // The resumed sound must start past 500 ms, showing it picked up the session's position
        // instead of starting from zero.
        long offset = PlayerClient.sound.offset;
        assertTrue(offset > 500, "offset " + offset);
        // Dragging the volume slider leftwards sets 0.25; repeat is still on at this point, and
        // the next click turns it off on both client and server.
        game.run(2, "drag 248 229 131 229");
        assertEquals(0.25F, PlayerClient.volume, 0.001F);
        assertTrue(PlayerClient.repeat);
        game.run(2, "click 376 229");
        assertFalse(PlayerClient.repeat);
        assertFalse(PlayerServer.sessions.values().iterator().next().repeat);

        // Repeat off: the session ends with the track.
        for (int i = 0; i < 140 && !PlayerServer.sessions.isEmpty(); i++) game.ticks(1);
        game.ticks(10);
        assertTrue(PlayerServer.sessions.isEmpty());
        assertEquals("Stopped", PlayerClient.status.getString());
        // The last sound holds a.mp3 from the offset on, at volume 0.25 less 2% for 2 blocks' distance.
        short[] wav = samples(lastWav(dir)), track = samples(AudioStreams.open(Files.newInputStream(a), false));
        // At 22050 samples a second, the sample count difference gives the skipped time; for
        // example, 11025 missing samples are 500 ms.
        long skippedMs = (track.length - wav.length) * 1000L / 22050;
        // The skipped time may fall from 40 ms before the offset to just under 400 ms after it.
        assertTrue(skippedMs >= offset - 40 && skippedMs < offset + 400, skippedMs + " ms skipped, offset " + offset);
        double dot = 0, norm = 0, error = 0;
        // A least squares fit over the last 5000 samples: scale = Σ wav·track / Σ track² is the
        // gain that best maps the track onto the sound.
        for (int i = 1; i <= 5000; i++) {
            dot += wav[wav.length - i] * (double) track[track.length - i];
            norm += track[track.length - i] * (double) track[track.length - i];
        }
        double scale = dot / norm;
        for (int i = 1; i <= 5000; i++) error += Math.pow(wav[wav.length - i] - scale * track[track.length - i], 2);
        // Volume 0.25 less 2% is 0.25 × 0.98 = 0.245.
        assertEquals(0.245, scale, 0.01);
        // The leftover error must stay under 1% of the scaled track's energy, so the sound must
        // match the track's shape, not only its loudness.
        assertTrue(error < 0.01 * scale * scale * norm, "differs from the track");

        game.run(3, "click 100 90");
        assertEquals(1, PlayerServer.sessions.size());
        // The stop control ends the session and clears the client's current track.
        game.run(3, "click 239 204");
        assertTrue(PlayerServer.sessions.isEmpty());
        assertNull(PlayerClient.current);
        assertEquals("Stopped", PlayerClient.status.getString());

        // Too far from the block to control it: the server ignores the request.
        game.run(2, "tp 0 64 30", "click 100 67");
        assertEquals("Waiting for the server...", PlayerClient.status.getString());
        // No reply ever comes, so after 165 more ticks the client gives up waiting and reports it.
        game.ticks(165);
        assertEquals("The server did not answer", PlayerClient.status.getString());
        game.game.quit();
    }

    @Test
    void theNeedleDropsAtTheBlockWhereverThePlayerLooks() throws Exception {
        Files.copy(resource("tone.ogg"), Files.createDirectories(dir.resolve("music_player")).resolve("b.ogg"));
        GameHarness game = new GameHarness(dir).run(2, OPEN);
        // After starting the track the player moves and turns away, so the drop position has to
        // come from the block and not from the view.
        game.run(0, "click 100 67", "key ESCAPE", "tp 3 64 5 135 20");
        // One matcher is reused and reset on the full output at each check.
        var drop = java.util.regex.Pattern.compile("needle_drop at (\\S+) (\\S+) (\\S+)").matcher("");
        assertTrue(game.until(() -> drop.reset(game.output()).find()), "no needle drop");
        // The block is at 0 64 2.
        assertEquals(0.5, Double.parseDouble(drop.group(1)), 0.5);
        assertEquals(64.5, Double.parseDouble(drop.group(2)), 0.5);
        assertEquals(2.5, Double.parseDouble(drop.group(3)), 0.5);
        game.game.quit();
    }
}
