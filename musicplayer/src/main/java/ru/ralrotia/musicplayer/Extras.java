/*
 * Defines the amplifier and disco ball blocks with their block entities, and the search that pairs
 * amplifiers with a music source. findAmps scans a cube around the source and keeps the amplifiers
 * in range. It then drops any amplifier that another music block is nearer to. PlayerClient's
 * MusicSound reruns it every 40 ticks, so listeners near an amplifier hear the source.
 */
package ru.ralrotia.musicplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** The amplifier, which carries a music block's sound further, and the disco ball. */
final class Extras {
    /** An amplifier serves the nearest music block within this many blocks. */
    static final double AMP_RANGE = 8.5;

    private Extras() {
    }

    /**
     * The amplifiers serving a placed source: those within AMP_RANGE of it with no other music block
     * nearer. None without a level.
     */
    static List<BlockPos> findAmps(Level level, BlockPos source) {
        List<BlockPos> amps = new ArrayList<>();
        List<BlockPos> sources = new ArrayList<>();
        if (level == null) return amps;
        // The cube reaches twice the range, 18 blocks for 8.5, because a rival music block nearer
        // to an amplifier can lie up to 17 blocks from the source; the scan covers 37 cubed
        // positions.
        int r = (int) Math.ceil(AMP_RANGE) * 2;
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = new BlockPos(source.m_123341_() + dx, source.m_123342_() + dy, source.m_123343_() + dz);
            BlockEntity entity = level.m_7702_(pos);
            // Distances are squared and measured to the source's block centre, so an amplifier
            // counts when its squared distance is below 72.25.
            if (entity instanceof AmpEntity && pos.m_203198_(source.m_123341_() + .5, source.m_123342_() + .5,
                    source.m_123343_() + .5) < AMP_RANGE * AMP_RANGE) amps.add(pos);
            else if (entity != null && !pos.equals(source) && RadioSource.musicBlock(level.m_8055_(pos))) sources.add(pos);
        }
        // Only a strictly nearer rival removes an amplifier, so one equally far from two sources
        // serves both.
        amps.removeIf(amp -> sources.stream().anyMatch(other -> amp.m_203198_(other.m_123341_() + .5, other.m_123342_() + .5,
                other.m_123343_() + .5) < amp.m_203198_(source.m_123341_() + .5, source.m_123342_() + .5, source.m_123343_() + .5)));
        return amps;
    }

    static class AmpBlock extends HorizontalDirectionalBlock implements EntityBlock {
        AmpBlock() {
            super(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.f_56736_).m_60955_());
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // Registers the facing so states can carry it; without it, setting f_54117_ in the
            // constructor and in placement would fail.
            builder.m_61104_(f_54117_);
        }

        /** The horn faces the player who places it. */
        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new AmpEntity(pos, state);
        }
    }

    static class AmpEntity extends BlockEntity {
        AmpEntity(BlockPos pos, BlockState state) {
            super(MaksPlayer.AMP_ENTITY.get(), pos, state);
        }
    }

    static class DiscoBlock extends Block implements EntityBlock {
        DiscoBlock() {
            super(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F).m_60918_(SoundType.f_56736_).m_60955_());
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new DiscoEntity(pos, state);
        }
    }

    static class DiscoEntity extends BlockEntity {
        /** The ball's turn in degrees and when the client last drew it. */
        float spin;
        long spunAt;

        DiscoEntity(BlockPos pos, BlockState state) {
            super(MaksPlayer.DISCO_ENTITY.get(), pos, state);
        }
    }
}
