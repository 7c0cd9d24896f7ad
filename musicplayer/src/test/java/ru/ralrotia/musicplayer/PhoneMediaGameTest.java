/*
 * Exercises the phone's media apps in a game started by PhoneHomeGameTest.start, clicking through
 * screens with phone(...) and waiting with until(...). The tests check PlayerClient and
 * PhoneClient state, drawn strings, screenshots and the harness's [sound] log. Each test first
 * builds its own input: an MP3 carrying a cover picture, or a WAV file named by the standin.mic
 * property that the game reads as the microphone. Each test ends by quitting the game.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.shown;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.start;
import static ru.ralrotia.musicplayer.PhoneHomeGameTest.until;
import static ru.ralrotia.musicplayer.PhoneRulesGameTest.phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** Issue 8, jobs 3 to 6 and 10: the player app and covers, radio, speaker and share, camera and gallery, voice notes, song ID. */
class PhoneMediaGameTest {
    @TempDir
    Path dir;

    @Test
    void playerStepsSeeksStopsAndShowsACoverPlayedFromTheCache() throws Exception {
        // tone.mp3 behind an ID3v2.3 tag whose APIC frame holds an 8x8 red PNG.
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) red.setRGB(i % 8, i / 8, 0xFF0000);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // frame is the APIC body size: text encoding 0, "image/png" and its terminator (10),
        // picture type 3, and an empty description's terminator, 13 bytes, followed by the PNG.
        int frame = 13 + png.size();
        // Tag header version 3.0, no flags, and a syncsafe size covering the 10-byte frame header
        // plus the frame; only the low two 7-bit bytes are set, so it holds for sizes under 16384.
        // The frame header follows: APIC, a big-endian size in its last two bytes, no flags.
        mp3.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) ((frame + 10) >> 7), (byte) ((frame + 10) & 127),
                'A', 'P', 'I', 'C', 0, 0, (byte) (frame >> 8), (byte) frame, 0, 0});
        mp3.writeBytes("\0image/png\0\3\0".getBytes());
        png.writeTo(mp3);
        // The plain MP3 audio comes after the tag, so the file starts with the cover and then
        // plays as tone.
        mp3.writeBytes(getClass().getResourceAsStream("/tone.mp3").readAllBytes());

        GameHarness game = start(dir, "tone.ogg");
        Path cover = dir.resolve("music_player/cover.mp3"), cached = dir.resolve("music_player_cache");
        Files.write(cover, mp3.toByteArray());
        // The cache name is MusicFiles.hash of the original plus .ogg, so the hash must be taken
        // while cover.mp3 still exists, before it is deleted.
        cached = Files.createDirectories(cached).resolve(MusicFiles.hash(cover) + ".ogg");
        Files.copy(cover, cached);
        game.run(2, phone("click 184 49", "click 193 214"));
        // The playlist lists it; the file is gone when it is clicked, so it plays from the cache.
        Files.delete(cover);
        game.run(10, "click 100 66", "key ESCAPE", "key R", "wait 3", "key RIGHT", "click 184 49", "wait 5", "shot " + dir.resolve("cover.png"), "frame");
        // With the source gone, the player must report the cached copy as the file it plays.
        assertEquals(cached, PlayerClient.current.file());
        BufferedImage shot = ImageIO.read(dir.resolve("cover.png").toFile());
        // Pixel (480,170) shows the cover's red. The wallpaper pixel must be strongly red: red
        // above three times green plus 20, so red 200 passes only with green under 60.
        assertEquals(0xFF0000, shot.getRGB(480, 170) & 0xFFFFFF);
        int wallpaper = shot.getRGB(480, 480);
        assertTrue((wallpaper >> 16 & 255) > 3 * (wallpaper >> 8 & 255) + 20, Integer.toHexString(wallpaper));
        assertTrue(game.output().matches("(?s).*item maksplayer:phone in Steve's main_hand: [^\n]*m_110497_\\(maksplayer:cover_.*"));

        game.run(0, "click 277 189");
        until(game, () -> PlayerClient.current.title().equals("tone"));
        game.run(3, "click 240 161");
        // A click halfway along the bar seeks to half the track: the offset must be within 100 ms
        // of durationMs / 2.
        assertEquals(PlayerClient.current.durationMs() / 2, PlayerClient.sound.offset, 100);
        game.run(3, "click 240 189");
        assertNull(PlayerClient.sound);
        assertTrue(shown().contains("|Nothing playing|"), shown());
        game.game.quit();
    }

    @Test
    void radioOpensSpeakerTogglesAndShareFindsNobody() throws Exception {
        GameHarness game = start(dir, "tone.ogg");
        game.run(2, phone("click 221 49"));
        assertInstanceOf(RadioScreen.class, Minecraft.m_91087_().f_91080_);
        game.run(2, "key ESCAPE", "key R", "wait 3", "click 294 117", "key RIGHT", "key RIGHT", "click 184 141", "click 295 95");
        assertTrue(shown().endsWith("|Nobody else is online|◧"), shown());
        ItemStack phone = game.game.server.m_6846_().m_11314_().get(0).m_21205_();
        assertTrue(phone.m_41783_().m_128471_("Speaker"));
        game.run(2, "key LEFT", "click 184 49");
        assertTrue(shown().contains("|tone|Playing on the speaker|"), shown());
        game.run(2, "click 175 32", "key RIGHT", "click 184 141");
        assertTrue(!phone.m_41783_().m_128471_("Speaker"));
        game.game.quit();
    }

    /** The name of the gallery photo whose name matches, or null. */
    private static String photo(String regex) {
        // Returns the first gallery file name that fully matches the regex, so callers can wait
        // for a filtered copy to appear.
        return PhoneClient.photos().stream().map(p -> p.getFileName().toString()).filter(n -> n.matches(regex)).findFirst().orElse(null);
    }

    @Test
    void cameraFillsTheGalleryEachFilterWritesItsCopyWallpaperAndDelete() throws Exception {
        GameHarness game = start(dir);
        game.run(2, phone("click 184 95", "click 240 151"));
        until(game, () -> shown().contains("|Photo|Wallpaper|"));
        game.run(2, "wait 5", "click 175 32", "click 175 32", "key RIGHT", "click 184 95", "click 240 123");
        // Each filter's copy opens in place of the photo it was made from; the buttons stand once its picture is in.
        String current = "photo_[\\d_]+\\.jpg";
        // Each round waits until the photo matching the current pattern exists and its texture is
        // loaded, then clicks filter i at x = 189 + 33i (189, 222, 255, 288). It then expects the
        // copy's name to end in FILTERS[i] before .jpg.
        for (int i = 0; i < 4; i++) {
            // The lambda needs an effectively final copy, because current is reassigned each
            // round.
            String now = current;
            until(game, () -> photo(now) != null && PhoneClient.texture(photo(now)) != null);
            game.run(1, "wait 1", "click " + (189 + 33 * i) + " 153");
            current = "photo_.*_" + PhoneMedia.FILTERS[i] + "\\.jpg";
        }
        String vivid = current;
        until(game, () -> photo(vivid) != null && PhoneClient.texture(photo(vivid)) != null);
        game.run(1, "wait 1", "click 206 134");
        assertEquals(photo(vivid), PhoneClient.data().wallpaper);
        // Deleting the photo in use as wallpaper must also reset the wallpaper to the empty
        // string.
        game.run(1, "click 240 192", "click 240 192");
        assertNull(photo(vivid));
        assertEquals("", PhoneClient.data().wallpaper);
        // replaceAll cuts each name at its first run of digits and underscores, so
        // photo_12_vivid.jpg becomes photo_. One selfie and four photos must remain.
        assertEquals(List.of("selfie_", "photo_", "photo_", "photo_", "photo_"),
                PhoneClient.photos().stream().map(p -> p.getFileName().toString().replaceAll("[\\d_]+.*", "_")).toList());
        // The gallery's first picture opens.
        game.run(2, "click 190 61");
        assertTrue(shown().contains("|Photo|Wallpaper|"), shown());
        game.game.quit();
    }

    @Test
    void aVoiceNoteFromTheMicrophoneIsKeptInTheChatAndPlaysBack() throws Exception {
        // One second of a 440 Hz tone at 16 kHz mono: 16000 little-endian 16-bit samples, 32000
        // bytes.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        Path mic = dir.resolve("mic.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000, 16, 1, true, false), 16000),
                AudioFileFormat.Type.WAVE, mic.toFile());
        System.setProperty("standin.mic", mic.toString());
        GameHarness game = start(dir);
        PhoneClient.data().chats.put("Alex", new ArrayList<>());
        game.run(20, "give maksplayer:phone", "key R", "wait 3", "click 223 246", "click 240 56", "click 283 250");
        game.run(2, "click 283 250");
        String voice = PhoneClient.data().chats.get("Alex").get(0).voice;
        assertTrue(Files.size(dir.resolve("music_player/voice/" + voice)) >= 4800);
        game.run(0, "click 268 225");
        until(game, () -> game.output().contains("[sound] end 0001-speaker.wav"));
        // The played file's frame count must equal the stored note's byte count: one output frame
        // per stored byte.
        assertEquals(Files.size(dir.resolve("music_player/voice/" + voice)),
                AudioSystem.getAudioInputStream(dir.resolve("sounds/0001-speaker.wav").toFile()).getFrameLength());
        game.game.quit();
    }

    @Test
    void songIdNamesThePlayingTrackAndKeepsItInFavourites() throws Exception {
        GameHarness game = start(dir, "tone.ogg");
        game.run(60, "give maksplayer:phone", "key R", "wait 3", "click 294 117", "key RIGHT", "key RIGHT", "click 258 49", "click 240 86");
        assertTrue(shown().contains("|♫ tone|On a phone|♡ Save|"), shown());
        game.run(2, "click 240 151");
        assertEquals(List.of("tone"), PhoneClient.data().favorites);
        assertTrue(shown().contains("|♥ Saved|♥ Favorites|♪ tone|✖|"), shown());
        game.run(2, "click 302 183");
        assertEquals(List.of(), PhoneClient.data().favorites);
        game.game.quit();
    }
}
