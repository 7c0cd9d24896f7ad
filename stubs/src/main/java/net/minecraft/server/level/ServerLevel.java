// Stand-in for Minecraft's ServerLevel: the server's copy of a dimension.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public List<ServerPlayer> serverPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        entities().forEach(entity -> {
            if (entity instanceof ServerPlayer player) out.add(player);
        });
        return out;
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState state) {
        for (ServerPlayer player : serverPlayers()) {
            if (player.f_8906_ != null) player.f_8906_.sendBlock(this, pos);
        }
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState old, BlockState state, int flags) {
        blockChanged(pos, state);
    }

    @Override
    public net.minecraft.world.level.storage.LevelData m_6106_() {
        return server.levelData();
    }

    @Override
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                        net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        for (ServerPlayer player : serverPlayers()) {
            // The squared hearing radius is 256 × volume² + 256, which is 512 at volume 1, wider
            // than the real server's 16 blocks, or 16 × volume above volume 1.
            if (player != except && player.f_8906_ != null && player.m_20275_(x, y, z) < 16 * 16 * volume * volume + 256) {
                player.f_8906_.sound(sound, volume, pitch);
            }
        }
    }

    @Override
    public void blockEntityAdded(BlockEntity blockEntity) {
        for (ServerPlayer player : serverPlayers()) {
            if (player.f_8906_ != null) player.f_8906_.sendBlock(this, blockEntity.m_58899_());
        }
    }
}
