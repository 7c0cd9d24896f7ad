// Stand-in for Minecraft's CreativeModeTabs: the keys of the creative tabs the mod fills.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256791_ = ResourceKey.create("minecraft:f_256791_");
    public static final List<ResourceKey<CreativeModeTab>> ALL = List.of(f_256791_);

    private CreativeModeTabs() {
    }
}
