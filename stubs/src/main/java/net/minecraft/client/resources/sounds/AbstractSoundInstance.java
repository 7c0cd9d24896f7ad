// Stand-in for Minecraft's AbstractSoundInstance: a sound event played at a place with a volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound f_119570_;
    protected final SoundSource source;
    protected final ResourceLocation location;
    protected float f_119573_ = 1;
    protected float pitch = 1;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected final RandomSource random;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.location = event.getLocation();
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(location);
        // The pick uses Math.random, not the random field, unlike the game, which picks with the
        // instance's random.
        f_119570_ = events == null ? SoundManager.EMPTY_SOUND : events.pick();
        return events;
    }

    @Override
    public Sound getSound() {
        return f_119570_;
    }

    @Override
    public boolean isLooping() {
        return f_119578_;
    }

    @Override
    public boolean m_7784_() {
        return false;
    }

    @Override
    public float m_7769_() {
        // The game also multiplies this by the picked sound's own volume sample.
        return f_119573_;
    }

    @Override
    public double getX() {
        return f_119575_;
    }

    @Override
    public double getY() {
        return f_119576_;
    }

    @Override
    public double getZ() {
        return f_119577_;
    }

    @Override
    public Attenuation getAttenuation() {
        return f_119580_;
    }
}
