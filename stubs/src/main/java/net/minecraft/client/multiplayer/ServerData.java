// Stand-in for Minecraft's ServerData: the multiplayer server the client joined (its address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105363_ = "";
}
