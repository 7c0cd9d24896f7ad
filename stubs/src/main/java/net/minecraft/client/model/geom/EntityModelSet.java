// Stand-in for Minecraft's EntityModelSet (only handed to item renderers here).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
