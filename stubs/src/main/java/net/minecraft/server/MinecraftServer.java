// Stand-in for Minecraft's MinecraftServer: its levels, players, tick count and task queue
// (the stand-in game's standin.Server runs it).
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer implements Executor {
    protected final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected final PlayerList playerList = new PlayerList();
    protected int tickCount;

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public abstract Iterable<net.minecraft.server.level.ServerLevel> m_129785_();

    /** A place in the world's folder. */
    public abstract java.nio.file.Path m_129843_(net.minecraft.world.level.storage.LevelResource resource);

    public abstract net.minecraft.world.level.storage.WorldData m_129910_();

    /** The weather timers of the world. */
    public abstract net.minecraft.world.level.storage.ServerLevelData levelData();
}
