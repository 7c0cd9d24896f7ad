// Stand-in for Minecraft's DyeableLeatherItem: marks an item the game dyes as it dyes leather, its
// colour kept in the stack's display.color.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
}
