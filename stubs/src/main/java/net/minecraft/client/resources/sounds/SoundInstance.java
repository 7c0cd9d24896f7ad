// Stand-in for Minecraft's SoundInstance (with Forge's getStream): one playing of a sound.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    WeighedSoundEvents m_6775_(SoundManager manager);

    Sound getSound();

    boolean isLooping();

    boolean m_7784_();

    float m_7769_();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    /** The audio of the sound; by default its file from the classpath. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
        return loader.getStream(sound.getPath(), looping);
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
