// Stand-in for Minecraft's BlockItem: an item that places its block against the face used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only air counts as free here, whereas Minecraft also places into replaceable blocks such
        // as tall grass.
        BlockPos pos = level.m_8055_(hit.m_82425_()).m_60713_(Blocks.f_50016_) ? hit.m_82425_()
                : hit.m_82425_().m_121945_(hit.m_82434_());
        if (!level.m_8055_(pos).m_60713_(Blocks.f_50016_) || !level.m_46805_(pos)) return InteractionResult.FAIL;
        ItemStack stack = player.m_21120_(hand);
        BlockState state = block.m_5573_(new BlockPlaceContext(player));
        if (state == null) return InteractionResult.FAIL;
        // Properties named in the item's BlockStateTag carry over to the placed block.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("BlockStateTag")) {
            var tag = stack.m_41783_().getCompound("BlockStateTag");
            for (String name : tag.keys()) state = state.with(name, tag.m_128461_(name));
        }
        if (!level.f_46443_) {
            level.m_7731_(pos, state, 3);
            // One item is taken even in creative mode, where Minecraft leaves the stack alone.
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
