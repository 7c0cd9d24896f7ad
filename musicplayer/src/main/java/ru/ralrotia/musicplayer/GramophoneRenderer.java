/*
 * Draws a radio block entity as the gramophone, using the theme stored in its block state and the
 * animation state for its position.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The gramophone: the player's record deck, turned to the block's facing, in the classic theme. */
public class GramophoneRenderer implements BlockEntityRenderer<MaksPlayer.RadioEntity> {
    @Override
    public void m_6922_(MaksPlayer.RadioEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        BlockState state = entity.m_58900_();
        RadioTheme theme = RadioTheme.get(MaksPlayer.PlayerBlock.theme(state));
        // Push and pop keep this block's transform from leaking to later renderers.
        pose.m_85836_();
        // Moving to the block centre before rotating and back afterwards makes the turn pivot on
        // the centre, keeping the model inside its block.
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - state.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122435_()));
        pose.m_85837_(-0.5, 0, -0.5);
        RadioRendering.radio(pose, buffers, light, overlay, theme,
                RadioRendering.anim(entity.m_58899_(), theme.ordinal()), true, 0);
        pose.m_85849_();
    }
}
