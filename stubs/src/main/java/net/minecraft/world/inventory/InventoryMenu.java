// Stand-in for Minecraft's InventoryMenu: the player's own inventory as a menu (container id 0).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // Minecraft's own menu puts the crafting result and 2x2 grid first, so its armour starts
        // at slot 5 and its offhand is 45. This stub has no crafting slots, so those numbers
        // differ here.
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, Inventory.ARMOR + 3 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, 9 + column + row * 9, 8 + column * 18, 84 + row * 18));
        }
        for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
        m_38897_(new Slot(inventory, Inventory.OFFHAND, 77, 62));
    }

    /** Shift-click moves between the main rows (4-30) and the hotbar (31-39). */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = m_38853_(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack original = slot.m_7993_();
        ItemStack moved = original.m_41777_();
        boolean done = index < 31 ? m_38903_(original, 31, 40, false) : m_38903_(original, 4, 31, false);
        if (!done) return ItemStack.f_41583_;
        slot.set(original.m_41619_() ? ItemStack.f_41583_ : original);
        return moved;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
