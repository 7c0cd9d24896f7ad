/*
 * Runs a whole game through GameHarness, with tone.mp3 copied into its music_player folder, and
 * checks the worn radio over one session. Using a second radio while one is worn is refused.
 * Pressing R and clicking plays a source keyed to the wearer, and its sound follows the wearer.
 * The inventory's radio screen switches effects off and moves the radio to the cursor and back by
 * shift-click. Death drops the radio, unless keepInventory is on, in which case it is kept.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;

/** Job 7: wearing the radio, R and its music following the wearer, the compartment, the chest slot, death. */
class WornRadioGameTest {
    @TempDir
    Path dir;

    @Test
    void wearPlayCompartmentAndDeath() throws Exception {
        Files.createDirectories(dir.resolve("music_player"));
        // The harness is built on dir, so the mp3 must be in dir/music_player before the game
        // starts for the player to list it.
        Files.copy(WornRadioGameTest.class.getResourceAsStream("/tone.mp3"), dir.resolve("music_player/tone.mp3"));
        GameHarness game = new GameHarness(dir);
        // The first give and useitem put the radio on. The second radio is refused with the
        // actionbar message and stays in the hand.
        game.run(2, "give maksplayer:player", "useitem", "give maksplayer:player", "useitem");
        assertTrue(RadioSource.wearing(server(game)));
        assertTrue(RadioSource.wearing(Minecraft.m_91087_().f_91074_), "message 7 reached the client");
        assertTrue(game.output().contains("[actionbar] You already wear a radio"));
        // A count of 1 shows that the refused second radio was neither worn nor used up.
        assertEquals(1, server(game).m_21120_(InteractionHand.MAIN_HAND).getCount());

        game.run(10, "key R", "click 100 66", "tp 5 64 5");
        var key = RadioSource.key(server(game));
        assertEquals(key, PlayerClient.source);
        assertTrue(PlayerClient.playing(key));
        // After tp 5 64 5 the sound sits at 5, 65, 5, one block above the wearer's feet.
        assertEquals(5, PlayerClient.sound.getX(), 0.01);
        assertEquals(65, PlayerClient.sound.getY(), 0.01);
        assertTrue(PlayerClient.sound.m_7769_() > 0.6F, "heard at the wearer");

        game.run(2, "key ESCAPE", "key E", "click 343 70");
        assertInstanceOf(RadioInventoryScreen.class, Minecraft.m_91087_().f_91080_);
        game.run(2, "click 280 113");
        assertFalse(RadioConfig.EFFECTS.get());
        // The slot gives the radio to the cursor and takes it back by shift-click.
        game.run(2, "click 240 90", "click 186 204");
        assertFalse(RadioSource.wearing(server(game)));
        assertFalse(RadioSource.wearing(Minecraft.m_91087_().f_91074_));
        assertFalse(PlayerClient.playing(key), "taking the radio off stops it");
        game.run(2, "sneak on", "click 186 204", "sneak off");
        assertTrue(RadioSource.wearing(server(game)));
        // The shift-click moved the radio from inventory slot 1 back into the worn compartment,
        // leaving that slot empty.
        assertTrue(server(game).m_150109_().m_8020_(1).m_41619_());
        game.run(2, "click 198 113");
        assertInstanceOf(PlayerScreen.class, Minecraft.m_91087_().f_91080_);
        // Closing the compartment screen keeps the same source selected as before.
        assertEquals(key, PlayerClient.source);

        // Dying drops the worn radio beside the held one, away from where the player respawns.
        game.run(3, "key ESCAPE", "/kill", "respawn");
        // Splitting on the marker and subtracting one counts its occurrences: two drops, the worn
        // radio and the held one.
        assertEquals(2, game.output().split("\\[drop\\] 1 maksplayer:player").length - 1);
        assertFalse(RadioSource.wearing(server(game)));
        assertFalse(RadioSource.wearing(Minecraft.m_91087_().f_91074_));

        game.run(3, "/gamerule keepInventory true", "give maksplayer:player", "equip chest");
        assertTrue(RadioSource.wearing(server(game)));
        // Wearing through "equip chest" leaves the chest armour slot empty, since the radio is
        // held apart from armour.
        assertTrue(server(game).m_6844_(EquipmentSlot.CHEST).m_41619_());
        game.run(3, "/kill", "respawn");
        // output() keeps the earlier lines, so a count of two means this second death dropped
        // nothing.
        assertEquals(2, game.output().split("\\[drop\\]").length - 1);
        assertTrue(RadioSource.wearing(server(game)));
        assertTrue(RadioSource.wearing(Minecraft.m_91087_().f_91074_));
    }

    /**
     * Takes the first player in the server's player list.
     */
    private static ServerPlayer server(GameHarness game) {
        return game.game.server.m_6846_().m_11314_().get(0);
    }
}
