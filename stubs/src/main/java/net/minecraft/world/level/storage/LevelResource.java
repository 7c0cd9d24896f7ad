// Stand-in for Minecraft's LevelResource: a place inside the world's folder.
package net.minecraft.world.level.storage;

public record LevelResource(String path) {
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
}
