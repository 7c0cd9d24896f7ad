// Stand-in for the machine's microphone and speaker: a javax.sound MixerProvider service (registered in
// META-INF/services) with one mixer. Its capture line reads the WAV file named by the JVM property
// standin.mic, converted to the format asked for, at real-time pace (silence after the file ends;
// without the property there is no microphone). Its playback line writes what is played to a WAV
// file under <game>/sounds/, numbered as the SoundManager's, at real-time pace.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

import net.minecraft.client.Minecraft;

/**
 * Serves one mixer whose speaker line always exists and whose microphone line exists only while
 * standin.mic is set; lines keep pace with the wall clock rather than with a device, and unlike
 * Java Sound mixers they send no line events, expose no controls and are never listed as open
 * lines.
 */
public final class SoundDevices extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound devices", "standin",
            "microphone from a WAV file, speaker to WAV files", "1") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("Not a stand-in mixer: " + info);
        return new Devices();
    }

    private static String mic() {
        return System.getProperty("standin.mic");
    }

    /** What every line has; no controls, no listeners. */
    private abstract static class Device implements Line {
        volatile boolean open;

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        @Override
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("No controls");
        }

        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP LineEvent ever reaches them,
         * unlike Java Sound lines, which notify registered listeners of these.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** The mixer: a speaker line always, a microphone line when standin.mic names a file. */
    private static final class Devices extends Device implements Mixer {
        private static final Line.Info SPEAKER = new Line.Info(SourceDataLine.class), MIC = new Line.Info(TargetDataLine.class);

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{SPEAKER};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return mic() == null ? new Line.Info[0] : new Line.Info[]{MIC};
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.getLineClass() == TargetDataLine.class ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class || info.getLineClass() == TargetDataLine.class && mic() != null;
        }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("No such line: " + info);
            return info.getLineClass() == SourceDataLine.class ? new Speaker() : new Microphone();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty here, whereas a Java Sound mixer lists the source lines currently open on
         * it.
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("No synchronization");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** A line whose frames pass at real-time pace from its start. */
    private abstract static class PacedLine extends Device implements DataLine {
        AudioFormat format;
        int bufferSize;
        volatile boolean running;
        long frames, startedAt;

        public abstract void open(AudioFormat format, int bufferSize) throws LineUnavailableException;

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(new AudioFormat(44100, 16, 2, true, false));
        }

        /** Frames the wall clock has reached since the line started. */
        long due() {
            return startedAt == 0 ? 0 : (long) ((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
        }

        /** Waits while the line runs until the wall clock reaches that frame; false when it stopped first. */
        boolean waitFor(long frame) {
            try {
                for (long due; running && open && (due = due()) < frame; ) Thread.sleep(Math.max(1, (long) ((frame - due) * 1000 / format.getFrameRate())));
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
            return running && open;
        }

        /**
         * startedAt is kept from the first start, so time spent stopped still counts in due(); a
         * real line resumes its pace where it paused.
         */
        @Override
        public void start() {
            if (startedAt == 0) startedAt = System.nanoTime();
            running = true;
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public void drain() {
        }

        /**
         * Does nothing here; a real line's flush discards buffered data, while the microphone here
         * goes on reading the file from where it was.
         */
        @Override
        public void flush() {
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return running;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Counts frames read or written, so for the speaker it runs up to a buffer ahead of the
         * wall clock, unlike a real line, whose position follows the frames actually played.
         */
        @Override
        public int getFramePosition() {
            return (int) frames;
        }

        @Override
        public long getLongFramePosition() {
            return frames;
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** The capture line: the WAV file of standin.mic, converted to the line's format. */
    private static final class Microphone extends PacedLine implements TargetDataLine {
        private AudioInputStream in;

        @Override
        public Line.Info getLineInfo() {
            return Devices.MIC;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            try {
                in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(mic())));
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException error) {
                throw (LineUnavailableException) new LineUnavailableException("Microphone file " + mic() + ": " + error).initCause(error);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
            Log.line("mic", "recording from " + mic() + " as " + format);
        }

        @Override
        public int read(byte[] b, int off, int len) {
            int size = format.getFrameSize(), n = len - len % size;
            if (!waitFor(frames + n / size)) return 0;
            int got = 0;
            try {
                got = in.readNBytes(b, off, n);
            } catch (IOException error) {
                Log.line("mic", "error reading " + mic() + ": " + error);
            }
            Arrays.fill(b, off + got, off + n, (byte) 0);
            frames += n / size;
            return n;
        }

        @Override
        public int available() {
            return (int) Math.min(bufferSize, Math.max(0, due() - frames) * format.getFrameSize());
        }

        @Override
        public void close() {
            if (!open) return;
            super.close();
            try {
                in.close();
            } catch (IOException ignored) {
            }
            Log.line("mic", "closed after " + frames + " frames");
        }
    }

    /** The playback line: 16-bit little-endian PCM written to a WAV file. */
    private static final class Speaker extends PacedLine implements SourceDataLine {
        private WavWriter wav;
        private Path file;

        @Override
        public Line.Info getLineInfo() {
            return Devices.SPEAKER;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16 || format.isBigEndian()) {
                throw new LineUnavailableException("The stand-in speaker plays 16-bit little-endian PCM, not " + format);
            }
            Minecraft minecraft = Minecraft.m_91087_();
            file = minecraft.m_91106_().wavFile("speaker");
            try {
                wav = new WavWriter(file, format);
            } catch (IOException error) {
                throw (LineUnavailableException) new LineUnavailableException(file + ": " + error).initCause(error);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
            Log.line("sound", "play speaker -> " + minecraft.f_91069_.toPath().relativize(file));
        }

        /** Blocks while more than the buffer is written ahead of the wall clock, as a real line does. */
        @Override
        public int write(byte[] b, int off, int len) {
            int size = format.getFrameSize(), n = len - len % size;
            try {
                wav.write(Arrays.copyOfRange(b, off, off + n));
            } catch (IOException error) {
                Log.line("sound", "error in " + file.getFileName() + ": " + error);
                return 0;
            }
            frames += n / size;
            waitFor(frames - bufferSize / size);
            return n;
        }

        @Override
        public void drain() {
            waitFor(frames);
        }

        @Override
        public int available() {
            return (int) Math.max(0, bufferSize - Math.max(0, frames - due()) * format.getFrameSize());
        }

        @Override
        public void close() {
            if (!open) return;
            super.close();
            try {
                wav.close();
            } catch (IOException ignored) {
            }
            Log.line("sound", "end " + file.getFileName());
        }
    }
}
