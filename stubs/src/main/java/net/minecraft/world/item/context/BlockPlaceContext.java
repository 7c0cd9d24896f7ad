// Stand-in for Minecraft's BlockPlaceContext: who places a block, facing which way.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public class BlockPlaceContext {
    private final Player player;

    public BlockPlaceContext(Player player) {
        this.player = player;
    }

    /** The horizontal way the placing player looks. */
    public Direction m_8125_() {
        return player == null ? Direction.NORTH : Direction.fromYaw(player.m_146908_());
    }
}
