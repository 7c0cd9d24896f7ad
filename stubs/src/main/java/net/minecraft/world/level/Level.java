// Stand-in for Minecraft's Level: a dimension's loaded chunks, block entities, entities, time and rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("minecraft:overworld");
    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    protected final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public long gameTime;
    public long dayTime;
    public boolean raining;
    public boolean thundering;
    protected GameRules rules = new GameRules();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public LevelChunk chunk(ChunkPos pos) {
        return chunks.get(pos.key());
    }

    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    public void addChunk(LevelChunk chunk) {
        chunks.put(chunk.m_7697_().key(), chunk);
    }

    public LevelChunk removeChunk(ChunkPos pos) {
        return chunks.remove(pos.key());
    }

    public boolean m_46805_(BlockPos pos) {
        return LevelChunk.inHeight(pos.m_123342_()) && chunk(ChunkPos.of(pos)) != null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = chunk(ChunkPos.of(pos));
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.getBlockState(pos);
    }

    /** Sets a block; its block entity goes when the block changes and a new one comes with a new entity block. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunk(ChunkPos.of(pos));
        if (chunk == null || !LevelChunk.inHeight(pos.m_123342_())) return false;
        pos = pos.m_7949_();
        BlockState old = chunk.setBlockState(pos, state);
        BlockEntity existing = chunk.m_62954_().get(pos);
        if (existing != null && (!old.getBlock().equals(state.getBlock()) || !existing.getType().isValid(state))) {
            chunk.m_62954_().remove(pos);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock && !f_46443_) {
            BlockEntity created = entityBlock.m_142194_(pos, state);
            if (created != null) chunk.m_142169_(created);
        }
        blockChanged(pos, state);
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = chunk(ChunkPos.of(pos));
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }

    /** Called when a block entity joins a chunk of this level. */
    public void blockEntityAdded(BlockEntity blockEntity) {
    }

    protected void blockChanged(BlockPos pos, BlockState state) {
    }

    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_19879_());
    }

    public Collection<Entity> entities() {
        return entities.values();
    }

    public List<Player> players() {
        List<Player> out = new ArrayList<>();
        entities.values().forEach(entity -> {
            if (entity instanceof Player player) out.add(player);
        });
        return out;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public boolean m_46471_() {
        return raining;
    }

    public boolean m_46470_() {
        return thundering;
    }

    public GameRules m_46469_() {
        return rules;
    }

    public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
    }

    public MinecraftServer m_7654_() {
        return null;
    }
}
