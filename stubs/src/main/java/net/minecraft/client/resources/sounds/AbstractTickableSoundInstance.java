// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound ticked every client tick while it plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    public abstract void m_7788_();

    public boolean m_7801_() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
    }
}
