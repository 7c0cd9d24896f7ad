// Stand-in for the instruments mod's client (ru.ralrotia.instruments.client.InstClient): the last
// note played, which the phone's tuner reads by reflection (lastNote as MIDI, lastNoteAt in
// System.currentTimeMillis()). Loaded as the mod "instruments", it adds the typed command
// "note NAME" (C, C#, ... B, with an octave, 4 if none: "note A" is A4, MIDI 69): the note is
// played (printed), and its reading goes into the music player's ExternalAudio.SOURCES at the
// player, as ExternalAudio's comment says other mods do.
package ru.ralrotia.instruments.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.fml.common.Mod;

@Mod("instruments")
public final class InstClient {
    private static final List<String> NAMES = List.of("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B");
    public static int lastNote = -1;
    public static long lastNoteAt;

    public InstClient() {
        standin.Client.COMMANDS.put("note", InstClient::note);
    }

    @SuppressWarnings("unchecked")
    private static void note(String[] words) {
        String name = words[1].toUpperCase();
        int length = name.startsWith("#", 1) ? 2 : 1;
        int pitch = NAMES.indexOf(name.substring(0, length));
        if (pitch < 0) throw new IllegalArgumentException("Unknown note " + words[1]);
        int octave = name.length() > length ? Integer.parseInt(name.substring(length)) : 4;
        lastNote = (octave + 1) * 12 + pitch;
        lastNoteAt = System.currentTimeMillis();
        standin.Log.line("sound", "note " + NAMES.get(pitch) + octave + " (MIDI " + lastNote + ")");
        // A plain tone's reading in AudioSpectrum.sample's layout: full level in one band an octave
        // (octaves 1 to 7 in bands 0 to 6), full level and a beat, as it starts.
        float[] spectrum = new float[9];
        spectrum[Math.max(0, Math.min(6, octave - 1))] = 1;
        spectrum[7] = 1;
        spectrum[8] = 1;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        try {
            Class<?> audio = Class.forName("ru.ralrotia.musicplayer.ExternalAudio");
            Object reading = Class.forName("ru.ralrotia.musicplayer.ExternalAudio$Src").getConstructors()[0]
                    .newInstance(player.m_20185_(), player.m_20186_(), player.m_20189_(), spectrum, System.nanoTime());
            ((Map<Object, Object>) audio.getField("SOURCES").get(null)).put(player.m_20183_(), reading);
        } catch (ReflectiveOperationException absent) {
            standin.Log.line("instruments", "no music player to hear the note: " + absent);
        }
    }
}
