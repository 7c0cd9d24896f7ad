// Stand-in for Minecraft's SimpleSoundInstance: a plain one-off sound (the stand-in only prints it).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent event, float volume, float pitch) {
        super(event, SoundSource.MASTER, RandomSource.m_216327_());
        this.f_119573_ = volume;
        this.pitch = pitch;
        this.f_119580_ = Attenuation.NONE;
    }

    /** A sound for the user interface, heard the same everywhere. */
    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, volume, pitch);
    }
}
