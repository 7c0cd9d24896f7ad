// Stand-in for Minecraft's BakedModel: a loaded block model, known here by its name.
package net.minecraft.client.resources.model;

public interface BakedModel {
    String name();
}
