// Part of the stand-in game: writes 16-bit PCM to a WAV file, sizes filled in when it closes.
package standin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

/**
 * Rewrites the 44-byte header after each write, keeping sizes on disk current, and labels the data
 * 16-bit PCM whatever the format's sample size.
 */
public final class WavWriter implements AutoCloseable {
    private final RandomAccessFile file;
    private final AudioFormat format;
    private long dataBytes;

    public WavWriter(Path path, AudioFormat format) throws IOException {
        Files.createDirectories(path.getParent());
        this.file = new RandomAccessFile(path.toFile(), "rw");
        this.format = format;
        file.setLength(0);
        file.write(header());
    }

    private byte[] header() {
        int channels = format.getChannels(), rate = (int) format.getSampleRate();
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }

    public synchronized void write(byte[] pcm) throws IOException {
        file.write(pcm);
        dataBytes += pcm.length;
        long end = file.getFilePointer();
        file.seek(0);
        file.write(header());
        file.seek(end);
    }

    @Override
    public synchronized void close() throws IOException {
        file.close();
    }
}
