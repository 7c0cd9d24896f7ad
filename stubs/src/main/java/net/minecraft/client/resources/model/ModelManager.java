// Stand-in for Minecraft's ModelManager: the models the game loads from the resources on the classpath
// (assets/<namespace>/models/<path>.json): the mods' item models, the models their blockstate files
// name and the models registered as additional, by name. A missing one prints an error, as the game
// does, and any name not loaded gives the missing model.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ModelManager {
    /** Registered once per game process, like the registries. */
    private static final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    /** At start: each item's model and each block's blockstate file and its models, for the given mods. */
    public void load(List<String> mods) {
        for (var value : ForgeRegistries.ITEMS.getValues()) {
            ResourceLocation item = ForgeRegistries.ITEMS.getKey(value);
            if (mods.contains(item.m_135827_())) add(new ResourceLocation(item.m_135827_(), "item/" + item.m_135815_()));
        }
        for (var value : ForgeRegistries.BLOCKS.getValues()) {
            ResourceLocation block = ForgeRegistries.BLOCKS.getKey(value);
            if (!mods.contains(block.m_135827_())) continue;
            JsonObject states = json(block.m_135827_(), "blockstates/" + block.m_135815_());
            if (states == null) standin.Log.line("error", "Exception loading blockstate definition: no " + block.m_135827_()
                    + ":blockstates/" + block.m_135815_() + ".json");
            else for (var variant : states.getAsJsonObject("variants").entrySet()) model(variant.getValue());
        }
    }

    private void model(JsonElement variant) {
        if (variant.isJsonArray()) variant.getAsJsonArray().forEach(this::model);
        else add(new ResourceLocation(variant.getAsJsonObject().get("model").getAsString()));
    }

    public void add(ResourceLocation name) {
        if (json(name.m_135827_(), "models/" + name.m_135815_()) != null) models.put(name, () -> name.toString());
        else standin.Log.line("error", "Unable to load model '" + name + "': no " + name.m_135827_() + ":models/" + name.m_135815_() + ".json");
    }

    public BakedModel getModel(ResourceLocation name) {
        return models.getOrDefault(name, () -> "missing");
    }

    /** The item's model or one of its parents is builtin/entity: the game draws it with the item's own renderer. */
    public boolean builtinEntity(ResourceLocation item) {
        JsonObject model = json(item.m_135827_(), "models/item/" + item.m_135815_());
        while (model != null && model.has("parent")) {
            ResourceLocation parent = new ResourceLocation(model.get("parent").getAsString());
            if (parent.toString().equals("minecraft:builtin/entity")) return true;
            model = json(parent.m_135827_(), "models/" + parent.m_135815_());
        }
        return false;
    }

    private static JsonObject json(String namespace, String path) {
        try (InputStream in = ModelManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/" + path + ".json")) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException error) {
            standin.Log.error("reading " + namespace + ":" + path + ".json", error);
            return null;
        }
    }
}
