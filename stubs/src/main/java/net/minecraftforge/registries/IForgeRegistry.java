// Stand-in for Forge's IForgeRegistry: names to objects and back, filled during registration.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation name, V value);

    V getValue(ResourceLocation name);

    ResourceLocation getKey(V value);

    Collection<V> getValues();

    String name();
}
