/*
 * Tests phone features that cross between two players. Steve's game runs in this JVM as a
 * GameHarness, or as a ChildGame process in the call test, and Alex's game joins it as a
 * ChildGame. Commands are typed into each game, and assertions read their printed output, Alex's
 * saved phone.json and the server's world files. Waits for another game's output always poll,
 * through steve.until, ChildGame.await or the local await, rather than sleeping a fixed time.
 * After each test stop closes Alex before quitting Steve. Two tests instead call PhoneServer and
 * PhoneFeed directly on a single harness.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PhoneRulesGameTest.phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Issue 7, jobs 5-9: the phone between two games, Steve's (this JVM, or a child with the voice stand-in) and Alex's joining it. */
class PhonePlayersGameTest {
    @TempDir
    Path dir;
    /**
     * Set by start or by a test. They stay null in tests that never create them, which is why stop
     * checks them. The call test uses locals of the same names, so these fields remain null there.
     */
    GameHarness steve;
    ChildGame alex;

    /** Steve runs the commands, then Alex joins and takes a phone. */
    private void start(String... commands) throws Exception {
        // run returns the harness itself, so the game can be created and given its opening
        // commands in one step.
        steve = new GameHarness(dir.resolve("steve")).run(2, commands);
        alex = steve.joinChild("Alex", dir.resolve("alex"));
        assertTrue(alexPrints("[client] joined 127.0.0.1:"), alex.output());
        alex.type("give maksplayer:phone");
        assertTrue(alexPrints("Gave maksplayer:phone"));
    }

    private boolean alexPrints(String text) throws Exception {
        // Returns the result of steve.until instead of asserting, so each caller can attach Alex's
        // output as the failure message.
        return steve.until(() -> alex.output().contains(text));
    }

    private static int count(String output, String text) {
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences, even one at the very end: "a|b|" split on "|" gives 3 pieces, hence 2.
        // Pattern.quote makes brackets in the text literal.
        return output.split(Pattern.quote(text), -1).length - 1;
    }

    /** Clicks the latest chat line that runs the command, where the game said it is drawn. */
    private static void clickChat(ChildGame game, String command) throws Exception {
        // The loop keeps the last match, so a repeated chat line clicks the newest copy's
        // position.
        Matcher at = Pattern.compile("\\[chat] (click \\d+ \\d+) runs " + Pattern.quote(command)).matcher(game.output());
        String click = null;
        while (at.find()) click = at.group(1);
        game.type(click);
    }

    /** A 16:9 photo in Steve's gallery. */
    private void photo() throws Exception {
        Path gallery = Files.createDirectories(dir.resolve("steve/music_player/gallery"));
        // A 160x90 image, 16:9, written as PNG into Steve's gallery folder.
        ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", gallery.resolve("photo.png").toFile());
    }

    @AfterEach
    void stop() throws Exception {
        if (alex != null) alex.close();
        if (steve != null) steve.game.quit();
    }

    @Test
    void messagesOfEveryKindArriveInAlexsPhoneAndOneToAPlayerOfflineIsNotOnline() throws Exception {
        photo();
        Path mic = dir.resolve("mic.wav");
        // 24000 zero bytes are 12000 silent 16-bit samples, one second at 12 kHz mono.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), new AudioFormat(12000, 16, 1, true, false), 12000),
                AudioFileFormat.Type.WAVE, mic.toFile());
        System.setProperty("standin.mic", mic.toString());
        // Standing at 20.5 64 0.5 gives the location tag whole coordinates 20|64|0.
        start("tp 20.5 64 0.5");
        // Text, a sticker from the palette, a photo from the gallery, a voice note, the location; then a group with Alex.
        steve.run(2, phone("click 258 49", "click 240 56", "type Hello Alex", "key ENTER", "click 232 250", "click 182 218",
                "click 266 250", "click 192 60", "click 283 250", "wait 30", "click 283 250", "click 249 250",
                "click 175 32", "click 300 31", "type Crew", "click 240 88", "click 240 249"));
        Path alexPhone = dir.resolve("alex/music_player/phone.json");
        // read returns "" when the file cannot be read, so polling tolerates a file that is still
        // missing.
        assertTrue(steve.until(() -> Files.exists(alexPhone) && read(alexPhone).contains("Created the group Crew")), alex.output());
        String json = read(alexPhone);
        // The regex requires the five messages in order. The gallery PNG arrives as a from_Steve_
        // .jpg, and the voice note as a .ulaw file.
        assertTrue(json.matches("(?s).*\"Hello Alex\".*\"\\[st:0]\".*\"photo\": \"from_Steve_.*\\.jpg\".*"
                + "\"voice\": \"from_Steve_.*\\.ulaw\".*\"\\[loc:minecraft:overworld\\|20\\|64\\|0]\".*"), json);
        assertTrue(json.matches("(?s).*\"name\": \"Crew\",\\s*\"members\": \\[\\s*\"Steve\",\\s*\"Alex\"\\s*].*"), json);
        assertTrue(alex.output().contains("[sound] play minecraft:block.note_block.bit"), "the message tone");

        // Alex opens Steve's chat (under the group's) and clicks the location: a route to it.
        alex.type("key R", "wait 3", "key RIGHT", "click 258 49", "click 240 82", "click 200 218", "wait 2", "text");
        assertTrue(alexPrints("| Route set |"), alex.output());
        // Clicking the location saves a waypoint named Steve with those coordinates and makes it
        // active, keyed by server address and name.
        assertTrue(read(alexPhone).matches("(?s).*\"name\": \"Steve\",\\s*\"dim\": \"minecraft:overworld\",\\s*\"x\": 20,.*"
                + "\"activeWaypoint\": \"mp:127.0.0.1:\\d+\\|Steve\".*"));

        alex.type("quit");
        assertTrue(steve.until(() -> steve.output().contains("[server] Alex left the game")));
        steve.run(2, "click 175 32", "click 240 82", "type Still there?", "key ENTER");
        // Once Alex has left, a message to him only brings the Not online notice.
        assertTrue(steve.output().contains("[actionbar] Not online: Alex"));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (java.io.IOException error) {
            return "";
        }
    }

    @Test
    void steveCallsAlexWhoAnswersOnThePhoneThenInTheChatAndAnUnansweredCallIsMissed() throws Exception {
        // The child games get this extra class path entry, which supplies the [voice] log lines
        // the test waits for.
        List<Path> voice = List.of(Path.of("../stubs/mods/voice/target/classes"));
        // Offline players' ids are name-based UUIDs of "OfflinePlayer:" plus the name, which is
        // how the [voice] lines identify each player.
        String s = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        String a = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();
        try (ChildGame steve = new ChildGame(voice, List.of(), "--game", dir.resolve("steve").toString(), "--name", "Steve", "--open", "0")) {
            assertTrue(steve.await("[server] open on", 60_000), steve.output());
            // Replaces the whole output with the captured port number of the open on line.
            String port = steve.output().replaceAll("(?s).*open on 127\\.0\\.0\\.1:(\\d+).*", "$1");
            try (ChildGame alex = new ChildGame(voice, List.of(), "--game", dir.resolve("alex").toString(), "--name", "Alex",
                    "--join", "127.0.0.1:" + port)) {
                alex.type("give maksplayer:phone");
                assertTrue(alex.await("Gave maksplayer:phone", 60_000), alex.output());
                alex.type("key R");
                steve.type(phone("click 295 49", "wait 10", "click 240 54"));
                // Alex's phone shows the incoming call: he accepts on it, and later ends it.
                String calling = "[chat] Steve is calling you [Accept] [Decline]";
                assertTrue(alex.await(calling, 60_000), steve.output());
                alex.type("wait 5", "click 202 202");
                assertTrue(steve.await("[voice] link " + s + " " + a, 20_000), steve.output());
                assertTrue(alex.await("[voice] client partner " + s, 20_000) && steve.await("[voice] client partner " + a, 20_000));
                alex.type("click 240 202");
                // Only the start of the duration is matched, so any length under ten seconds
                // passes.
                assertTrue(steve.await("[voice] unlink " + s, 20_000) && steve.await("[actionbar] Call ended (0:0", 20_000),
                        steve.output() + alex.output());

                // Again, Alex with no screen open takes it with the chat's [Accept]; Steve ends it.
                alex.type("key ESCAPE");
                steve.type("key ESCAPE", "key R", "wait 3", "key RIGHT", "click 295 49", "wait 10", "click 240 54");
                // await counts every occurrence so far, so n = 2 waits for the second call's
                // notice rather than the first.
                assertTrue(await(alex, calling, 2), alex.output());
                clickChat(alex, "/maksplayer call accept");
                assertTrue(await(steve, "[voice] link " + s + " " + a, 2), steve.output());
                steve.type("click 240 202");
                assertTrue(await(steve, "[voice] unlink " + s, 2), steve.output());
                assertTrue(await(alex, "[actionbar] Call ended (0:0", 2), alex.output());

                steve.type("key ESCAPE", "key R", "wait 3", "key RIGHT", "click 295 49", "wait 10", "click 240 54");
                assertTrue(await(alex, calling, 3));
                // The third call goes unanswered: Alex gets a missed-call notice, and Steve's link
                // count stays at 2.
                assertTrue(alex.await("[actionbar] Missed call from Steve", 45_000), alex.output());
                assertEquals(2, count(steve.output(), "[voice] link "));
                assertTrue(steve.output().contains("[sound] play minecraft:block.note_block.chime volume 0.9"), "the outgoing ring");
            }
        }
    }

    /** Waits until the game printed the text n times. */
    private static boolean await(ChildGame game, String text, int n) throws Exception {
        // Polls every 100 ms, up to 600 times, about 60 seconds.
        for (int i = 0; i < 600 && count(game.output(), text) < n; i++) Thread.sleep(100);
        return count(game.output(), text) >= n;
    }

    @Test
    void steveFeedsTextAndAPhotoAlexLikesAndCommentsAndSteveDeletesIt() throws Exception {
        photo();
        // A second post within 20 s of the first is refused.
        String[] photoPost = {"click 300 31", "click 240 90", "click 192 58", "type My photo", "key ENTER", "wait 4"};
        // The photo post runs right after the text post, inside the 20-second window, so the first
        // attempt is refused.
        start(Stream.concat(Stream.of(phone("click 258 95", "click 300 31", "type Hello feed", "key ENTER")),
                Stream.of(photoPost)).toArray(String[]::new));
        // first is taken after both posts, so waiting 20.5 s from it clears the window before the
        // retry.
        long first = System.currentTimeMillis();
        assertTrue(steve.output().contains("[actionbar] Wait a little before posting again"));
        alex.type("key R", "wait 3", "key RIGHT", "click 258 95");
        assertTrue(alexPrints("[command] click 258 95"), alex.output());
        steve.until(() -> System.currentTimeMillis() - first > 20_500);
        steve.run(4, photoPost);
        assertTrue(alexPrints("[actionbar] Steve posted in the feed"), alex.output());

        // Alex's feed shows the photo, downloaded once; he likes it and comments.
        Path cache = dir.resolve("alex/music_player/feed_cache");
        // Exactly one cached file shows Alex's game downloaded the photo once, even though the
        // feed was drawn many times.
        assertTrue(steve.until(() -> Files.isDirectory(cache) && cache.toFile().list().length == 1), alex.output());
        alex.type("wait 5", "click 190 158", "wait 5", "click 222 158", "type Nice", "key ENTER", "wait 10", "text");
        assertTrue(alexPrints("| My photo | ♥ 1 | ✎ | Alex Nice |"), alex.output());
        assertTrue(steve.output().contains("[actionbar] Alex liked your post"));
        steve.ticks(90);
        steve.run(2, "text");
        // Steve's view of his own post shows the ✖ that Alex's view lacks.
        assertTrue(steve.output().contains("| My photo | ♡ 1 | ✎ | ✖ | Alex Nice |"), steve.output());

        steve.run(2, "click 300 158");
        Path feed = dir.resolve("steve/world/maksplayer_phone");
        assertFalse(read(feed.resolve("feed.json")).contains("My photo"));
        // Deleting the post removes its caption from feed.json and its image file. The refused
        // attempt is not stored, so the photo post is the second stored post.
        assertFalse(Files.exists(feed.resolve("post_2.img")));
    }

    @Test
    void radarShowsAlexListeningToTheTrackSteveSharedAndSpeakerModeLetsAlexHearStevesPhone() throws Exception {
        Path music = Files.createDirectories(dir.resolve("steve/music_player"));
        byte[] tone = PhonePlayersGameTest.class.getResourceAsStream("/tone.mp3").readAllBytes();
        // Fifteen copies of tone.mp3 are appended into one file to give a longer track.
        for (int i = 0; i < 15; i++) Files.write(music.resolve("long.mp3"), tone, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        start("tp 20.5 64 0.5");
        // Steve plays a track on his phone and shares it: Alex, 20 blocks away, hears nothing of it until he listens.
        steve.run(40, phone("click 184 49", "click 240 189"));
        steve.run(2, "click 285 214", "click 240 54");
        assertTrue(steve.until(() -> steve.output().contains("[actionbar] Sent to Alex")));
        assertTrue(alexPrints("[chat] Steve shared long with you [Listen]"), alex.output());
        assertFalse(alex.output().contains("[sound] play maksplayer:music"));
        clickChat(alex, "/maksplayer listen");
        assertTrue(alexPrints("[sound] play maksplayer:music"), alex.output());
        assertTrue(alex.output().contains("[actionbar] Playing long from Steve"));
        List<ServerPlayer> players = steve.game.server.m_6846_().m_11314_();
        long steves = session(players.get(0)).elapsed(), alexs = session(players.get(1)).elapsed();
        // Both sessions must have run over 2 s and lie within 1 s of each other, showing Alex
        // joined Steve's playback rather than starting afresh.
        assertTrue(steves > 2000 && Math.abs(steves - alexs) < 1000, steves + " " + alexs);

        steve.run(50, "click 175 32", "click 295 95", "wait 45", "text");
        assertTrue(steve.output().contains("| Alex | 20m → | ♫ long |"), steve.output());

        steve.run(2, "click 175 32", "key RIGHT", "click 184 141");
        assertTrue(steve.until(() -> count(alex.output(), "[sound] play maksplayer:music") > 1), alex.output());
    }

    private static PlayerServer.Session session(ServerPlayer player) {
        // Sessions are looked up by the player's dimension id together with RadioSource.phoneKey
        // for that player.
        return PlayerServer.sessions.get(new PlayerServer.Key(player.m_9236_().m_46472_().m_135782_(), RadioSource.phoneKey(player)));
    }

    @Test
    void alexsDroppedPhoneGlowsForBothAndTellsHimHowFarItIs() throws Exception {
        start();
        // Alex drops the phone with Q, then moves away, and the game reports the distance to the
        // dropped item.
        alex.type("wait 50", "key Q", "tp 10.5 64 20.5");
        assertTrue(alexPrints("[actionbar] Your phone is 20 blocks away"), alex.output());
        alex.type("frame");
        steve.run(2, "frame");
        String glowing = "[frame] item entity 1 maksplayer:phone {\"Owner\":[";
        // The dropped phone entity must be drawn with a glowing outline in both games.
        assertTrue(alexPrints(glowing) && alex.output().matches("(?s).*" + Pattern.quote(glowing) + "[^\n]*glowing outline.*"), alex.output());
        assertTrue(steve.output().matches("(?s).*" + Pattern.quote(glowing) + "[^\n]*glowing outline.*"), steve.output());
    }

    @Test
    void aSeventhMessageWithinThreeSecondsIsDroppedAndTheNextWindowTakesMore() throws Exception {
        steve = new GameHarness(dir).run(2, "give maksplayer:phone");
        ServerPlayer me = steve.game.server.m_6846_().m_11314_().get(0);
        PlayerNetwork.MsgSend hi = new PlayerNetwork.MsgSend("", "Nobody", "", "hi");
        // Seven sends in the same moment: the seventh is dropped, so only six notices appear at
        // first.
        for (int i = 0; i < 7; i++) PhoneServer.message(me, hi);
        // 62 ticks at 50 ms each are 3.1 s, past the three-second window, so the eighth send is
        // accepted: 6 + 1 = 7 notices.
        steve.ticks(62);
        PhoneServer.message(me, hi);
        steve.ticks(2);
        assertEquals(7, count(steve.output(), "[actionbar] Not online: Nobody"));
    }

    @Test
    void alexCannotDeleteStevesPostNorPostAPictureOver2048Px() throws Exception {
        steve = new GameHarness(dir).run(2, "give maksplayer:phone");
        ServerPlayer author = steve.game.server.m_6846_().m_11314_().get(0), other = steve.join("Alex");
        other.m_150109_().add(new ItemStack(MaksPlayer.PHONE.get()));
        PhoneFeed.upload(author, new PlayerNetwork.FeedUp("Mine", 0, 0, 0, new byte[0]));
        // Alex acts on Steve's post, yet the caption Mine must still be in feed.json.
        PhoneFeed.act(other, new PlayerNetwork.FeedAct(2, 1, ""));
        assertTrue(read(dir.resolve("world/maksplayer_phone/feed.json")).contains("\"caption\": \"Mine\""));
        // A blank 3000 px square is a few kilobytes of PNG; its size is refused before its pixels are decoded.
        var big = new java.io.ByteArrayOutputStream();
        // A 3000 x 3000 one-bit image compresses to a few kilobytes, so only its dimensions can
        // trigger the refusal.
        ImageIO.write(new BufferedImage(3000, 3000, BufferedImage.TYPE_BYTE_BINARY), "png", big);
        PhoneFeed.upload(other, new PlayerNetwork.FeedUp("Huge", 9, 0, 1, big.toByteArray()));
        assertFalse(read(dir.resolve("world/maksplayer_phone/feed.json")).contains("Huge"));
    }
}
