/*
 * Checks that the music screen's theme and form buttons set the placed block's COLOR and FORM
 * values and the client's theme, that both values are still there after game.restart(), and that
 * on a worn radio the same buttons store theme and form on the item instead.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.OPEN;
import static ru.ralrotia.musicplayer.PlayerScreenGameTest.labels;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Issue 4, job 4: the music screen's theme and form buttons, on a placed block and on a worn radio. */
class ThemeFormGameTest {
    @TempDir
    Path dir;

    @Test
    void blockStateSurvivesRestartWornRadioKeepsThemOnItsItem() throws Exception {
        GameHarness game = new GameHarness(dir).run(2, OPEN);
        // Starting from 0, one click each brings the theme and the form to 1.
        game.run(2, "click 408 44");
        game.run(2, "click 128 44");
        BlockState state = game.game.server.overworld.m_8055_(new BlockPos(0, 64, 2));
        assertEquals(1, state.m_61143_(MaksPlayer.PlayerBlock.COLOR));
        assertEquals(1, state.m_61143_(MaksPlayer.PlayerBlock.FORM));
        assertEquals(1, PlayerClient.theme());
        assertTrue(labels().contains("Form: Boombox"), labels().toString());

        game.restart();
        state = game.game.server.overworld.m_8055_(new BlockPos(0, 64, 2));
        assertEquals(1, state.m_61143_(MaksPlayer.PlayerBlock.COLOR));
        assertEquals(1, state.m_61143_(MaksPlayer.PlayerBlock.FORM));

        // A worn radio: the theme wraps from the first to the last; both are written on the item.
        game.run(2, "give maksplayer:player", "useitem", "key R");
        // On the worn radio this click steps the theme back from 0.
        game.run(2, "click 72 44");
        game.run(2, "click 128 44");
        // The item read from slot 0 of the radio inventory holds both values, and the client
        // reports the same.
        ItemStack worn = RadioInventory.get(game.game.server.m_6846_().m_11314_().get(0)).getStackInSlot(0);
        assertEquals(RadioTheme.COUNT - 1, RadioTheme.of(worn));
        assertEquals(1, RadioRendering.formOf(worn));
        assertEquals(RadioTheme.COUNT - 1, PlayerClient.theme());
        assertEquals(1, PlayerClient.form());
        game.game.quit();
    }
}
