// Stand-in for Minecraft's FeatureFlagSet (only named here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
