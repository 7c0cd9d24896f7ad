package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 8: a phone given dyed shows its case colour in the hand; a voice note from the microphone plays back. */
class PhoneDevicesGameTest {
    @TempDir
    Path dir;

    @Test
    void dyedPhoneShowsItsCaseInTheHand() throws Exception {
        GameHarness game = new GameHarness(dir);
        game.run(2, "give maksplayer:phone{display:{color:16711680}}", "wait 2", "frame");
        // The side button takes the case colour as it is.
        assertTrue(game.output().matches("(?s).*\\[frame] item maksplayer:phone in Steve's main_hand:[^\n]* colours [^\n]*#ff0000.*"));
        game.game.quit();
    }

    @Test
    void voiceNoteFromTheMicrophonePlaysBack() throws Exception {
        // One second of a 440 Hz tone, 44.1 kHz stereo: the phone asks for 12 kHz mono.
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < 44100; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
            pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
            pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
        }
        Path mic = dir.resolve("mic.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 2, true, false), 44100),
                AudioFileFormat.Type.WAVE, mic.toFile());
        System.setProperty("standin.mic", mic.toString());
        GameHarness game = new GameHarness(dir);
        assertTrue(PhoneMedia.startRecording());
        game.ticks(30);
        byte[] voice = PhoneMedia.stopRecording();
        // Taken at real-time pace: 1.5 s or a little more of 12 kHz samples, the tone in its first second.
        assertTrue(voice.length >= 18000 && voice.length < 40000, "samples " + voice.length);
        int loud = 0;
        for (int i = 0; i < 12000; i++) if ((voice[i] & 0x70) != 0x70) loud++;
        assertTrue(loud > 6000, "loud samples " + loud);

        Path note = dir.resolve("note.ulaw");
        Files.write(note, voice);
        PhoneMedia.play(note);
        for (int i = 0; i < 200 && !game.output().contains("[sound] end 0001-speaker.wav"); i++) game.ticks(1);
        assertEquals(voice.length, AudioSystem.getAudioInputStream(dir.resolve("sounds/0001-speaker.wav").toFile()).getFrameLength());
        game.game.quit();
    }
}
