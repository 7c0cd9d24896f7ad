// Stand-in for Minecraft's MusicManager: the background music, which the stand-in never plays.
package net.minecraft.client.sounds;

public class MusicManager {
    public void m_120186_() {
    }
}
