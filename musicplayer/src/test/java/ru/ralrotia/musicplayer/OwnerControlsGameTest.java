/*
 * Drives the block's screen through clicks and checks the results on the server's RadioEntity. The
 * access button claims an unowned block for the clicking player, and the friends screen adds and
 * removes names, which the server keeps as a comma-separated string. A restart from the same
 * folder then shows that access, friends and owner were saved and sent to the client. The screen's
 * state is read through labels() from PlayerScreenGameTest.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.OPEN;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.labels;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Issue 4, job 5: the block's owner sets its access and edits its friends; both survive a restart. */
class OwnerControlsGameTest {
    @TempDir
    Path dir;

    @Test
    void ownerSetsAccessAndFriends() throws Exception {
        BlockPos pos = new BlockPos(0, 64, 2);
        // OPEN leaves the block at pos with its screen open.
        GameHarness game = new GameHarness(dir).run(2, OPEN);
        MaksPlayer.RadioEntity radio = (MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(pos);
        assertNull(radio.owner);
        // The click at 149 279 moves access from 0 to 1, and because the owner is null it makes
        // Steve the owner.
        game.run(2, "click 149 279");
        assertEquals(1, radio.access);
        assertEquals(Minecraft.m_91087_().f_91074_.m_20148_(), radio.owner, "the first to set access claims the block");
        assertEquals("Steve", radio.ownerName);

        game.run(2, "click 330 279");
        assertInstanceOf(FriendsScreen.class, Minecraft.m_91087_().f_91080_);
        // Each name is typed into the field at 200 221 and added with the button at 348 221.
        game.run(2, "click 200 221", "type Alex", "click 348 221");
        game.run(2, "click 200 221", "type Bob", "click 348 221");
        assertEquals("Alex,Bob", radio.friends);
        // Names the server refuses or already holds in another case: the list stays as the server keeps it.
        game.run(2, "click 200 221", "type alex", "click 348 221", "click 200 221", "type a-b", "click 348 221");
        // Each remaining friend is shown with a cross that removes it.
        assertEquals(java.util.List.of("\u2715 Alex", "\u2715 Bob", "Player name", "Add", "Back"), labels());
        // The first cross, at 240 70, removes Alex, leaving only Bob.
        game.run(2, "click 240 70");
        assertEquals("Bob", radio.friends);
        game.run(2, "click 147 245");
        assertInstanceOf(PlayerScreen.class, Minecraft.m_91087_().f_91080_);
        // Access 1 is shown as friends, and the count reflects the single remaining name.
        assertTrue(labels().containsAll(java.util.List.of("Access: friends", "Friends: 1")), labels().toString());

        game.restart();
        // The restart builds a new block entity, so it is fetched again.
        radio = (MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(pos);
        assertEquals(1, radio.access);
        assertEquals("Bob", radio.friends);
        assertEquals(Minecraft.m_91087_().f_91074_.m_20148_(), radio.owner);
        // The client's own block entity is read to show the saved friends were sent to it after
        // the restart.
        MaksPlayer.RadioEntity seen = (MaksPlayer.RadioEntity) Minecraft.m_91087_().f_91073_.m_7702_(pos);
        assertEquals("Bob", seen.friends, "the client gets them too");
        game.game.quit();
    }
}
