// Stand-in for Minecraft's ChunkPos: a 16 by 16 column of the world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static ChunkPos of(BlockPos pos) {
        return new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public int m_45604_() {
        return x << 4;
    }

    public int m_45605_() {
        return z << 4;
    }

    public BlockPos m_45615_() {
        return new BlockPos(m_45604_(), 0, m_45605_());
    }

    /**
     * This puts x in the high 32 bits, while Minecraft's toLong puts z there.
     */
    public long key() {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
