package ru.ralrotia.musicplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Audio that something other than this mod's players plays at a position: other mods put their
 * readings into SOURCES, and the disco ball, the amplifiers and the spectrum follow them.
 */
public final class ExternalAudio {
    /** A reading counts as heard for this long. */
    private static final long FRESH_NANOS = 1_000_000_000L;
    public static final Map<BlockPos, Src> SOURCES = new ConcurrentHashMap<>();

    private ExternalAudio() {
    }

    /**
     * Where the audio plays and its latest spectrum, in AudioSpectrum.sample's layout ([0..6] bands,
     * [7] level, [8] beat flag), taken at nanoTime {@code at}.
     */
    public record Src(double x, double y, double z, float[] spectrum, long at) {
    }

    /** Whether the source at pos was heard lately. */
    static boolean fresh(BlockPos pos) {
        Src src = SOURCES.get(pos.m_7949_());
        return src != null && System.nanoTime() - src.at() < FRESH_NANOS;
    }

    /** Fills out with the source's latest reading; false without a fresh one. */
    static boolean sample(BlockPos pos, float[] out) {
        if (!fresh(pos)) return false;
        float[] spectrum = SOURCES.get(pos.m_7949_()).spectrum();
        System.arraycopy(spectrum, 0, out, 0, Math.min(out.length, spectrum.length));
        return true;
    }
}
