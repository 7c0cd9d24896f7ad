// Stand-in for Minecraft's InventoryScreen: the player's own inventory (E), with its slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu(), player.m_150109_(), Component.m_237115_("container.crafting"));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Only flat panels and slot boxes here, while Minecraft's also draws the player figure and
        // a recipe book button.
        m_280273_(graphics);
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFC6C6C6);
        for (var slot : f_97732_.f_38839_) {
            graphics.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1,
                    f_97735_ + slot.f_40220_ + 17, f_97736_ + slot.f_40221_ + 17, 0xFF8B8B8B);
        }
    }
}
