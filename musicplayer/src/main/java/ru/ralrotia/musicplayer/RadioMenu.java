/*
 * Container with one radio slot, then 27 main inventory slots, then 9 hotbar slots, added in that
 * order. Menu indices are therefore 0 for the radio, 1–27 for the main inventory and 28–36 for the
 * hotbar. The constructor that takes only an id and an inventory supplies a fresh one-slot
 * ItemStackHandler, while open passes the player's RadioInventory. The shift-click routing in
 * m_7648_ relies on these index ranges.
 */
package ru.ralrotia.musicplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

/** Menu with the single radio slot and the player's inventory. */
public final class RadioMenu extends AbstractContainerMenu {

    public RadioMenu(int id, Inventory playerInventory) {
        this(id, playerInventory, new ItemStackHandler(1));
    }

    public RadioMenu(int id, Inventory playerInventory, ItemStackHandler radio) {
        super(MaksPlayer.RADIO_MENU.get(), id);
        // The radio slot accepts only the player item and holds at most one, because both limit
        // overrides return 1.
        m_38897_(new SlotItemHandler(radio, 0, 80, 34) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(MaksPlayer.PLAYER_ITEM.get());
            }

            @Override
            public int m_6641_() {
                return 1;
            }

            @Override
            public int m_5866_(ItemStack stack) {
                return 1;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9–35 fill three rows spaced 18 pixels apart. For
                // example, row 1, column 2 is index 20 at x 44, y 108.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9,
                        8 + column * 18, 90 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0–8 go on a row at y 148, 22 pixels below the last main row at y 126.
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 148));
        }
    }

    /** Opens the compartment menu for living non-spectator players. */
    public static void open(ServerPlayer player) {
        // Spectators and players for whom m_6084_ is false get nothing opened.
        if (player.m_5833_() || !player.m_6084_()) return;
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, owner) ->
                new RadioMenu(id, inventory, RadioInventory.get(owner)),
                Component.m_237115_("screen.maksplayer.compartment")));
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_6084_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An index outside the slot list returns the empty stack instead of throwing.
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = m_38853_(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack original = slot.m_7993_();
        ItemStack moved = original.m_41777_();
        // Routing by source: from the radio slot, the range 1 to 37 with a true flag. A radio item
        // from elsewhere goes to range 0 to 1, only while slot 0 is empty. Main inventory goes to
        // the hotbar at 28 to 37, and the hotbar goes back to 1 to 28. Any failed move returns
        // empty.
        if (index == 0) {
            if (!m_38903_(original, 1, 37, true)) return ItemStack.f_41583_;
        } else if (original.m_150930_(MaksPlayer.PLAYER_ITEM.get())
                && !m_38853_(0).m_6657_()) {
            if (!m_38903_(original, 0, 1, false)) return ItemStack.f_41583_;
        } else if (index < 28) {
            if (!m_38903_(original, 28, 37, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(original, 1, 28, false)) {
            return ItemStack.f_41583_;
        }

        // The empty check on original decides between clearing the slot and calling m_6654_.
        if (original.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        slot.m_142406_(player, original);
        // Returns the copy taken before the move, not the stack left in the slot.
        return moved;
    }
}
