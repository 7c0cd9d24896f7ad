// Stand-in for Minecraft's Sound: one sound file entry of a sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final boolean stream;

    /**
     * Weight, type, preload and attenuation distance are ignored here; the game's Sound keeps each
     * of them.
     */
    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
                 boolean preload, int attenuationDistance) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.stream = stream;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Where the file lies: assets/namespace/sounds/path.ogg. */
    public ResourceLocation getPath() {
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    public boolean shouldStream() {
        return stream;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
