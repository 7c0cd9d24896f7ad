/*
 * Starts the game once and checks what loading the mod registered: the player block with its item
 * and block entity type, the radio_inventory menu, the RadioInventory capability, the open-radio
 * key, the client config file in the game folder, the control network channel, and a creative tab
 * that holds the player item. It then places the block to check its facing and its block entity.
 * Finally it uses the block to check that the music screen opens with no tracks and that the
 * music_player folder exists.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import standin.ModLoader;

/** Jobs 1 and 2: the mod loads, and the player block places facing the player and opens the music screen. */
class ModLoadGameTest {
    @TempDir
    Path dir;

    @Test
    void loadsPlacesAndOpens() throws Exception {
        GameHarness game = new GameHarness(dir);
        ResourceLocation player = new ResourceLocation("maksplayer", "player");
        assertNotNull(ForgeRegistries.BLOCKS.getValue(player));
        assertNotNull(ForgeRegistries.ITEMS.getValue(player));
        assertNotNull(ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(player));
        assertNotNull(ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation("maksplayer", "radio_inventory")));
        // The capability is found by the class name as a string.
        assertTrue(CapabilityManager.registered().contains(RadioInventory.class.getName()));
        assertTrue(ModLoader.KEYS.contains(PlayerClient.OPEN_RADIO));
        assertTrue(Files.isRegularFile(dir.resolve("config/maksplayer-client.toml")));
        assertTrue(NetworkRegistry.CHANNELS.containsKey(new ResourceLocation("maksplayer", "control")));
        // The check passes if any tab's items include the player item.
        assertTrue(ModLoader.TABS.values().stream().anyMatch(items -> items.contains(MaksPlayer.PLAYER_ITEM.get())));
        // Every item model, blockstate and model the code names is there.
        assertFalse(game.output().contains("[error]"), game.output());

        // The player stands at z 0.5 and looks south; the block placed at z 2 faces back north.
        game.run(3, "give maksplayer:player", "use 0 63 2 up");
        BlockPos pos = new BlockPos(0, 64, 2);
        var level = game.game.server.overworld;
        // The property f_54117_ is read from the placed block's state and compared with NORTH.
        assertEquals(Direction.NORTH, level.m_8055_(pos).m_61143_(HorizontalDirectionalBlock.f_54117_));
        assertInstanceOf(MaksPlayer.RadioEntity.class, level.m_7702_(pos));

        // The block is used on its north face, the side where the player stands, which opens
        // PlayerScreen.
        game.run(2, "use 0 64 2 north");
        assertInstanceOf(PlayerScreen.class, Minecraft.m_91087_().f_91080_);
        // No MP3 was copied in, so the track list is empty; the music_player folder was created by
        // the game, not by the test.
        assertTrue(PlayerClient.tracks.isEmpty());
        assertTrue(Files.isDirectory(dir.resolve("music_player")));
    }
}
