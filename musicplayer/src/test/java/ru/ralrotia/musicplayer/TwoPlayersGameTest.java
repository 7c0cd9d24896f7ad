/*
 * Runs Steve's game in this JVM from steve/ and Alex's game in a child JVM from alex/ that joins
 * over a socket. start writes an 8-second track made of four tone.mp3 copies into Steve's folder,
 * runs Steve's commands and waits until Alex prints that he joined. Checks poll Alex's printed
 * output through steve.until. The tests cover four cases: Alex sees and hears a playing block, and
 * leaving removes him on both sides; distance decides whether Alex hears, and a late listener
 * downloads the track and starts partway through; a locked block refuses Alex until Steve makes
 * him a friend; a worn radio is heard and drawn until Steve puts on headphones. The child is
 * closed and Steve's game quit after each test.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.OPEN;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Issue 7, jobs 1-4: Steve's game (this JVM) opened to Alex's, a child JVM joining over a socket. */
class TwoPlayersGameTest {
    @TempDir
    Path dir;
    GameHarness steve;
    ChildGame alex;

    /** Steve, with a track of four tones (8 s) in his folder, runs the commands; then Alex joins. */
    private void start(String... commands) throws Exception {
        Path music = Files.createDirectories(dir.resolve("steve/music_player"));
        byte[] tone = TwoPlayersGameTest.class.getResourceAsStream("/tone.mp3").readAllBytes();
        // The file is first written empty so that the four appends start from nothing; four
        // 2-second tones make the 8 seconds.
        Files.write(music.resolve("long.mp3"), new byte[0]);
        for (int i = 0; i < 4; i++) Files.write(music.resolve("long.mp3"), tone, java.nio.file.StandardOpenOption.APPEND);
        steve = new GameHarness(dir.resolve("steve")).run(2, commands);
        alex = steve.joinChild("Alex", dir.resolve("alex"));
        // The message is Alex's output, so a failed join shows what he printed.
        assertTrue(steve.until(() -> alex.output().contains("[client] joined 127.0.0.1:")), alex.output());
    }

    private boolean alexPrints(String text) throws Exception {
        return steve.until(() -> alex.output().contains(text));
    }

    @AfterEach
    void stop() throws Exception {
        alex.close();
        steve.game.quit();
    }

    @Test
    void alexJoinsSeesThePlayingBlockAndLeaves() throws Exception {
        start(OPEN[0], OPEN[1], OPEN[2], "click 100 66", "key ESCAPE");
        assertTrue(steve.output().contains("[server] Alex joined") && alexPrints("[players] Steve, Alex"));
        assertTrue(alexPrints("[sound] play maksplayer:music"), alex.output());
        alex.type("frame");
        assertTrue(alexPrints("[frame] block entity maksplayer:player at 0 64 2:"), alex.output());
        // The block's text starting with 0:0 means a time under ten seconds into the track.
        assertTrue(alex.output().contains("text \"0:0"), "the block shows the playing track's time: " + alex.output());

        alex.type("quit");
        assertTrue(steve.until(() -> steve.output().contains("[server] Alex left the game")));
        // Two ticks let the departure reach Steve; each of the three collections checked below
        // must then be back to one, Steve alone.
        steve.ticks(2);
        assertEquals(1, steve.game.server.m_6846_().m_11314_().size());
        assertEquals(1, Minecraft.m_91087_().m_91403_().m_105142_().size());
        assertEquals(1, Minecraft.m_91087_().f_91073_.players().size(), "Alex is gone from Steve's world");
    }

    @Test
    void alexInRangeDownloadsTheTrackAndPlaysItFromItsPosition() throws Exception {
        start(OPEN);
        alex.type("tp 0.5 64 150");
        assertTrue(alexPrints("[command] tp"));
        steve.run(60, "click 100 66", "key ESCAPE");
        // Steve plays while Alex is 150 blocks away, so no sound may start for him.
        assertFalse(alex.output().contains("[sound] play"), "150 blocks away");

        alex.type("tp 1.5 64 0.5");
        // Alex's first sound ending shows that he fetched the track and played it through once he
        // came near.
        assertTrue(alexPrints("[sound] end 0001-maksplayer-music.wav"), alex.output());
        String[] cached = dir.resolve("steve/music_player_cache").toFile().list();
        // Alex's cache must hold a file with the same name as the one in Steve's cache.
        assertTrue(Files.isRegularFile(dir.resolve("alex/music_player_cache").resolve(cached[0])));
        File wav = dir.resolve("alex/sounds/0001-maksplayer-music.wav").toFile();
        var format = AudioSystem.getAudioFileFormat(wav);
        float seconds = format.getFrameLength() / format.getFormat().getFrameRate();
        // Steve's 60 ticks (3 s at 20 ticks a second) plus the teleport leave at most about 5 s of
        // the 8 s track; a WAV longer than 6 s would mean Alex started from the beginning.
        assertTrue(seconds > 0.5 && seconds < 6, "joined 3 s or more into the 8 s track, played " + seconds + " s");
    }

    @Test
    void lockedBlockRefusesAlexUntilHeIsAFriend() throws Exception {
        // The last click locks the block, as Alex's refusal below shows.
        start(OPEN[0], OPEN[1], OPEN[2], "click 100 66", "click 149 279");
        alex.type("tp 1.5 64 0.5", "use 0 64 2 north", "click 239 204");
        assertTrue(alexPrints("[actionbar] This player is locked by Steve"), alex.output());
        // A session is still there, so Alex's stop click changed nothing.
        assertFalse(PlayerServer.sessions.isEmpty());

        steve.run(2, "click 330 279", "click 200 221", "type Alex", "click 348 221");
        alex.type("click 239 204");
        // Once Alex is a friend, his same stop click empties the sessions.
        assertTrue(steve.until(PlayerServer.sessions::isEmpty), "Alex, a friend, stopped it");
    }

    @Test
    void wornRadioIsHeardAndSeenUntilSteveWearsHeadphones() throws Exception {
        start("give maksplayer:player", "useitem", "key R", "click 100 66", "key ESCAPE");
        assertTrue(alexPrints("[sound] play maksplayer:music"), alex.output());
        alex.type("frame");
        assertTrue(alexPrints("layer BackpackLayer on Steve: models block maksplayer:player"), alex.output());

        steve.run(2, "give maksplayer:headphones", "equip head");
        // The number of pieces from splitting on "[sound] play" and on "[sound] end" match once
        // every sound Alex started has ended.
        assertTrue(steve.until(() -> alex.output().split("\\[sound] play").length == alex.output().split("\\[sound] end").length));
        // The current length marks where to look, so the next check sees only what Alex prints
        // during the following 60 ticks.
        int heard = alex.output().length();
        steve.ticks(60);
        assertFalse(alex.output().substring(heard).contains("[sound] play"), alex.output());
        ServerPlayer wearer = steve.game.server.m_6846_().m_11314_().get(0);
        // Headphones silence the radio for Alex, but Steve's client is still playing it.
        assertTrue(PlayerClient.playing(RadioSource.key(wearer)), "Steve still hears it");
    }
}
