// Stand-in for Minecraft's LocalPlayer: the player this client plays.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) standin.Log.line("actionbar", message.getString());
        else Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
    }

    /** Closes the open container screen and tells the server. */
    @Override
    public void m_6915_() {
        standin.Client.closeContainer();
    }
}
