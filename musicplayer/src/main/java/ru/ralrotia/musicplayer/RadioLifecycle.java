/*
 * Scans each newly loaded server chunk for radio blocks that lack a block entity and attaches a
 * new MaksPlayer.RadioEntity to each one. The work is queued on the server executor instead of
 * running inside the load event, and it checks again that the chunk is loaded before touching it.
 * Sections that m_188008_ flags, or whose predicate check finds no radio state, are skipped before
 * any per-block loop.
 */
package ru.ralrotia.musicplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On server chunk load, re-creates missing block entities for radio blocks in the chunk.
 */
@Mod.EventBusSubscriber(modid = "maksplayer")
public final class RadioLifecycle {

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;

        level.m_7654_().execute(() -> {
            // The queued task may run after the chunk has unloaded; in that case it returns
            // without touching the chunk.
            if (!level.m_46805_(chunk.m_7697_().m_45615_())) return;
            for (int section = 0; section < chunk.m_7103_().length; section++) {
                LevelChunkSection data = chunk.m_7103_()[section];
                // The section-wide predicate check lets most sections skip the 4096-position loop
                // below.
                if (data.m_188008_()
                        || !data.m_63002_(state -> state.m_60713_(MaksPlayer.PLAYER.get()))) continue;

                // The value from m_151568_ is shifted left by 4, which multiplies it by 16; for
                // example, -4 gives y0 = -64.
                int y0 = chunk.m_151568_(section) << 4;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState state = data.m_62982_(x, y, z);
                            if (!state.m_60713_(MaksPlayer.PLAYER.get())) continue;
                            // The world position is the chunk's minimum x and z plus the local
                            // offsets; y is the section base plus y.
                            BlockPos pos = new BlockPos(chunk.m_7697_().m_45604_() + x,
                                    y0 + y, chunk.m_7697_().m_45605_() + z);
                            // Positions already in the chunk's block entity map are left alone, so
                            // an existing entity and its data are never replaced.
                            if (chunk.m_62954_().containsKey(pos)) continue;
                            chunk.m_142169_(new MaksPlayer.RadioEntity(pos, state));
                            chunk.m_8092_(true);
                        }
                    }
                }
            }
        });
    }
}
