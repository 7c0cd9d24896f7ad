// Stand-in for Minecraft's LightBlock: an invisible block that gives light of a level.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = IntegerProperty.m_61631_("level", 0, 15);

    public LightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only level is added here; the game's light block also has a waterlogged property.
        builder.m_61104_(f_153657_);
    }
}
