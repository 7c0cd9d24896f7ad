/*
 * Checks the gramophone's band-limited sound by comparing its recorded WAV with the decoded source
 * at 100 Hz and 1 kHz. Stickers used on a player block stay on it across a restart, and go on a
 * phone held in the off hand instead. The gramophone, amplifier, disco ball and worn radio are
 * drawn; each of the four block forms draws a body with its own solid vertex count; particles take
 * the theme's accent colour. start copies a bundled track into music_player before the game is
 * created.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import standin.Frame;

/** Issue 4, jobs 8, 10 and 13: the gramophone's sound, stickers, and the renderers and particles of the blocks. */
class ExtraBlocksGameTest {
    static final BlockPos POS = new BlockPos(0, 64, 2);
    /**
     * Report text for vertices drawn in the stickers texture; finding it in a block's line means
     * the stickers were drawn.
     */
    static final String STICKERS = "vertices in m_110497_(maksplayer:textures/misc/stickers.png)";

    @TempDir
    Path dir;

    private GameHarness start(String track) throws Exception {
        Files.createDirectories(dir.resolve("music_player"));
        Files.copy(ExtraBlocksGameTest.class.getResourceAsStream("/" + track), dir.resolve("music_player/" + track));
        return new GameHarness(dir);
    }

    /** The line the last frame drew for what the label starts with. */
    static String drawn(String label) {
        // The first line of the last frame that starts with the label, or an AssertionError naming
        // the label.
        return Frame.report().stream().filter(line -> line.startsWith(label)).findFirst().orElseThrow(() -> new AssertionError(label));
    }

    /** The amplitude of one frequency in a stretch of mono samples at 22050 Hz. */
    private static double amplitude(short[] samples, int from, double hz) {
        // A single-bin Fourier sum: one second (22050 samples) from `from` is multiplied by a
        // cosine and a sine at hz, and the length of the result is the amplitude. A whole second
        // holds whole cycles of both 100 Hz and 1 kHz, so the other tone adds up to about zero;
        // the array needs at least from + 22050 samples.
        double re = 0, im = 0;
        for (int i = from; i < from + 22050; i++) {
            re += samples[i] * Math.cos(2 * Math.PI * hz * i / 22050);
            im += samples[i] * Math.sin(2 * Math.PI * hz * i / 22050);
        }
        return Math.hypot(re, im);
    }

    @Test
    void gramophoneNarrowsTheBand() throws Exception {
        // lowhigh.mp3: 100 Hz and 1 kHz at equal strength, 2 s, mono 22050 Hz.
        GameHarness game = start("lowhigh.mp3");
        game.run(2, "give maksplayer:gramophone", "use 0 63 2 up", "use 0 64 2 north", "click 100 66");
        Path wav = dir.resolve("sounds/0001-maksplayer-music.wav");
        // Waits up to 100 ticks for the 44-byte header plus 24255 two-byte samples, that is 2205 +
        // 22050, the stretch amplitude reads below.
        for (int i = 0; i < 100 && (!Files.exists(wav) || Files.size(wav) < 44 + 2 * 24255); i++) game.ticks(1);
        // In the WAV header the channel count is a short at offset 22 and the sample rate an int
        // at 24; both must match the source.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        AudioStream source = AudioStreams.open(ExtraBlocksGameTest.class.getResourceAsStream("/lowhigh.mp3"), false);
        assertEquals(source.m_6206_().getChannels(), header.getShort(22));
        assertEquals((int) source.m_6206_().getSampleRate(), header.getInt(24));

        short[] out = PlayerScreenGameTest.samples(wav), in = PlayerScreenGameTest.samples(source);
        // Output divided by input gives how much of each tone the gramophone kept, measured over
        // one second from sample 2205 (0.1 s).
        double low = amplitude(out, 2205, 100) / amplitude(in, 2205, 100);
        double high = amplitude(out, 2205, 1000) / amplitude(in, 2205, 1000);
        // 100 Hz lies below the roughly 300 Hz lower edge of the band, so it must keep less than
        // half of what 1 kHz keeps.
        assertTrue(low < 0.5 * high, "100 Hz kept " + low + ", 1 kHz kept " + high);
        game.game.quit();
    }

    @Test
    void stickersStayOnTheBlockAndGoOnAHeldPhone() throws Exception {
        GameHarness game = start("tone.mp3");
        game.run(2, "give maksplayer:player", "use 0 63 2 up", "give maksplayer:sticker_3", "use 0 64 2 north");
        // Read from the client's world, so the stickers have also reached the client.
        assertArrayEquals(new int[]{3}, ((MaksPlayer.RadioEntity) Minecraft.m_91087_().f_91073_.m_7702_(POS)).stickers);
        assertTrue(drawn("block entity maksplayer:player at 0 64 2:").contains(STICKERS));

        game.restart();
        // After the restart the server's entity still has sticker 3, so stickers are saved with
        // the block.
        assertArrayEquals(new int[]{3}, ((MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(POS)).stickers);
        assertTrue(drawn("block entity maksplayer:player at 0 64 2:").contains(STICKERS));

        game.run(2, "give maksplayer:phone", "equip offhand", "give maksplayer:sticker_5", "use 0 64 2 north");
        ServerPlayer steve = game.game.server.m_6846_().m_11314_().get(0);
        assertArrayEquals(new int[]{5}, Phone.stickers(steve.m_21120_(InteractionHand.OFF_HAND)));
        // With the phone in the off hand sticker 5 goes onto the phone and the block still has
        // only sticker 3.
        assertArrayEquals(new int[]{3}, ((MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(POS)).stickers);
        game.game.quit();
    }

    @Test
    void renderersDrawAndParticlesTakeTheTheme() throws Exception {
        GameHarness game = start("tone.mp3");
        game.run(20, "give maksplayer:player", "use 0 63 2 up", "give maksplayer:gramophone", "use -2 63 2 up",
                "give maksplayer:amplifier", "use 2 63 2 up", "give maksplayer:disco_ball", "use 1 63 4 up",
                "give maksplayer:player", "useitem", "use 0 64 2 north", "click 100 66");
        for (String label : new String[]{"block entity maksplayer:gramophone at -2 64 2:", "block entity maksplayer:amplifier at 2 64 2:",
                "block entity maksplayer:disco_ball at 1 64 4:", "layer BackpackLayer on Steve:"}) {
            assertTrue(drawn(label).contains(" vertices in "), label);
        }
        assertTrue(drawn("layer BackpackLayer on Steve:").contains("models block maksplayer:player["));

        // Each form draws its own body: a different count of solid vertices.
        Set<Integer> bodies = new HashSet<>();
        for (int form = 0; form < 4; form++) {
            // Each click at 120 44 moves the block to the next form; the check below confirms
            // forms 0 to 3 in turn.
            if (form > 0) game.run(2, "click 120 44");
            assertEquals(form, RadioControls.form(Minecraft.m_91087_().f_91073_.m_8055_(POS)));
            Matcher solid = Pattern.compile("(\\d+) vertices in m_110790_;").matcher(drawn("block entity maksplayer:player at 0 64 2:"));
            assertTrue(solid.find(), "form " + form);
            bodies.add(Integer.parseInt(solid.group(1)));
        }
        // Four different counts mean no two forms draw the same body.
        assertEquals(4, bodies.size());

        for (RadioTheme theme : new RadioTheme[]{RadioTheme.CLASSIC, RadioTheme.MIDNIGHT}) {
            // The click at 408 44 changes the theme; only CLASSIC and MIDNIGHT are tried.
            if (theme != RadioTheme.CLASSIC) game.run(2, "click 408 44");
            assertEquals(theme.ordinal(), MaksPlayer.PlayerBlock.theme(Minecraft.m_91087_().f_91073_.m_8055_(POS)));
            int count = Frame.particles("f_123811_");
            // Waits up to 200 ticks for a new particle, so lastParticle is one spawned under the
            // current theme.
            for (int i = 0; i < 200 && Frame.particles("f_123811_") == count; i++) game.ticks(1);
            double[] colour = Frame.lastParticle("f_123811_");
            assertArrayEquals(new double[]{theme.accentR(), theme.accentG(), theme.accentB()}, colour, 1e-6, theme.key);
        }
        game.game.quit();
    }
}
