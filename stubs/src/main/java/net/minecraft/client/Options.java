// Stand-in for Minecraft's Options: the few settings the mod reads and sets.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean f_92062_;
    private CameraType camera = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return camera;
    }

    public void m_92157_(CameraType camera) {
        this.camera = camera;
    }

    /** Volume of a sound category; all are at full volume here. */
    public float m_92147_(SoundSource source) {
        return 1.0F;
    }
}
