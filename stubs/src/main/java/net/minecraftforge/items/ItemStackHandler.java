// Stand-in for Forge's ItemStackHandler: item slots kept in a list and saved as NBT.
package net.minecraftforge.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Has no insertItem or extractItem, which Forge's ItemStackHandler provides.
 */
public class ItemStackHandler implements IItemHandler {
    protected ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    protected void onContentsChanged(int slot) {
    }

    public CompoundTag serializeNBT() {
        List<CompoundTag> items = new ArrayList<>();
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].m_41619_()) continue;
            CompoundTag tag = stacks[i].save();
            tag.m_128405_("Slot", i);
            items.add(tag);
        }
        CompoundTag out = new CompoundTag();
        out.putList("Items", items);
        out.m_128405_("Size", stacks.length);
        return out;
    }

    /**
     * Forge's version calls onLoad after reading; this stub has no such hook.
     */
    public void deserializeNBT(CompoundTag tag) {
        stacks = new ItemStack[tag.m_128441_("Size") ? tag.m_128451_("Size") : stacks.length];
        Arrays.fill(stacks, ItemStack.f_41583_);
        for (CompoundTag item : tag.getList("Items")) {
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.of(item);
        }
    }
}
