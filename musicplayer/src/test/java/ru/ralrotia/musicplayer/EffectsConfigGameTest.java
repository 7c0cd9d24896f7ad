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
        Files.writeString(config, "internetRadio = false\n");
        Files.createDirectories(dir.resolve("music_player"));
        Files.copy(EffectsConfigGameTest.class.getResourceAsStream("/tone.mp3"), dir.resolve("music_player/tone.mp3"));
        GameHarness game = new GameHarness(dir);
        assertFalse(RadioConfig.RADIO.get());
        assertTrue(Files.readString(config).contains("visualEffects = true"));

        game.run(30, "give maksplayer:player", "use 0 63 2 up", "give maksplayer:player", "useitem",
                "use 0 64 2 north", "click 100 66");
        BlockPos pos = new BlockPos(0, 64, 2);
        assertTrue(PlayerClient.playing(pos));
        assertTrue(Frame.particles("note") > 0);
        List<String> drawn = Frame.report();
        assertTrue(drawn.contains("block entity maksplayer:player at 0 64 2: models maksplayer:block/player_disc; "
                + "24 vertices in m_110502_;"), "the disc and its glow");
        assertTrue(drawn.contains("layer BackpackLayer on Steve: models block maksplayer:player[facing=north], "
                + "maksplayer:block/player_disc;"), "the worn radio");

        game.run(0, "click 376 26");
        assertFalse(RadioConfig.EFFECTS.get());
        assertTrue(Files.readString(config).contains("visualEffects = false"));
        int notes = Frame.particles("note");
        game.ticks(30);
        assertTrue(PlayerClient.playing(pos));
        assertEquals(notes, Frame.particles("note"));
        assertTrue(Frame.report().contains("block entity maksplayer:player at 0 64 2: models maksplayer:block/player_disc;"));

        game.run(3, "click 288 26", "click 100 212", "type http://127.0.0.1:9/radio", "click 380 212", "click 100 66");
        assertEquals("Internet radio is off in your settings", PlayerClient.status.getString());
        assertFalse(PlayerClient.playing(pos));
    }
}
