/*
 * Loads a class for every file in the mod's source folder without running its static code, then
 * starts the game and looks up the mod's blocks, items, block entity types and inspiration effect
 * in the Forge registries. A source file with no class of the same name makes Class.forName throw,
 * which fails the test before the game starts. The test then places the three blocks side by side,
 * checks each one's block entity type, and checks that no [error] line was printed.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Issue 4, job 1: the mod starts built from every source file and registers all its blocks and items. */
class ModContentGameTest {
    @TempDir
    Path dir;

    @Test
    void everyFileBuiltEverythingRegistered() throws Exception {
        // The path is relative to the working directory, so it resolves only when the tests run
        // from the musicplayer folder.
        try (var files = Files.list(Path.of("src/main/java/ru/ralrotia/musicplayer"))) {
            for (Path file : files.toList()) {
                // Each file name with .java dropped has to name a top-level class in this package.
                String name = file.getFileName().toString().replace(".java", "");
                // With initialize set to false, the class is loaded and linked but its static
                // initialisers do not run before the game exists.
                Class.forName("ru.ralrotia.musicplayer." + name, false, getClass().getClassLoader());
            }
        }
        GameHarness game = new GameHarness(dir);
        // Each block is looked up under one id in three registries: the block itself, its item and
        // its block entity type.
        for (String block : List.of("gramophone", "amplifier", "disco_ball")) {
            ResourceLocation id = new ResourceLocation("maksplayer", block);
            assertNotNull(ForgeRegistries.BLOCKS.getValue(id), block);
            assertNotNull(ForgeRegistries.ITEMS.getValue(id), block);
            assertNotNull(ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id), block);
        }
        // These items have no block, so they are checked only in the item registry.
        for (String item : List.of("phone", "headphones", "sticker_0", "sticker_7")) {
            assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("maksplayer", item)), item);
        }
        assertNotNull(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("maksplayer", "inspiration")));

        // Placed, each block gets the block entity of its own type.
        game.run(2, "give maksplayer:gramophone", "use -1 63 2 up", "give maksplayer:amplifier", "use 0 63 2 up",
                "give maksplayer:disco_ball", "use 1 63 2 up");
        var level = game.game.server.overworld;
        // Each block is used on top of y 63 and so stands at y 64; x runs from -1 to 1.
        assertEquals(MaksPlayer.GRAMOPHONE_ENTITY.get(), level.m_7702_(new BlockPos(-1, 64, 2)).getType());
        assertEquals(MaksPlayer.AMP_ENTITY.get(), level.m_7702_(new BlockPos(0, 64, 2)).getType());
        assertEquals(MaksPlayer.DISCO_ENTITY.get(), level.m_7702_(new BlockPos(1, 64, 2)).getType());
        assertFalse(game.output().contains("[error]"), "no errors");
        game.game.quit();
    }
}
