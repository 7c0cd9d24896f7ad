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

public class RadioItem extends BlockItem {
    public RadioItem() {
        super(MaksPlayer.PLAYER.get(), new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only one radio fits. If slot 0 already holds a stack, nothing moves and the hand stack
        // is returned as it was.
        if (!RadioInventory.get(player).getStackInSlot(0).m_41619_()) {
            // The occupied message is sent only from the f_46443_ side, so the player sees it
            // once.
            if (level.f_46443_)
                player.m_5661_(Component.m_237115_("message.maksplayer.radio_occupied"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Only the other side moves one item (m_41620_(1)) into slot 0, so a single use never
        // takes two items.
        if (!level.f_46443_)
            RadioInventory.get(player).setStackInSlot(0, stack.m_41620_(1));
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Gray line naming the stack's theme, followed by the wear and controls hints.
        tooltip.add(Component.m_237110_("screen.maksplayer.theme",
                Component.m_237115_(RadioTheme.get(RadioTheme.of(stack)).langKey())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.maksplayer.wear"));
        tooltip.add(Component.m_237115_("tooltip.maksplayer.controls"));
    }
}
