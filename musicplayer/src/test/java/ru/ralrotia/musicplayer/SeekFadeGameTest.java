package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.OPEN;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.lastWav;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.samples;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 4, jobs 2 and 3: seeking moves playback to the new position; changing track crossfades, stopping fades out. */
class SeekFadeGameTest {
    @TempDir
    Path dir;

    /**
     * tone.mp3's frames the given times over. Marked, each frame's global gain is lowered by 0, 4 or 8
     * (full, half or a quarter as loud) at random, so that no two stretches of the track sound alike.
     */
    static byte[] track(int copies, boolean marked) throws Exception {
        byte[] tone = Files.readAllBytes(PlayerScreenGameTest.resource("tone.mp3"));
        int tag = 10 + ((tone[6] & 127) << 21 | (tone[7] & 127) << 14 | (tone[8] & 127) << 7 | tone[9] & 127);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(tone, 0, tag);
        Random random = new Random(4);
        for (int copy = 0; copy < copies; copy++) {
            byte[] frames = Arrays.copyOfRange(tone, tag, tone.length);
            // MPEG-2 layer III, 24 kb/s, mono: 78 bytes a frame, 79 when padded; the gain is side-info bits 30..37.
            for (int i = 0; marked && i < frames.length; i += 78 + (frames[i + 2] >> 1 & 1)) {
                int gain = ((frames[i + 7] & 3) << 6 | (frames[i + 8] & 255) >> 2) - 4 * random.nextInt(3);
                frames[i + 7] = (byte) (frames[i + 7] & ~3 | gain >> 6);
                frames[i + 8] = (byte) (frames[i + 8] & 3 | (gain & 63) << 2);
            }
            mp3.write(frames);
        }
        return mp3.toByteArray();
    }

    /** Where in the track (ms) the WAV starts: the frame whose samples, 0.31 s on, best match the WAV's. */
    static long startMs(short[] wav, short[] track) {
        int from = 12 * 576, n = 11025, best = -1;
        double bestError = Double.MAX_VALUE, energy = 0;
        for (int i = 0; i < n; i++) energy += wav[from + i] * (double) wav[from + i];
        for (int lag = 0; lag + n <= track.length; lag += 576) {
            double dot = 0, norm = 0;
            for (int i = 0; i < n; i++) {
                dot += wav[from + i] * (double) track[lag + i];
                norm += track[lag + i] * (double) track[lag + i];
            }
            double error = energy - dot * dot / norm;
            if (error < bestError) {
                bestError = error;
                best = lag;
            }
        }
        assertTrue(bestError < 0.01 * energy, "the WAV matches no stretch of the track: " + bestError / energy);
        return (best - from) * 1000L / 22050;
    }

    /** The loudness of a WAV at a time in seconds (negative: before its end): the loudest 25 ms in the 0.1 s from there. */
    static double level(short[] wav, double at) {
        int from = (int) ((at < 0 ? wav.length / 22050.0 + at : at) * 22050);
        double loudest = 0;
        for (int part = from; part < from + 2205; part += 551) {
            double sum = 0;
            for (int i = part; i < part + 551; i++) sum += wav[i] * (double) wav[i];
            loudest = Math.max(loudest, Math.sqrt(sum / 551));
        }
        return loudest;
    }

    /** A fade of the given seconds to the WAV's end: three quarters, half and a quarter as loud on the way. */
    static void fadesOut(short[] wav, double full, double seconds) {
        for (double left : new double[] {0.75, 0.5, 0.25}) {
            double at = level(wav, -left * seconds - 0.05) / full;
            assertTrue(Math.abs(at - left) < 0.2, at + " of full loudness " + left * seconds + " s before the end");
        }
    }

    @Test
    void seekButtonsBarAndKeys() throws Exception {
        Path music = Files.createDirectories(dir.resolve("music_player"));
        Path a = Files.write(music.resolve("a.mp3"), track(14, true));
        short[] track = samples(AudioStreams.open(Files.newInputStream(a), false));
        GameHarness game = new GameHarness(dir).run(2, OPEN);
        game.run(20, "click 100 67");
        String[][] steps = {{"click 399 204", "10000"}, {"key RIGHT", "5000"}, {"click 81 204", "-10000"}, {"key LEFT", "-5000"}};
        for (String[] step : steps) {
            long before = PlayerClient.position();
            game.run(30, step[0]);
            long offset = PlayerClient.sound.offset, moved = offset - before - Long.parseLong(step[1]);
            assertTrue(moved > -100 && moved < 400, step[0] + " moved " + moved + " ms off");
            long start = startMs(samples(lastWav(dir)), track);
            assertTrue(start > offset - 30 && start < offset + 300, "the WAV starts at " + start + " ms, the seek at " + offset);
        }
        // Dragging the bar from 20 % to 80 % of its length seeks to 80 % of the track on release.
        game.run(30, "drag 155 182 325 182");
        long offset = PlayerClient.sound.offset, expected = PlayerClient.current.durationMs() * (325 - 98) / 284;
        long start = startMs(samples(lastWav(dir)), track);
        assertTrue(Math.abs(offset - expected) < 100, "dragged to " + offset + ", wanted " + expected);
        assertTrue(start > offset - 30 && start < offset + 300, "the WAV starts at " + start + " ms, the seek at " + offset);
        game.game.quit();
    }

    @Test
    void nextCrossfadesStopFadesOut() throws Exception {
        Path music = Files.createDirectories(dir.resolve("music_player"));
        Files.write(music.resolve("a.mp3"), track(4, false));
        Files.write(music.resolve("b.mp3"), track(3, false));
        GameHarness game = new GameHarness(dir).run(2, OPEN);
        game.run(30, "click 100 67");
        game.run(50, "click 330 204");
        assertEquals("b", PlayerClient.current.title());
        // The old sound fades out over 2 s while the new one fades in over 1.5 s.
        short[] old = samples(dir.resolve("sounds/0001-maksplayer-music.wav"));
        double full = level(old, 0.5);
        fadesOut(old, full, 2);
        short[] next = samples(lastWav(dir));
        assertTrue(level(next, 0) < 0.15 * full, "starts quiet");
        double half = level(next, 0.8) / full;
        assertTrue(half > 0.1 && half < 0.85, "rising: " + half);
        assertTrue(level(next, 1.9) > 0.9 * full, "full after 1.9 s");
        // Stop: the sound fades out over 0.8 s.
        game.run(30, "click 239 204");
        fadesOut(samples(lastWav(dir)), full, 0.8);
        game.game.quit();
    }
}
