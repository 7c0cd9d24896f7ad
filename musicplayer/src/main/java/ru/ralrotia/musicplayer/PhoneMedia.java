/*
 * Records microphone voice messages and plays them back, encodes frame lists as endlessly looping
 * GIFs, applies colour filters to images and plays short ring-tone note patterns. Recording and
 * playback each run on a daemon thread that polls a shared volatile field (mic or playing), so
 * clearing or replacing that field from another thread is what stops the work. startRecording must
 * come before stopRecording, which turns the captured 16-bit PCM into one µ-law byte per sample;
 * play reverses that mapping. For a full melody, tick must be called once for each tick from 0 to
 * length-1.
 */
package ru.ralrotia.musicplayer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Microphone voice messages, animated GIFs, photo filters. Voice is stored as
 * 12 kHz 16-bit mono compressed to 8-bit µ-law.
 */
final class PhoneMedia {

    private PhoneMedia() { }

    // ── voice recording ──────────────────────────────────────────────────────

    static final float VOICE_RATE = 12000f;
    /**
     * Cap on one recording: 15000 ms at 12 kHz is 180000 samples, and stopRecording trims to that
     * count too.
     */
    static final int VOICE_MAX_MS = 15000;

    /**
     * Non-null while a recording runs; the capture thread keeps reading only while this still
     * refers to its own line, so setting it to null ends the thread.
     */
    private static volatile TargetDataLine mic;
    private static volatile ByteArrayOutputStream recording;
    /**
     * Start time that the capture thread checks for the 15 s cut-off.
     */
    static volatile long recordStart;
    /**
     * File name of the voice message now playing, or null; each player thread keeps going only
     * while this equals its own file name.
     */
    static volatile String playing;

    static boolean recording() { return mic != null; }

    static boolean startRecording() {
        // An ongoing recording counts as success, and no second line is opened.
        if (mic != null) return true;
        try {
            AudioFormat fmt = new AudioFormat(VOICE_RATE, 16, 1, true, false);
            TargetDataLine line = (TargetDataLine) AudioSystem.getLine(
                new DataLine.Info(TargetDataLine.class, fmt));
            // Buffer of 12000 × 2 bytes × 0.2 = 4800 bytes, which is 0.2 s of 16-bit mono.
            line.open(fmt, (int) (VOICE_RATE * 2 * 0.2f));
            line.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Both fields are set before the thread starts, so its loop condition already holds on
            // the first pass.
            mic = line;
            recording = out;
            recordStart = System.currentTimeMillis();
            Thread t = new Thread(() -> {
                // 1200 bytes is 600 samples, or 50 ms of audio per read.
                byte[] buf = new byte[1200];
                while (mic == line) {
                    int n = line.read(buf, 0, buf.length);
                    if (n > 0) out.write(buf, 0, n);
                    // After 15 s the thread stops reading, but mic stays set, so recording()
                    // reports true until stopRecording is called.
                    if (System.currentTimeMillis() - recordStart > VOICE_MAX_MS) break;
                }
            }, "Phone voice recorder");
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Exception e) {
            mic = null;
            return false;
        }
    }

    /** Stops, returns µ-law bytes, or null when too short / not recording. */
    static byte[] stopRecording() {
        TargetDataLine line = mic;
        // Clearing mic first ends the capture loop and makes a repeated call return null.
        mic = null;
        if (line == null) return null;
        try { line.stop(); line.close(); } catch (RuntimeException ignored) { }
        byte[] pcm = recording.toByteArray();
        // Two bytes per sample, trimmed to at most 180000 samples.
        int samples = Math.min(pcm.length / 2, (int) (VOICE_RATE * VOICE_MAX_MS / 1000));
        // 4800 samples is 0.4 s; anything shorter is discarded.
        if (samples < 4800) return null;
        byte[] out = new byte[samples];
        // light normalization: lift the recording toward full scale
        int peak = 1;
        for (int i = 0; i < samples; i++) {
            // Little-endian reassembly: the low byte is masked, and the high byte keeps the sign.
            int s = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
            peak = Math.max(peak, Math.abs(s));
        }
        // Scales the peak toward 26000 but by at most 4×: a peak of 13000 gives 2.0, and a peak of
        // 5000 gives 4 rather than 5.2. Because peak starts at 1, silence gives 26000, which is
        // capped to 4, with no division by zero.
        float gain = Math.min(4f, 26000f / peak);
        for (int i = 0; i < samples; i++) {
            int s = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
            out[i] = ulaw(Math.max(-32768, Math.min(32767, (int) (s * gain))));
        }
        return out;
    }

    /**
     * One byte per sample, so 24000 bytes give 2000 ms.
     */
    static int durationMs(byte[] ulaw) {
        return (int) (ulaw.length * 1000L / (long) VOICE_RATE);
    }

    /**
     * The magnitude is clipped to 32635 and biased by 132. The exponent is the highest set bit
     * from 14 down to 7, and four mantissa bits are taken below it; all bits are then inverted.
     * Example: 1000 becomes 1132, whose top bit 0x400 gives exp 3 and mantissa (1132>>6)&15 = 1,
     * so the result is ~0x31.
     */
    private static byte ulaw(int s) {
        int sign = (s < 0) ? 0x80 : 0;
        if (s < 0) s = -s;
        s = Math.min(32635, s) + 132;
        int exp = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exp > 0; exp--, mask >>= 1) { }
        int mant = (s >> (exp + 3)) & 0x0f;
        return (byte) ~(sign | (exp << 4) | mant);
    }

    /**
     * Inverse of ulaw: ~0x31 gives exp 3 and mantissa 1, so ((1<<3)+132)<<3 − 132 = 988, and 1000
     * comes back as 988.
     */
    private static short unulaw(byte b) {
        int u = ~b & 0xff;
        int sign = u & 0x80;
        int exp = (u >> 4) & 0x07;
        int s = (((u & 0x0f) << 3) + 132) << exp;
        s -= 132;
        return (short) (sign != 0 ? -s : s);
    }

    /** Plays a voice file once; a second play of the same file stops it. */
    static void play(Path file) {
        String id = file.getFileName().toString();
        // Asking for the same file again clears playing, so its thread exits at the next chunk;
        // starting a different file overwrites playing, which likewise ends the earlier thread.
        if (id.equals(playing)) {
            playing = null;
            return;
        }
        playing = id;
        Thread t = new Thread(() -> {
            try {
                byte[] ulaw = Files.readAllBytes(file);
                AudioFormat fmt = new AudioFormat(VOICE_RATE, 16, 1, true, false);
                SourceDataLine line = AudioSystem.getSourceDataLine(fmt);
                // A 9600-byte buffer, which is 0.4 s of audio.
                line.open(fmt, (int) (VOICE_RATE * 2 * 0.4f));
                line.start();
                byte[] pcm = new byte[1200];
                // Volume is floored at 0.2, so playback is never fully silent.
                float vol = Math.max(0.2f, Minecraft.m_91087_().f_91066_
                    .m_92147_(SoundSource.MASTER));
                int i = 0;
                while (i < ulaw.length && id.equals(playing)) {
                    // At most 600 samples per chunk, so the playing check runs about every 50 ms
                    // of audio.
                    int n = Math.min(pcm.length / 2, ulaw.length - i);
                    for (int j = 0; j < n; j++) {
                        short s = (short) (unulaw(ulaw[i + j]) * vol);
                        pcm[j * 2] = (byte) s;
                        pcm[j * 2 + 1] = (byte) (s >> 8);
                    }
                    line.write(pcm, 0, n * 2);
                    i += n;
                }
                // A playback that has been stopped skips waiting for the buffered audio to finish.
                if (id.equals(playing)) line.drain();
                line.stop();
                line.close();
            } catch (Exception ignored) { }
            // Clears the field only if no other file has taken over; read or line errors also end
            // up here.
            if (id.equals(playing)) playing = null;
        }, "Phone voice player");
        t.setDaemon(true);
        t.start();
    }

    // ── animated GIFs ────────────────────────────────────────────────────────

    /** Re-encodes a frame sequence as an infinitely looping GIF. */
    static byte[] gif(List<BufferedImage> frames, int delayMs) throws IOException {
        // Takes the first registered GIF writer; next() throws NoSuchElementException if there is
        // none.
        ImageWriter writer = ImageIO.getImageWritersBySuffix("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) {
                // Metadata is always built for an RGB image type, whatever type the frame has.
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(
                    BufferedImage.TYPE_INT_RGB);
                IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                // GIF delay is in hundredths of a second, with at least 2: 100 ms gives 10, and 15
                // ms gives 2 (20 ms).
                gce.setAttribute("delayTime", String.valueOf(Math.max(2, delayMs / 10)));
                gce.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode appExts = child(root, "ApplicationExtensions");
                // In the NETSCAPE2.0 block, sub-block 1 is followed by a 16-bit loop count, and a
                // count of 0 means endless looping.
                IIOMetadataNode netscape = new IIOMetadataNode("ApplicationExtension");
                netscape.setAttribute("applicationID", "NETSCAPE");
                netscape.setAttribute("authenticationCode", "2.0");
                netscape.setUserObject(new byte[] {1, 0, 0}); // loop forever
                appExts.appendChild(netscape);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            // The try-with-resources closes ios before toByteArray, so every written byte reaches
            // out.
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /**
     * Finds a direct child by case-insensitive name, or creates and appends one, so the caller
     * always gets a node attached to root.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /**
     * Checks only the extension, ignoring case.
     */
    static boolean isGif(Path file) {
        return file.getFileName().toString().toLowerCase().endsWith(".gif");
    }

    // ── photo filters ────────────────────────────────────────────────────────

    static final String[] FILTERS = {"bw", "sepia", "film", "vivid"};

    static BufferedImage filter(BufferedImage src, String mode) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the film grain identical each time the same image is filtered.
        Random rnd = new Random(7);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                float r = ((rgb >> 16) & 0xff) / 255f;
                float g = ((rgb >> 8) & 0xff) / 255f;
                float b = (rgb & 0xff) / 255f;
                // Rec. 601 luma weights.
                float luma = 0.299f * r + 0.587f * g + 0.114f * b;
                float nr, ng, nb;
                switch (mode) {
                    case "bw":
                        // Contrast of 1.15 around mid-grey: 0.8 becomes 0.845, and 0.2 becomes
                        // 0.155.
                        nr = ng = nb = clamp((luma - 0.5f) * 1.15f + 0.5f);
                        break;
                    case "sepia":
                        // Luma 0.5 gives (0.615, 0.49, 0.34).
                        nr = clamp(luma * 1.07f + 0.08f);
                        ng = clamp(luma * 0.9f + 0.04f);
                        nb = clamp(luma * 0.68f);
                        break;
                    case "film": {
                        // vx and vy run from −1 to 1 away from the centre, so vig is 1 at the
                        // centre and 0.3 in the corners.
                        float vx = (x - w / 2f) / (w / 2f);
                        float vy = (y - h / 2f) / (h / 2f);
                        float vig = 1f - 0.35f * (vx * vx + vy * vy);
                        // One offset of up to ±0.04 is shared by all three channels.
                        float grain = (rnd.nextFloat() - 0.5f) * 0.08f;
                        nr = clamp((0.08f + r * 0.88f + 0.03f + grain) * vig);
                        ng = clamp((0.07f + g * 0.86f + grain) * vig);
                        nb = clamp((0.09f + b * 0.80f + grain) * vig);
                        break;
                    }
                    // Any unrecognised mode falls through to vivid.
                    default: // vivid
                        // Saturation is pushed 1.6× away from luma, then contrast is raised 1.12×
                        // around 0.5.
                        nr = clamp(luma + (r - luma) * 1.6f);
                        ng = clamp(luma + (g - luma) * 1.6f);
                        nb = clamp(luma + (b - luma) * 1.6f);
                        nr = clamp((nr - 0.5f) * 1.12f + 0.5f);
                        ng = clamp((ng - 0.5f) * 1.12f + 0.5f);
                        nb = clamp((nb - 0.5f) * 1.12f + 0.5f);
                        break;
                }
                // Truncates rather than rounds: 1.0 gives 255, but 0.999 gives 254. Alpha is
                // dropped.
                out.setRGB(x, y, ((int) (nr * 255) << 16) | ((int) (ng * 255) << 8)
                    | (int) (nb * 255));
            }
        }
        return out;
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Returns an opaque RGB copy of the image. */
    static BufferedImage copy(BufferedImage src) {
        // TYPE_INT_RGB has no alpha, so translucent source pixels end up blended onto the new
        // image's initially black pixels.
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    // ── ring tones (short note patterns) ─────────────────────────────────────

    static final String[] TONES = {"classic", "raccoon", "retro", "bells", "beat", "lullaby"};

    /** {tick, sound index, semitone (12 = normal pitch)}. */
    private static final int[][][] MELODIES = {
        { {0, 1, 18}, {3, 1, 13}, {6, 1, 18}, {9, 1, 13}, {14, 1, 18}, {17, 1, 13} },
        { {0, 3, 12}, {2, 3, 16}, {4, 3, 19}, {6, 3, 24}, {9, 3, 19}, {11, 3, 24} },
        { {0, 4, 12}, {2, 4, 12}, {4, 4, 19}, {6, 4, 19}, {8, 4, 21}, {10, 4, 19} },
        { {0, 2, 18}, {2, 2, 16}, {4, 2, 13}, {6, 2, 11}, {9, 2, 13}, {11, 2, 18} },
        { {0, 6, 6}, {2, 7, 12}, {4, 6, 6}, {5, 6, 6}, {6, 7, 12}, {8, 0, 18}, {10, 0, 21} },
        { {0, 5, 12}, {4, 5, 16}, {8, 5, 14}, {12, 5, 11} }
    };

    /**
     * Index 0 and any index above 7 use the default sound.
     */
    private static SoundEvent sound(int index) {
        switch (index) {
            case 1: return SoundEvents.f_12210_.m_203334_();
            case 2: return SoundEvents.f_12211_.m_203334_();
            case 3: return SoundEvents.f_12218_.m_203334_();
            case 4: return SoundEvents.f_12170_.m_203334_();
            case 5: return SoundEvents.f_12212_.m_203334_();
            case 6: return SoundEvents.f_12208_.m_203334_();
            case 7: return SoundEvents.f_12215_.m_203334_();
            default: return SoundEvents.f_12214_.m_203334_();
        }
    }

    /** Length in ticks: the melody's last note tick + 1. */
    static int length(int id) {
        // floorMod wraps any id, including negative ones: −1 selects the last melody, and 6
        // selects the first.
        int[][] m = MELODIES[Math.floorMod(id, MELODIES.length)];
        // Relies on each row's last note having the largest tick, which holds for every row; the
        // first melody gives 17 + 1 = 18.
        return m[m.length - 1][0] + 1;
    }

    /** Plays every note of a melody due at this tick. */
    static void tick(int id, int tick, float volume) {
        // Scans the whole melody, so several notes sharing a tick all play.
        for (int[] note : MELODIES[Math.floorMod(id, MELODIES.length)]) {
            if (note[0] != tick) continue;
            // 12 is the base: 24 gives pitch 2.0, and 6 gives about 0.707.
            float pitch = (float) Math.pow(2.0, (note[2] - 12) / 12.0);
            Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(sound(note[1]), pitch, volume));
        }
    }
}
