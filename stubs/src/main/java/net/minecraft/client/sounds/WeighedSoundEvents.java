// Stand-in for Minecraft's WeighedSoundEvents: the sound files declared for one sound event.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;

public class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public Sound pick() {
        return sounds.isEmpty() ? SoundManager.EMPTY_SOUND : sounds.get((int) (Math.random() * sounds.size()));
    }
}
