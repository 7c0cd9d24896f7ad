// Stand-in for Minecraft's Slot: one slot of a menu, showing a container's slot at a screen place.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    /** The slot's number in its container. */
    public final int f_40219_;
    public final int f_40220_;
    public final int f_40221_;
    /** The slot's number in its menu. */
    public int index;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.f_40219_ = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public ItemStack m_7993_() {
        return container.m_8020_(f_40219_);
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void set(ItemStack stack) {
        container.setItem(f_40219_, stack);
        m_6654_();
    }

    public void m_269060_(ItemStack stack) {
        set(stack);
    }

    public void m_6654_() {
        container.setChanged();
    }

    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    public int m_6641_() {
        return 64;
    }

    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.getMaxStackSize());
    }

    /** Takes up to amount items out of the slot. */
    public ItemStack remove(int amount) {
        ItemStack here = m_7993_();
        ItemStack taken = here.m_41620_(amount);
        set(here.m_41619_() ? ItemStack.f_41583_ : here);
        return taken;
    }
}
