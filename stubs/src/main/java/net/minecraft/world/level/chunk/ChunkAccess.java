// Stand-in for Minecraft's ChunkAccess: what every kind of chunk offers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public interface ChunkAccess {
    ChunkPos m_7697_();
}
