package ru.ralrotia.musicplayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.core.BlockPos;

/**
 * Live audio analysis for block-bound speakers. Wraps each position's
 * decoded {@link AudioStream}, runs an FFT over the 16-bit PCM frames as
 * they are read, keeps a history ring of the results and serves samples
 * keyed by the time elapsed since the first decoded frame. When no local
 * track has data, sampling falls back to {@link ExternalAudio}.
 */
final class AudioSpectrum {

  static final int BANDS = 7;

  private static final int FFT_SIZE = 1024;
  private static final int RING_SIZE = 2048;
  private static final double[] EDGES =
      new double[] {30, 90, 220, 500, 1100, 2600, 6000, 15000};

  /**
   * Every access keys through m_7949_() so wrap, forget and sample agree on the key.
   */
  private static final Map<BlockPos, Track> TRACKS = new ConcurrentHashMap<>();

  /** Wraps a freshly opened sound's stream for analysis. */
  static AudioStream wrap(AudioStream inner, BlockPos pos) {
    Track t = new Track(inner.m_6206_());
    // A new sound at the same position replaces the previous track.
    TRACKS.put(pos.m_7949_(), t);
    return new AudioStream() {
      @Override
      public AudioFormat m_6206_() {
        return inner.m_6206_();
      }

      @Override
      public ByteBuffer m_7118_(int maxSamples) throws IOException {
        ByteBuffer b = inner.m_7118_(maxSamples);
        try {
          /* Analysis never touches the returned buffer's position or
           * limit, so playback is untouched by construction. */
          t.feed(b.duplicate());
        } catch (RuntimeException e) {
          /* Analysis failure must never break playback. */
        }
        return b;
      }

      @Override
      public void close() throws IOException {
        inner.close();
      }
    };
  }

  static void forget(BlockPos pos) {
    TRACKS.remove(pos.m_7949_());
  }

  /**
   * Spectrum of the frame playing now. Fills {@code [0..6]} bands,
   * {@code [7]} level, {@code [8]} beat flag. False when neither the local
   * track nor {@link ExternalAudio} has a reading.
   */
  static boolean sample(BlockPos pos, float[] out) {
    Track t = TRACKS.get(pos.m_7949_());
    if (t != null && t.sample(out)) return true;
    return ExternalAudio.sample(pos, out);
  }

  /** One speaker's decoded stream: incremental mono FFT with a
   * time-indexed result ring. */
  static final class Track {
    final int channels;
    final float rate;
    final boolean bigEndian;
    final int bytesPerSample;

    final float[] window = new float[FFT_SIZE];
    int fill;

    final float[][] bands = new float[RING_SIZE][BANDS];
    final float[] level = new float[RING_SIZE];
    final boolean[] beat = new boolean[RING_SIZE];
    volatile int written;
    /** System.nanoTime() of the first decoded frame */
    volatile long startNanos;

    /* adaptive scales: bands normalize against their own decaying peak so
     * a quiet track still dances and a loud one doesn't stay pinned */
    final float[] peak = new float[BANDS];
    float levelPeak = 1e-4f;
    final float[] bassHistory = new float[43]; /* ~1s of frames for beats */
    int bassIdx;

    final double[] re = new double[FFT_SIZE], im = new double[FFT_SIZE];

    Track(AudioFormat f) {
      channels = Math.max(1, f.getChannels());
      rate = f.getSampleRate() > 0 ? f.getSampleRate() : 44100;
      bigEndian = f.isBigEndian();
      bytesPerSample = Math.max(1, f.getSampleSizeInBits() / 8);
      for (int i = 0; i < BANDS; i++) peak[i] = 1e-4f;
    }

    long frameNanos() {
      // One analysis frame of playback. Example: 1024 / 44100 Hz is about 23.2 ms.
      return (long) (FFT_SIZE / rate * 1e9);
    }

    void feed(ByteBuffer b) {
      // Set on the first read even when the format is not analysed; written then stays 0 and
      // sample reports false.
      if (startNanos == 0) startNanos = System.nanoTime();
      if (bytesPerSample != 2) return; /* only 16-bit PCM is analysed */

      b.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
      int frameBytes = 2 * channels;
      // Bytes of a trailing partial frame are dropped; fill persists, so one window can span
      // several reads.
      while (b.remaining() >= frameBytes) {
        float mono = 0;
        for (int c = 0; c < channels; c++) mono += b.getShort() / 32768f;
        window[fill++] = mono / channels;
        if (fill == FFT_SIZE) {
          fill = 0;
          analyze();
        }
      }
    }

    private void analyze() {
      double energy = 0;
      for (int i = 0; i < FFT_SIZE; i++) {
        // Hann window to reduce leakage between bins.
        double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1));
        re[i] = window[i] * w;
        im[i] = 0;
        energy += window[i] * window[i];
      }
      fft(re, im);

      int slot = written % RING_SIZE;
      for (int b = 0; b < BANDS; b++) {
        // Bin index = frequency * 1024 / rate. At 44.1 kHz, 30 Hz maps to bin 0 and is clamped to
        // 1, skipping DC. hi is kept above lo and capped at the Nyquist bin 512.
        int lo = Math.max(1, (int) (EDGES[b] * FFT_SIZE / rate));
        int hi = Math.min(FFT_SIZE / 2, Math.max(lo + 1, (int) (EDGES[b + 1] * FFT_SIZE / rate)));
        double sum = 0;
        for (int i = lo; i < hi; i++) sum += Math.sqrt(re[i] * re[i] + im[i] * im[i]);
        // log1p compresses the magnitude; the 0.05 floor keeps near-silence from normalizing up to
        // full scale.
        float mean = (float) Math.log1p(sum / (hi - lo) * 8);
        // Per-frame decay: at about 43 frames/s the peak halves in roughly 460 frames, about 10.7
        // s.
        peak[b] = Math.max(peak[b] * 0.9985f, mean); /* slow release */
        bands[slot][b] = Math.min(1, mean / Math.max(0.05f, peak[b]));
      }
      float rms = (float) Math.sqrt(energy / FFT_SIZE);
      levelPeak = Math.max(levelPeak * 0.999f, rms);
      level[slot] = Math.min(1, rms / Math.max(0.02f, levelPeak));

      /* bass beat: energy well above its recent average */
      float bass = bands[slot][0] + bands[slot][1];
      // The average excludes this frame, which is stored only afterwards. The history starts at
      // zero, so the 0.9 floor keeps early frames from all counting as beats.
      float avg = 0;
      for (float v : bassHistory) avg += v;
      avg /= bassHistory.length;
      bassHistory[bassIdx++ % bassHistory.length] = bass;
      beat[slot] = bass > avg * 1.25f && bass > 0.9f;

      // Incremented only after the slot is complete; the volatile write publishes it to the render
      // thread reading in sample.
      written++;
    }

    boolean sample(float[] out) {
      int n = written;
      if (n == 0 || startNanos == 0) return false;
      long elapsed = System.nanoTime() - startNanos;
      // The frame is chosen by wall time since the first decoded frame, not by how far decoding
      // has run ahead.
      int frame = (int) (elapsed / frameNanos());
      if (frame >= n) frame = n - 1; /* ride the last frame during stalls */
      // Frames more than RING_SIZE - 4 behind the newest may already be overwritten by the
      // decoder; refuse them.
      if (frame < 0 || frame < n - RING_SIZE + 4) return false;

      int slot = frame % RING_SIZE;
      System.arraycopy(bands[slot], 0, out, 0, BANDS);
      out[BANDS] = level[slot];
      /* a beat almost always spans two analysis frames: merge with the
       * adjacent one so a slightly late reading still catches the hit */
      out[BANDS + 1] =
          beat[slot] || (frame > 0 && beat[(frame - 1) % RING_SIZE]) ? 1 : 0;
      return true;
    }
  }

  /** In-place radix-2 Cooley-Tukey FFT; length must be a power of two. */
  static void fft(double[] re, double[] im) {
    int n = re.length;
    for (int i = 1, j = 0; i < n; i++) {
      // Bit-reversal permutation so the butterflies below can run in place.
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) j ^= bit;
      j ^= bit;
      if (i < j) {
        double t = re[i];
        re[i] = re[j];
        re[j] = t;
        t = im[i];
        im[i] = im[j];
        im[j] = t;
      }
    }
    for (int len = 2; len <= n; len <<= 1) {
      // A negative angle gives the forward transform; the twiddle factor advances by complex
      // multiplication instead of calling cos/sin per k.
      double ang = -2 * Math.PI / len;
      double wlr = Math.cos(ang), wli = Math.sin(ang);
      for (int i = 0; i < n; i += len) {
        double wr = 1, wi = 0;
        for (int k = 0; k < len / 2; k++) {
          int a = i + k, b = a + len / 2;
          double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
          re[b] = re[a] - tr;
          im[b] = im[a] - ti;
          re[a] += tr;
          im[a] += ti;
          double nwr = wr * wlr - wi * wli;
          wi = wr * wli + wi * wlr;
          wr = nwr;
        }
      }
    }
  }
}
