// Stand-in for Minecraft's BlockEntity: data kept at one block, saved with the world.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public Level m_58904_() {
        return level;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setBlockState(BlockState state) {
        blockState = state;
    }

    /** Writes what the block entity adds to its saved form. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** Reads the saved form back. */
    public void m_142466_(CompoundTag tag) {
    }

    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** What a client gets when the chunk reaches it. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** The message a changed block entity sends to clients; null for none. */
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket m_58483_() {
        return null;
    }

    public void m_6596_() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    /** The saved form: id, position and what the block entity adds. */
    public CompoundTag saveWithId() {
        CompoundTag tag = m_187482_();
        tag.m_128359_("id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type)));
        tag.m_128385_("pos", new int[]{worldPosition.m_123341_(), worldPosition.m_123342_(), worldPosition.m_123343_()});
        return tag;
    }

    public void loadFrom(CompoundTag tag) {
        m_142466_(tag);
    }
}
