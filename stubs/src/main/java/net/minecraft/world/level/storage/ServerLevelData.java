// Stand-in for Minecraft's ServerLevelData: the weather timers of a world.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    /** Ticks of clear weather left. */
    int m_6531_();

    /** Ticks until the rain changes. */
    int m_6558_();

    /** Ticks until the thunder changes. */
    int m_6537_();
}
