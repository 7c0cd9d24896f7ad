package ru.ralrotia.musicplayer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** The phone item: a case that can be dyed, up to two stickers on its back, drawn by PhoneItemRenderer. */
public class Phone extends Item implements DyeableLeatherItem {
    /** The case colour of an undyed phone. */
    static final int CASE = 0x2B2F38;

    public Phone() {
        super(new Item.Properties());
    }

    /** The dyed colour (display.color, as for dyed leather), else the plain case. */
    static int caseColor(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        return display != null && display.m_128441_("color") ? display.m_128451_("color") & 0xFFFFFF : CASE;
    }

    /** The sticker ids on the back; never null. */
    static int[] stickers(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128465_("Stickers") : new int[0];
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private PhoneItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new PhoneItemRenderer();
                return renderer;
            }
        });
    }
}
