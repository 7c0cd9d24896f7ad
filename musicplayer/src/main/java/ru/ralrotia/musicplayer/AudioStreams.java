/*
 * Opens local and radio audio as client AudioStream objects. open reads the first four bytes and
 * picks either the Ogg decoder or Mp3Stream, which turns MP3 frames into 16-bit little-endian PCM.
 * For radio, openRadio uses connect to follow HTTP redirects and also follows playlist hops. If
 * the server gives a metadata interval, it wraps the body in IcyStream, and it always wraps the
 * result in Prefetch, whose thread fills a ring buffer. openRadioStream waits for that buffer to
 * partly fill, then calls open with forgive set, so Mp3Stream plays silence instead of blocking.
 * mp3Duration walks frame headers to measure a file.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

import ru.ralrotia.musicplayer.mp3.Bitstream;
import ru.ralrotia.musicplayer.mp3.BitstreamException;
import ru.ralrotia.musicplayer.mp3.Decoder;
import ru.ralrotia.musicplayer.mp3.DecoderException;
import ru.ralrotia.musicplayer.mp3.Header;
import ru.ralrotia.musicplayer.mp3.SampleBuffer;

/** Local and network audio: content sniffing, radio HTTP and PLS/M3U/ICY wrappers. */
public final class AudioStreams {
    private AudioStreams() {
    }

    /**
     * These four delegate to AudioFormats, so callers of this class get the same name and header
     * checks.
     */
    public static boolean isMp3Name(String name) { return AudioFormats.isMp3Name(name); }

    public static boolean isOggName(String name) { return AudioFormats.isOggName(name); }

    public static boolean supportedName(String name) { return AudioFormats.supportedName(name); }

    public static boolean looksSupported(byte[] header) { return AudioFormats.looksSupported(header); }

    /** Content decides MP3 vs OGG; unrecognised data is rejected unless forgiving. */
    public static AudioStream open(InputStream in, boolean forgive) throws IOException {
        // mark/reset needs a stream that supports it, so other streams are wrapped in a 64 KiB
        // BufferedInputStream; the sniffed bytes are then pushed back and the decoder sees the
        // stream from its first byte.
        InputStream data = in.markSupported() ? in : new BufferedInputStream(in, 65536);
        data.mark(8);
        // readNBytes returns fewer than four bytes on a very short stream; the length checks below
        // handle such a shorter array.
        byte[] head = data.readNBytes(4);
        data.reset();
        // The OggS capture pattern goes straight to the Ogg decoder, whether or not forgive is
        // set.
        if (head.length == 4 && head[0] == 'O' && head[1] == 'g' && head[2] == 'g' && head[3] == 'S') {
            return new OggAudioStream(data);
        }
        // With forgive set, any header falls through to Mp3Stream, whose constructor still throws
        // if no frame can be read.
        if (!forgive && !looksSupported(head)) {
            throw new IOException("Unsupported audio format");
        }
        // The Prefetch is passed separately because data may be a buffering wrapper around it.
        // Mp3Stream is live only when forgive is set and the original stream is a Prefetch; in
        // every other case it plays as a finite stream.
        return new Mp3Stream(data, forgive && in instanceof Prefetch p ? p : null);
    }

    /** MP3 duration in milliseconds; files over 256 MiB and lengths outside 1 s to 1 h are rejected. */
    public static long mp3Duration(Path file) throws IOException {
        // The size is checked before any read, so an oversized file is refused without being
        // scanned.
        if (Files.size(file) > 268435456L) {
            throw new IOException("File too large");
        }
        // The duration is summed from each frame's own header, not estimated from the file size.
        double totalMs = 0;
        int frames = 0;
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(file), 65536)) {
            Bitstream bits = new Bitstream(raw);
            try {
                Header h;
                // readFrame returns null at a clean end. closeFrame must follow each readFrame
                // before the next header is read.
                while ((h = bits.readFrame()) != null) {
                    totalMs += h.ms_per_frame();
                    frames++;
                    bits.closeFrame();
                }
            } catch (BitstreamException e) {
                // An error before any frame means the input is not MP3. After at least one frame,
                // the frames counted so far stand as the duration.
                if (frames == 0) {
                    throw new IOException("Not MP3", e);
                }
                // late junk after at least one parsed frame
            } finally {
                try {
                    bits.close();
                } catch (BitstreamException ignored) {
                }
            }
        }
        // A three-minute track sums to about 180000 ms and passes. A handful of layer III frames
        // at 44100 Hz (1152 samples, about 26.1 ms each) stays under 1000 ms and is rejected.
        if (frames == 0 || totalMs < 1000 || totalMs > 3_600_000) {
            throw new IOException("Invalid duration");
        }
        // The cast drops the fractional milliseconds.
        return (long) totalMs;
    }

    /** Linear MP3 reader producing 16-bit little-endian PCM; live streams get silence while data is short. */
    public static final class Mp3Stream implements AudioStream {
        /**
         * The same stream the Bitstream reads; live reads check available() on it and close closes
         * it.
         */
        private final InputStream in;
        private final Bitstream bits;
        private final Decoder decoder = new Decoder();
        private final AudioFormat format;
        /**
         * Set only when a Prefetch is supplied. It enables silence while data is short and
         * tolerance of up to 50 bad reads.
         */
        private final boolean live;
        private final Prefetch net;
        /**
         * The constructor reads the first header to learn the format and keeps it here, so the
         * first read or skip decodes that frame instead of reading past it. Every loop takes
         * pending first, then clears it.
         */
        private Header pending;
        /**
         * Set when readFrame returns null, or on a bitstream error in non-live mode; once set, no
         * more frames are read.
         */
        private boolean ended;
        /**
         * Consecutive bitstream errors in live mode; reset after every frame that gets through
         * closeFrame.
         */
        private int badFrames;

        /**
         * Exactly one header is read here, and it fixes the sample rate and channel count for the
         * whole stream; later frames are converted to that channel count.
         */
        Mp3Stream(InputStream in, Prefetch net) throws IOException {
            this.in = in;
            this.net = net;
            this.live = net != null;
            bits = new Bitstream(in);
            try {
                pending = bits.readFrame();
            } catch (BitstreamException e) {
                throw new IOException("Not MP3", e);
            }
            if (pending == null) {
                throw new IOException("Empty MP3");
            }
            // mode 3 is single channel
            int channels = pending.mode() == 3 ? 1 : 2;
            // The output is signed 16-bit little-endian; for example, a stereo 44100 Hz first
            // frame gives 4 bytes per sample frame, 176400 bytes per second.
            format = new AudioFormat(pending.frequency(), 16, channels, true, false);
        }

        /**
         * Returns the format fixed by the first frame header.
         */
        @Override
        public AudioFormat m_6206_() {
            return format;
        }

        /** Skips by frame headers; only the last frames before the target are decoded. */
        public void skipMs(long ms) throws IOException {
            // Example with 26 ms frames and ms = 100: the loop consumes four frames (acc 0, 26,
            // 52, 78, ending at 104). Only frames 2 to 4 are decoded, because 26 + 78 >= 100 while
            // 0 + 78 is not. Reaching the end sets ended.
            double acc = 0;
            try {
                while (acc < ms) {
                    Header h = pending != null ? pending : bits.readFrame();
                    pending = null;
                    if (h == null) {
                        ended = true;
                        break;
                    }
                    double per = h.ms_per_frame();
                    // decode only when the target is within three frames, so decoder state is right at landing
                    if (acc + 3 * per >= ms) {
                        try {
                            // The decoded samples are discarded; only the decoder's state matters.
                            // A decoder error on one of these frames is ignored.
                            decoder.decodeFrame(h, bits);
                        } catch (DecoderException ignored) {
                        }
                    }
                    acc += per;
                    bits.closeFrame();
                }
            } catch (BitstreamException e) {
                // During a skip, a bitstream error is not absorbed, even for live input.
                throw new IOException(e);
            }
        }

        /**
         * Decodes whole frames until max(4096, size) bytes are gathered, the stream ends, or live
         * data runs short. Because frames are whole, the result can exceed the request by up to
         * one frame.
         */
        @Override
        public ByteBuffer m_7118_(int size) throws IOException {
            int want = Math.max(4096, size);
            // The extra 4608 bytes is one frame of 1152 stereo 16-bit samples, so the last frame
            // usually fits without the array growing.
            ByteArrayOutputStream pcm = new ByteArrayOutputStream(want + 4608);
            try {
                while (!ended && pcm.size() < want) {
                    // little left on the wire and something already decoded: hand that over and wait for data
                    if (live && pending == null && in.available() < 2048 && pcm.size() > 0) {
                        break;
                    }
                    // Reached only when nothing has been decoded in this call, because the check
                    // above already breaks otherwise. Once the prefetch thread has finished, this
                    // is skipped and the remaining bytes are drained.
                    if (live && pending == null && in.available() < 2048 && !net.finished()) {
                        // nothing buffered yet: silence (~100 ms) instead of blocking the sound thread
                        int bytes = format.getChannels() * 2 * (int) (format.getSampleRate() / 10);
                        return direct(new byte[bytes], bytes);
                    }
                    Header h = pending != null ? pending : bits.readFrame();
                    pending = null;
                    // After the end, a later call gets whatever remains, and then an empty buffer.
                    if (h == null) {
                        ended = true;
                        break;
                    }
                    try {
                        SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bits);
                        short[] s = out.getBuffer();
                        int length = out.getBufferLength();
                        int inChannels = out.getChannelCount();
                        // Same channel count: each sample is written low byte first, then high
                        // byte.
                        if (inChannels == this.format.getChannels()) {
                            for (int i = 0; i < length; i++) {
                                pcm.write(s[i] & 0xFF);
                                pcm.write((s[i] >> 8) & 0xFF);
                            }
                        } else if (inChannels == 2 && this.format.getChannels() == 1) {
                            // A stereo frame in a mono stream: each left/right pair is averaged;
                            // for example, 1000 and -200 give 400.
                            for (int i = 0; i + 1 < length; i += 2) {
                                int m = (s[i] + s[i + 1]) / 2;
                                pcm.write(m & 0xFF);
                                pcm.write((m >> 8) & 0xFF);
                            }
                        } else {
                            // Any other mismatch: each sample is written once for every output
                            // channel.
                            for (int i = 0; i < length; i++) {
                                for (int c = 0; c < this.format.getChannels(); c++) {
                                    pcm.write(s[i] & 0xFF);
                                    pcm.write((s[i] >> 8) & 0xFF);
                                }
                            }
                        }
                    } catch (DecoderException ignored) {
                        // an undecodable frame is skipped
                    }
                    // This also runs after an undecodable frame, so that frame still clears the
                    // bad-read count.
                    bits.closeFrame();
                    badFrames = 0;
                }
            } catch (BitstreamException e) {
                // In file mode a bitstream error ends the stream but keeps the PCM already
                // gathered in this call.
                if (!live) {
                    ended = true;
                } else if (++badFrames > 50) {
                    // more than 50 bad reads without a good frame between: the stream is dead
                    throw new IOException(e);
                } else {
                    try {
                        bits.closeFrame(); // resync, do not lose what was decoded
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            byte[] bytes = pcm.toByteArray();
            // A live read that produced nothing and has not ended returns 100 ms of silence, so
            // the caller always gets data.
            if (live && bytes.length == 0 && !ended) {
                int out = format.getChannels() * 2 * (int) (format.getSampleRate() / 10);
                return direct(new byte[out], out);
            }
            return direct(bytes, bytes.length);
        }

        private static ByteBuffer direct(byte[] data, int length) {
            // BufferUtils gives a direct buffer, here set to little-endian. The flip sets position
            // 0 and limit to length, so the buffer is ready to read.
            ByteBuffer buffer = BufferUtils.createByteBuffer(length).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(data, 0, length);
            buffer.flip();
            return buffer;
        }

        @Override
        public void close() throws IOException {
            // A bitstream error on close is ignored, so the input stream is still closed.
            try {
                bits.close();
            } catch (BitstreamException ignored) {
            }
            in.close();
        }
    }

    /** Connects to a radio URL, resolves playlists, optionally strips ICY metadata, prefetches. */
    public static InputStream openRadio(String url, Consumer<String> titles)
            throws IOException {
        // Each of up to four hops does one of three things: it resolves a playlist to its first
        // http(s) entry and loops, it fails on an unsupported type, or it returns the audio body.
        // Redirects within a hop are left to connect.
        String current = url;
        for (int hop = 0; hop < 4; hop++) {
            HttpURLConnection connection = connect(current);
            // String.valueOf turns a missing content type into the text "null", so the contains
            // checks need no null test.
            String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
            // A playlist is recognised by its MIME type or by its URL suffix, so a .pls served
            // with a generic type still counts.
            boolean playlist = type.contains("mpegurl") || type.contains("scpls")
                    || current.toLowerCase(Locale.ROOT).endsWith(".m3u")
                    || current.toLowerCase(Locale.ROOT).endsWith(".pls")
                    || current.toLowerCase(Locale.ROOT).endsWith(".m3u8");
            if (playlist) {
                String body;
                try (InputStream in = connection.getInputStream()) {
                    // Only the first 64 KiB of the playlist body is read.
                    body = new String(in.readNBytes(65536), StandardCharsets.UTF_8);
                }
                // HLS playlist (segmented .m3u/.m3u8) is not an endpoint, treat as unsupported
                if (body.contains("#EXT-X-")) {
                    throw new IOException("HLS (.m3u8) streams are not supported");
                }
                String resolved = null;
                for (String line : body.split("\\r?\\n")) {
                    String value = line.trim();
                    if (value.startsWith("File") && value.contains("=")) {
                        value = value.substring(value.indexOf('=') + 1).trim();
                    }
                    if (value.startsWith("http://") || value.startsWith("https://")) {
                        resolved = value; // first http(s) entry wins
                        break;
                    }
                }
                connection.disconnect();
                if (resolved == null) {
                    throw new IOException("Empty playlist");
                }
                current = resolved;
                continue;
            }
            // These types are rejected before any body is read.
            if (type.contains("aac") || type.contains("mp4") || type.contains("text/html")) {
                connection.disconnect();
                throw new IOException("Unsupported stream type: " + type + " (MP3 or OGG needed)");
            }
            InputStream in = connection.getInputStream();
            // The header gives the number of audio bytes between metadata blocks. When it is
            // missing, the value is 0 and nothing is stripped.
            int interval = connection.getHeaderFieldInt("icy-metaint", 0);
            if (interval > 0) {
                in = new IcyStream(in, interval, titles);
            }
            // IcyStream sits inside Prefetch, so metadata is stripped on the prefetch thread and
            // the 1 MiB ring holds only audio bytes.
            return new Prefetch(in, 1024 * 1024);
        }
        throw new IOException("Too many playlist redirects");
    }

    /** Manual redirects over http(s) only, with caps: a radio URL is an untrusted input. */
    private static HttpURLConnection connect(String url) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            URL target;
            try {
                // A malformed string and a relative URI both raise IllegalArgumentException here,
                // and both become an IOException.
                target = URI.create(url).toURL();
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad URL", e);
            }
            // The scheme is checked on every hop, so a redirect to another scheme is refused as
            // well.
            if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol())) {
                throw new IOException("Only http(s) is allowed");
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // Redirects are followed by hand, so every Location passes the scheme check and counts
            // against the five-hop cap.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "MaksMusicPlayer/1.4.1 (Minecraft mod)");
            // Asks the server to interleave metadata; the interval it replies with is read in
            // openRadio.
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            // Location is resolved against the current URL, so /live stays on the same host. A 3xx
            // without Location falls through to the 200 check and fails.
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                try {
                    url = target.toURI().resolve(connection.getHeaderField("Location")).toString();
                } catch (URISyntaxException | IllegalArgumentException e) {
                    connection.disconnect();
                    throw new IOException("Bad redirect", e);
                }
                connection.disconnect();
                continue;
            }
            if (code != 200) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            return connection;
        }
        throw new IOException("Too many redirects");
    }

    /** Strips ICY metadata blocks so the decoder only sees audio bytes; reports stream titles. */
    static final class IcyStream extends InputStream {
        private final InputStream in;
        private final int metaint;
        private final Consumer<String> titles;
        /**
         * Audio bytes left before the next metadata block; it starts at metaint.
         */
        private int left;

        IcyStream(InputStream in, int metaint, Consumer<String> titles) {
            this.in = in;
            this.metaint = metaint;
            this.titles = titles;
            this.left = metaint;
        }

        /**
         * A block is one length byte followed by length * 16 bytes of text; for example, length 2
         * reads 32 bytes. A zero length byte means an empty block and only resets the counter.
         */
        private void meta() throws IOException {
            int length = in.read();
            // At the end of the source, left stays 0.
            if (length < 0) {
                return;
            }
            byte[] block = in.readNBytes(length * 16);
            String text = new String(block, StandardCharsets.UTF_8);
            int at = text.indexOf("StreamTitle='");
            if (at >= 0 && titles != null) {
                // The title runs from just past StreamTitle=' (13 characters) to the next ';, or
                // to the end of the block if there is none.
                int end = text.indexOf("';", at + 13);
                String title = text.substring(at + 13, end > at ? end : text.length()).trim();
                if (!title.isEmpty()) {
                    // Titles are cut to 120 characters.
                    titles.accept(title.length() > 120 ? title.substring(0, 120) : title);
                }
            }
            left = metaint;
        }

        @Override
        public int read() throws IOException {
            if (left == 0) {
                meta();
            }
            int value = in.read();
            if (value >= 0) {
                left--;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left == 0) {
                meta();
                if (left == 0) {
                    // source ended at a metadata boundary
                    return -1;
                }
            }
            // A read never crosses into a metadata block; for example, with 100 bytes left, a
            // 4096-byte request returns at most 100.
            int count = in.read(buffer, offset, Math.min(length, left));
            if (count > 0) {
                left -= count;
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /** Radio prefetch: the network is read on its own thread into a ring buffer, the decoder only pops from memory. */
    static final class Prefetch extends InputStream {
        private final InputStream src;
        /**
         * A circular buffer: head is the next byte to read, tail the next slot to write, and count
         * the bytes held. All three are guarded by this object's monitor.
         */
        private final byte[] ring;
        private int head;
        private int tail;
        private int count;
        /**
         * These are volatile because finished() reads eof without taking the lock.
         */
        private volatile boolean closed;
        private volatile boolean eof;
        /**
         * Set by the pump thread; a reader gets it only once the ring is empty, so bytes received
         * before the failure still play.
         */
        private IOException error;
        private int mark = -1;
        private int markHead;
        private int markCount;
        private final byte[] marked = new byte[64];

        /**
         * The pump thread starts at once, so bytes arrive before the first read. It is a daemon,
         * so it does not keep the JVM alive.
         */
        Prefetch(InputStream src, int size) {
            this.src = src;
            this.ring = new byte[size];
            Thread thread = new Thread(this::pump, "Maks radio prefetch");
            thread.setDaemon(true);
            thread.setContextClassLoader(AudioStreams.class.getClassLoader());
            thread.start();
        }

        /**
         * Reads 16 KiB chunks outside the lock and copies them in under it, waiting while the ring
         * is full. On end of stream, an error or close, it sets eof, wakes readers and closes the
         * source.
         */
        private void pump() {
            byte[] chunk = new byte[16384];
            try {
                while (!closed) {
                    int read = src.read(chunk);
                    if (read < 0) {
                        break;
                    }
                    int off = 0;
                    synchronized (this) {
                        while (off < read && !closed) {
                            while (count == ring.length && !closed) {
                                // The wait is timed, so closed is rechecked even without a notify.
                                wait(200);
                            }
                            // Each pass copies no further than the array end, so a wrapping write
                            // takes two passes. For example, with a 1 MiB ring, tail at 1048000
                            // and 1000 bytes read, the first pass puts 576, tail wraps to 0, and
                            // the second pass puts 424.
                            int room = Math.min(ring.length - count, ring.length - tail);
                            int put = Math.min(read - off, room);
                            System.arraycopy(chunk, off, ring, tail, put);
                            tail = (tail + put) % ring.length;
                            count += put;
                            off += put;
                            notifyAll();
                        }
                    }
                }
            } catch (IOException e) {
                synchronized (this) {
                    error = e;
                }
            } catch (InterruptedException ignored) {
            } finally {
                synchronized (this) {
                    eof = true;
                    notifyAll();
                }
                try {
                    src.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * True once pump has stopped for any reason; buffered bytes may still remain.
         */
        boolean finished() {
            return eof;
        }

        @Override
        public synchronized int available() {
            return count;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        /**
         * Returns at most the contiguous run up to the array end, so a read across the wrap point
         * comes back short.
         */
        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            long deadline = System.currentTimeMillis() + 20000;
            while (count == 0 && !eof && !closed) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    // no data for 20 s is treated as a dead station
                    throw new IOException("Radio stream timed out");
                }
                try {
                    wait(Math.min(wait, 250));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // An empty ring after waiting means the source ended, was closed, or failed.
            if (count == 0) {
                if (error != null) {
                    throw error;
                }
                return -1; // end of stream
            }
            int part = Math.min(Math.min(count, ring.length - head), length);
            System.arraycopy(ring, head, buffer, offset, part);
            head = (head + part) % ring.length;
            count -= part;
            // Wakes the pump thread if it is waiting for room.
            notifyAll();
            return part;
        }

        /**
         * Returns once bytes are buffered, the source has ended, or the timeout passes. Any data
         * at timeout is accepted; only an empty ring fails.
         */
        void prebuffer(int bytes, long timeoutMs) throws IOException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            synchronized (this) {
                while (count < bytes && !eof && System.currentTimeMillis() < deadline) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (count == 0 && error != null) {
                    throw error;
                }
                if (count == 0) {
                    throw new IOException("Radio stream is silent");
                }
            }
        }

        @Override
        public void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            try {
                // The source is closed here as well as in pump's finally block, since pump may be
                // blocked in src.read and unable to see the flag.
                src.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Opens a radio URL as a live audio stream after filling part of the prefetch buffer. */
    public static AudioStream openRadioStream(String url, Consumer<String> titles)
            throws IOException {
        InputStream raw = openRadio(url, titles);
        try {
            if (raw instanceof Prefetch p) {
                p.prebuffer(48 * 1024, 10000); // audio on the wire, not mere connecting
            }
            return open(raw, true);
        } catch (IOException | RuntimeException e) {
            // Any failure closes the whole chain, which also stops the prefetch thread.
            raw.close();
            throw e;
        }
    }
}
