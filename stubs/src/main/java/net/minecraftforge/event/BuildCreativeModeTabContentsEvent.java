// Stand-in for Forge's BuildCreativeModeTabContentsEvent: mods add items to a creative tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tab;
    private final List<Item> items = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tab) {
        this.tab = tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tab;
    }

    /**
     * Keeps the Item itself, repeats included, where Forge's event stores item stacks.
     */
    public void accept(Supplier<? extends Item> item) {
        items.add(item.get());
    }

    public List<Item> items() {
        return items;
    }
}
