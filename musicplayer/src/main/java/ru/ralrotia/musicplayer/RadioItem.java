/*
 * Item form of the radio block. Using it places one unit of the held stack into slot 0 of the
 * player's RadioInventory. If that slot is already filled, the client shows an occupied message
 * and the use fails with the stack returned as is. Otherwise only the server writes
 * device.m_41620_(1) into the slot, and both sides report the result. The tooltip adds the stack's
 * theme name and two fixed hint lines.
 */
package ru.ralrotia.musicplayer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Block item of the player; using it moves one into the radio slot. */
public class RadioItem extends BlockItem {

    public RadioItem() {
        super(MaksPlayer.PLAYER.get(), new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack device = player.m_21120_(hand);
        if (!RadioInventory.get(player).getStackInSlot(0).m_41619_()) {
            // The message is shown only when f_46443_ is true, so it comes from one side and is
            // not repeated.
            if (level.f_46443_) {
                player.m_5661_(Component.m_237115_(
                        "message.maksplayer.radio_occupied"), true);
            }
            return InteractionResultHolder.m_19100_(device);
        }
        // Only the side where f_46443_ is false changes the slot, so the unit is taken once per
        // use.
        if (!level.f_46443_) {
            RadioInventory.get(player).setStackInSlot(0, device.m_41620_(1));
        }
        // m_19092_ receives level.f_46443_, so client and server pass different flags for the same
        // use.
        return InteractionResultHolder.m_19092_(device, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // RadioTheme.of reads the theme from the stack, and RadioTheme.get maps it to an entry
        // whose langKey is wrapped as the argument of the theme line.
        tooltip.add(Component.m_237110_("screen.maksplayer.theme",
                Component.m_237115_(RadioTheme.get(RadioTheme.of(stack)).langKey())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.maksplayer.wear"));
        tooltip.add(Component.m_237115_("tooltip.maksplayer.controls"));
    }
}
