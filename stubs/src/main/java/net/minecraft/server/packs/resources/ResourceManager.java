// Stand-in for Minecraft's ResourceManager: where textures load from (the classpath here).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
