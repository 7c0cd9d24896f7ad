// Stand-in for Minecraft's ClientPacketListener: present while the client is connected; knows the
// online players (the tab list the server sends).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    public List<GameProfile> players = List.of();

    public Collection<PlayerInfo> m_105142_() {
        return players.stream().map(PlayerInfo::new).toList();
    }
}
