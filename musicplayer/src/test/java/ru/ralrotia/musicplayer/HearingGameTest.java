/*
 * Starts a game with one MP3 in its music_player folder, joins a second player, Alex, through
 * GameHarness, and checks the listener set held by the PlayerServer session. The first test puts
 * Alex out of range, steps the block's volume down through its control, then places an amplifier
 * so that Alex hears the block again. The second has the wearer of a radio put on headphones,
 * after which only the wearer stays a listener. session() takes the first entry of
 * PlayerServer.sessions, so both tests rely on having started only one session.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Issue 4, jobs 7 and 9: who hears a music block (amplifiers, the block's volume) and a worn radio (headphones). */
class HearingGameTest {
    @TempDir
    Path dir;

    /**
     * The temporary folder is new for each test, so Files.copy never finds tone.mp3 already there.
     */
    private GameHarness start() throws Exception {
        Files.createDirectories(dir.resolve("music_player"));
        Files.copy(HearingGameTest.class.getResourceAsStream("/tone.mp3"), dir.resolve("music_player/tone.mp3"));
        return new GameHarness(dir);
    }

    private static PlayerServer.Session session() {
        return PlayerServer.sessions.values().iterator().next();
    }

    @Test
    void amplifierWidensHearingAndVolumeScales() throws Exception {
        GameHarness game = start();
        BlockPos pos = new BlockPos(0, 64, 2);
        ServerPlayer alex = game.join("Alex");
        // The block's centre is at z 2.5, so z 107 puts Alex 104.5 blocks away, the distance named
        // in the assertion below.
        alex.moveTo(0.5, 64, 107, 0, 0);
        // The three OPEN commands and the click at 100 66 are the same steps the inspiration test
        // uses to start the music; the 20 ticks give the server time to work out its listeners.
        game.run(20, PlayerScreenGameTest.OPEN[0], PlayerScreenGameTest.OPEN[1], PlayerScreenGameTest.OPEN[2], "click 100 66");
        assertFalse(session().listeners.contains(alex.m_20148_()), "104.5 blocks from the block");

        // The block's volume control (classic form, model pixel 13.5 3 0.75), pressed twice: 100 -> 0 -> 10.
        float before = PlayerClient.sound.m_7769_();
        game.run(2, "key ESCAPE", "use 0 64 2 north 0.84375 64.1875 2.046875", "use 0 64 2 north 0.84375 64.1875 2.046875");
        // Both the server's block entity and the client's block entity are checked, so the new
        // volume has to reach the client as well.
        assertEquals(10, ((MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(pos)).volume);
        assertEquals(10, ((MaksPlayer.RadioEntity) Minecraft.m_91087_().f_91073_.m_7702_(pos)).volume);
        // At a volume of 10 out of 100, the client sound's m_7769_ value should be a tenth of what
        // it was before, within 0.005.
        assertEquals(before * 0.1F, PlayerClient.sound.m_7769_(), 0.005F);

        // An amplifier 8 blocks from the block is 96.5 blocks from Alex.
        game.run(45, "tp 0.5 64 6", "give maksplayer:amplifier", "use 0 63 10 up", "tp 0.5 64 0.5");
        // The amplifier is used on top of 0 63 10, so it stands at y 64, and it is the only entry
        // in amps.
        assertEquals(List.of(new BlockPos(0, 64, 10)), session().amps);
        assertTrue(session().listeners.contains(alex.m_20148_()), "heard through the amplifier");
        game.game.quit();
    }

    @Test
    void headphonesKeepAWornRadioToItsWearer() throws Exception {
        GameHarness game = start();
        ServerPlayer alex = game.join("Alex");
        // Alex stands two blocks along x from Steve's start, near enough to hear a worn radio.
        alex.moveTo(2.5, 64, 0.5, 0, 0);
        ServerPlayer steve = game.game.server.m_6846_().m_11314_().get(0);
        // The player item is given and used, R opens its screen, and the click starts it, so Steve
        // and the nearby Alex both listen.
        game.run(15, "give maksplayer:player", "useitem", "key R", "click 100 66");
        assertEquals(Set.of(steve.m_20148_(), alex.m_20148_()), session().listeners);

        game.run(15, "key ESCAPE", "give maksplayer:headphones", "equip head");
        // Once the headphones are on, Alex leaves the listener set and audible agrees, while
        // Steve's client still plays the source keyed by Steve.
        assertEquals(Set.of(steve.m_20148_()), session().listeners);
        assertFalse(PlayerServer.audible(session(), alex));
        assertTrue(PlayerClient.playing(RadioSource.key(steve)), "the wearer still hears it");
        game.game.quit();
    }
}
