// Stand-in for Minecraft's ClientPacketListener: present while the client is connected; knows the
// online players (those of the client's level).
package net.minecraft.client.multiplayer;

import java.util.Collection;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    public Collection<PlayerInfo> m_105142_() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? java.util.List.of()
                : level.players().stream().map(player -> new PlayerInfo(player.m_36316_())).toList();
    }
}
