// Stand-in for Minecraft's com.mojang.blaze3d.audio.OggAudioStream: an AudioStream of Ogg Vorbis data;
// the decoding is JOrbis's.
package com.mojang.blaze3d.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * Decodes Vorbis in Java with JOrbis, where Minecraft's OggAudioStream decodes through LWJGL's
 * stb_vorbis binding.
 */
public class OggAudioStream implements AudioStream {
    private final InputStream in;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private boolean started;
    private boolean ended;

    /** Reads the three Vorbis header packets, so the format is known at once. */
    public OggAudioStream(InputStream in) throws IOException {
        this.in = in;
        sync.init();
        info.init();
        comment.init();
        for (int i = 0; i < 3; i++) {
            if (!nextPacket()) {
                throw new IOException("Ogg stream ends in its headers");
            }
            if (info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("Not Vorbis");
            }
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 0));
        float[][][] pcm = new float[1][][];
        int[] index = new int[info.channels];
        while (!ended && out.size() < Math.max(size, 1)) {
            int samples = dsp.synthesis_pcmout(pcm, index);
            if (samples > 0) {
                for (int s = 0; s < samples; s++) {
                    for (int c = 0; c < info.channels; c++) {
                        int value = Math.max(-32768, Math.min(32767, Math.round(pcm[0][c][index[c] + s] * 32767)));
                        out.write(value & 0xFF);
                        out.write((value >> 8) & 0xFF);
                    }
                }
                dsp.synthesis_read(samples);
            } else if (!nextPacket()) {
                ended = true;
            } else if (block.synthesis(packet) == 0) {
                dsp.synthesis_blockin(block);
            }
        }
        byte[] bytes = out.toByteArray();
        ByteBuffer buffer = BufferUtils.createByteBuffer(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    /** The next packet of the logical stream, reading pages as needed; false at the end of the data. */
    private boolean nextPacket() throws IOException {
        while (true) {
            int result = stream.packetout(packet);
            if (result == 1) {
                return true;
            }
            // -1 is a gap in the data: ask again for the packet after it
            if (result == 0 && !nextPage()) {
                return false;
            }
        }
    }

    private boolean nextPage() throws IOException {
        while (true) {
            int result = sync.pageout(page);
            if (result == 1) {
                if (!started) {
                    stream.init(page.serialno());
                    started = true;
                }
                stream.pagein(page);
                return true;
            }
            // -1 means bytes were skipped to find a page: look again
            if (result == 0) {
                int at = sync.buffer(4096);
                int read = in.read(sync.data, at, 4096);
                if (read <= 0) {
                    return false;
                }
                sync.wrote(read);
            }
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
