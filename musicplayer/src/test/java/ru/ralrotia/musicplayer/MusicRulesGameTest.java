/*
 * Shares one game across its tests. start copies two MP3s in, opens the block at 0 64 2 and closes
 * its screen, and stop quits the game after all tests. The tests act on that block's entity
 * directly, on blocks set straight into the server level, and on PlayerClient through
 * PlayerNetwork.State messages, reading the captured [sound] lines to see which sound files start
 * and end. Because the state is shared, each test puts back what it changes: the radio's owner and
 * access, and, at the end of the client test, the playing state.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Rules inside the running game: who may control a block, which amplifiers serve it, how the client takes a new state. */
class MusicRulesGameTest {
    /**
     * This field is static so that one folder holds the shared game for every test in the class.
     */
    @TempDir
    static Path dir;
    static GameHarness game;
    static final BlockPos BLOCK = new BlockPos(0, 64, 2);

    @BeforeAll
    static void start() throws IOException {
        Files.createDirectories(dir.resolve("music_player"));
        for (String name : List.of("tone.mp3", "lowhigh.mp3")) {
            Files.copy(MusicRulesGameTest.class.getResourceAsStream("/" + name), dir.resolve("music_player/" + name));
        }
        game = new GameHarness(dir);
        // OPEN leaves the block at BLOCK with its screen open; ESCAPE closes it, so later tests
        // start with no screen open.
        game.run(1, PlayerScreenGameTest.OPEN[0], PlayerScreenGameTest.OPEN[1], PlayerScreenGameTest.OPEN[2], "key ESCAPE");
    }

    @AfterAll
    static void stop() throws IOException {
        game.game.quit();
    }

    private static ServerLevel level() {
        return game.game.server.overworld;
    }

    @Test
    void accessLevelsDecideWhoControls() {
        ServerPlayer steve = game.game.server.m_6846_().m_11314_().get(0);
        List<ServerPlayer> players = List.of(steve, game.join("Alex"), game.join("Bob"));
        MaksPlayer.RadioEntity radio = (MaksPlayer.RadioEntity) level().m_7702_(BLOCK);
        // Carl is not in the game, and ALEX is in capitals; Alex passing at access 1 below shows
        // that names are compared without regard to case.
        radio.friends = "Carl,ALEX";
        StringBuilder allowed = new StringBuilder();
        // For each access level, every player is first checked with no owner, which must always
        // allow control, and then again with Steve as the owner.
        for (int access = 0; access < 3; access++) {
            radio.access = access;
            allowed.append(access).append(':');
            for (ServerPlayer player : players) {
                radio.owner = null;
                assertTrue(radio.canControl(player), "an unclaimed block");
                radio.owner = steve.m_20148_();
                if (radio.canControl(player)) allowed.append(' ').append(player.m_36316_().getName());
            }
            allowed.append(' ');
        }
        // Traced: access 0 lets all three control, access 1 lets the owner and Alex from the
        // friends list, and access 2 lets only Steve.
        assertEquals("0: Steve Alex Bob 1: Steve Alex 2: Steve ", allowed.toString());
        // These values are put back so that other tests in the shared game find the block
        // unclaimed and open to all.
        radio.owner = null;
        radio.access = 0;
    }

    @Test
    void amplifiersServeTheNearestBlockWithinRange() {
        var amp = MaksPlayer.AMPLIFIER.get().m_49966_();
        // near and taken are 8 blocks from source along z, and the amplifier at 31 64 40 is 9
        // along x; the first assertion shows the two at 8 are served and the one at 9 is not.
        BlockPos source = new BlockPos(40, 64, 40), near = new BlockPos(40, 64, 48), taken = new BlockPos(40, 64, 32);
        level().m_7731_(source, MaksPlayer.PLAYER.get().m_49966_(), 3);
        level().m_7731_(near, amp, 3);
        level().m_7731_(new BlockPos(31, 64, 40), amp, 3);
        level().m_7731_(taken, amp, 3);
        assertEquals(Set.of(near, taken), Set.copyOf(Extras.findAmps(level(), source)));
        // The gramophone 3 blocks from the third amplifier takes it.
        level().m_7731_(new BlockPos(40, 64, 29), MaksPlayer.GRAMOPHONE.get().m_49966_(), 3);
        // Once taken belongs to the nearer gramophone, only near is left, and the result compares
        // as a List.
        assertEquals(List.of(near), Extras.findAmps(level(), source));
    }

    @Test
    void newStatesKeepCrossfadeOrRestartTheSound() throws IOException {
        var dimension = Minecraft.m_91087_().f_91073_.m_46472_().m_135782_();
        TrackInfo tone = track("tone"), lowhigh = track("lowhigh");
        // mark is the length of the output now, so the checks below read only what this test
        // printed.
        int mark = game.output().length();
        PlayerClient.receive(new PlayerNetwork.State(dimension, BLOCK, true, tone, 0, 1000, true));
        PlayerClient.MusicSound first = PlayerClient.active.get(BLOCK).sound();
        String firstFile = lastPlayed();
        // This state has the same track and the same sixth value, 1000, and only the position
        // moves to 500: the client keeps its MusicSound and starts no new sound file.
        PlayerClient.receive(new PlayerNetwork.State(dimension, BLOCK, true, tone, 500, 1000, true));
        assertSame(first, PlayerClient.active.get(BLOCK).sound());
        assertEquals(firstFile, lastPlayed(), "no sound started");

        // A different track with a new sixth value moves the old sound to fading with CROSSFADE_MS
        // and starts the new one fading in.
        PlayerClient.receive(new PlayerNetwork.State(dimension, BLOCK, true, lowhigh, 0, 1001, true));
        PlayerClient.MusicSound second = PlayerClient.active.get(BLOCK).sound();
        String secondFile = lastPlayed();
        assertTrue(PlayerClient.fading.contains(first));
        assertEquals(PlayerClient.CROSSFADE_MS, first.fadeMs);
        assertTrue(second.fadeIn);

        // This state has the same track but a new sixth value, 1002. The sound is replaced with no
        // fade-in, and the replaced sound is not kept fading, so it ends at once.
        PlayerClient.receive(new PlayerNetwork.State(dimension, BLOCK, true, lowhigh, 0, 1002, true));
        assertFalse(PlayerClient.fading.contains(second));
        assertFalse(PlayerClient.active.get(BLOCK).sound().fadeIn);
        // Waits up to 20 ticks for the second file's end line; the first file, still in its
        // crossfade, must not have ended yet.
        for (int i = 0; i < 20 && !game.output().substring(mark).contains("[sound] end " + secondFile); i++) game.ticks(1);
        assertTrue(game.output().substring(mark).contains("[sound] end " + secondFile), "the second stopped at once");
        assertFalse(game.output().substring(mark).contains("[sound] end " + firstFile), "the first still fading");
        // Stopping the block leaves the client silent for the other tests.
        PlayerClient.receive(new PlayerNetwork.State(dimension, BLOCK, false, null, 0, 1002, true));
    }

    private static TrackInfo track(String title) {
        // orElseThrow fails the test if no loaded track has that title.
        return PlayerClient.tracks.stream().filter(track -> track.title().equals(title)).findFirst().orElseThrow().info();
    }

    /** The WAV file of the last music sound started. */
    private static String lastPlayed() {
        String out = game.output(), play = "[sound] play maksplayer:music -> sounds/";
        // lastIndexOf finds the latest play line; the file name runs from just after the prefix to
        // the end of .wav, which is why 4 is added.
        int at = out.lastIndexOf(play) + play.length();
        return out.substring(at, out.indexOf(".wav", at) + 4);
    }
}
