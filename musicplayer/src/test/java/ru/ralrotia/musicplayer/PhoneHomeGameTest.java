package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Issue 8, jobs 2 and 12: the phone's home (widgets, app pages, dock, docked view) and its settings. */
class PhoneHomeGameTest {
    @TempDir
    Path dir;

    /** A new game in the folder with the test tracks named, the phone's client state as a new start has it. */
    static GameHarness start(Path dir, String... tracks) throws Exception {
        Files.createDirectories(dir.resolve("music_player"));
        for (String track : tracks) Files.copy(PhoneHomeGameTest.class.getResourceAsStream("/" + track), dir.resolve("music_player/" + track));
        PhoneClient.data = null;
        PhoneClient.dock = null;
        return new GameHarness(dir);
    }

    /** The strings the last frame drew on the screen. */
    static String shown() {
        return String.join("|", GuiGraphics.TEXT);
    }

    static void until(GameHarness game, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) game.ticks(1);
        assertTrue(done.getAsBoolean(), shown());
    }

    @Test
    void homeShowsItsWidgetsPagesAndDockAndDocks() throws Exception {
        GameHarness game = start(dir, "tone.ogg");
        PhoneClient.data().chats.put("Alex", new ArrayList<>());
        PhoneClient.data().unread.put("Alex", 2);
        game.run(10, "give maksplayer:phone", "key R", "wait 3", "click 294 117");
        // Clock and date, the game's weather, clock and day, 2 new messages, the track the ▶ started (now ■), no route;
        // the dock's Messages has the badge.
        assertTrue(shown().matches("\\d+:\\d\\d\\|\\d\\d:\\d\\d\\|\\w+day, \\d+ \\w+\\|☀\\|06:0\\d\\|Day 1\\|2\\|new mes\\|tone\\|■\\|No route\\|›\\|2\\|◧"), shown());
        game.run(2, "key RIGHT");
        assertTrue(shown().contains("|Player|Radio|2|Messages|Calls|Camera|Gallery|Feed|Friends|Maps|Compass|Weather|Calendar|Alarm|Timer|Notes|Calculator|"), shown());
        game.run(2, "key RIGHT");
        assertTrue(shown().contains("|Browser|Flashlight|Song ID|TV Remote|Tuner|Villages|Games|Share|Speaker|Discord|Settings|"), shown());
        game.run(2, "click 223 246");
        assertTrue(shown().contains("|Messages|+|A|Alex|Say hi!|2|"), shown());

        // Docked: the phone stays drawn over the game on the page it was left on, and R opens it again.
        game.run(2, "click 175 32", "click 140 28");
        assertNull(Minecraft.m_91087_().f_91080_);
        assertTrue(shown().contains("|Browser|Flashlight|"), shown());
        game.run(2, "key R");
        assertSame(PhoneClient.dock, Minecraft.m_91087_().f_91080_);
        game.game.quit();
    }

    @Test
    void settingsChangeWhatTheyNameAndAreKeptAndADyedPhoneShowsItsStickers() throws Exception {
        GameHarness game = start(dir);
        String[] open = {"key R", "wait 3", "key RIGHT", "key RIGHT", "click 258 141"};
        game.run(2, "give maksplayer:phone{display:{color:255},Stickers:[I;1,6]}");
        game.run(2, open);
        game.run(2, "click 240 51", "click 240 69", "click 240 87", "click 240 105", "click 240 123", "click 240 141", "click 295 177", "click 240 195");
        String set = "Color: Midnight|Speaker: on|Do not disturb: on|Ringtone: Raccoon|Message tone: Bells|Discord status: off|Set a PIN|Dock size: 90%|−|+|Dock: right|";
        assertTrue(shown().contains(set), shown());
        assertEquals(1, RadioTheme.of(game.game.server.m_6846_().m_11314_().get(0).m_21205_()));

        game.restart();
        PhoneClient.data = null;
        game.run(2, open);
        assertTrue(shown().contains(set), shown());
        game.run(2, "key ESCAPE", "frame");
        assertTrue(game.output().matches("(?s).*item maksplayer:phone in Steve's main_hand: [^\n]*16 vertices in "
                + "m_110497_\\(maksplayer:textures/misc/stickers.png\\)[^\n]*#0000ff.*"));
        game.game.quit();
    }
}
