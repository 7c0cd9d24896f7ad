// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN = 36, ARMOR = 36, OFFHAND = 40;
    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
    }

    public ItemStack m_36056_() {
        return slots[selected];
    }

    @Override
    public int m_6643_() {
        return slots.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) slots[slot] = stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    /** Puts a stack into matching stacks, then into the first empty main slot; true when all of it fit. */
    public boolean add(ItemStack stack) {
        // Fills matching stacks in plain slot order, unlike Minecraft, which tries the selected
        // slot and the off hand first.
        for (int i = 0; i < MAIN && !stack.m_41619_(); i++) {
            ItemStack here = slots[i];
            if (!here.m_41619_() && ItemStack.sameItemSameTags(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.setCount(here.getCount() + moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < MAIN && !stack.m_41619_(); i++) {
            if (slots[i].m_41619_()) {
                slots[i] = stack.m_41777_();
                stack.setCount(0);
            }
        }
        return stack.m_41619_();
    }

    public List<ItemStack> removeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].m_41619_()) out.add(slots[i]);
            slots[i] = ItemStack.f_41583_;
        }
        return out;
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        List<CompoundTag> list = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].m_41619_()) continue;
            CompoundTag tag = slots[i].save();
            // Writes the plain index 0 to 40 as an int, unlike Minecraft, which writes a byte and
            // numbers armour from 100 and the off hand from 150.
            tag.m_128405_("Slot", i);
            list.add(tag);
        }
        out.putList("Items", list);
        out.m_128405_("Selected", selected);
        return out;
    }

    public void load(CompoundTag saved) {
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
        for (CompoundTag tag : saved.getList("Items")) setItem(tag.m_128451_("Slot"), ItemStack.of(tag));
        selected = saved.m_128451_("Selected");
    }
}
