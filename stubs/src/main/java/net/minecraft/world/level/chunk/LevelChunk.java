// Stand-in for Minecraft's LevelChunk: a loaded chunk with its sections and block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements ChunkAccess {
    /** Sections cover y -64 to 319. */
    public static final int MIN_SECTION = -4, SECTIONS = 24;
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTIONS];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int i = 0; i < SECTIONS; i++) sections[i] = new LevelChunkSection();
    }

    @Override
    public ChunkPos m_7697_() {
        return pos;
    }

    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    public int m_151568_(int index) {
        return index + MIN_SECTION;
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    /**
     * Stores the entity even where the block there has none; the game skips that case.
     */
    public void m_142169_(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntities.put(blockEntity.m_58899_(), blockEntity);
        level.blockEntityAdded(blockEntity);
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public static boolean inHeight(int y) {
        return y >= MIN_SECTION * 16 && y < (MIN_SECTION + SECTIONS) * 16;
    }

    public BlockState getBlockState(BlockPos at) {
        if (!inHeight(at.m_123342_())) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        return sections[(at.m_123342_() >> 4) - MIN_SECTION].m_62982_(at.m_123341_() & 15, at.m_123342_() & 15, at.m_123343_() & 15);
    }

    /**
     * Returns the old state even when nothing changed, where the game returns null, and adds or
     * removes no block entities.
     */
    public BlockState setBlockState(BlockPos at, BlockState state) {
        unsaved = true;
        return sections[(at.m_123342_() >> 4) - MIN_SECTION].setBlockState(at.m_123341_() & 15, at.m_123342_() & 15, at.m_123343_() & 15, state);
    }
}
