// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory, which the stand-in's
// survival player never opens.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Player;

public class CreativeModeInventoryScreen extends InventoryScreen {
    public CreativeModeInventoryScreen(Player player) {
        super(player);
    }
}
