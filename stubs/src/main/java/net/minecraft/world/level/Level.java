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
import net.minecraft.world.level.block.LightBlock;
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
        // A chunk that is not loaded reads as plain air here. Minecraft's Level would load or
        // generate the chunk, and gives void air above or below the build height.
        LevelChunk chunk = chunk(ChunkPos.of(pos));
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.getBlockState(pos);
    }

    /** Sets a block; its block entity goes when the block changes and a new one comes with a new entity block. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // flags is ignored here, while Minecraft uses its bits to choose whether neighbours are
        // updated and whether the change goes to clients.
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

    /** Sends a block's new state and its block entity's update to the clients. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState state, int flags) {
    }

    /** A block entity's data changed and must be saved. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunk(ChunkPos.of(pos));
        if (chunk != null) chunk.m_8092_(true);
    }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        return net.minecraft.core.Holder.of(net.minecraft.world.level.biome.Biome.PLAINS,
                net.minecraft.resources.ResourceKey.create("minecraft:plains"));
    }

    /** Light at a place: sky light, full by day and dim by night, or a light block's level less its steps away, if brighter. */
    public int m_46803_(BlockPos pos) {
        // In this stub only the light block gives off light, and nothing blocks it. Minecraft's
        // light engine counts every light-giving block and stops light at opaque blocks and under
        // cover.
        long time = Math.floorMod(dayTime, 24000L);
        int light = time < 13000 || time > 23000 ? 15 : 4;
        for (int dx = -14; dx <= 14; dx++) {
            for (int dy = Math.abs(dx) - 14; dy <= 14 - Math.abs(dx); dy++) {
                for (int dz = Math.abs(dx) + Math.abs(dy) - 14; dz <= 14 - Math.abs(dx) - Math.abs(dy); dz++) {
                    BlockState state = m_8055_(pos.offset(dx, dy, dz));
                    if (state.getBlock() instanceof LightBlock) {
                        light = Math.max(light, state.m_61143_(LightBlock.f_153657_) - Math.abs(dx) - Math.abs(dy) - Math.abs(dz));
                    }
                }
            }
        }
        return light;
    }

    public net.minecraft.world.level.storage.LevelData m_6106_() {
        return new net.minecraft.world.level.storage.LevelData() {
        };
    }

    public int m_46941_() {
        return (int) Math.floorMod(dayTime / 24000L, 8L);
    }

    /** A sound heard around a place; the player given does not hear it. */
    public void m_6263_(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void m_5594_(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** A sound this client plays at a place: printed with the place. */
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean delayed) {
        if (f_46443_) standin.Log.line("sound", String.format(java.util.Locale.ROOT, "play %s at %.1f %.1f %.1f volume %s pitch %s",
                sound.getLocation(), x, y, z, volume, pitch));
    }

    /** The first block a ray meets, or a miss at its end. */
    public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        // This stub samples the ray eight times per block and counts a whole cell as hit, ignoring
        // the context's block and fluid modes. Minecraft walks every cell the ray crosses and
        // tests real shapes, so results near corners and thin blocks can differ.
        var from = context.from;
        var to = context.to;
        double length = Math.sqrt(from.distanceToSqr(to));
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = from.f_82479_ + (to.f_82479_ - from.f_82479_) * t;
            double y = from.f_82480_ + (to.f_82480_ - from.f_82480_) * t;
            double z = from.f_82481_ + (to.f_82481_ - from.f_82481_) * t;
            BlockPos at = BlockPos.containing(x, y, z);
            // Air and the light block, which has no shape, let the ray through.
            if (!m_8055_(at).m_60795_() && !m_8055_(at).m_60713_(Blocks.f_152480_)) {
                net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
                if (last != null) {
                    for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                        if (at.m_121945_(d).equals(last)) face = d;
                    }
                }
                return new net.minecraft.world.phys.BlockHitResult(new net.minecraft.world.phys.Vec3(x, y, z), face, at, false);
            }
            last = at;
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // This checks only the entity's position against the box, whereas Minecraft checks
            // whether the entity's bounding box meets it.
            if (type.isInstance(entity) && box.contains(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())
                    && test.test(type.cast(entity))) out.add(type.cast(entity));
        }
        return out;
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
        // This gives null on either side here, while Minecraft's server level gives its server.
        return null;
    }
}
