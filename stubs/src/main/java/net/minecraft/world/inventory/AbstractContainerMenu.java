// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack, clicks and shift-clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> type;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> type, int containerId) {
        this.type = type;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    protected Slot m_38897_(Slot slot) {
        slot.index = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    /** Moves the stack into slots start (inclusive) to end (exclusive): first onto equal stacks, then into empty ones. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                if (stack.m_41619_()) break;
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                int limit = slot.m_5866_(stack);
                if (pass == 0 && !here.m_41619_() && ItemStack.sameItemSameTags(here, stack) && here.getCount() < limit) {
                    int count = Math.min(stack.getCount(), limit - here.getCount());
                    here.setCount(here.getCount() + count);
                    stack.m_41774_(count);
                    slot.m_6654_();
                    moved = true;
                } else if (pass == 1 && here.m_41619_() && slot.m_5857_(stack)) {
                    // Goes on to further empty slots, unlike Minecraft, which stops after filling
                    // one empty slot.
                    slot.set(stack.m_41620_(Math.min(stack.getCount(), limit)));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** A click on a menu slot: button 0 takes or puts the whole stack, 1 half or one; shift moves it across. */
    public void clicked(int index, int button, boolean shift, Player player) {
        // Clicks outside the slots do nothing, unlike Minecraft, where slot -999 drops the carried
        // stack.
        if (index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        if (shift) {
            // Moves as long as something moves, as the game does for a stack that fits in parts.
            for (int i = 0; i < 64; i++) {
                ItemStack moved = m_7648_(player, index);
                if (moved.m_41619_() || !ItemStack.sameItemSameTags(slot.m_7993_(), moved)) break;
            }
            return;
        }
        ItemStack here = slot.m_7993_();
        if (carried.m_41619_()) {
            if (here.m_41619_()) return;
            // Never asks the slot whether pickup is allowed, unlike Minecraft, which checks
            // mayPickup first.
            ItemStack taken = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
            carried = taken;
            slot.m_142406_(player, taken);
        } else if (slot.m_5857_(carried)) {
            if (here.m_41619_()) {
                int count = Math.min(button == 0 ? carried.getCount() : 1, slot.m_5866_(carried));
                slot.set(carried.m_41620_(count));
            } else if (ItemStack.sameItemSameTags(here, carried)) {
                int count = Math.min(button == 0 ? carried.getCount() : 1, slot.m_5866_(carried) - here.getCount());
                if (count > 0) {
                    here.setCount(here.getCount() + count);
                    carried.m_41774_(count);
                    slot.m_6654_();
                }
            } else if (carried.getCount() <= slot.m_5866_(carried)) {
                slot.set(carried);
                carried = here;
            }
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
    }

    /** The slots' stacks and the carried stack, as the server sends them to the client. */
    public CompoundTag contents() {
        CompoundTag out = new CompoundTag();
        List<CompoundTag> items = new ArrayList<>();
        for (Slot slot : f_38839_) items.add(slot.m_7993_().save());
        out.putList("Slots", items);
        out.put("Carried", carried.save());
        return out;
    }

    public void setContents(CompoundTag tag) {
        List<CompoundTag> items = tag.getList("Slots");
        for (int i = 0; i < items.size() && i < f_38839_.size(); i++) f_38839_.get(i).set(ItemStack.of(items.get(i)));
        carried = ItemStack.of(tag.getCompound("Carried"));
    }
}
