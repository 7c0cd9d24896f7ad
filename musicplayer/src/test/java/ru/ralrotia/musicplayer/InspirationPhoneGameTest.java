/*
 * Runs the game in this JVM to check two behaviours. The first is that a player listening to music
 * gains the inspiration effect and loses it once the music stops, read both from the [effect]
 * lines in the captured output and from the server player's own state. The second is that the R
 * key opens the phone screen, but opens the music screen instead once a radio item has been used.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Issue 4, jobs 11 and 12: the inspiration of a listening player, and R opening the phone. */
class InspirationPhoneGameTest {
    @TempDir
    Path dir;

    @Test
    void listeningInspiresUntilTheMusicStops() throws Exception {
        Files.createDirectories(dir.resolve("music_player"));
        Files.copy(InspirationPhoneGameTest.class.getResourceAsStream("/tone.mp3"), dir.resolve("music_player/tone.mp3"));
        GameHarness game = new GameHarness(dir);
        ServerPlayer steve = game.game.server.m_6846_().m_11314_().get(0);
        // These are the same steps that start the tone in the other game tests; 15 ticks let the
        // effect be applied.
        game.run(15, PlayerScreenGameTest.OPEN[0], PlayerScreenGameTest.OPEN[1], PlayerScreenGameTest.OPEN[2], "click 100 66");
        assertTrue(game.output().contains("[effect] Steve gains maksplayer:inspiration"));
        assertTrue(steve.m_21023_(Inspiration.INSPIRATION.get()));

        // Stopped: taken away at the next pass, well before the 40 ticks it was given for run out.
        game.run(15, "click 239 204");
        assertTrue(game.output().contains("[effect] Steve loses maksplayer:inspiration"));
        assertFalse(steve.m_21023_(Inspiration.INSPIRATION.get()));
        game.game.quit();
    }

    @Test
    void rOpensThePhoneUnlessARadioIsWorn() throws Exception {
        GameHarness game = new GameHarness(dir);
        // Only the phone has been given, so R has no worn radio to open and shows PhoneScreen.
        game.run(2, "give maksplayer:phone", "key R");
        assertInstanceOf(PhoneScreen.class, Minecraft.m_91087_().f_91080_);

        // ESCAPE closes the phone before the player item is given and used; after that, the same R
        // key opens PlayerScreen.
        game.run(2, "key ESCAPE", "select 1", "give maksplayer:player", "useitem", "key R");
        assertInstanceOf(PlayerScreen.class, Minecraft.m_91087_().f_91080_);
        game.game.quit();
    }
}
