package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;

/** Issue 4, job 6: the controls on the block's body show their hints and work its volume, tracks and playback. */
class BlockControlsGameTest {
    static final BlockPos POS = new BlockPos(0, 64, 2);

    @TempDir
    Path dir;

    /** The command that looks at or uses the centre of a control of the classic form; facing north, model and world axes agree. */
    static String at(String command, int control) {
        float[] box = RadioForms.CONTROLS[0][control];
        return String.format(java.util.Locale.ROOT, "%s 0 64 2 up %.4f %.4f %.4f", command, POS.m_123341_() + (box[1] + box[4]) / 32,
                POS.m_123342_() + (box[2] + box[5]) / 32, POS.m_123343_() + (box[3] + box[6]) / 32);
    }

    @Test
    void hintsVolumeTracksStartAndStop() throws Exception {
        Path music = Files.createDirectories(dir.resolve("music_player"));
        Files.write(music.resolve("a.mp3"), SeekFadeGameTest.track(3, false));
        Files.write(music.resolve("b.mp3"), SeekFadeGameTest.track(4, false));
        int volume = 0, previous = 1, play = 2, next = 3; // rows of the classic form
        GameHarness game = new GameHarness(dir).run(2, "give maksplayer:player", "use 0 63 2 up", at("look", volume));
        assertTrue(game.output().contains("[overlay] Volume (sneak to lower)"));

        // At full volume the first press drops it to 0, the next raises it by 10.
        game.run(2, at("use", volume), at("use", volume));
        assertEquals(10, ((MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(POS)).volume);
        assertTrue(game.output().contains("[actionbar] Volume: 10%"));
        game.run(10, "use 0 64 2 north", "click 100 67", "key ESCAPE");
        assertEquals("a", PlayerClient.current.title());
        assertEquals(0.7F * 0.1F * 0.98F, PlayerClient.sound.m_7769_(), 0.003F, "heard at the block's volume");

        game.run(3, at("use", next));
        assertEquals("b", PlayerClient.current.title());
        game.run(3, at("use", previous));
        assertEquals("a", PlayerClient.current.title());
        game.run(3, at("use", play));
        assertTrue(PlayerServer.sessions.isEmpty());
        assertNull(PlayerClient.current);
        // Start again: the last playlist plays from its first pick, while its files are cached on the server.
        game.run(3, at("use", play));
        assertEquals(1, PlayerServer.sessions.size());
        assertEquals("a", PlayerClient.current.title());
        game.run(3, at("use", play));
        try (var files = Files.list(MusicFiles.folder())) {
            for (Path file : files.toList()) Files.delete(file);
        }
        game.run(3, at("use", play));
        assertTrue(game.output().contains("[actionbar] Pick a track in the player first"));
        assertTrue(PlayerServer.sessions.isEmpty());
        game.game.quit();
    }
}
