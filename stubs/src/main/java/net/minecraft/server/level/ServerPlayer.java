// Stand-in for Minecraft's ServerPlayer: the server's side of a connected player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** The connection to this player's client; null until it is joined. */
    public ServerGamePacketListenerImpl f_8906_;
    public final net.minecraft.server.MinecraftServer f_8924_;
    public int containerCounter;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
        f_8924_ = level.m_7654_();
    }

    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    /** A sound only this player hears. */
    @Override
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        if (f_8906_ != null) f_8906_.sound(sound, volume, pitch);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (f_8906_ != null) f_8906_.message(message, actionBar);
    }

    @Override
    public void m_6915_() {
        containerMenu = null;
        if (f_8906_ != null) f_8906_.closeScreen();
    }
}
