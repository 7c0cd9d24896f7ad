// Part of the stand-in game: one registry of named game objects.
package standin;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public final class Registry<V> implements IForgeRegistry<V> {
    private final String name;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(String name) {
        this.name = name;
    }

    @Override
    public void register(ResourceLocation id, V value) {
        if (byName.containsKey(id)) throw new IllegalStateException("Duplicate " + name + " " + id);
        byName.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        // An unknown id gives null here, while Forge's defaulted registries, such as items, return
        // their default.
        return byName.get(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public Collection<V> getValues() {
        return byName.values();
    }

    @Override
    public String name() {
        return name;
    }
}
