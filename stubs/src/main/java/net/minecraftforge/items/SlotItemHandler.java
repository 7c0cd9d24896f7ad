// Stand-in for Forge's SlotItemHandler: a menu slot backed by an item handler.
package net.minecraftforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler handler;
    private final int slot;

    public SlotItemHandler(IItemHandler handler, int slot, int x, int y) {
        super(EMPTY, slot, x, y);
        this.handler = handler;
        this.slot = slot;
    }

    private static final Container EMPTY = new Container() {
        @Override
        public int m_6643_() {
            return 0;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return ItemStack.f_41583_;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
        }
    };

    @Override
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_() && handler.isItemValid(slot, stack);
    }

    @Override
    public ItemStack m_7993_() {
        return handler.getStackInSlot(slot);
    }

    /**
     * Casts to ItemStackHandler where Forge's slot casts to IItemHandlerModifiable, and does not
     * call setChanged afterwards.
     */
    @Override
    public void set(ItemStack stack) {
        ((ItemStackHandler) handler).setStackInSlot(slot, stack);
    }

    @Override
    public int m_6641_() {
        return handler.getSlotLimit(slot);
    }
}
