// Stand-in for Minecraft's SoundType: the sounds a block makes (only named here).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType f_56736_ = new SoundType();
}
