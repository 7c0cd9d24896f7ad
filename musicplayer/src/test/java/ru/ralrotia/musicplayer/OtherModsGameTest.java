/*
 * Checks the phone's TV, tuner and village apps. Three tests run a ChildGame in its own JVM with
 * one other mod's class folder added from ../stubs/mods, and one runs in this JVM with no other
 * mod. Each test first opens the phone on its second page with PAGE_2, then types clicks and reads
 * the output: the lines the other mod prints, the [frame] and [text] dumps of what is drawn, and
 * the [sound] lines. The child tests close their ChildGame through try-with-resources.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.resources.language.I18n;

/** Issue 9, jobs 4 to 6: the phone's TV, tuner and village apps, with the other mods' stand-ins and without them. */
class OtherModsGameTest {
    /** The phone opened on its second page of apps. */
    static final String[] PAGE_2 = {"give maksplayer:phone", "key R", "key RIGHT", "key RIGHT"};

    @TempDir
    Path dir;

    /**
     * The first list adds the named mod's built classes to the child game; the phone is then
     * opened on its second page.
     */
    private ChildGame with(String mod) throws Exception {
        return new ChildGame(List.of(Path.of("../stubs/mods/" + mod + "/target/classes")), List.of(),
                "--game", dir.toString(), "--name", "Steve").type(PAGE_2);
    }

    @Test
    void tvAppPressesTheRemote() throws Exception {
        try (ChildGame game = with("tv")) {
            // The first click opens the TV app, and the next two press remote buttons; the TV mod
            // prints a line for each press.
            game.type("click 295 49", "click 240 147", "click 240 171");
            // await waits up to 60,000 for that text, and the whole output is the failure message.
            assertTrue(game.await("[tv] remote true: paused", 60_000), game.output());
            assertTrue(game.output().contains("[tv] remote false: menu opened"));
        }
    }

    @Test
    void tunerShowsTheNoteTheDiscoBallFollowsItAndTheMetronomeTicks() throws Exception {
        // This game is built by hand rather than with with(), so that the disco ball can be placed
        // and the hotbar moved before the phone is opened.
        try (ChildGame game = new ChildGame(List.of(Path.of("../stubs/mods/instruments/target/classes")), List.of(),
                "--game", dir.toString(), "--name", "Steve")) {
            game.type("give maksplayer:disco_ball", "use 1 63 2 up", "select 1").type(PAGE_2)
                    .type("click 184 95", "frame", "note A", "wait 5", "frame", "text", "click 240 194", "wait 20", "text");
            assertTrue(game.await("| ■ |", 60_000), game.output());
            String out = game.output();
            assertTrue(out.contains("| Tuner | A4 | 440.0 Hz |"), out);
            String ball = "[frame] block entity maksplayer:disco_ball at 1 64 2: ";
            // before is the first frame line for the disco ball, and after is the second one.
            int before = out.indexOf(ball), after = out.indexOf(ball, before + 1);
            // The frame drawn before the note shows nothing through m_110502_, while the one after
            // it does, so the ball reacts to the note.
            assertTrue(!out.substring(before, out.indexOf('\n', before)).contains("m_110502_")
                    && out.substring(after, out.indexOf('\n', after)).contains(" vertices in m_110502_"), out);
            // The click's own sound, then at least two beats in the second the metronome runs.
            assertTrue(out.substring(out.indexOf("click 240 194")).split("\\[sound]").length > 3, out);
        }
    }

    @Test
    void villageAppListsTheVillagesOfTheFile() throws Exception {
        Files.createDirectories(dir.resolve("world"));
        // The file holds two villages, each with a title, centre, level, buildings and events; an
        // event's key has its %s filled from args.
        Files.writeString(dir.resolve("world/villages.json"), """
                [{"title": "Oakvale", "center": [40, 64, -30], "level": 3, "buildings": ["house", "farm", "smithy"],
                  "events": [{"key": "The %s was built", "args": ["farm"], "day": 4}, {"key": "%s moved in", "args": ["Tom"], "day": 6}]},
                 {"title": "Birchford", "center": [-10, 64, 10], "level": 1, "buildings": ["house"], "events": []}]""");
        try (ChildGame game = with("villages")) {
            game.type("click 221 95", "wait 5", "text");
            assertTrue(game.await("[text] ", 60_000), game.output());
            // Birchford at -10 64 10 is about 14 blocks from the origin (the square root of 200),
            // and Oakvale at 40 64 -30 is 50 (the square root of 2500). "Built" counts buildings,
            // and Tom's day 6 event is listed before the farm's day 4 event.
            assertTrue(game.output().contains("| Birchford | 14 m away · 1 built | Oakvale | 50 m away · 3 built"
                    + " | • Tom moved in | • The farm was built |"), game.output());
        }
    }

    @Test
    void withoutTheModsTheAppsSaySo() throws Exception {
        // This JVM has no other mod's classes, so both apps show their missing text.
        GameHarness game = new GameHarness(dir).run(2, PAGE_2);
        game.run(3, "click 295 49", "text", "click 175 32", "click 221 95", "wait 3", "text");
        // The expected texts come through I18n, so these keys must resolve in the language file.
        assertTrue(game.output().contains("| " + I18n.m_118938_("phone.maksplayer.tv_missing") + " |"));
        assertTrue(game.output().contains("| " + I18n.m_118938_("phone.maksplayer.village_missing") + " |"));
        game.game.quit();
    }
}
