package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.shown;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** Issue 8: the rules the phone's jobs rest on (PIN, alarm, sticker tag, compass) and the slips mended in them. */
class PhoneRulesGameTest {
    /** Gives the phone, opens it, waits for it to slide in and goes to the first app page, then types the rest. */
    static String[] phone(String... then) {
        return Stream.concat(Stream.of("give maksplayer:phone", "key R", "wait 3", "key RIGHT"), Stream.of(then)).toArray(String[]::new);
    }

    @TempDir
    Path dir;

    @Test
    void pinTakesBackADigitAndUnlocksOnlyWhenRight() throws Exception {
        GameHarness game = new GameHarness(dir).run(2, phone("key RIGHT", "click 258 141", "click 240 159",
                "key 1", "key 2", "key BACKSPACE", "key 3", "key 4", "key 5"));
        assertEquals(PhoneScreen.pinHash("1345"), PhoneScreen.pinOf());
        // The next start (a new game starts with no session unlocked) opens on the lock page; the PIN came back from the save.
        game.restart();
        PhoneScreen.unlockedSession = false;
        game.run(2, "key R", "wait 3", "key 1", "key 3", "key 4", "key 6");
        assertFalse(PhoneScreen.unlockedSession);
        assertTrue(String.join("|", GuiGraphics.TEXT).contains("Enter PIN|1|2|3|4|5|6|7|8|9|0|⌫|Wrong PIN"), GuiGraphics.TEXT.toString());
        game.run(2, "key 1", "key 3", "key 4", "key 5");
        assertTrue(PhoneScreen.unlockedSession);
        game.game.quit();
    }

    @Test
    void aNoteKeepsWhatIsTypedAfterAnAutosaveBackspaceEditsItAndABlankLineIsKept() throws Exception {
        // 100 ticks span two of the 2 s autosave windows while the new note is still blank.
        GameHarness game = new GameHarness(dir).run(100, phone("click 258 187", "click 240 50"));
        game.run(2, "type Hello", "key BACKSPACE", "click 175 32");
        assertEquals("Hell", PhoneClient.data().notes.get(0).text);
        // A blank line is drawn as one in the editor, and the note is listed again after a restart.
        game.run(2, "click 240 50", "type bread", "key ENTER", "key ENTER", "type milk");
        assertTrue(shown().endsWith("|bread||milk"), shown());
        assertFalse(game.output().contains("[error]"), game.output());
        game.run(2, "click 175 32");
        game.restart();
        PhoneClient.data = null;
        game.run(2, phone("click 258 187"));
        assertTrue(shown().contains("|bread| milk|"), shown());
        game.game.quit();
    }

    @Test
    void theAlarmRingsAllFourRepeatsOfItsTone() throws Exception {
        GameHarness game = new GameHarness(dir).run(2, "give maksplayer:phone");
        PhoneClient.data().alarmOn = true; // at 7:00, day tick 1000
        int from = game.output().length();
        game.run(110, "/time set 990");
        PhoneClient.data().alarmOn = false;
        // The classic tone has 6 notes.
        assertEquals(4 * 6, game.output().substring(from).lines().filter(line -> line.startsWith("[sound]")).count());
        game.game.quit();
    }

    @Test
    void aStickerTagTooBigForAnIntIsTextAndTheCompassPutsNorthLeftFacingEast() throws Exception {
        GameHarness game = new GameHarness(dir);
        PhoneClient.data().chats.put("Alex", new ArrayList<>(List.of(new PhoneClient.Msg(false, "[st:99999999999]", null))));
        game.run(2, phone("click 258 49", "click 240 55"));
        assertFalse(game.output().contains("NumberFormatException"));

        game.run(2, "key ESCAPE", "tp 0 64 0 -90 0", "key R", "wait 3", "key RIGHT", "click 221 141", "wait 2", "shot " + dir.resolve("compass.png"));
        BufferedImage shot = ImageIO.read(dir.resolve("compass.png").toFile());
        // N is the dial's only red letter: drawn left of the centre (x 480), none right of it.
        assertTrue(red(shot, 380) > 0);
        assertEquals(0, red(shot, 530));
        game.game.quit();
    }

    private static int red(BufferedImage image, int left) {
        int count = 0;
        for (int x = left; x < left + 50; x++) {
            for (int y = 180; y < 212; y++) {
                int c = image.getRGB(x, y);
                if ((c >> 16 & 255) > 200 && (c >> 8 & 255) < 130 && (c & 255) < 130) count++;
            }
        }
        return count;
    }

    @Test
    void aGifCaptureWritesOnlyTheGifAndOpensOnAPhoneWithAPinOnlyPastIt() throws Exception {
        PhoneScreen.unlockedSession = false;
        // The phone in slot 1 has a PIN; it is taken up while the GIF records on the one in slot 0.
        GameHarness game = new GameHarness(dir).run(2, "select 1", "give maksplayer:phone{Pin:7}", "select 0");
        game.run(120, phone("click 184 95", "click 240 179", "select 1"));
        try (var files = Files.list(dir.resolve("music_player/gallery"))) {
            assertEquals(List.of(true), files.map(file -> file.toString().endsWith(".gif")).toList());
        }
        assertTrue(shown().contains("Enter PIN"), shown());
        game.game.quit();
    }

    @Test
    void theFlashlightsLightGoesFromTheLevelItWasPlacedIn() throws Exception {
        GameHarness game = new GameHarness(dir).run(2, "give maksplayer:phone", "tp 0 64 0 0 30");
        ServerPlayer steve = game.game.server.m_6846_().m_11314_().get(0);
        ServerLevel overworld = game.game.server.overworld;
        PhoneServer.flash(steve, true);
        game.ticks(4);
        assertTrue(lights(overworld) > 0);
        steve.setLevel(new ServerLevel(game.game.server, ResourceKey.create("minecraft:the_nether")));
        PhoneServer.flash(steve, false);
        assertEquals(0, lights(overworld));
        steve.setLevel(overworld);
        game.game.quit();
    }

    private static int lights(ServerLevel level) {
        int count = 0;
        for (int y = 60; y < 70; y++) {
            for (int z = -4; z < 16; z++) if (level.m_8055_(new BlockPos(0, y, z)).m_60713_(Blocks.f_152480_)) count++;
        }
        return count;
    }

    @Test
    void theGramophoneTakesNoSticker() throws Exception {
        GameHarness game = new GameHarness(dir).run(2, "give maksplayer:gramophone", "use 0 63 2 up", "give maksplayer:sticker_3", "use 0 64 2 north");
        assertNull(((MaksPlayer.RadioEntity) game.game.server.overworld.m_7702_(new BlockPos(0, 64, 2))).stickers);
        game.game.quit();
    }
}
