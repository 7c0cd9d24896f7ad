/*
 * Places a player block, quits so the world is saved to level.json, empties chunk 0,0's block
 * entity list in that JSON, then starts a new game on the same directory. The block must come back
 * without its entity and get one within two ticks.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import standin.Game;

/** Job 10: a player block saved without its block entity gets it back when its chunk loads. */
class BlockEntityRestoreGameTest {
    @TempDir
    Path dir;

    @Test
    void missingBlockEntityComesBack() throws Exception {
        GameHarness game = new GameHarness(dir);
        game.run(1, "give maksplayer:player", "use 0 63 2 up");
        game.game.quit();
        Path world = dir.resolve("world/level.json");
        JsonObject root = JsonParser.parseString(Files.readString(world)).getAsJsonObject();
        JsonObject chunk = root.getAsJsonObject("chunks").getAsJsonObject("0,0");
        // Exactly one saved entity, the placed block's, shows the save wrote it before it is taken
        // out.
        assertEquals(1, chunk.getAsJsonArray("blockEntities").size());
        chunk.add("blockEntities", new JsonArray());
        Files.writeString(world, root.toString());

        // A new Game on the same directory loads the edited file.
        game.game = new Game(dir, "Steve");
        var level = game.game.server.overworld;
        BlockPos pos = new BlockPos(0, 64, 2);
        // Right after loading the block has no entity; the two ticks below are what put one back.
        assertNull(level.m_7702_(pos));
        game.ticks(2);
        assertInstanceOf(MaksPlayer.RadioEntity.class, level.m_7702_(pos));
    }
}
