// Stand-in for Minecraft's Biome: the stand-in's flat world is all plains.
package net.minecraft.world.level.biome;

public final class Biome {
    public static final Biome PLAINS = new Biome();
}
