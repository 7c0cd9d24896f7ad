/*
 * Drives the phone's tool apps through the game harness with scripted clicks, keys and commands,
 * then checks the text the screen drew, blocks in the server's world and the saved feed file. Each
 * test starts a game in its own temporary folder with start and builds its opening taps on phone,
 * so it begins on the phone's first app page. The shared helper shown supplies the drawn text, and
 * until is handed a condition to wait on. light scans a fixed block range, and games reads the
 * Games app off the open screen.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.shown;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.start;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.until;
import static ru.ralrotia.musicplayer.PhoneRulesGameTest.phone;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/** Issue 8, jobs 7 to 9 and 11: maps, compass, weather and calendar; alarm, timer, stopwatch and calculator; flashlight; games. */
class PhoneToolsGameTest {
    @TempDir
    Path dir;

    @Test
    void mapsRouteArrivesCompassWeatherAndCalendar() throws Exception {
        // Starting at the origin makes the saved waypoint's position 0 64 0, which the later
        // checks expect.
        GameHarness game = start(dir).run(2, "tp 0 64 0 0 0");
        List<String> save = new ArrayList<>(List.of("click 184 141", "click 240 50"));
        // Eight backspaces erase up to eight characters already in the name field before Home is
        // typed.
        save.addAll(Collections.nCopies(8, "key BACKSPACE"));
        // After saving, the player moves to z 20 and reopens the phone, so the route distance is
        // measured from there.
        save.addAll(List.of("type Home", "click 240 92", "key ESCAPE", "tp 0 64 20 0 0", "key R", "wait 3", "key RIGHT", "click 184 141", "click 280 76"));
        game.run(2, phone(save.toArray(String[]::new)));
        assertTrue(shown().contains("|Home|0 64 0 · 19m|■|"), shown());
        game.run(2, "click 175 32", "key LEFT");
        assertTrue(shown().contains("|Home · 19m|"), shown());
        game.run(2, "key ESCAPE");
        assertTrue(shown().endsWith("|Home · 19m"), shown());
        // Stepping to within a block of the waypoint counts as arrival: the arrival text shows, a
        // pling plays and the active waypoint is cleared.
        game.run(2, "tp 0 64 1");
        assertTrue(shown().endsWith("|⌖ Home|You have arrived"), shown());
        assertTrue(game.output().contains("[sound] play minecraft:block.note_block.pling volume 1.2"), game.output());
        assertNull(PhoneClient.activeWaypoint());

        // Yaw 90 faces west, which the compass shows as the 270° bearing.
        game.run(2, "tp 0 64 0 90 0", "key R", "wait 3", "key RIGHT", "click 221 141");
        assertTrue(shown().contains("|270° West|"), shown());
        // Each weather check sets the weather, goes back and reopens the app so the page is drawn
        // fresh; only the leading digit of the time left is matched, as ticks pass after the
        // command.
        game.run(3, "/weather rain 60", "click 175 32", "click 258 141");
        assertTrue(shown().contains("|☂|Rain|06:0") && shown().contains("|Rain ends in 5"), shown());
        game.run(3, "/weather clear 120", "click 175 32", "click 258 141");
        assertTrue(shown().contains("|Clear for 1m 5"), shown());
        game.run(2, "click 175 32", "click 295 141");
        // A new world starts on day 1 under a full moon.
        assertTrue(shown().contains("|Day|1|●|Full moon|Full moon tonight|"), shown());
        game.game.quit();
    }

    @Test
    void timerAlarmStopwatchAndCalculator() throws Exception {
        // The timer: the 1 min preset, less a minute, plus 10 s; it runs on while the other apps are used.
        GameHarness game = start(dir).run(2, phone("click 221 187", "click 187 191", "click 193 173", "click 287 173", "click 240 212"));
        assertTrue(shown().contains("|0:10|Cancel|"), shown());
        game.run(20, "click 274 49", "click 274 120");
        game.run(2, "click 205 120", "click 274 120");
        // The lap pattern accepts any time from 0:01.0 to 0:09.9, since the exact number of ticks
        // between clicks can vary.
        assertTrue(shown().matches(".*\\|Reset\\|Start\\|Lap 1\\|0:0[1-9]\\.\\d\\|.*"), shown());
        // 2 + 3 × 4: × goes first.
        game.run(2, "click 175 32", "click 295 187", "click 221 175", "click 289 152", "click 255 175", "click 289 106", "click 187 152", "click 289 175");
        // Both the display and the line above it read 14; taking the keys left to right would give
        // (2 + 3) × 4 = 20.
        assertTrue(shown().contains("|Calculator|14|14|"), shown());
        // The alarm set to 8:00 rings at game time 2000.
        game.run(2, "click 175 32", "click 184 187", "click 215 62", "click 240 146", "key ESCAPE", "/time set 1990");
        // Setting the time to 1990 leaves ten ticks before 2000, so only two ticks later the alarm
        // must not have rung yet.
        assertFalse(shown().contains("Wake up!"));
        until(game, () -> shown().contains("◷ 08:00|Wake up!"));
        // The 10 s timer started at the top of the test rings here, though other apps were opened
        // meanwhile.
        until(game, () -> shown().contains("◷ Timer|Time is up!"));
        game.game.quit();
    }

    /** Where the flashlight's light block is, or null. */
    private static BlockPos light(GameHarness game) {
        BlockPos found = null;
        for (int y = 60; y < 70; y++) {
            for (int z = -2; z < 16; z++) {
                BlockPos pos = new BlockPos(0, y, z);
                if (game.game.server.overworld.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                    // Finding a second matching block fails the test, so a block left behind by an
                    // earlier position is caught.
                    assertNull(found);
                    found = pos;
                }
            }
        }
        return found;
    }

    @Test
    void flashlightLightsWhereThePlayerLooks() throws Exception {
        GameHarness game = start(dir).run(4, phone("tp 0 64 0 0 30", "key RIGHT", "click 221 49", "click 240 112"));
        // Pitch 30 looks down at a slant, so the light lands two blocks ahead; at pitch 60 it
        // lands in the player's own column.
        assertEquals(new BlockPos(0, 64, 2), light(game));
        game.run(4, "tp 0 64 0 0 60");
        assertEquals(new BlockPos(0, 64, 0), light(game));
        // The same control toggles the flashlight off and then back on.
        game.run(4, "click 240 112");
        assertNull(light(game));
        game.run(4, "click 240 112");
        assertEquals(new BlockPos(0, 64, 0), light(game));
        // Closing the phone and switching hotbar slot turns the flashlight off on the client and
        // removes its block.
        game.run(12, "key ESCAPE", "select 1");
        assertNull(light(game));
        assertFalse(PhoneClient.flashlight);
        game.game.quit();
    }

    private static PhoneApps.Games games() {
        // Valid only while the Games app is open; on any other app the cast throws
        // ClassCastException.
        return (PhoneApps.Games) ((PhoneScreen) Minecraft.m_91087_().f_91080_).app;
    }

    @Test
    void eachGamePlaysAndAHighScoreIsKeptOnTheServer() throws Exception {
        GameHarness game = start(dir).run(2, phone("key RIGHT", "click 258 95", "click 240 60", "key UP"));
        until(game, () -> games().game.over);
        game.run(2, "click 175 32", "click 240 100");
        // The array is read once and reused below, so the check relies on the game changing this
        // same array in place.
        int[][] board = ((PhoneGames.G2048) games().game).b;
        int tiles = List.of(board).stream().flatMapToInt(java.util.Arrays::stream).sum();
        game.run(2, "key LEFT", "key UP", "key RIGHT", "key DOWN");
        // Merging keeps the sum of tiles equal, so only a newly spawned tile can raise it.
        assertTrue(List.of(board).stream().flatMapToInt(java.util.Arrays::stream).sum() > tiles);
        game.run(2, "click 175 32", "click 240 140", "key SPACE");
        assertTrue(((PhoneGames.Flappy) games().game).birdY < 0.5f);
        until(game, () -> games().game.over);

        game.run(2, "click 175 32", "click 240 180");
        PhoneGames tetris = games().game;
        // ENTER is pressed up to 60 times with no ticks between presses, stopping as soon as the
        // game ends.
        for (int i = 0; i < 60 && !tetris.over; i++) game.run(0, "key ENTER");
        assertTrue(tetris.over && tetris.score > 0);
        game.run(3, "click 175 32");
        assertTrue(shown().contains("|Tetris|★ Steve — " + tetris.score + "|"), shown());
        // The server stores the score in the world's feed.json under tetris and the player's name;
        // the pattern allows any whitespace around the values.
        assertTrue(Files.readString(dir.resolve("world/maksplayer_phone/feed.json")).matches("(?s).*\"tetris\": \\{\\s*\"Steve\": " + tetris.score + "\\s*}.*"));
        game.game.quit();
    }
}
