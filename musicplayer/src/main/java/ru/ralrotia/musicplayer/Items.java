package ru.ralrotia.musicplayer;

import java.util.stream.IntStream;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The headphones and the stickers: one sticker item for each 16-pixel cell of textures/misc/stickers.png. */
final class Items {
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MaksPlayer.ID);
    static final RegistryObject<Item> HEADPHONES = ITEMS.register("headphones", () -> new Item(new Item.Properties()));
    @SuppressWarnings("unchecked")
    static final RegistryObject<Item>[] STICKERS = IntStream.range(0, 8)
            .mapToObj(id -> ITEMS.register("sticker_" + id, Sticker::new)).toArray(RegistryObject[]::new);

    private Items() {
    }

    /** With headphones on, only the wearer hears a worn radio. */
    static boolean wearingHeadphones(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(HEADPHONES.get());
    }

    /** The sticker id of a stack, or -1 for anything else. */
    static int sticker(ItemStack stack) {
        for (int id = 0; id < STICKERS.length; id++) {
            if (stack.m_150930_(STICKERS[id].get())) return id;
        }
        return -1;
    }

    /**
     * Sticks the held sticker on the phone in the other hand (up to 2), or else on a player block
     * (up to 4); a full phone or block, or the gramophone, which draws none, takes none.
     */
    static boolean stick(Player player, InteractionHand hand, BlockEntity target) {
        ItemStack held = player.m_21120_(hand);
        ItemStack other = player.m_21120_(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (other.m_150930_(MaksPlayer.PHONE.get())) {
            int[] stuck = Phone.stickers(other);
            if (stuck.length >= 2) return false;
            other.m_41784_().m_128385_("Stickers", added(stuck, sticker(held)));
        } else if (target instanceof MaksPlayer.RadioEntity radio
                && !target.m_58900_().m_60713_(MaksPlayer.GRAMOPHONE.get())) {
            int[] stuck = radio.stickers == null ? new int[0] : radio.stickers;
            if (stuck.length >= 4) return false;
            radio.stickers = added(stuck, sticker(held));
            radio.sync();
        } else {
            return false;
        }
        held.m_41774_(1);
        return true;
    }

    private static int[] added(int[] stuck, int id) {
        int[] out = java.util.Arrays.copyOf(stuck, stuck.length + 1);
        out[stuck.length] = id;
        return out;
    }

    static final class Sticker extends Item {
        Sticker() {
            super(new Item.Properties());
        }

        /** Used in the air, a sticker goes on the phone in the other hand. */
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack held = player.m_21120_(hand);
            if (!level.f_46443_ && stick(player, hand, null)) return InteractionResultHolder.m_19092_(held, false);
            return InteractionResultHolder.m_19100_(held);
        }
    }
}
