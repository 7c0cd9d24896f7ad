// Stand-in for Minecraft's LevelData: a world's stored settings.
package net.minecraft.world.level.storage;

public interface LevelData {
}
