// Stand-in for Minecraft's net.minecraft.client.sounds.AudioStream: a source of PCM the sound engine pulls from.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    /** The format of the PCM this stream gives. */
    AudioFormat m_6206_();

    /** The next PCM, 16-bit little-endian signed, about {@code size} bytes; an empty buffer at the end. */
    ByteBuffer m_7118_(int size) throws IOException;
}
