// Stand-in for Minecraft's LevelChunkSection: 16 by 16 by 16 block states (none kept while all air).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    public boolean m_188008_() {
        return nonAir == 0;
    }

    /** Whether any state here passes the test. */
    public boolean m_63002_(Predicate<BlockState> test) {
        // Tests exactly the states present; the game's version asks its palette, which can keep
        // states no longer placed.
        return states == null ? test.test(Blocks.f_50016_.m_49966_()) : Arrays.stream(states).distinct().anyMatch(test);
    }

    public BlockState m_62982_(int x, int y, int z) {
        return states == null ? Blocks.f_50016_.m_49966_() : states[(y << 8) | (z << 4) | x];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.m_60795_()) return state;
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.f_50016_.m_49966_());
        }
        int index = (y << 8) | (z << 4) | x;
        BlockState old = states[index];
        if (!old.m_60795_()) nonAir--;
        if (!state.m_60795_()) nonAir++;
        states[index] = state;
        return old;
    }
}
