package ru.ralrotia.musicplayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * The gramophone's sound: the same format out as in, narrowed to the band an old record carries
 * (about 300 Hz to 3 kHz) with a little surface crackle.
 */
final class VintageSound {
    private VintageSound() {
    }

    static AudioStream wrap(AudioStream inner) {
        AudioFormat format = inner.m_6206_();
        int channels = Math.max(1, format.getChannels());
        float rate = format.getSampleRate() > 0 ? format.getSampleRate() : 44100;
        // One-pole filter coefficients: a high pass at 300 Hz and a low pass at 3 kHz.
        double high = Math.exp(-2 * Math.PI * 300 / rate);
        double low = 1 - Math.exp(-2 * Math.PI * 3000 / rate);
        double[] lastIn = new double[channels], lastHigh = new double[channels], lastLow = new double[channels];
        Random crackle = new Random(7);
        return new AudioStream() {
            @Override
            public AudioFormat m_6206_() {
                return format;
            }

            @Override
            public ByteBuffer m_7118_(int size) throws IOException {
                ByteBuffer pcm = inner.m_7118_(size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = pcm.position(), c = 0; i + 1 < pcm.limit(); i += 2, c = (c + 1) % channels) {
                    double in = pcm.getShort(i);
                    lastHigh[c] = high * (lastHigh[c] + in - lastIn[c]);
                    lastIn[c] = in;
                    lastLow[c] += low * (lastHigh[c] - lastLow[c]);
                    double out = lastLow[c] + (crackle.nextInt(4000) == 0 ? crackle.nextGaussian() * 2500 : 0);
                    pcm.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out))));
                }
                return pcm;
            }

            @Override
            public void close() throws IOException {
                inner.close();
            }
        };
    }
}
