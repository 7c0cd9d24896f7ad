/*
 * Starts with a client config that turns internet radio off, plays tone.mp3 on a placed player
 * block while a second one is worn, and reads the frame report for note particles, the disc's glow
 * and the worn radio. A click then turns visual effects off, which is saved to the config, stops
 * new notes and draws fewer glow vertices. Trying a radio address at the end must fail with the
 * setting's own message.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import standin.Frame;

/** Jobs 8 and 9: the client config, note particles and the renderers of the block and the worn radio. */
class EffectsConfigGameTest {
    @TempDir
    Path dir;

    @Test
    void effectsFollowTheConfig() throws Exception {
        Path config = dir.resolve("config/maksplayer-client.toml");
        Files.createDirectories(config.getParent());
        // Only internetRadio is written; the check on visualEffects below shows missing keys are
        // filled in with their defaults and written back.
        Files.writeString(config, "internetRadio = false\n");
        Files.createDirectories(dir.resolve("music_player"));
        Files.copy(EffectsConfigGameTest.class.getResourceAsStream("/tone.mp3"), dir.resolve("music_player/tone.mp3"));
        GameHarness game = new GameHarness(dir);
        assertFalse(RadioConfig.RADIO.get());
        assertTrue(Files.readString(config).contains("visualEffects = true"));

        // The 30 ticks give playback time to start and notes time to spawn.
        game.run(30, "give maksplayer:player", "use 0 63 2 up", "give maksplayer:player", "useitem",
                "use 0 64 2 north", "click 100 66");
        BlockPos pos = new BlockPos(0, 64, 2);
        assertTrue(PlayerClient.playing(pos));
        assertTrue(Frame.particles("note") > 0);
        List<String> drawn = Frame.report();
        int glow = glowVertices(drawn);
        assertTrue(glow > 0, "the disc and its glow");
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("layer BackpackLayer on Steve: models block maksplayer:player[")
                && line.contains("maksplayer:block/player_disc")), "the worn radio");

        // The toggle at 376 11 writes visualEffects = false to the file right away.
        game.run(0, "click 376 11");
        assertFalse(RadioConfig.EFFECTS.get());
        assertTrue(Files.readString(config).contains("visualEffects = false"));
        int notes = Frame.particles("note");
        game.ticks(30);
        assertTrue(PlayerClient.playing(pos));
        // With the music still playing through 30 more ticks the note count does not move, so no
        // notes spawn while effects are off.
        assertEquals(notes, Frame.particles("note"));
        assertTrue(glowVertices(Frame.report()) < glow, "the disc without its glow");

        // The status must name the radio setting, so the refusal comes before any attempt to play
        // the address.
        game.run(3, "click 288 11", "click 100 212", "type http://127.0.0.1:9/radio", "click 380 212", "click 100 66");
        assertEquals("Internet radio is off in your settings", PlayerClient.status.getString());
        assertFalse(PlayerClient.playing(pos));
    }

    /** Vertices the block's renderer drew in the glow's render type, for a block that draws its disc. */
    private static int glowVertices(List<String> drawn) {
        // orElseThrow fails the test when the block's disc line is missing from the frame.
        String line = drawn.stream().filter(text -> text.startsWith("block entity maksplayer:player at 0 64 2: models maksplayer:block/player_disc"))
                .findFirst().orElseThrow();
        // The glow's render type is listed as m_110502_; a line without it counts as 0 vertices.
        var count = java.util.regex.Pattern.compile("(\\d+) vertices in m_110502_;").matcher(line);
        return count.find() ? Integer.parseInt(count.group(1)) : 0;
    }
}
