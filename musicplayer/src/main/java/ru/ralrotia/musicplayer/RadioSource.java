package ru.ralrotia.musicplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ключи источников звука для носимого радио и телефона: позиции с Y вне мира,
 * где x — id игрока.
 */
final class RadioSource {
    /** Радио, надетое на игрока (слот {@code RadioInventory}). */
    private static final int WEARABLE_Y = -2048;
    /** Радио в телефоне. */
    private static final int PHONE_Y = -2047;

    /** Источник надетого радио; x = id игрока. */
    static BlockPos key(Player player) {
        // The Y is outside the world's height, so these keys never match a real block. X holds the
        // player's id and Z is always 0.
        return new BlockPos(player.m_19879_(), WEARABLE_Y, 0);
    }

    /** Радио в телефоне — отдельный источник от надетого радио. */
    static BlockPos phoneKey(Player player) {
        return new BlockPos(player.m_19879_(), PHONE_Y, 0);
    }

    /** Носимый источник — надетое радио или телефон. */
    static boolean portable(BlockPos pos) {
        // Both the special Y and z == 0 must match for a position to count as portable.
        return (pos.m_123342_() == WEARABLE_Y || pos.m_123342_() == PHONE_Y) && pos.m_123343_() == 0;
    }

    static boolean phone(BlockPos pos) {
        return pos.m_123342_() == PHONE_Y && pos.m_123343_() == 0;
    }

    /** Надето ли радио: проверяется слот 0 {@link RadioInventory}. */
    static boolean wearing(Player player) {
        return player.m_6084_() && RadioInventory.get(player).getStackInSlot(0)
                .m_150930_(MaksPlayer.PLAYER_ITEM.get());
    }

    /** Телефон: сначала в основной руке, иначе первый найденный в инвентаре. */
    static net.minecraft.world.item.ItemStack phoneStack(Player player) {
        // A missing or dead player has no phone, and the empty stack is returned instead of null.
        if (player == null || !player.m_6084_()) return net.minecraft.world.item.ItemStack.f_41583_;
        var phone = MaksPlayer.PHONE.get();
        var inv = player.m_150109_();
        // A phone in the main hand wins over any others in the inventory.
        if (inv.m_36056_().m_150930_(phone)) return inv.m_36056_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            var st = inv.m_8020_(i);
            if (st.m_150930_(phone)) return st;
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    static boolean hasPhone(Player player) {
        return !phoneStack(player).m_41619_();
    }

    /** Включён ли на предмете режим колонки (тег {@code Speaker}). */
    static boolean speaker(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_("Speaker");
    }

    /** Принадлежит ли этот источник сейчас этому игроку: радио — пока надето, телефон — пока при нём. */
    static boolean owns(Player player, BlockPos pos) {
        // The key must belong to this player and the item must still be on them, so removing the
        // radio or phone ends ownership.
        if (phone(pos)) return pos.equals(phoneKey(player)) && hasPhone(player);
        return pos.equals(key(player)) && wearing(player);
    }

    /**
     * Игрок-носитель носимого источника или null. На клиенте наличие телефона не проверяется.
     */
    static Player carrier(Level level, BlockPos pos) {
        if (!portable(pos)) return null;
        // X is looked up as an entity id, and anything that is not a player gives null.
        if (!(level.m_6815_(pos.m_123341_()) instanceof Player player)) return null;
        if (phone(pos)) return level.f_46443_ || hasPhone(player) ? player : null;
        return wearing(player) ? player : null;
    }

    /** Плеер или граммофон. */
    static boolean musicBlock(BlockState state) {
        return state.m_60713_(MaksPlayer.PLAYER.get()) || state.m_60713_(MaksPlayer.GRAMOPHONE.get());
    }

    /** Стоит ли в этой позиции граммофон (носимые источники не в счёт). */
    static boolean gramophone(net.minecraft.world.level.Level level, BlockPos pos) {
        return level != null && !portable(pos) && level.m_8055_(pos).m_60713_(MaksPlayer.GRAMOPHONE.get());
    }
}
