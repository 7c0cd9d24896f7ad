// Stand-in for Minecraft's ModelManager: the models registered as additional, by name; any other
// name gives the missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    /** Registered once per game process, like the registries. */
    private static final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    public void add(ResourceLocation name) {
        models.put(name, () -> name.toString());
    }

    public BakedModel getModel(ResourceLocation name) {
        return models.getOrDefault(name, () -> "missing");
    }
}
