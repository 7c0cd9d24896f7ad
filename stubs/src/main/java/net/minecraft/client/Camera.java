// Stand-in for Minecraft's Camera: where the view is, at the player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 m_90583_() {
        var player = Minecraft.m_91087_().f_91074_;
        return player == null ? Vec3.f_82478_ : player.m_146892_();
    }
}
