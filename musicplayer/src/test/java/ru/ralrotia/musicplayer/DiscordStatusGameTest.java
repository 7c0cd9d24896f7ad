package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 9, job 2: the Discord status on the IPC socket's stand-in (in XDG_RUNTIME_DIR, which the pom sets):
 * a track on the block, the phone and the worn radio, the phone's Discord app off and on, a refused app id.
 */
class DiscordStatusGameTest {
    @TempDir
    Path dir;

    @Test
    void activityFollowsTheMusicTheToggleAndTheAppId() throws Exception {
        byte[] tone = getClass().getResourceAsStream("/tone.mp3").readAllBytes();
        Files.createDirectories(dir.resolve("music_player"));
        var track = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 20; i++) track.write(tone);
        Files.write(dir.resolve("music_player/Blue Tone.mp3"), track.toByteArray());
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/maksplayer-client.toml"), "discordAppId = \"1122334455\"\n");
        standin.Discord.refused = "999";
        standin.Discord.start(Path.of(System.getenv("XDG_RUNTIME_DIR")));
        GameHarness game = new GameHarness(dir);
        String on = "\"details\":\"Blue Tone\",\"state\":\"On a ";

        type(game, PlayerScreenGameTest.OPEN[0], PlayerScreenGameTest.OPEN[1], PlayerScreenGameTest.OPEN[2], "click 100 66");
        awaitOutput(game, 0, "[discord] op 0 {\"v\":1,\"client_id\":\"1122334455\"}", on + "radio\"");
        int mark = type(game, "click 239 204", "key ESCAPE", "select 1", "give maksplayer:phone", "key R", "wait 5",
                "key RIGHT", "click 184 49", "click 240 189");
        awaitOutput(game, mark, on + "phone\"");
        assertEquals(DiscordStatus.CONNECTED, DiscordStatus.status, "the phone's status dot");

        mark = type(game, "click 175 32", "key RIGHT", "click 221 141");
        awaitOutput(game, mark, "\"args\":{\"pid\":" + ProcessHandle.current().pid() + "},");
        assertEquals(DiscordStatus.OFF, DiscordStatus.status);
        mark = type(game, "click 221 141");
        awaitOutput(game, mark, "[discord] op 0 ", on + "phone\"");

        mark = type(game, "key ESCAPE", "select 2", "give maksplayer:player", "useitem", "key R", "wait 5", "click 100 66");
        awaitOutput(game, mark, on + "worn radio\"");

        // A wrong id set in the config, as Forge sets it when the file is edited.
        RadioConfig.DISCORD_APP.set("999");
        awaitOutput(game, mark, "[discord] refused app id 999");
        assertTrue(until(game, () -> DiscordStatus.status == DiscordStatus.BAD_APP), "shown as rejected");
    }

    /** Types the commands and returns where the output stood before them. */
    private static int type(GameHarness game, String... commands) throws Exception {
        int mark = game.output().length();
        game.run(0, commands);
        return mark;
    }

    private static void awaitOutput(GameHarness game, int from, String... texts) throws Exception {
        for (String text : texts) assertTrue(until(game, () -> game.output().indexOf(text, from) >= 0), text);
    }

    private static boolean until(GameHarness game, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) game.ticks(1);
        return done.getAsBoolean();
    }
}
