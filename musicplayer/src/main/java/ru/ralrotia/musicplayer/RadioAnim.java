package ru.ralrotia.musicplayer;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

// Per-player animation state for the radio renderers: tone arm, disc spin,
// equalizer bars, theme change wave, button presses, volume knob and the
// small bounce/sway physics. update() advances everything by the real time
// elapsed since the previous call.
final class RadioAnim {
    static final float ARM_REST = -14.0f;
    static final float ARM_START = 4.0f;
    static final float ARM_END = 22.0f;

    float disc, speed, arm = ARM_REST, lift = 1f, energy;
    long last = System.nanoTime(), seen;
    double time;
    boolean playing;

    // Equalizer: 7 band levels, then the overall level and the beat flag.
    final float[] raw = new float[9];
    final float[] bands = new float[7];
    final float[] peaks = new float[7];
    float level, beatPulse;
    boolean realAudio;
    // Times of the most recent beats (ring buffer).
    final double[] beatTimes = new double[4];
    int beatIdx;
    double lastBeat = -10;

    // Track identity for the record scratch / arm flip, and the label color.
    Object lastSound;
    String lastTrack;
    // Display text: track title, plus the stream title for live streams.
    String title = "", clock = "";
    int labelColor = 0xFFFFFF;

    // Current track's cover art (null = none).
    Covers.Cover cover;
    // Scratch / flip animation progress; below 0 = idle.
    float scratch = -1, flip = -1;
    // One-shot needle drop / scratch events, cleared shortly after eventAt.
    boolean needleDrop, scratchSound;
    double eventAt;
    // Time the player switched on (-10 = long ago).
    double bootStart = -10;

    // Theme change wave.
    int theme = -1;
    float themeWave = -1;

    // Per-button press times, and the eased knob angle.
    final double[] pressAt = {-10, -10, -10, -10, -10, -10};
    float knob = Float.NaN;
    private long knobNanos;
    // Volume readout: last seen level + when it last changed.
    int lastVolume = -1;
    double volShownAt = -10;

    float progress;
    BlockPos key;
    float antenna;
    // Bounce: spring displacement + velocity. sway: lateral sine offset.
    float bounce, bounceVel, sway;

    void update(BlockPos pos, int theme) {
        long t = System.nanoTime();
        // Frame time is capped at 0.1 s so a long gap between calls advances the animations only a
        // little. For example, a 2 s gap moves them on by just 0.1 s.
        float dt = Math.min(0.1f, (t - last) / 1_000_000_000f);
        // The timestamp is taken before the pause check below, so a paused stretch is dropped on
        // resume instead of arriving as one large step.
        last = t;
        seen = t;
        key = pos.m_7949_();

        // Paused game: freeze the animation clock.
        if (Minecraft.m_91087_().m_91104_()) return;
        time += dt;
        // Expire the needle drop / scratch events shortly after they happened.
        if ((needleDrop || scratchSound) && time - eventAt > 0.3) {
            needleDrop = false; scratchSound = false;
        }
        if (this.theme != theme) {
            if (this.theme != -1) themeWave = 0;   // theme changed: start the wave
            this.theme = theme;
        }
        if (themeWave >= 0) {
            themeWave += dt;
            // The wave runs for 0.8 s and then returns to -1, which means idle.
            if (themeWave > 0.80f) themeWave = -1;
        }

        PlayerClient.Playback sound = PlayerClient.active.get(pos.m_7949_());
        // A sound that failed counts as off. External audio is consulted only when this player has
        // no sound of its own.
        boolean on = (sound != null && !sound.sound().failed)
            || (sound == null && ExternalAudio.fresh(pos));
        // Just switched on from idle: remember when, for the boot animation.
        if (on && !playing && energy < 0.05f) bootStart = time;
        playing = on;

        // New sound started: same track again scratches, a different track
        // flips the arm. The label color is derived from the track id.
        if (sound != null && sound.sound() != lastSound) {
            String id = sound.track().info().id();
            if (lastSound != null && lastTrack != null) {
                if (id.equals(lastTrack)) {
                    scratch = 0; scratchSound = true; eventAt = time;
                } else {
                    flip = 0;
                }
            }
            lastSound = sound.sound();
            lastTrack = id;
            // The hue comes from the low 10 bits of the hash, giving 1024 possible hues, so a
            // given id always gets the same color. The mask drops the alpha byte.
            labelColor = Color.HSBtoRGB((id.hashCode() & 1023) / 1024f, 0.6f, 1f) & 0xFFFFFF;
        } else if (sound == null) {
            lastSound = null;
        }
        cover = sound != null ? Covers.get(sound.track()) : null;

        // The display text, with the live stream title appended.
        if (sound != null) {
            String meta = sound.track().info().stream() ? PlayerClient.streamTitles.get(pos.m_7949_()) : null;
            title = (meta != null && !meta.isBlank()) ? sound.track().title() + " \u2014 " + meta : sound.track().title();
        }

        if (sound != null) {
            // Streams and tracks without a duration get a gently wandering
            // progress value instead of a real position.
            if (sound.track().info().stream() || sound.track().durationMs() <= 0) {
                progress = 0.5f + 0.12f * (float) Math.sin(time * 0.3);
                clock = "LIVE";
            } else {
                // Position is offset plus the milliseconds since received, clamped to 0..duration.
                // For example, offset 5000 received 2 s ago gives 7000 ms.
                long ms = Math.max(0, Math.min(sound.sound().offset + (t - sound.sound().received) / 1_000_000L,
                    sound.track().durationMs()));
                // durationMs is above 0 here, because the branch above handles <= 0.
                progress = (float) ms / sound.track().durationMs();
                clock = PlayerScreen.time(ms);
            }
        }

        antenna = playing ? Math.min(1f, antenna + dt * 1.4f) : Math.max(0f, antenna - dt * 0.9f);
        speed = playing ? Math.min(1f, speed + dt * 0.9f) : Math.max(0f, speed - dt * 0.6f);
        // Full speed is 200 degrees per second. The modulo below keeps the angle in 0..360, since
        // speed is never negative.
        disc += speed * 200f * dt;
        disc %= 360;
        energy = playing ? Math.min(1f, energy + dt * 1.5f) : Math.max(0f, energy - dt * 1.2f);
        if (scratch >= 0) {
            scratch += dt;
            if (scratch > 0.55f) scratch = -1;
        }
        if (flip >= 0) {
            flip += dt / 0.9f;   // 0 -> 1 over ~0.9s
            if (flip >= 1f) flip = -1;
        }

        // Tone arm follows the track position across the disc; idle parks it
        // at the rest angle.
        float armTarget = ARM_REST;
        if (playing && sound != null) {
            if (sound.track().info().stream() || sound.track().durationMs() <= 0) {
                // No finite length: hover around a fixed angle with a faint wander.
                armTarget = 10.0f + 2.5f * (float) Math.sin(time * 0.4);
            } else {
                float frac = Math.max(0f, Math.min(1f,
                    (sound.sound().offset + (t - sound.sound().received) / 1_000_000L)
                            / (float) sound.track().durationMs()));
                // For example, frac 0.5 gives 4 + 18 × 0.5 = 13 degrees.
                armTarget = ARM_START + (ARM_END - ARM_START) * frac;
            }
        }
        float armDiff = armTarget - arm;
        // Within 0.6 degrees counts as settled. A running flip always keeps the arm lifted.
        boolean moving = Math.abs(armDiff) > 0.6f || flip >= 0;
        float lift0 = lift;
        if (!moving && playing) {
            arm = armTarget;
            // The needle lowers at 2 per second, taking 0.5 s from fully up.
            lift = Math.max(0f, lift - dt * 2f);
            // Needle just landed on the disc.
            if (lift0 > 0f && lift == 0f) { needleDrop = true; eventAt = time; }
        } else {
            lift = Math.min(1f, lift + dt * 3f);   // lift first, then swing
            // The arm swings only once nearly fully lifted and never during a flip. It moves at 30
            // degrees per second and snaps when within one step, so it cannot overshoot.
            if (lift >= 0.95f && flip < 0f) {
                float step = dt * 30f;
                arm = Math.abs(armDiff) <= step ? armTarget : arm + Math.signum(armDiff) * step;
            }
        }

        // Real spectrum when available, a synthesized dance otherwise.
        realAudio = playing && AudioSpectrum.sample(pos, raw);
        for (int b = 0; b < 7; b++) {
            float target;
            if (realAudio) target = raw[b];
            else target = playing
                ? (float) (0.35 + 0.30 * Math.sin(time * (5 + b * 0.9) + b * 1.3) * Math.cos(time * 1.7 + b * 0.6)) : 0;
            // Bands rise instantly and fall at 2.2 per second, never below the target. Peaks hold
            // the maximum and fall at 0.6 per second.
            bands[b] = target > bands[b] ? target : Math.max(target, bands[b] - dt * 2.2f);
            peaks[b] = bands[b] > peaks[b] ? bands[b] : Math.max(0, peaks[b] - dt * 0.6f);
        }
        // Overall level and beats: from the spectrum when real, otherwise a
        // fixed level and a beat every half second.
        float tlvl = realAudio ? raw[7] : (playing ? 0.5f : 0f);
        level = tlvl > level ? tlvl : Math.max(tlvl, level - dt * 1.5f);
        boolean fired = (realAudio ? raw[8] > 0.5f
            : playing && (long) (time * 2.0) != (long) ((time - dt) * 2.0));
        // The 0.22 s gap limits beats to about 4.5 per second.
        if (fired && time - lastBeat > 0.22) {
            lastBeat = time; beatPulse = 1; beatTimes[beatIdx++ % beatTimes.length] = time;
        }
        beatPulse = Math.max(0, beatPulse - dt * 4f);   // decays in ~0.25s
    }

    // Eases the knob toward the angle for the given volume (0..100) and
    // notes volume changes for the readout.
    void knobTo(int volume) {
        // Volume 0..100 maps to -135..135 degrees, so 50 gives 0.
        float target = -135f + 270f * Math.max(0, Math.min(100, volume)) / 100f;
        long t = System.nanoTime();
        if (Float.isNaN(knob)) knob = target;
        else knob += (target - knob) * Math.min(1f, Math.min(0.1f, (t - knobNanos) / 1_000_000_000f) * 12f);
        knobNanos = t;
        // The first call only records the level, so the starting volume does not flash the
        // readout.
        if (lastVolume >= 0 && lastVolume != volume) volShownAt = time;
        lastVolume = volume;
    }

    // Buttons 0, 4 and 5 also show the volume readout.
    void press(int button) {
        if (button >= 0 && button < pressAt.length) pressAt[button] = time;
        if (button == 0 || button == 4 || button == 5) volShownAt = time;
    }

    // Press depth 0..1..0 over 0.32s for one button.
    float pressDepth(int button) {
        double ago = time - pressAt[button];
        if (ago < 0 || ago > 0.32) return 0;
        // Depth rises over 0.1 s and falls over 0.22 s. For example, at 0.21 s the depth is 0.5.
        return (float) (ago < 0.1 ? ago / 0.1 : 1 - (ago - 0.1) / 0.22);
    }

    // Overall light intensity: level + beat kicks, scaled by energy.
    float pulse() { return Math.min(1f, (0.35f * level + 0.65f * beatPulse) * energy); }

    /**
     * Seconds since switch-on. It is large while bootStart is still -10.
     */
    double boot() { return time - bootStart; }

    // Disc angle, wobbled back and forth while scratching; the wobble fades out.
    float discAngle() {
        if (scratch < 0) return disc;
        // k fades from 1 to 0 over 0.55 s, during which sin(7π·scratch) makes 3.5 swings of up to
        // 35 degrees.
        float k = 1f - (scratch / 0.55f);
        return disc + (float) Math.sin(scratch * Math.PI * 7) * 35f * k;
    }

    // One physics step: a damped spring pulled by the vertical motion motionY drives the
    // bounce, and a sine of limbSwing scaled by sway gives the lateral sway.
    void physics(float motionY, float limbSwing, float sway, float dt) {
        // Spring stiffness is 60 and damping is 9. The rest point is -6 × motionY, so rising
        // pulls the bounce down.
        bounceVel += (-motionY * 6f - bounce) * 60f * dt - bounceVel * 9f * dt;
        bounce += bounceVel * dt;
        // Bounce is clamped to ±3.
        bounce = Math.max(-3f, Math.min(3f, bounce));
        this.sway = (float) Math.sin(limbSwing * 0.6662f) * sway;
    }
}
