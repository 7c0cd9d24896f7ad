// Stand-in for Minecraft's CreativeModeTab: a tab of the creative inventory (only named here).
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
