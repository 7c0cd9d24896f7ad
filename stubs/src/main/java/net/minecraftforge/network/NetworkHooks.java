// Stand-in for Forge's NetworkHooks: opens a menu on the server and its screen on the player's client.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        if (player.containerMenu != null) player.m_6915_();
        int id = ++player.containerCounter;
        AbstractContainerMenu menu = provider.createMenu(id, player.m_150109_(), player);
        if (menu == null) return;
        player.containerMenu = menu;
        if (player.f_8906_ != null) player.f_8906_.openMenu(menu, provider.getDisplayName());
    }
}
